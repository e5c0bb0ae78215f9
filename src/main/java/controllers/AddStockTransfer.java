/*
 * Dialog controller for a stock transfer: a header with a code, date and from/to shop locations,
 * plus item lines shown in a table. save validates the header, takes a new code from number series
 * 42 when none is shown, and posts it to mastercreate with type stocktransfer. The code it writes
 * into labelCode marks the transfer as saved for later calls. addLine saves the header first when
 * needed, then posts one line under that code and reloads the table. postTransfer saves, then
 * posts the document by code and closes the window on success.
 */
package controllers;

import classes.Config;
import classes.JsonResponses;
import classes.NumberSeries;
import classes.ShopItem;
import classes.ShopLocation;
import classes.StockTransfer;
import classes.StockTransferLine;
import classes.User;

import com.google.gson.Gson;

import java.net.URL;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import org.controlsfx.control.NotificationPane;

public class AddStockTransfer implements Initializable {

    private User user;
    /**
     * Static, so other code can reach the line table without this instance. Each initialize
     * overwrites it, so it points at the most recently loaded dialog's table.
     */
    public static TableView<StockTransferLine> publicLines;
    @FXML
    private VBox vbstockTransfer;
    @FXML
    private VBox vbHolder;
    @FXML
    private NotificationPane notificationPane;
    @FXML
    private Label labelCode;
    @FXML
    private DatePicker dpDate;
    @FXML
    private ComboBox<ShopItem> cbItem;
    @FXML
    private ComboBox<ShopLocation> cbFrom;
    @FXML
    private ComboBox<ShopLocation> cbTo;
    @FXML
    private TextField tfQuantity;
    @FXML
    private Button btnAddLine;
    @FXML
    private TableView<StockTransferLine> tvLines;
    @FXML
    private TableColumn<?, ?> tcItem;
    @FXML
    private TableColumn<?, ?> tcQuantity;
    @FXML
    private TableColumn<?, ?> tcRemove;
    @FXML
    private Button btnCancel;
    @FXML
    private Button btnSave;
    @FXML
    private Button btnPost;
    @FXML
    private Button btnReverse;

    /**
     * Set by setStockTransfer and read only in the deferred setup of initialize, so it must be set
     * before that setup runs.
     */
    private StockTransfer stockTransfer;

    /**
     * Created in the deferred setup; save and postTransfer parse replies with it, so they rely on
     * that setup having run.
     */
    private Gson g;

    private ObservableList<StockTransferLine> transferLines;

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        publicLines = tvLines;
        // runLater lets the owner call setUser and setStockTransfer right after loading, in the
        // same event, before the items and locations are fetched with that user.
        Platform.runLater(() -> {
            g = new Gson();
            notificationPane = new Config().setUpNotificationPane(notificationPane, vbHolder);

            cbItem.setItems(new ShopItem().getAllItems(getUser()));
            cbFrom.setItems(new ShopLocation().getAllLocations(getUser()));
            cbTo.setItems(new ShopLocation().getAllLocations(getUser()));

            // Reverse stays disabled in every case here.
            btnReverse.setDisable(true);

            tcItem.setCellValueFactory(new PropertyValueFactory("item"));
            tcQuantity.setCellValueFactory(new PropertyValueFactory("quantity"));
            tcRemove.setCellValueFactory(new PropertyValueFactory("remove"));

            // Defaults to today; for an existing transfer the stored date string overwrites it
            // below.
            dpDate.setValue(LocalDate.now());

            // Editing mode: preselect the header's locations, load its existing lines by code and
            // convert its stored date.
            if (stockTransfer != null) {
                cbFrom.getSelectionModel().select(stockTransfer.getTransferFrom());
                cbTo.getSelectionModel().select(stockTransfer.getTransferTo());

                transferLines = new StockTransferLine().getAllLines(stockTransfer.getCode(), getUser());
                tvLines.setItems(new StockTransferLine().getAllLines(stockTransfer.getCode(), getUser()));
                dpDate.setValue(new Config().stringToLocalDate(stockTransfer.getDateCreated()));
            }
        });
    }

    @FXML
    void addLine(ActionEvent event) {
        ShopItem item = null;
        boolean error = false;
        String errorMessage = "";
        // This parses before any other check. An empty or non-numeric quantity shows a message
        // and stops, before the header is saved.
        int q;
        try {
            q = Integer.parseInt(tfQuantity.getText());
        } catch (NumberFormatException e) {
            notificationPane.setText("Enter a valid quantity!");
            notificationPane.show();
            return;
        }
        //attempt to save stock transfer first
        if (labelCode.getText().equals("")) {
            if (!save()) {
                return;
            }
        }

        // Read after the possible save, so it holds the code that save just wrote.
        String code = labelCode.getText();

        try {
            // A null selection throws and becomes the item message below.
            item = cbItem.getValue();
            if (item == null) {
                throw new Exception();
            }
        } catch (Exception e) {
            error = true;
            errorMessage += "Select an item for sale!";
        }

        if (!error) {
            //data is okay
            HashMap<String, Object> params = new LinkedHashMap<>();
            params.put("item", item.getCode());
            // Any int that parseInt accepts is sent, including zero or a negative value.
            params.put("quantity", q);
            params.put("transferCode", code);
            // The unit price is taken from the item as it is when the line is added.
            params.put("unitPrice", item.getPrice());

            String response = new Config().loadDataFromPhp("mastercreate?type=stocktransferline", params, getUser());

            JsonResponses jr = new Gson().fromJson(response, JsonResponses.class);
            if (jr.isStatus()) {
                //refresh data
                transferLines = new StockTransferLine().getAllLines(code, getUser());
                tvLines.setItems(transferLines);
            } else {
                notificationPane.setText(jr.getMessage());
                notificationPane.show();
            }
            return;
        }

        notificationPane.setText(errorMessage);
        notificationPane.show();
    }

    @FXML
    void cancel(ActionEvent event) {
        //close window
        Stage stage = (Stage) vbstockTransfer.getScene().getWindow();
        stage.fireEvent(new Event(WindowEvent.WINDOW_CLOSE_REQUEST));
    }

    /**
     * save runs first, so the posted header matches the form and has a code. If saving fails,
     * nothing is posted.
     */
    @FXML
    void postTransfer(ActionEvent event) {
        //just call the save event and post the document
        if (save()) {
            //document saved. Post
            HashMap<String, Object> params = new LinkedHashMap<>();
            params.put("code", labelCode.getText().trim());

            String response = new Config().loadDataFromPhp("masterpost?type=stocktransfer", params, getUser());
            System.out.println(response);
            JsonResponses jsonResponses = g.fromJson(response, JsonResponses.class);
            // On failure the window stays open and the header remains saved under its code.
            if (jsonResponses.isStatus()) {
                Stage stage = (Stage) vbstockTransfer.getScene().getWindow();
                stage.fireEvent(new Event(WindowEvent.WINDOW_CLOSE_REQUEST));
            } else {
                notificationPane.setText(jsonResponses.getMessage());
                notificationPane.show();
            }
        }
    }

    @FXML
    void reverseTransfer(ActionEvent event) {

    }

    @FXML
    void saveTransfer(ActionEvent event) {
        save();
    }

    /**
     * Returns true only when the server accepts the header. On a validation or server failure it
     * shows the message and returns false, and every caller stops there.
     */
    private boolean save() {
        boolean error = false;
        String errorMessage = "";
        //get the code
        String code = labelCode.getText().trim();
        // The series supplies transfer codes; a drawn number is recorded as used only after a
        // successful save, below.
        NumberSeries ns = new NumberSeries(42, getUser());
        if (code == null || code.equals("")) {
            //create document number
            code = ns.getNextNumber();
        }
        String date = "";
        ShopLocation from = null;
        ShopLocation to = null;

        // Any exception from the conversion, or an empty result, is reported as an invalid date.
        try {
            date = new Config().localDateToString(dpDate.getValue());
            if (date.equals("")) {
                throw new Exception();
            }
        } catch (Exception e) {
            error = true;
            errorMessage += "Enter a valid date";
        }

        // These checks stop at the first failure, because each throws with its own message.
        try {
            from = cbFrom.getValue();
            if (from == null) {
                throw new Exception("Enter a valid from location");
            }
            to = cbTo.getValue();
            if (to == null) {
                throw new Exception("Enter a valid to location");
            }

            // The two count as the same location when equals holds or their ids match.
            if (from.equals(to) || from.getId() == to.getId()) {
                throw new Exception("Locations must not be the same");
            }
        } catch (Exception e) {
            error = true;
            // Joins with a newline when a date error came first. A missing date plus a missing
            // from location gives "Enter a valid date", then a new line with " Enter a valid from
            // location".
            errorMessage += errorMessage.length() > 1 ? ("\n ") + e.getMessage() : e.getMessage();
        }

        if (error) {
            notificationPane.setText(errorMessage);
            notificationPane.show();
            return false;
        }

        //data is okay
        HashMap<String, Object> params = new LinkedHashMap<>();
        params.put("code", code);
        params.put("dateCreated", date);
        params.put("transferFrom", from.getId());
        params.put("transferTo", to.getId());

        String response = new Config().loadDataFromPhp("mastercreate?type=stocktransfer", params, getUser());
        JsonResponses res = g.fromJson(response, JsonResponses.class);
        if (res.isStatus()) {
            // The label is still empty only for a new transfer, so only then is the generated code
            // recorded in the series.
            if (labelCode.getText().trim().equals("")) {
                //update the document number
                ns.updateLastUsed(code);
            }
            // Writing the code marks the header as saved, so later saves send the same code
            // instead of drawing a new number.
            labelCode.setText(code);
            return true;
        } else {
            notificationPane.setText(res.getMessage());
            notificationPane.show();
            return false;
        }
    }

    /**
     * Writes the code at once, so save treats the transfer as existing. The parameter must not be
     * null.
     */
    public void setStockTransfer(StockTransfer to) {
        this.stockTransfer = to;
        labelCode.setText(to.getCode());
    }
}
