/*
 * Drives a JavaFX form that creates, edits, posts or deletes one customer invoice: a header
 * (customer, date, shop location) plus a table of lines. setUser fills the customer, location and
 * charge item lists on the FX thread, and setInvoice loads an existing invoice's header and lines.
 * The handlers wired in initialize call saveInvoice before adding a line or posting. For a new
 * invoice, saveInvoice takes a number from a number series and writes it into the invoice number
 * link, and later requests and loadInvoiceLines read that number from the link. Each server reply
 * is parsed into JsonResponses and its message is shown in the notification pane.
 */
package controllers;

import classes.ChargeItem;
import classes.Config;
import classes.Customer;
import classes.CustomerInvoiceLines;
import classes.CustomerInvoices;
import classes.JsonResponses;
import classes.NumberSeries;
import classes.ShopItem;
import classes.ShopLocation;
import classes.UnitOfMeasureRelationships;
import classes.User;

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

public class CustomerInvoiceController implements Initializable
{
   
    /**
     * Passed to every data and server call through getUser(), so handlers depend on setUser having
     * run.
     */
    private User user;
    /**
     * Set only through setInvoice; it stays null for a form opened without an existing invoice.
     */
    CustomerInvoices invoice;

    /**
     * Wraps the holder pane (set in initialize) and shows both local validation messages and
     * server replies.
     */
    @FXML
    NotificationPane notificationPane;


    @FXML
    DatePicker invoiceDate;
    @FXML
    AnchorPane holder;
    @FXML
    private ComboBox<Customer> customer;
    @FXML
    private Hyperlink customerNo;
    @FXML
    private Hyperlink customerBalance;
    @FXML
    private Hyperlink customerPhone;
    @FXML
    private Hyperlink customerEmail;
    @FXML
    private Hyperlink invoiceNo;
    /**
     * Holds the two line types added in initialize; its value decides whether item holds
     * ChargeItem or ShopItem objects.
     */
    @FXML
    private ComboBox<String> type;
    /**
     * Raw-typed because its list is swapped between ChargeItem and ShopItem; the handlers cast the
     * value according to type.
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
    private TableView<CustomerInvoiceLines> invoiceLines;
    /**
     * Filled only for the "Items" type; choosing an entry replaces the unit price with that
     * relationship's selling price.
     */
    @FXML
    private ComboBox<UnitOfMeasureRelationships> unitOfMeasure;
    @FXML
    private TableColumn colType;
    @FXML
    private TableColumn colUnitOfMeasure;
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
     * The placeholder instances are replaced in initialize with the injected table and total
     * links, so these refer to the most recently initialized form.
     */
    public static TableView<CustomerInvoiceLines> publicLines = new TableView();
    public static Hyperlink pTotalExVAT = new Hyperlink();
    public static Hyperlink pTotalVAT = new Hyperlink();
    public static Hyperlink pTotalAmount = new Hyperlink();





    public User getUser()
    {
        return user;
    }

    
    /**
     * Stores the user, then queues two loads with Platform.runLater, which run later on the FX
     * thread in the order queued. The charge item load repeats what the type handler does for the
     * default "Charge Items" type, here with the user already set.
     */
    public void setUser(User user)
    {
        this.user = user;

        Platform.runLater(() ->
        {
            customer.setItems(new Customer().getAllCustomers(getUser()));

            ObservableList<ShopLocation> allLocations = new ShopLocation().getAllLocations(getUser());
            // Sorted by name so the combo box lists locations alphabetically.
            allLocations.sort(Comparator.comparing(ShopLocation::getName));           
            shopLocation.setItems(allLocations);
        });


        Platform.runLater(() ->
        {
            ObservableList<ChargeItem> allChargeItems = new ChargeItem().getChargeItems(1, getUser());
            //sort
            allChargeItems.sort(Comparator.comparing(ChargeItem::getName));
            item.setItems(allChargeItems);
        });
    }

    public CustomerInvoices getInvoice()
    {
        return invoice;
    }

    /**
     * Each header field is set inside its own try, so a missing customer, a bad date or a missing
     * location leaves the other fields filled. The invoice number and lines are handled outside
     * every try, so the argument must be non-null.
     */
    public void setInvoice(CustomerInvoices invoice)
    {

        this.invoice = invoice;

        try
        {
            customer.setValue(invoice.getCustomer());

            try
            {
                // Fills the four customer links directly from the selected customer, in the same
                // way as the customer combo box handler.
                Customer myCustomer = customer.getValue();
                customerNo.setText(myCustomer.getCustomerNumber());
                customerBalance.setText(Config.formatNumber(myCustomer.getBalance()));
                customerEmail.setText(myCustomer.getCustomerEmail());
                customerPhone.setText(myCustomer.getCustomerPhone());
            }
            catch (Exception j)
            {
            }

            try
            {
                // The stored date string is converted with Config.stringToLocalDate; if that
                // fails, the date from initialize (today) stays.
                invoiceDate.setValue(Config.stringToLocalDate(invoice.getInvoiceDate()));
            }
            catch (Exception t)
            {
            }

            try
            {
                shopLocation.setValue(invoice.getLocation());
            }
            catch (Exception e)
            {
            }

            // A posted invoice can no longer be saved or posted from this form; the delete button
            // is relabelled Cancel, but its handler is unchanged.
            if (invoice.isPosted())
            {
                postInvoice.setDisable(true);
                saveInvoice.setDisable(true);
                deleteInvoice.setText("Cancel");
            }
        }
        catch (Exception h)
        {
        }
        // The number written here is the key that loadInvoiceLines, saveInvoice and the line,
        // delete and post requests read back from the link.
        invoiceNo.setText(invoice.getInvoiceNo());
        loadInvoiceLines();
    }

    
    /**
     * Wires every handler and sets defaults, and runs before any user is known. Handlers call
     * getUser() only when they fire.
     */
    @Override
    public void initialize(URL location, ResourceBundle resources)
    {
        //static objects
        publicLines = invoiceLines;
        pTotalExVAT = totalExVAT;
        pTotalVAT = totalVAT;
        pTotalAmount = totalAmount;

        //initializing
        invoiceDate.setValue(Config.getCurrentLocaldate());
        notificationPane.setContent(holder);
        notificationPane.showFromTopProperty();
        notificationPane.getStyleClass().add(NotificationPane.STYLE_CLASS_DARK);
        notificationPane.setCloseButtonVisible(true);

        // Config.getObjectFromSelection returns the chosen customer as JSON, which Gson turns into
        // a Customer. Any failure, such as an unreadable reply, leaves the current selection
        // unchanged.
        search.setOnAction((e) ->
        {
            try
            {
                String response = new Config().getObjectFromSelection("customer", getUser());
                customer.setValue(new Gson().fromJson(response, Customer.class));
            }
            catch (Exception s)
            {
            }
        });
        //load customer details

        customer.setOnAction((e) ->
        {
            try
            {
                // Refreshes the four customer links; a null selection throws inside the try and
                // leaves the previous text.
                Customer myCustomer = customer.getValue();
                customerNo.setText(myCustomer.getCustomerNumber());
                customerBalance.setText(Config.formatNumber(myCustomer.getBalance()));
                customerEmail.setText(myCustomer.getCustomerEmail());
                customerPhone.setText(myCustomer.getCustomerPhone());
            }
            catch (Exception h)
            {
            }
        });
        //filling type
        type.getItems().add("Charge Items");
        type.getItems().add("Items");

        // Switches the item list and whether the unit price can be typed. Charge items take a
        // typed price, while shop items take their price from the item or its unit of measure, so
        // the field is disabled.
        type.setOnAction((e) ->
        {
            String typeValue = type.getValue();
            if (typeValue.equalsIgnoreCase("Charge Items"))
            {
                ObservableList<ChargeItem> allChargeItems = new ChargeItem().getChargeItems(1, getUser());

                allChargeItems.sort(Comparator.comparing(ChargeItem::getName));

                item.setItems(allChargeItems);

                unitPrice.setDisable(false);

            }
            else if (typeValue.equalsIgnoreCase("Items"))
            {
                ObservableList<ShopItem> allItems = new ShopItem().getAllItems(getUser());
                allItems.sort(Comparator.comparing(ShopItem::getName));
                item.setItems(allItems);

                unitPrice.setDisable(true);
            }
          
        });


        // A charge item only supplies the description. A shop item also supplies its price, loads
        // its unit of measure relationships by item code, and clears the unit selection so the
        // item price stays until a unit is chosen. Clearing the item after a saved line makes the
        // cast value null, and the exception is caught with the fields left as they are.
        item.setOnAction((e) ->
        {
            try
            {
                String typeValue = type.getValue();
                if (typeValue.equalsIgnoreCase("Charge Items"))
                {
                    ChargeItem ci = (ChargeItem) item.getValue();

                    description.setText(ci.getName());

                }
                else if (typeValue.equalsIgnoreCase("Items"))
                {
                    ShopItem ci = (ShopItem) item.getValue();

                    description.setText(ci.getName());

                    unitPrice.setText(ci.getPrice() + "");

                    unitOfMeasure.setItems(new UnitOfMeasureRelationships().getProductRelationships(ci.getCode(), getUser()));
                    unitOfMeasure.setValue(null);

                }
            }
            catch (Exception d)
            {
            }
        });

        // The null check covers the unit being cleared, both here and after a line is added; the
        // price then stays as it was.
        unitOfMeasure.setOnAction(e1 ->
        {
            UnitOfMeasureRelationships relationShip = unitOfMeasure.getValue();
            if (relationShip != null)
            {
                unitPrice.setText(relationShip.getSellingPrice() + "");
            }

        });

        // The default line type, with the unit price field enabled to match it.
        type.setValue("Charge Items");

        unitPrice.setDisable(false);

        // These validators only mark empty fields in the form; the handlers never query vs and run
        // their own checks.
        ValidationSupport vs = new ValidationSupport();
        vs.registerValidator(quantity, Validator.createEmptyValidator("Quantity is required"));
        vs.registerValidator(unitPrice, Validator.createEmptyValidator("Unit Price is required"));
        vs.registerValidator(description, Validator.createEmptyValidator("Description is required"));
        vs.registerValidator(item, Validator.createEmptyValidator("Item is required"));
        saveInvoice.setOnAction((e) ->
        {

            saveInvoice();
        });


        //cell value factory
        colType.setCellValueFactory(new PropertyValueFactory<>("itemType"));
        // PropertyValueFactory looks up each name as a property or getter on CustomerInvoiceLines;
        // "quantityString", for example, resolves to a quantityStringProperty() or
        // getQuantityString() method.
        colItemNo.setCellValueFactory(new PropertyValueFactory<>("itemNo"));
        colDescription.setCellValueFactory(new PropertyValueFactory<>("itemDescription"));
        colQuantity.setCellValueFactory(new PropertyValueFactory<>("quantityString"));
        colUnitPrice.setCellValueFactory(new PropertyValueFactory<>("unitPriceString"));
        colTotalAmount.setCellValueFactory(new PropertyValueFactory<>("totalAmountString"));
        colDelete.setCellValueFactory(new PropertyValueFactory<>("delete"));
        colUnitOfMeasure.setCellValueFactory(new PropertyValueFactory<>("unitOfMeasure"));

        // Checks every input first and collects all problems into one message. Only if none were
        // found does it save the header, send the line and reload the table.
        addLine.setOnAction((e) ->
        {
            notificationPane.hide();
            String tType = type.getValue();
            String itemNo = "";
            String typeValue = type.getValue();
            boolean error = false;
            String message = "";
            // Zero means the line has no unit of measure; charge items always send 0.
            int uomRelationshipCode = 0;

            if (typeValue.equalsIgnoreCase("Charge Items"))
            {

                // With no item chosen, the cast gives null and getCode() throws, so an error is
                // recorded. itemNo also stays empty, so the check further down adds a second
                // message for the same cause.
                try
                {
                    ChargeItem cI = (ChargeItem) item.getValue();
                    itemNo = cI.getCode() + "";
                }
                catch (Exception t)
                {
                    error = true;
                    message += "Please an item";
                }

            }
            else if (typeValue.equalsIgnoreCase("Items"))
            {

                try
                {
                    ShopItem cI = (ShopItem) item.getValue();
                    itemNo = cI.getCode() + "";
                }
                catch (Exception t)
                {
                    error = true;
                    message += "Please an item";
                }

            }

            //uom
            try
            {
                // For "Items" with no unit chosen, getValue() is null and the catch falls back to
                // 0, so an item line can be sent without a unit.
                uomRelationshipCode = typeValue.equalsIgnoreCase("Items") ? unitOfMeasure.getValue().getId() : 0;
            }
            catch (Exception u)
            {
                uomRelationshipCode = 0;
            }

            String tDescription = description.getText().trim();
            String tUnitPrice = unitPrice.getText().trim();
            double mUnitPrice = 0;
            String tQuantity = quantity.getText().trim();
            double mQuantity = 0;

            if (tType.isEmpty())
            {
                error = true;
                // A newline goes in only before the second and later messages. For example, an
                // empty description and a quantity of "x" give "Please enter a description for the
                // line\nPlease enter a valid quantity for the line".
                message += ((message.length() > 0) ? "\n" : "");
                message += "Please select line type";
            }
            if (itemNo.isEmpty())
            {
                error = true;
                message += ((message.length() > 0) ? "\n" : "");
                message += "Please enter an item for the line";
            }
            if (tDescription.isEmpty())
            {
                error = true;
                message += ((message.length() > 0) ? "\n" : "");
                message += "Please enter a description for the line";
            }
            if (tUnitPrice.isEmpty())
            {
                error = true;
                message += ((message.length() > 0) ? "\n" : "");
                message += "Please enter a unit price for the line";
            }
            else
            {
                try
                {
                    // "abc" fails parsing and gives the invalid-price message; "0" or "-2" parse
                    // but give the non-positive message. The parsed value is only used for this
                    // check, and the trimmed text is what gets sent.
                    mUnitPrice = Double.parseDouble(tUnitPrice);
                    if (mUnitPrice <= 0)
                    {
                        error = true;
                        message += ((message.length() > 0) ? "\n" : "");
                        message += "Unit price cannot be less or to zero";
                    }

                }
                catch (Exception t)
                {
                    error = true;
                    message += ((message.length() > 0) ? "\n" : "");
                    message += "Please enter a valid unit price for the line";
                }

            }
            if (tQuantity.isEmpty())
            {
                error = true;
                message += ((message.length() > 0) ? "\n" : "");
                message += "Please enter a quantity for the line";
            }
            else
            {
                try
                {
                    // Same rule as the unit price: a value that does not parse is reported as
                    // invalid, and a value of zero or below as non-positive.
                    mQuantity = Double.parseDouble(tQuantity);
                    if (mQuantity <= 0)
                    {
                        error = true;
                        message += ((message.length() > 0) ? "\n" : "");
                        message += "Quantity cannot be less or equal to zero";
                    }

                }
                catch (Exception t)
                {
                    error = true;
                    message += ((message.length() > 0) ? "\n" : "");
                    message += "Please enter a valid quantity for the line";
                }

            }

            // All collected messages are shown at once with the error icon, and nothing is sent.
            if (error)
            {
                notificationPane.setText(message);
                notificationPane.setGraphic(Config.getTimesIcon());
                notificationPane.show();
            }
            else
            {
                // The header must be saved first: for a new invoice this assigns the number that
                // the line is attached to. If the save fails, saveInvoice has already shown its
                // message and the line is not sent.
                boolean saved = saveInvoice();
                if (saved)
                {
                    try
                    {
                        Map<String, Object> params = new LinkedHashMap<>();
                        params.put("invoiceNo", invoiceNo.getText());
                        params.put("itemType", tType);
                        params.put("itemNo", itemNo);
                        params.put("description", tDescription);
                        params.put("unitPrice", tUnitPrice);
                        params.put("quantity", tQuantity);
                        params.put("uomRelationshipCode", uomRelationshipCode);
                        // Sends the line fields to the "mastercreate?type=customerinvoiceline"
                        // request and prints the raw reply to standard output.
                        String response = Config.loadDataFromPhp("mastercreate?type=customerinvoiceline", params, getUser());
                        System.out.println(response);
                        Gson g = new Gson();
                        JsonResponses jr = g.fromJson(response, JsonResponses.class);
                        notificationPane.setText(jr.getMessage());
                        notificationPane.setGraphic(jr.getIconFromStatus());
                        notificationPane.show();
                        // The lines and totals are reloaded whether or not the server accepted the
                        // line.
                        loadInvoiceLines();

                        // The inputs are reset only after a successful add, so a rejected line can
                        // be corrected and sent again; the defaults are price 0.0 and quantity 1.
                        if (jr.isStatus())
                        {
                            //clear
                            description.setText("");
                            item.setValue(null);
                            unitOfMeasure.setValue(null);
                            unitPrice.setText("0.0");
                            quantity.setText("1");

                        }
                    }
                    catch (Exception t)
                    {
                        // Reached when the request or the parsing of its reply throws; a generic
                        // message is shown instead of the server's.
                        notificationPane.setText("We encountered an error while adding the invoice line. ");
                        notificationPane.setGraphic(Config.getBanIcon());
                        notificationPane.show();

                    }

                }

            }

        });

        //delete Invoice
        deleteInvoice.setOnAction(e ->
        {

            // An empty number means the invoice was never saved, so the window simply closes.
            // Otherwise the server delete must succeed before the window closes; if it fails, the
            // reply's message is shown.
            String tInvoiceNo = invoiceNo.getText().trim();
            if (!tInvoiceNo.isEmpty())
            {

                JsonResponses jr = new CustomerInvoices().deleteInvoice(tInvoiceNo, getUser());
                if (jr.isStatus())
                {
                    Stage stage = (Stage) deleteInvoice.getScene().getWindow();
                    stage.close();
                }
                else
                {
                    //message
                    notificationPane.setText(jr.getMessage());
                    notificationPane.setGraphic(jr.getIconFromStatus());
                    notificationPane.show();
                }
            }
            else
            {
                Stage stage = (Stage) deleteInvoice.getScene().getWindow();
                stage.close();
            }
        });


        postInvoice.setOnAction(e ->
        {
            // A posted invoice closes the window straight away. A form opened without an invoice
            // throws here; the stack trace is printed and posting goes on.
            boolean error = false;
            try
            {
                if (getInvoice().isPosted())
                {
                    error = true;
                    Stage stage = (Stage) postInvoice.getScene().getWindow();
                    stage.close();
                    return;
                }
            }
            catch (Exception t)
            {
                t.printStackTrace();
            }
            // Saving first writes the current header and, for a new invoice, assigns its number;
            // posting goes ahead only if that save succeeded.
            boolean saved = saveInvoice();
            if (saved)
            {
                if (!error)
                {
                    //post
                    String tInvoiceNo = invoiceNo.getText().trim();
                    if (!tInvoiceNo.isEmpty())
                    {
                        try
                        {
                            Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
                            alert.setTitle("Confirm Post");
                            alert.setHeaderText("Posting the customer invoice results in a change in the financial position. ");
                            alert.setContentText("Are you sure you want to post customer invoice number " + tInvoiceNo + "?");
                            // showAndWait blocks until the dialog closes; posting continues only
                            // when OK was pressed.
                            Optional<ButtonType> result = alert.showAndWait();
                            if (result.get() == ButtonType.OK)
                            {
                                try
                                {
                                    // On success the window closes; otherwise the server's message
                                    // is shown and the form stays open.
                                    JsonResponses jr = new CustomerInvoices().postInvoice(tInvoiceNo, getUser());
                                    if (jr.isStatus())
                                    {
                                        Stage stage = (Stage) postInvoice.getScene().getWindow();
                                        stage.close();
                                    }
                                    else
                                    {
                                        //message
                                        notificationPane.setText(jr.getMessage());
                                        notificationPane.setGraphic(jr.getIconFromStatus());
                                        notificationPane.show();
                                    }
                                }
                                catch (Exception t)
                                {
                                    notificationPane.setText("We encountered an error while posting the customer invoice. Please try again later");
                                    notificationPane.setGraphic(Config.getBanIcon());
                                    notificationPane.show();
                                }
                            }
                        }
                        catch (Exception r)
                        {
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
     * Sends the header to the "mastercreate?type=customerinvoice" request and returns the server's
     * status. It always shows the reply's message, so callers do not report save results
     * themselves.
     */
    public boolean saveInvoice()
    {
        boolean isNew = false;
        String tInvoiceNo = invoiceNo.getText().trim();
        String tInvoiceDate = "";
        try
        {
            // If the date cannot be converted, an empty string is sent.
            tInvoiceDate = Config.localDateToString(invoiceDate.getValue());
        }
        catch (Exception y)
        {
            tInvoiceDate = "";
        }
        // Constructed on every save, but a number is drawn from it only when the invoice number
        // link is empty.
        NumberSeries nb = new NumberSeries(7, getUser());

        if (tInvoiceNo.isEmpty())
        {

            tInvoiceNo = nb.getNextNumber();
            isNew = true;
        }

        String tCustomerNo = "";
        int shopLocationCode = 0;
        try
        {
            // With no customer selected, getValue() is null and the catch sends an empty customer
            // number.
            tCustomerNo = customer.getValue().getCustomerNumber();
            if (tCustomerNo.isEmpty())
            {
                tCustomerNo = "";
            }
        }
        catch (Exception t)
        {

            tCustomerNo = "";
            t.printStackTrace();
        }

        try
        {
            // With no location selected, 0 is sent as the location code.
            shopLocationCode = shopLocation.getValue().getId();
        }
        catch (Exception t)
        {
            shopLocationCode = 0;
            t.printStackTrace();
        }

        Map<String, Object> params = new LinkedHashMap<>();
        params.put("invoiceNo", tInvoiceNo);
        params.put("customer", tCustomerNo);
        params.put("invoiceDate", tInvoiceDate);
        params.put("shopLocationCode", shopLocationCode);
       

        String response = Config.loadDataFromPhp("mastercreate?type=customerinvoice", params, getUser());
        Gson g = new Gson();
        JsonResponses jr = g.fromJson(response, JsonResponses.class);

        // The new number is shown and recorded as last used only after the server accepted the
        // save; a rejected save leaves the link empty, so the next attempt asks the series again.
        if (jr.isStatus())
        {
            if (isNew)
            {
                invoiceNo.setText(tInvoiceNo);
                //save next number
                nb.updateLastUsed(tInvoiceNo);
            }
        }

        notificationPane.setText(jr.getMessage());
        notificationPane.setGraphic(jr.getIconFromStatus());
        notificationPane.show();

        return jr.isStatus();
    }

    /**
     * Fetches the lines for the number in the invoice number link, shows them in the table, and
     * sums each line's excluding-VAT, VAT and total amounts in doubles. For example, lines with
     * totals 100 and 50 show a total of 150 once formatted.
     */
    public void loadInvoiceLines()
    {
        String tInvoiceNo = invoiceNo.getText().trim();
        ObservableList<CustomerInvoiceLines> allLines = new CustomerInvoiceLines().getAllLines(tInvoiceNo, getUser());
        invoiceLines.setItems(allLines);
        //totals
        double tTotalExVAT = 0;
        double tTotalVAT = 0;
        double tTotal = 0;
        for (CustomerInvoiceLines cil : allLines)
        {
            tTotalExVAT += cil.getTotalExclVAT();
            tTotalVAT += cil.getTotalVAT();
            tTotal += cil.getTotalAmount();
        }

        // Each sum is formatted with Config.formatNumber before display; an invoice with no lines
        // shows zero in all three.
        totalVAT.setText(Config.formatNumber(tTotalVAT));
        totalExVAT.setText(Config.formatNumber(tTotalExVAT));
        totalAmount.setText(Config.formatNumber(tTotal));

    }

}
