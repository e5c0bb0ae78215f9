/*
 * Drives one vendor invoice editing window. The header (vendor, date and shop location) is stored
 * through saveInvoice, which draws a fresh number from a number series while the invoice number
 * link is still empty. A line is only sent after the header save reports success, and
 * loadInvoiceLines then reloads the table and the three totals. setInvoice fills the form from an
 * existing invoice and locks editing once it is posted. Posting and deleting work on the number
 * shown in the invoice number link and close the window when the server accepts.
 */
package controllers;

import classes.ChargeItem;
import classes.Config;
import classes.JsonResponses;
import classes.NumberSeries;
import classes.ShopItem;
import classes.ShopLocation;
import classes.User;
import classes.Vendor;
import classes.VendorInvoiceLines;
import classes.VendorInvoices;

import com.google.gson.Gson;
import com.jfoenix.controls.JFXButton;

import java.net.URL;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Stage;

import org.controlsfx.control.NotificationPane;
import org.controlsfx.validation.ValidationSupport;
import org.controlsfx.validation.Validator;

public class VendorInvoiceController implements Initializable {

    private User user;
    /**
     * Set only through setInvoice; for a new invoice it stays null, so the posted check in the
     * post handler throws, the exception is printed, and posting carries on with a save.
     */
    VendorInvoices invoice;

    @FXML
    NotificationPane notificationPane;

    @FXML
    AnchorPane holder;

    @FXML
    DatePicker invoiceDate;

    @FXML
    private ComboBox<Vendor> vendor;

    @FXML
    private Hyperlink vendorNo;

    @FXML
    private Hyperlink vendorBalance;

    @FXML
    private Hyperlink vendorPhone;

    @FXML
    private Hyperlink vendorEmail;

    /**
     * Holds the current invoice number as screen state: empty means the header was never saved.
     * saveInvoice fills it after the first successful save, and the line, delete, post and reload
     * paths all read it from here.
     */
    @FXML
    private Hyperlink invoiceNo;

    /**
     * Holds one of the two fixed strings added in initialize; its value decides whether the item
     * box holds ChargeItem or ShopItem objects, and the casts in the item and addLine handlers
     * depend on that match.
     */
    @FXML
    private ComboBox<String> type;

    /**
     * Left as a raw ComboBox because the type handler swaps its items between ChargeItem and
     * ShopItem lists.
     */
    @FXML
    private ComboBox item;


    @FXML
    private TextField description;


    @FXML
    private TextField quantity;
    @FXML
    private TextField unitPrice;
    @FXML
    private JFXButton addLine;


    @FXML
    private TableView<VendorInvoiceLines> invoiceLines;
    @FXML
    private TableColumn colType;
    @FXML
    private TableColumn colItemNo;
    @FXML
    private TableColumn colDelete;

    @FXML
    private TableColumn colDescription;
    @FXML
    private TableColumn colQuantity;
    @FXML
    private TableColumn colUnitPrice;
    @FXML
    private TableColumn colTotalAmount;

    @FXML
    private JFXButton postInvoice;

    @FXML
    private JFXButton deleteInvoice;

    @FXML
    private JFXButton saveInvoice;

    @FXML
    private Hyperlink totalExVAT;

    @FXML
    private Hyperlink totalVAT;

    @FXML
    private Hyperlink totalAmount;
    @FXML
    private ComboBox<ShopLocation> shopLocation;

    @FXML
    private Button search;


    /**
     * Placeholder controls until initialize replaces them with this window's injected table and
     * total links; each newly initialized controller overwrites them, so they refer to the most
     * recently opened window.
     */
    public static TableView<VendorInvoiceLines> publicLines = new TableView<>();
    public static Hyperlink pTotalExVAT = new Hyperlink();
    public static Hyperlink pTotalVAT = new Hyperlink();
    public static Hyperlink pTotalAmount = new Hyperlink();


    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public VendorInvoices getInvoice(){
        return this.invoice;
    }

    /**
     * Writes into injected controls, so it must run after initialize. Each copy sits in its own
     * try, so a missing vendor, date or location leaves that field as it was without stopping the
     * rest. The invoice number and lines are set outside the outer try, so they load even when
     * those copies fail.
     */
    public void setInvoice(VendorInvoices invoice){
        this.invoice = invoice;

        try {
            vendor.setValue(invoice.getVendor());
            try {
                Vendor myVendor = vendor.getValue();
                vendorNo.setText(myVendor.getVendorNumber());
                vendorBalance.setText(Config.formatNumber(myVendor.getBalance()));
                vendorEmail.setText(myVendor.getVendorEmail());
                vendorPhone.setText(myVendor.getVendorPhone());
            } catch (Exception t){

            }

            try {
                invoiceDate.setValue(Config.stringToLocalDate(invoice.getInvoiceDate()));
            } catch (Exception t){

            }

            try {
                shopLocation.setValue(invoice.getLocation());
            } catch (Exception t){

            }

            // A posted invoice can no longer be saved, posted or given lines; the delete button
            // keeps its handler but is relabelled Cancel.
            if (invoice.isPosted()){
                postInvoice.setDisable(true);
                saveInvoice.setDisable(true);
                addLine.setDisable(true);
                deleteInvoice.setText("Cancel");
            }
        } catch (Exception t){

        }

        invoiceNo.setText(invoice.getInvoiceNo());
        loadInvoiceLines();
    }


    /**
     * Initializes the controller class.
     */
    @Override
    public void initialize(URL location, ResourceBundle resources) {

        // Publishes this window's controls through the static fields.
        publicLines = invoiceLines;
        pTotalExVAT = totalExVAT;
        pTotalVAT = totalVAT;
        pTotalAmount = totalAmount;

        notificationPane.setContent(holder);
        notificationPane.showFromTopProperty();
        notificationPane.getStyleClass().add(NotificationPane.STYLE_CLASS_DARK);
        notificationPane.setCloseButtonVisible(true);

        // These strings must match the case-insensitive comparisons in the type, item and addLine
        // handlers, or no branch runs.
        type.getItems().add("Charge Items");
        type.getItems().add("Items");
        type.setValue("Charge Items");

        // Deferred with runLater so the lists are fetched after initialize returns, by which time
        // setUser can have been called; every fetch passes the user. Both lists are sorted by
        // name, in the same order the type handler uses.
        Platform.runLater(() -> {
            vendor.setItems(new Vendor().getAllVendors(getUser()));

            ObservableList<ChargeItem> allChargeItems = new ChargeItem().getChargeItems(2,getUser());
            allChargeItems.sort(Comparator.comparing(ChargeItem::getName));
            item.setItems(allChargeItems);

            ObservableList<ShopLocation> allLocations = new ShopLocation().getAllLocations(getUser());
            allLocations.sort(Comparator.comparing(ShopLocation::getName));
            shopLocation.setItems(allLocations);

        });

        // Defaults to today; setInvoice replaces it with the stored date.
        invoiceDate.setValue(Config.getCurrentLocaldate());

        // Copies the chosen vendor's number, balance, email and phone into the links. When the
        // selection is null the exception is swallowed and the links keep their previous text.
        vendor.setOnAction(event -> {
            try {
                Vendor myVendor = vendor.getValue();
                vendorNo.setText(myVendor.getVendorNumber());
                vendorBalance.setText(Config.formatNumber(myVendor.getBalance()));
                vendorEmail.setText(myVendor.getVendorEmail());
                vendorPhone.setText(myVendor.getVendorPhone());
            } catch (Exception t){

            }
        });

        // Expects the selection call to return a vendor as JSON; any exception from the lookup or
        // parsing leaves the current vendor unchanged.
        search.setOnAction(event -> {
            try {
                String response = new Config().getObjectFromSelection("vendor",getUser());
                vendor.setValue(new Gson().fromJson(response, Vendor.class));
            } catch (Exception t){

            }
        });

        // Reloads the item list for the chosen type; the description field is not cleared here.
        type.setOnAction(event -> {
            String typeValue = type.getValue();
            if (typeValue.equalsIgnoreCase("Charge Items")) {
                ObservableList<ChargeItem> allChargeItems = new ChargeItem().getChargeItems(2,getUser());
                allChargeItems.sort(Comparator.comparing(ChargeItem::getName));
                item.setItems(allChargeItems);
            } else if (typeValue.equalsIgnoreCase("Items")){
                ObservableList<ShopItem> allItems = new ShopItem().getAllItems(getUser());
                allItems.sort(Comparator.comparing(ShopItem::getName));
                item.setItems(allItems);
            }
        });

        // Uses the selected object's name as the default line description, which the user can
        // still edit. A null selection throws and is ignored.
        item.setOnAction(e -> {
            try {
                String typeValue = type.getValue();
                if (typeValue.equalsIgnoreCase("Charge Items")){
                    ChargeItem ci = (ChargeItem) item.getValue();
                    description.setText(ci.getName());
                } else if (typeValue.equalsIgnoreCase("Items")){
                    ShopItem ci = (ShopItem) item.getValue();
                    description.setText(ci.getName());
                }
            } catch (Exception t){

            }
        });

        // Marks the four inputs as required in the UI only; addLine performs its own checks below.
        ValidationSupport vs = new ValidationSupport();
        vs.registerValidator(quantity, Validator.createEmptyValidator("Quantity is required"));
        vs.registerValidator(unitPrice, Validator.createEmptyValidator("Unit Price is required"));
        vs.registerValidator(description, Validator.createEmptyValidator("Description is required"));
        vs.registerValidator(item, Validator.createEmptyValidator("Item is required"));

        saveInvoice.setOnAction(event -> {
            saveInvoice();
        });

        // Each name maps to a getter on VendorInvoiceLines, such as getItemType or
        // getQuantityString; if a getter is renamed, its column shows blank cells.
        colType.setCellValueFactory(new PropertyValueFactory<VendorInvoiceLines,String>("itemType"));
        colItemNo.setCellValueFactory(new PropertyValueFactory<VendorInvoiceLines,String>("itemNo"));
        colDescription.setCellValueFactory(new PropertyValueFactory<VendorInvoiceLines,String>("itemDescription"));
        colQuantity.setCellValueFactory(new PropertyValueFactory<VendorInvoiceLines,String>("quantityString"));
        colUnitPrice.setCellValueFactory(new PropertyValueFactory<VendorInvoiceLines,String>("unitPriceString"));
        colTotalAmount.setCellValueFactory(new PropertyValueFactory<VendorInvoiceLines,String>("totalAmountString"));
        colDelete.setCellValueFactory(new PropertyValueFactory<VendorInvoiceLines,String>("delete"));

        // Gathers every problem into one newline-separated message instead of stopping at the
        // first. Example: with no item selected, the cast yields null and getCode throws, giving
        // "Please an item". itemNo stays empty, which adds the item-line message, and a quantity
        // of "abc" adds the invalid-quantity message, so three lines are shown.
        addLine.setOnAction(event -> {
            notificationPane.hide();
            String tType = type.getValue();
            // Stays empty unless the selected object yields a code; the empty check below turns
            // that into an error.
            String itemNo = "";

            String typeValue = type.getValue();
            boolean error = false;
            String message = "";
            if (typeValue.equalsIgnoreCase("Charge Items")) {
                try {
                    ChargeItem cI = (ChargeItem) item.getValue();
                    itemNo = cI.getCode() + "";
                } catch (Exception t) {
                    error = true;
                    message += "Please an item";
                }
            } else if (typeValue.equalsIgnoreCase("Items")) {
                try {
                    ShopItem cI = (ShopItem) item.getValue();
                    itemNo = cI.getCode() + "";
                } catch (Exception t) {
                    error = true;
                    message += "Please an item";
                }
            }
            String tDescription = description.getText().trim();
            String tUnitPrice = unitPrice.getText().trim();
            double mUnitPrice = 0;
            String tQuantity = quantity.getText().trim();
            double mQuantity = 0;

            if (tType.isEmpty()) {
                error = true;
                message += ((message.length() > 0) ? "\n" : "");
                message += "Please select line type";
            }

            if (itemNo.isEmpty()) {
                error = true;
                message += ((message.length() > 0) ? "\n" : "");
                message += "Please enter an item for the line";
            }

            if (tDescription.isEmpty()) {
                error = true;
                message += ((message.length() > 0) ? "\n" : "");
                message += "Please enter a description for the line";
            }

            if (tUnitPrice.isEmpty()) {
                error = true;
                message += ((message.length() > 0) ? "\n" : "");
                message += "Please enter a unit price for the line";
            } else {
                try {
                    mUnitPrice = Double.parseDouble(tUnitPrice);
                    // Zero and negatives parse but are rejected, so "-5" gives this message. Text
                    // such as "1,5" throws NumberFormatException and gives the valid-price message
                    // instead.
                    if (mUnitPrice <= 0) {
                        error = true;
                        message += ((message.length() > 0) ? "\n" : "");
                        message += "Unit price cannot be less or to zero";
                    }
                } catch (Exception t) {
                    error = true;
                    message += ((message.length() > 0) ? "\n" : "");
                    message += "Please enter a valid unit price for the line";
                }
            }

            if (tQuantity.isEmpty()) {
                error = true;
                message += ((message.length() > 0) ? "\n" : "");
                message += "Please enter a quantity for the line";
            } else {
                try {
                    mQuantity = Double.parseDouble(tQuantity);
                    if (mQuantity <= 0) {
                        error = true;
                        message += ((message.length() > 0) ? "\n" : "");
                        message += "Quantity cannot be less or equal to zero";
                    }
                } catch (Exception t) {
                    error = true;
                    message += ((message.length() > 0) ? "\n" : "");
                    message += "Please enter a valid quantity for the line";
                }
            }

            // Nothing is saved while any check has failed.
            if (error) {
                notificationPane.setText(message);
                notificationPane.setGraphic(Config.getTimesIcon());
                notificationPane.show();
            } else {
                // The header is saved first so the invoice exists and, when new, its number is in
                // invoiceNo before the line is created under it. The notification shown by
                // saveInvoice is replaced below by the line response.
                boolean saved = saveInvoice();
                if (saved) {
                    try {
                        Map<String, Object> params = new LinkedHashMap<>();

                        params.put("invoiceNo", invoiceNo.getText());
                        params.put("itemType", tType);
                        params.put("itemNo", itemNo);
                        params.put("description", tDescription);
                        // The trimmed text is sent as typed, not the parsed doubles.
                        params.put("unitPrice", tUnitPrice);
                        params.put("quantity", tQuantity);

                        String response = Config.loadDataFromPhp("mastercreate?type=vendorinvoicelines", params, getUser());
                        Gson g = new Gson();
                        JsonResponses jr = g.fromJson(response, JsonResponses.class);
                        notificationPane.setText(jr.getMessage());
                        notificationPane.setGraphic(jr.getIconFromStatus());
                        notificationPane.show();
                        // Lines and totals are reloaded whatever the status, so the table reflects
                        // what the server holds.
                        loadInvoiceLines();

                        // Only on success are the inputs reset for the next line; after a failure
                        // the user keeps the entered values to correct them.
                        if (jr.isStatus()) {
                            description.setText("");
                            item.setValue(null);
                            unitPrice.setText("0.0");
                            quantity.setText("1");
                        }
                    } catch (Exception t) {
                        notificationPane.setText("We encountered an error while adding the invoice line. ");
                        notificationPane.setGraphic(Config.getBanIcon());
                        notificationPane.show();
                        t.printStackTrace();
                    }
                }
            }

        });

        // An invoice that was never saved has no number, so the window just closes. Otherwise the
        // window closes only when the server accepts the delete; a refusal shows the server's
        // message and keeps the window open.
        deleteInvoice.setOnAction(event -> {
            String tInvoiceNo = invoiceNo.getText().trim();
            if (!tInvoiceNo.isEmpty()) {
                JsonResponses jr = new VendorInvoices().deleteInvoice(tInvoiceNo, getUser());
                if (jr.isStatus()) {
                    Stage stage = (Stage) deleteInvoice.getScene().getWindow();
                    stage.close();
                } else {
                    notificationPane.setText(jr.getMessage());
                    notificationPane.setGraphic(jr.getIconFromStatus());
                    notificationPane.show();
                }
            } else {
                Stage stage = (Stage) deleteInvoice.getScene().getWindow();
                stage.close();
            }

        });

        // An already posted invoice only closes the window. For a new invoice the null field
        // throws inside the try, and the flow continues to the save.
        postInvoice.setOnAction(event -> {
            boolean error = false;
            try {
                if (getInvoice().isPosted()){
                    error = true;
                    Stage stage = (Stage) postInvoice.getScene().getWindow();
                    stage.close();
                    return;
                }
            } catch (Exception t){
                t.printStackTrace();
            }

            // Saves first so the latest header edits are stored and a new invoice has a number
            // before the user is asked to confirm. A failed save ends the action, leaving
            // saveInvoice's message on screen.
            boolean saved = saveInvoice();
            if (saved) {
                if (!error) {
                    String tInvoiceNo = invoiceNo.getText().trim();
                    if (!tInvoiceNo.isEmpty()) {
                        try {
                            Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
                            alert.setTitle("Confirm Post");
                            alert.setHeaderText("Posting the customer invoice results in a change in the financial position. ");
                            alert.setContentText("Are you sure you want to post vendor invoice number " + tInvoiceNo + "?");
                            Optional<ButtonType> result = alert.showAndWait();
                            if (result.get() == ButtonType.OK) {
                                try {
                                    // Runs only on OK; the window closes on success, otherwise the
                                    // server's message is shown.
                                    JsonResponses jr = new VendorInvoices().postInvoice(tInvoiceNo, getUser());
                                    if (jr.isStatus()) {
                                        Stage stage = (Stage) postInvoice.getScene().getWindow();
                                        stage.close();
                                    } else {
                                        notificationPane.setText(jr.getMessage());
                                        notificationPane.setGraphic(jr.getIconFromStatus());
                                        notificationPane.show();
                                    }
                                } catch (Exception t) {
                                    notificationPane.setText("We encountered an error while posting the vendor invoice. Please try again later");
                                    notificationPane.setGraphic(Config.getBanIcon());
                                    notificationPane.show();
                                }
                            }
                        } catch (Exception r) {
                            notificationPane.setText("We encountered an error while posting the customer invoice. Please try again later");
                            notificationPane.setGraphic(Config.getBanIcon());
                            notificationPane.show();
                        }
                    }
                }
            }
        });

    }

    /**
     * Returns the server's status for the header save and always shows its message. A new number
     * is written into the link and marked as used in the series only when the save succeeds and
     * the invoice was new. After a failed save the link stays empty, so the next call asks the
     * series for a number again.
     */
    public boolean saveInvoice(){
        boolean isNew = false;
        String tInvoiceNo = invoiceNo.getText().trim();
        NumberSeries nb = new NumberSeries(32,getUser());
        if (tInvoiceNo.isEmpty()){
            tInvoiceNo = nb.getNextNumber();
            isNew = true;
        }
        String tvendorNo = "";
        String tInvoiceDate = "";
        int shopLocationCode = 0;

        // With no vendor selected, getValue is null and the call throws, so an empty vendor number
        // is sent and the server decides whether that is allowed.
        try {
            tvendorNo = vendor.getValue().getVendorNumber();
            if (tvendorNo.isEmpty()){
                tvendorNo = "";
            }
        } catch (Exception t){
            tvendorNo = "";
        }

        // A cleared date picker gives null, and the conversion failure is turned into an empty
        // date string.
        try {
            tInvoiceDate = Config.localDateToString(invoiceDate.getValue());
        } catch (Exception t){
            tInvoiceDate = "";
        }

        // Zero is sent when no shop location is chosen.
        try {
            shopLocationCode = shopLocation.getValue().getId();
        } catch (Exception t){
            shopLocationCode = 0;
        }

        Map<String, Object> params = new LinkedHashMap<>();
        params.put("invoiceNo", tInvoiceNo);
        params.put("vendor", tvendorNo);
        params.put("invoiceDate", tInvoiceDate);
        params.put("shopLocationCode", shopLocationCode);

        // Creating and updating share this call; the same invoice number in params lets repeated
        // saves address the same header.
        String response = Config.loadDataFromPhp("mastercreate?type=vendorinvoice",params,getUser());
        Gson g = new Gson();
        JsonResponses jr = g.fromJson(response,JsonResponses.class);
        if (jr.isStatus()) {
            if (isNew){
                invoiceNo.setText(tInvoiceNo);
                nb.updateLastUsed(tInvoiceNo);
            }
        }

        notificationPane.setText(jr.getMessage());
        notificationPane.setGraphic(jr.getIconFromStatus());
        notificationPane.show();
        return jr.isStatus();
    }

    /**
     * Fetches the lines for the number in the link, shows them, and recomputes the three totals.
     * Each total is summed from its own line getter, so the grand total is not derived from the
     * other two. For example, lines of 100, 16, 116 and 50, 8, 58 give 150 ex VAT, 24 VAT and 174
     * in total.
     */
    public void loadInvoiceLines(){
        String tInvoiceNo = invoiceNo.getText().trim();
        ObservableList<VendorInvoiceLines> allLines = new VendorInvoiceLines().getAllLines(tInvoiceNo,getUser());
        invoiceLines.setItems(allLines);
        double tTotalExVAT = 0;
        double tTotalVAT = 0;
        double tTotal = 0;
        for (VendorInvoiceLines vil:allLines) {
            tTotalExVAT += vil.getTotalExclVAT();
            tTotalVAT += vil.getTotalVAT();
            tTotal += vil.getTotalAmount();
        }

        // Written to the instance links, which initialize also publishes through the static
        // fields, so both show the same figures.
        totalVAT.setText(Config.formatNumber(tTotalVAT));
        totalExVAT.setText(Config.formatNumber(tTotalExVAT));
        totalAmount.setText(Config.formatNumber(tTotal));
    }

}
