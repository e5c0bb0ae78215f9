/*
 * Drives the form that creates, edits, posts and reverses an express sale and adds item lines to
 * it. Each action builds an ordered parameter map and sends it with the current user through
 * Config.loadDataFromPhp. Gson then reads the JSON reply into JsonResponses, whose status decides
 * whether the window is asked to close or the message is shown in the notification pane. The sale
 * code in labelCode is the shared state: when it is empty, save() draws a new number from a
 * NumberSeries. Once set, that code is reused by later saves, added lines, posting and reversal.
 * setUser must run before the deferred set-up in initialize, and setExpressSale loads an existing
 * sale into the same controls.
 */
package controllers;

import classes.Bank;
import classes.Config;
import classes.ExpressSale;
import classes.ExpressSaleLine;
import classes.JsonResponses;
import classes.NumberSeries;
import classes.ShopItem;
import classes.ShopLocation;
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
import org.controlsfx.validation.ValidationSupport;
import org.controlsfx.validation.Validator;

public class AddExpressSale implements Initializable {
    
    /**
     * Supplied by the caller through setUser. Every server call and list fetch in this form passes
     * it on, so it must be set before the deferred set-up in initialize and before setExpressSale.
     */
    private User user;
    
    /**
     * Static handle to this form's lines table, assigned in initialize so code outside the
     * controller can reach it. Opening another of these forms replaces it with that form's table.
     */
    public static TableView<ExpressSaleLine> publicLines;
    
    public User getUser() {
        return user;
    }
    
     public void setUser(User user) {
         
        this.user = user;
     }
     
    @FXML private VBox vbAddSale;
    
    @FXML private VBox vbHolder;
    
    @FXML private Label labelCode;
    
    @FXML private DatePicker dpDate;

    @FXML private ComboBox<ShopLocation> cbLocation;

    @FXML private ComboBox<Bank> cbBank;

    @FXML private TextField tfExtDoc;

    @FXML private ComboBox<ShopItem> cbItem;

    @FXML private TextField tfPrice;

    @FXML private TextField tfQuantity;

    @FXML private TextField tfTotal;

    @FXML private Button btnAddLine;

    @FXML private Button btnCancel;

    @FXML private Button btnSave;
    
    @FXML private Button btnPost;
    
    @FXML private Button btnReverse;

    @FXML private TableView<ExpressSaleLine> tvLines;

    @FXML private TableColumn<?, ?> tcItem;

    @FXML private TableColumn<?, ?> tcPrice;

    @FXML private TableColumn<?, ?> tcQuantity;

    @FXML private TableColumn<?, ?> tcTotal;

    @FXML private TableColumn<?, ?> tcRemove;
    
    @FXML private NotificationPane notificationPane;

    private ExpressSale expressSale;
    
    /**
     * Created in the deferred set-up in initialize. save, postSale and reverseSale parse replies
     * with it, so they rely on that set-up having run.
     */
    private Gson g;
    
    /**
     * Lines as last fetched from the server for the current code. The whole list is replaced after
     * each added line rather than appended to.
     */
    private ObservableList<ExpressSaleLine> saleLines;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        
        publicLines = tvLines;
        
        // Everything below runs later on the FX thread, after initialize returns. The getUser()
        // calls here therefore see a user set right after the form was loaded, and labelCode
        // already holds the sale code if setExpressSale ran first.
        Platform.runLater( () ->{
            
            notificationPane = new Config().setUpNotificationPane(notificationPane, vbHolder);
            
            // Price and total are derived rather than typed: price comes from the chosen item, and
            // total is price times quantity.
            tfPrice.setEditable(false);
            
            tfTotal.setEditable(false);
            
            g = new Gson();
            
            // These validators only mark empty controls. save() and addLine() do not consult this
            // object and repeat their own checks.
            ValidationSupport vs = new ValidationSupport();
            
            vs.registerValidator(cbItem, Validator.createEmptyValidator("Item Required"));
            vs.registerValidator(cbLocation, Validator.createEmptyValidator("Location Required"));
            vs.registerValidator(tfQuantity, Validator.createEmptyValidator("Quantity Required"));
            vs.registerValidator(cbBank, Validator.createEmptyValidator("Bank Required"));
            
            cbItem.setItems(new ShopItem().getAllItems(getUser()));
            
            cbLocation.setItems(new ShopLocation().getAllLocations(getUser()));
            
            cbBank.setItems(Bank.getAllBanks(getUser()));
            
            // Choosing an item refreshes both derived fields through Config.doubleToString. For
            // price 250 and quantity 3, it writes 250 and 750.
            cbItem.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
                
                tfPrice.setText(new Config().doubleToString(newValue.getPrice()));
                
                tfTotal.setText(new Config().doubleToString(newValue.getPrice() * Double.parseDouble(tfQuantity.getText())));
            });
            
            // Quantity must be a whole number of at least 1. Any other text (decimal, zero,
            // negative, letters) reverts to the previous text. A quantity typed before an item is
            // chosen is also reverted, because the total cannot be computed. An empty field (as it
            // starts) is left empty, so a revert to it ends there.
            tfQuantity.textProperty().addListener((observable, oldValue, newValue) -> {
                
                try {
                    
                    int q = Integer.parseInt(newValue);
                    
                    if (q < 1) {
                        
                        throw new Exception();
                    }
                    
                    // Here the total is built by plain string concatenation of a double. Quantity
                    // 3 at price 250.0 therefore shows "750.0", not Config's formatting.
                    tfTotal.setText(q * cbItem.getSelectionModel().getSelectedItem().getPrice() + "");
                    
                } catch (Exception e) {
                    
                    if (!newValue.isEmpty()) tfQuantity.setText(oldValue);
                }
            });
            
            // An empty code means a new sale, so the date defaults to today. An existing sale
            // keeps the date that setExpressSale put there.
            if (labelCode.getText().equals("")) {
                
                dpDate.setValue(LocalDate.now());
            }
            
            // Columns read ExpressSaleLine values by property name through reflection, so these
            // strings must match its getters, such as getItem and getUnitPrice.
            tcItem.setCellValueFactory(new PropertyValueFactory("item"));
            tcPrice.setCellValueFactory(new PropertyValueFactory("unitPrice"));
            tcQuantity.setCellValueFactory(new PropertyValueFactory("quantity"));
            tcTotal.setCellValueFactory(new PropertyValueFactory("total"));
            tcRemove.setCellValueFactory(new PropertyValueFactory("remove"));
            
        });
    }

    @FXML void addLine(ActionEvent event) {

        addLine();
    }

    @FXML
    void cancel(ActionEvent event) {
        
        // Fires a close request instead of closing directly. Any close-request handler on the
        // stage runs, as if the window's own close button were used.
        Stage stage = (Stage) vbAddSale.getScene().getWindow();
        stage.fireEvent(new WindowEvent(stage, WindowEvent.WINDOW_CLOSE_REQUEST));
    }

    @FXML
    void postSale(ActionEvent event) {

        // The header is saved first, which also gives a new sale its code. Posting is attempted
        // only if that save succeeded.
        if (save()) {
            
            HashMap <String, Object> params = new LinkedHashMap<>();
            
            params.put("code", labelCode.getText().trim());
            
            String response = new Config().loadDataFromPhp("masterpost?type=expressSale", params, getUser());
            
            System.out.println(response);
            
            JsonResponses jsonResponses = g.fromJson(response, JsonResponses.class);
            
            // On success the window is asked to close; on failure it stays open with the server's
            // message.
            if (jsonResponses.isStatus()) {
                
                Stage stage = (Stage) vbAddSale.getScene().getWindow();
                stage.fireEvent(new Event(WindowEvent.WINDOW_CLOSE_REQUEST));
                
            } else {
                
                notificationPane.setText(jsonResponses.getMessage());
                notificationPane.show();
            }
            
        }
        
    }
    
    @FXML
    void reverseSale(ActionEvent event) {
        
        // Unlike postSale, nothing is saved first; the code already in the label is sent as is.
        // For a posted sale, setExpressSale leaves this button enabled only while the sale is not
        // reversed.
        HashMap <String, Object> params = new LinkedHashMap<>();
            
            params.put("code", labelCode.getText().trim());
            
            String response = new Config().loadDataFromPhp("masterpost?type=reverseexpressSale", params, getUser());
            
            System.out.println(response);
            
            JsonResponses jsonResponses = g.fromJson(response, JsonResponses.class);
            
            if (jsonResponses.isStatus()) {
                
                Stage stage = (Stage) vbAddSale.getScene().getWindow();
                stage.fireEvent(new Event(WindowEvent.WINDOW_CLOSE_REQUEST));
                
            } else {
                
                notificationPane.setText(jsonResponses.getMessage());
                notificationPane.show();
            }
    }

    @FXML
    void saveSale(ActionEvent event) {

        // The close request is fired only when save() returned true. On failure, save() has
        // already shown the reason.
        if (save()) {
            
            Stage stage = (Stage) vbAddSale.getScene().getWindow();
            stage.fireEvent(new Event(WindowEvent.WINDOW_CLOSE_REQUEST));
        }
    }
    
    /**
     * Validates the header fields, sends them to create or update the sale, and returns whether
     * the server accepted them. Every check runs before anything returns, so all problems are
     * reported together.
     */
    private boolean save() {
         
         boolean error = false;
         
         String errorMessage = "";
         
         NumberSeries ns = new NumberSeries(41, getUser());
         
         // An existing or already saved sale reuses the shown code, so repeated saves go to the
         // same code. Only an empty label draws the next number from the series.
         String code = labelCode.getText().length() < 1 ? ns.getNextNumber() : labelCode.getText();
         
         String date = "";
         
         String docNo = "";
         
         Bank bank = null;
         
         ShopLocation location = null;
        
        try {
            
            date = new Config().localDateToString(dpDate.getValue());
            
            if (date == "") {
                
                throw new Exception();
            }
            
        } catch (Exception e) {
            
            error = true;
            
            errorMessage += "Select a valid date for sale!";
        }
        
        try {
            
            docNo = tfExtDoc.getText();
            
        } catch (Exception e) {
            
            error = true;
            
            errorMessage += "Select a valid date for sale!";
        }
        
        try {
            
            bank = cbBank.getValue();
            
            if (bank == null) {
                
                throw new Exception();
            }
            
            
        } catch (Exception e) {
            
            error = true;
            
            // Each message after the first goes on a new line. With no bank and no location, for
            // example, the pane shows two lines.
            errorMessage += (errorMessage.length() > 1) ? "\nSelect a bank for sale!" : "Select a bank for sale!";
        }
        
         try {
             
            location = cbLocation.getValue();
            
            if (location == null) {
                
                throw new Exception();
            }
            
        } catch (Exception e) {
            
            error = true;
            
            errorMessage += (errorMessage.length() > 1) ? "\n Select a valid shop location sale!" : "Select a valid shop location!";
        }
        
        // If any check failed, nothing is sent and the number series is left untouched.
        if (error) {
            
            notificationPane.setText(errorMessage);
            notificationPane.show();
            
            return false;
        }
        
        HashMap <String, Object> params = new LinkedHashMap<>();
        
        params.put("code", code);
        params.put("date", date);
        params.put("docNo", docNo);
        params.put("bank", bank.getCode());
        params.put("location", location.getId());
        
        String response = new Config().loadDataFromPhp("mastercreate?type=expresssale", params, getUser());
        
        System.out.println(response);

        JsonResponses jr = g.fromJson(response, JsonResponses.class);
        
        if (jr.isStatus()) {
            
            // The series advances only for a new sale and only after the server accepted it, so a
            // failed create uses up no number.
            if (labelCode.getText().length() < 1) {
                
                ns.updateLastUsed(ns.getNextNumber());
            }
            
            // Storing the code marks the sale as saved. From then on, saves, added lines, posting
            // and reversal all use it.
            labelCode.setText(code);
            
            notificationPane.setText(jr.getMessage());
            notificationPane.setGraphic(Config.getCheckIcon());
            notificationPane.show();
            
            return true;

        } else {
            
            notificationPane.setText(jr.getMessage());
            notificationPane.setGraphic(Config.getTimesIcon());
            notificationPane.show();
            
            return false;
        }
     }
     
     /**
      * Adds one line to the current sale, creating the sale first when it has no code yet, then
      * reloads the table from the server.
      */
     private boolean addLine() {
         
         ShopItem item = null;
         
         boolean error = false;
         
         String errorMessage = "";
         
         double unitPrice = 0;
         
         // Parsed before any other check. The quantity listener keeps this field to whole numbers
         // of at least 1 or its earlier text, so an empty field is rejected here.
         int q;
         
         try {
             
             q = Integer.parseInt(tfQuantity.getText());
             
         } catch (NumberFormatException e) {
             
             notificationPane.setText("Enter a valid quantity!");
             notificationPane.show();
             
             return false;
         }
         
         // With no code yet, the header is saved first so the line has a sale to belong to; if
         // that save fails, nothing else happens. If the save succeeds but a later check fails,
         // the sale keeps its new code and the next attempt reuses it.
         if (labelCode.getText().equals("")) {
             
             if (!save()) {
                 
                 return false;
             }
         }
         
         String code = labelCode.getText();
         
         try {
             
             item = cbItem.getValue();
             
             if (item == null) {
                 
                 throw new Exception();
             }
             
         } catch (Exception e) {
             
             error = true;
             
             errorMessage += "Select an item for sale!";
         }
         
         try {
             
             // tfPrice is read-only and filled only by the item listener. With no item chosen its
             // text is empty, so this parse fails too and both messages are shown.
             unitPrice = Double.parseDouble(tfPrice.getText());
             
         } catch (Exception e) {
             
             error = true;
             
             errorMessage += (errorMessage.length() > 1) ? "\n Invalid Unit price!" : "Invalid Unit price!";
         }
         
         if (error) {
             
             notificationPane.setText(errorMessage);
             notificationPane.show();
             
             return false;
         }
         
         HashMap <String, Object> params = new LinkedHashMap<>();
         
         params.put("item", item.getCode());
         params.put("unitPrice", unitPrice);
         params.put("quantity", q);
         params.put("saleCode", code);
         
         String response = new Config().loadDataFromPhp("mastercreate?type=expresssaleline", params, getUser());
         
         JsonResponses jr = new Gson().fromJson(response, JsonResponses.class);
         
         if (jr.isStatus()) {
             
             // The whole list is fetched again for the code instead of appending the new line
             // locally, so the table shows what the server holds.
             saleLines = new ExpressSaleLine().getAllLines(code, getUser());
             
             tvLines.setItems(saleLines);
         }
         
         
         return false;
     }

    /**
     * Loads an existing sale into the form. It calls getUser() for the line and bank lists, so
     * setUser must come first.
     */
    public void setExpressSale(ExpressSale sale) {
        
        this.expressSale = sale;
        
        labelCode.setText(sale.getCode());
        
        cbLocation.getSelectionModel().select(sale.getLocation());
        
        dpDate.setValue(new Config().stringToLocalDate(sale.getSaleDate()));
        
        tfExtDoc.setText(sale.getExtDocNo());
        
        saleLines = new ExpressSaleLine().getAllLines(sale.getCode(), getUser());
        
        Bank bank = sale.getBank();
        
        // The bank is matched by code against a freshly fetched list, and that list's entry is
        // selected rather than the sale's own Bank object.
        for (Bank b : Bank.getAllBanks(getUser())) {
            
            if (b.getCode() == bank.getCode()) {
                
                cbBank.getSelectionModel().select(b);
            }
        }
        
        tvLines.setItems(saleLines);
        
        
        tcItem.setCellValueFactory(new PropertyValueFactory("item"));
        tcPrice.setCellValueFactory(new PropertyValueFactory("unitPrice"));
        tcQuantity.setCellValueFactory(new PropertyValueFactory("quantity"));
        tcTotal.setCellValueFactory(new PropertyValueFactory("total"));
        tcRemove.setCellValueFactory(new PropertyValueFactory("remove"));

        tvLines.setItems(saleLines);

        // A posted sale is read-only here: the lines table and the add, save and post buttons are
        // all disabled.
        tvLines.setDisable(sale.isPosted());

        if (expressSale.isPosted()) {

            btnAddLine.setDisable(true);
            btnSave.setDisable(true);
            btnPost.setDisable(true);
            btnReverse.setDisable(expressSale.isReversed());
        }
    }
}
