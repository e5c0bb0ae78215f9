/*
 * One line of a customer invoice as parsed from server JSON: the item, quantity, unit price and
 * VAT split. getAllLines fetches the lines of one invoice and stamps each with the user who
 * fetched them; the delete button built by getDelete passes that user with its own request. After
 * a successful delete, that button fetches the invoice's lines again, sums their totals and writes
 * the list and three totals into static controls held by CustomerInvoiceController.
 */
package classes;

import com.google.gson.Gson;

import controllers.CustomerInvoiceController;

import de.jensd.fx.glyphs.fontawesome.FontAwesomeIcon;
import de.jensd.fx.glyphs.fontawesome.FontAwesomeIconView;

import java.util.LinkedHashMap;
import java.util.Map;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.Button;

public class CustomerInvoiceLines {
    /**
     * Not part of the fetched line data; getAllLines sets it so the delete handler can call the
     * server as the same user.
     */
    private User user;
    private int lineId;
    private String invoiceNo;
    private String itemType;
    private String itemNo;
    private String itemDescription;
    private double unitPrice;
    private double quantity;
    private double totalExclVAT;
    private double totalVAT;
    private double totalAmount;
    /**
     * The line's unit of measure as the lines table's Unit column shows it (its toString is the
     * unit's name); null, a blank cell, for a line without one.
     */
    private UnitOfMeasureRelationships unitOfMeasure;

    public CustomerInvoiceLines() {
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public int getLineId() {
        return lineId;
    }

    public void setLineId(int lineId) {
        this.lineId = lineId;
    }

    public String getInvoiceNo() {
        return invoiceNo;
    }

    public void setInvoiceNo(String invoiceNo) {
        this.invoiceNo = invoiceNo;
    }

    public String getItemType() {
        return itemType;
    }

    public void setItemType(String itemType) {
        this.itemType = itemType;
    }

    public String getItemNo() {
        return itemNo;
    }

    public void setItemNo(String itemNo) {
        this.itemNo = itemNo;
    }

    public String getItemDescription() {
        return itemDescription;
    }

    public void setItemDescription(String itemDescription) {
        this.itemDescription = itemDescription;
    }

    public double getUnitPrice() {
        return unitPrice;
    }

    public void setUnitPrice(double unitPrice) {
        this.unitPrice = unitPrice;
    }

    public double getQuantity() {
        return quantity;
    }

    public void setQuantity(double quantity) {
        this.quantity = quantity;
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
     * Has no exception handling, so fetch or parse failures reach the caller. Each parsed line
     * gets the user before it is copied into the returned list.
     */
    public ObservableList<CustomerInvoiceLines> getAllLines(String invoiceNo, User user){
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("invoiceNo", invoiceNo);

        String response = Config.loadDataFromPhp("masterfetch?type=customerinvoicelines", params, user);
        Gson g = new Gson();
        ObservableList<CustomerInvoiceLines> allLines =
                FXCollections.observableArrayList(g.fromJson(response, CustomerInvoiceLines[].class));

        ObservableList<CustomerInvoiceLines> toReturn = FXCollections.observableArrayList();
        for(CustomerInvoiceLines line: allLines){
            line.setUser(user);
            toReturn.add(line);
        }
        return toReturn;
    }

    /**
     * There is no setter; Gson writes the field directly from the JSON.
     */
    public UnitOfMeasureRelationships getUnitOfMeasure() {
        return unitOfMeasure;
    }

    /**
     * These *String getters format through Config.formatNumber for display, while the double
     * fields keep their full values.
     */
    public String getUnitPriceString() {
        return Config.formatNumber(unitPrice);
    }

    public String getTotalAmountString() {
        return Config.formatNumber(totalAmount);
    }

    public String getQuantityString() {
        return Config.formatNumber(quantity);
    }


    /**
     * Each call builds a new button with a red trash icon. Its handler reads this line's id,
     * invoice number and user when clicked, not when the button is built.
     */
    public Button getDelete() {
        FontAwesomeIconView icon = new FontAwesomeIconView(FontAwesomeIcon.TRASH);
        icon.setStyle("-fx-fill: #d32f2f;");
        icon.setSize("16.0");
        Button deleteButton = new Button();
        deleteButton.setGraphic(icon);

        deleteButton.setOnAction(event -> {
            try {
                Map<String, Object> params = new LinkedHashMap<>();
                params.put("invoiceLine", this.getLineId());
                String response = Config.loadDataFromPhp("masterdelete?type=customerinvoiceline",
                        params, this.getUser());
                System.out.println(response);
                Gson g = new Gson();
                JsonResponses jr = g.fromJson(response, JsonResponses.class);

                // The table is refreshed only on a true status; a false status leaves the table
                // and totals as they were. Any exception is printed and dropped.
                if(jr.isStatus()){
                    //reload all lines

                    ObservableList<CustomerInvoiceLines> allLines = new CustomerInvoiceLines().getAllLines(
                            this.getInvoiceNo(), this.getUser()
                    );

                    // Totals are summed over the lines just fetched, not adjusted by the deleted
                    // line's amounts. For example, remaining lines with totalAmount 100 and 50
                    // make the total label show formatNumber(150).
                    double tTotalExVAT = 0, tTotalVAT = 0, tTotalExAmount = 0;
                    for(CustomerInvoiceLines line: allLines){
                        tTotalExVAT += line.getTotalExclVAT();
                        tTotalVAT += line.getTotalVAT();
                        tTotalExAmount += line.getTotalAmount();
                    }

                    // These static fields must already refer to the open invoice screen's table
                    // and labels; this class only writes to them.
                    CustomerInvoiceController.publicLines.setItems(allLines);

                    CustomerInvoiceController.pTotalExVAT.setText(Config.formatNumber(tTotalExVAT));
                    CustomerInvoiceController.pTotalVAT.setText(Config.formatNumber(tTotalVAT));
                    CustomerInvoiceController.pTotalAmount.setText(Config.formatNumber(tTotalExAmount));
                }

            }catch (Exception t){
                t.printStackTrace();
            }
        });

        return deleteButton;
    }
}
