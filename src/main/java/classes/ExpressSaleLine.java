/*
 * Holds one line of an express sale and supplies the values and delete button that a table row
 * needs. getAllLines fetches the lines for a sale code through Config, deserializes them with Gson
 * and sets the User on each line; the remove button later passes that User to its delete request.
 * After a successful delete, the button reloads the lines into AddExpressSale.publicLines, so that
 * table must exist before any button is clicked.
 */
package classes;

import com.google.gson.Gson;

import controllers.AddExpressSale;

import de.jensd.fx.glyphs.fontawesome.FontAwesomeIcon;
import de.jensd.fx.glyphs.fontawesome.FontAwesomeIconView;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.scene.control.Button;

public class ExpressSaleLine {
    /**
     * Set by getAllLines on each fetched line. getRemove passes it to Config.loadDataFromPhp.
     */
    private User user;
    private int id;
    private int quantity;
    private ShopItem item;
    private String saleCode;
    private double unitPrice;
    private double totalExclVAT;
    private double totalVAT;
    private double totalAmount;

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

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    /**
     * Returns the item's name rather than the ShopItem, so a column bound to item shows text.
     * Throws NullPointerException when item is null.
     */
    public String getItem() {
        return item.getName();
    }

    public void setItem(ShopItem item) {
        this.item = item;
    }

    public String getSaleCode() {
        return saleCode;
    }

    public void setSaleCode(String saleCode) {
        this.saleCode = saleCode;
    }

    public double getUnitPrice() {
        return unitPrice;
    }

    public void setUnitPrice(double unitPrice) {
        this.unitPrice = unitPrice;
    }

    public double getTotalExclVAT() {
        return totalExclVAT;
    }

    public void setTotalExclVAT(double totalExclVAT) {
        this.totalExclVAT = totalExclVAT;
    }

    public double getTotalVAT() {
        return totalVAT;
    }

    public void setTotalVAT(double totalVAT) {
        this.totalVAT = totalVAT;
    }

    public double getTotalAmount() {
        return totalAmount;
    }

    public void setTotalAmount(double totalAmount) {
        this.totalAmount = totalAmount;
    }

    /**
     * Computed from unitPrice times quantity, not from the stored totalAmount. For example,
     * quantity 3 at 250.0 passes 750.0 to Config.formatNumber.
     */
    public String getTotal(){
        new Config();
        return  Config.formatNumber(unitPrice*quantity);
    }

    public Button getRemove(){
        Button deleteBtn = new Button();
        FontAwesomeIconView icon = new FontAwesomeIconView(FontAwesomeIcon.TRASH);
        icon.setStyle("-fx-fill: #d32f2f;");
        icon.setSize("16.0");
        deleteBtn.setGraphic(icon);

        // On click, sends the line's id and saleCode to the delete endpoint. The table is refilled
        // only when the response status is true; otherwise it is left as it was.
        deleteBtn.setOnAction((ActionEvent event) ->{

            HashMap<String, Object> params = new LinkedHashMap<>();
            params.put("id", id);
            params.put("saleCode", saleCode);
            new Config();
            String response = Config.loadDataFromPhp("masterdelete?type=expresssaleline", params, getUser());
            JsonResponses jr = new Gson().fromJson(response, JsonResponses.class);
            if (jr.isStatus()){
                // Reloads every line of the same sale from the server instead of removing this row
                // locally, so the table shows what the server holds.
                AddExpressSale.publicLines.setItems(new ExpressSaleLine().getAllLines(saleCode, getUser()));
            }
        });
        return  deleteBtn;
    }

    @Override
    public String toString() {
        return "ExpressSaleLine{" +
                "id=" + id +
                ", quantity=" + quantity +
                ", item='" + item + '\'' +
                ", saleCode='" + saleCode + '\'' +
                ", unitPrice=" + unitPrice +
                '}';
    }

    /**
     * The saleCode parameter shadows the field, so the fetch uses the argument and not this line's
     * own code.
     */
    public ObservableList<ExpressSaleLine> getAllLines(String saleCode, User user){
        ObservableList<ExpressSaleLine> allLines = FXCollections.observableArrayList();
        ObservableList<ExpressSaleLine> toReturn = FXCollections.observableArrayList();
        // The empty catch below swallows any request or parsing failure and leaves allLines empty.
        // Callers then get an empty list and cannot tell an error from a sale with no lines.
        try{
            Map<String, Object> params = new LinkedHashMap<>();
            params.put("saleCode", saleCode);
            String response = Config.loadDataFromPhp("masterfetch?type=expresssaleline", params, user);
            Gson g = new Gson();
            allLines = FXCollections.observableArrayList(g.fromJson(response, ExpressSaleLine[].class));
        }catch (Exception e){

        }
        // Copies each line into a second list while setting its user, so every returned line can
        // issue its own delete.
        for (ExpressSaleLine line : allLines) {
            line.setUser(user);
            toReturn.add(line);
        }

        return  toReturn;
    }
}
