/*
 * Holds one line of a vendor invoice: item, price, quantity and the totals the server sends.
 * getAllLines fetches the lines of one invoice and stamps the caller's User on each. getDelete
 * gives each line a trash button. On click it asks the server to delete the line; on success it
 * reloads the invoice's lines, sums their totals and writes the list and totals straight into
 * static controls of VendorInvoiceController. That button works only on lines that got their User
 * from getAllLines, and only once those controller fields exist.
 */
package classes;

import com.google.gson.Gson;

import controllers.VendorInvoiceController;

import de.jensd.fx.glyphs.fontawesome.FontAwesomeIcon;
import de.jensd.fx.glyphs.fontawesome.FontAwesomeIconView;

import java.util.LinkedHashMap;
import java.util.Map;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.Button;

public class VendorInvoiceLines {
    /**
     * Set by getAllLines and read by the delete handler, which passes it to Config for its
     * requests.
     */
    private User user;
    private int lineId;
    private String invoiceNo;
    private String itemType;
    private String itemNo;
    private String itemDescription;
    private double unitPrice;
    private double quantity;
    /**
     * The line totals come from the server; nothing here derives them from unitPrice and quantity.
     */
    private double totalExclVAT;
    private double totalVAT;
    private double totalAmount;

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
     * There is no try/catch, so a failed request or bad JSON reaches the caller. The loop copies
     * each decoded line into the returned list after setting its user.
     */
    public ObservableList<VendorInvoiceLines> getAllLines(String invoiceNo, User user) {
        ObservableList<VendorInvoiceLines> toReturn = FXCollections.observableArrayList();
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("invoiceNo", invoiceNo);
        String response = Config.loadDataFromPhp("masterfetch?type=vendorinvoicelines", params, user);
        Gson g = new Gson();

        ObservableList<VendorInvoiceLines> allLines = FXCollections.observableArrayList(g.fromJson(response, VendorInvoiceLines[].class));
        for (VendorInvoiceLines myLine : allLines) {
            myLine.setUser(user);
            toReturn.add(myLine);
        }

        return toReturn;
    }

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
     * Each call builds a new button. The handler reads the line id, invoice number and user at
     * click time, not when the button is made.
     */
    public Button getDelete() {
        FontAwesomeIconView icon = new FontAwesomeIconView(FontAwesomeIcon.TRASH);
        icon.setStyle("-fx-fill: #d32f2f;");
        icon.setSize("16.0");

        Button deleteButton = new Button();
        deleteButton.setGraphic(icon);
        deleteButton.setOnAction(e -> {
            try {
                Map<String, Object> params = new LinkedHashMap<>();
                // The server receives the lineId under the key "invoiceLine".
                params.put("invoiceLine", getLineId());
                String response = Config.loadDataFromPhp("masterdelete?type=vendorinvoiceline", params, getUser());

                System.out.println(response);
                Gson g = new Gson();
                JsonResponses jr = g.fromJson(response, JsonResponses.class);
                // Only a true status refreshes the view. A false status leaves the table as it was
                // and shows nothing, and exceptions are only printed.
                if (jr.isStatus()) {
                    // Reload the remaining lines and refresh the invoice totals
                    ObservableList<VendorInvoiceLines> allLines = new VendorInvoiceLines().getAllLines(getInvoiceNo(), getUser());
                    // Two lines with 100 and 50 excluding VAT, 16 and 8 VAT, and 116 and 58 total
                    // give 150, 24 and 174. tTotalExAmount sums totalAmount, which includes VAT.
                    double tTotalExVAT = 0;
                    double tTotalVAT = 0;
                    double tTotalExAmount = 0;
                    for (VendorInvoiceLines line : allLines) {
                        tTotalExVAT += line.getTotalExclVAT();
                        tTotalVAT += line.getTotalVAT();
                        tTotalExAmount += line.getTotalAmount();
                    }

                    // These are static fields. If the controller has not set them, this throws
                    // after the server has already deleted the line, and the error is only
                    // printed.
                    VendorInvoiceController.publicLines.setItems(allLines);
                    VendorInvoiceController.pTotalExVAT.setText(Config.formatNumber(tTotalExVAT));
                    VendorInvoiceController.pTotalVAT.setText(Config.formatNumber(tTotalVAT));
                    VendorInvoiceController.pTotalAmount.setText(Config.formatNumber(tTotalExAmount));
                }
            } catch (Exception t) {
                t.printStackTrace();
            }

        });
        return deleteButton;
    }
}
