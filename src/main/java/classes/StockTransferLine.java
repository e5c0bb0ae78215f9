package classes;

import com.google.gson.Gson;

import controllers.AddStockTransfer;

import de.jensd.fx.glyphs.fontawesome.FontAwesomeIcon;
import de.jensd.fx.glyphs.fontawesome.FontAwesomeIconView;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.scene.control.Button;

/**
 * One line of a stock transfer, also used as a table row with a remove button.
 */
public class StockTransferLine {
    /**
     * Session user needed by the remove button to send its request. getAllLines sets it on each
     * line after parsing.
     */
    private User user;
    private int id;
    private ShopItem item;
    private int quantity;
    private String transferCode;

    public StockTransferLine() {
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public ShopItem getItem() {
        return item;
    }

    public void setItem(ShopItem item) {
        this.item = item;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public String getTransferCode() {
        return transferCode;
    }

    public void setTransferCode(String transferCode) {
        this.transferCode = transferCode;
    }

    /**
     * A new button on every call. It deletes this line by its id and transfer code and, on
     * success, reloads the lines of the open transfer dialog.
     */
    public Button getRemove() {
        Button deleteBtn = new Button();
        FontAwesomeIconView icon = new FontAwesomeIconView(FontAwesomeIcon.TRASH);
        icon.setStyle("-fx-fill: #d32f2f;");
        icon.setSize("16.0");
        deleteBtn.setGraphic(icon);

        deleteBtn.setOnAction((ActionEvent event) -> {
            try {
                HashMap<String, Object> params = new LinkedHashMap<>();
                params.put("id", id);
                params.put("transferCode", transferCode);
                String response = Config.loadDataFromPhp("masterdelete?type=stocktransferline", params, getUser());
                JsonResponses jr = new Gson().fromJson(response, JsonResponses.class);
                if (jr.isStatus()) {
                    AddStockTransfer.publicLines.setItems(new StockTransferLine().getAllLines(transferCode, getUser()));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        return deleteBtn;
    }

    /**
     * Fetches the lines of one transfer, by transfer code. Any failure gives an empty list. Each
     * line gets the user so its remove button can send requests.
     */
    public ObservableList<StockTransferLine> getAllLines(String transferCode, User user) {
        ObservableList<StockTransferLine> allLines = FXCollections.observableArrayList();
        try {
            Map<String, Object> params = new LinkedHashMap<>();
            params.put("transferCode", transferCode);
            String response = Config.loadDataFromPhp("masterfetch?type=stocktransferline", params, user);
            allLines = FXCollections.observableArrayList(new Gson().fromJson(response, StockTransferLine[].class));
        } catch (Exception e) {
        }
        for (StockTransferLine line : allLines) {
            line.setUser(user);
        }
        return allLines;
    }
}
