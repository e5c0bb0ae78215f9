/*
 * Handles a dialog that creates or edits a charge item: description, G/L account, taxable flag and
 * tax rate. setUser fills the account choices and setChargeItem prefills the form for editing. On
 * submit, the input is validated, all errors are gathered into one notification, and valid data is
 * posted to the server. The window closes only when the server reports success.
 */
package controllers;

import classes.Account;
import classes.ChargeItem;
import classes.Config;
import classes.JsonResponses;
import classes.User;

import com.google.gson.Gson;
import com.jfoenix.controls.JFXButton;

import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Stage;

import org.controlsfx.control.NotificationPane;

/**
 * Controller for the charge item form; the category is set by the caller and sent unchanged with
 * every save.
 */
public class ChargeItemController implements Initializable {

    private User user;
    /**
     * Item being edited, or null when creating; its code decides whether the server receives an
     * existing code.
     */
    ChargeItem chargeItem;
    private int category;

    @FXML
    private AnchorPane holder;
    @FXML
    private TextField description;
    @FXML
    private ComboBox<Account> account;
    @FXML
    private CheckBox taxable;
    @FXML
    private TextField taxrate;
    @FXML
    private JFXButton addChargeItem;
    @FXML
    private JFXButton reset;
    @FXML
    private NotificationPane notificationPane;

    public User getUser() {
        return user;
    }

    /**
     * Loads the account list from the server into the combo box, so it needs a user that can query
     * accounts.
     */
    public void setUser(User user) {
        this.user = user;
        account.setItems(Account.getAccounts(getUser()));
    }

    public ChargeItem getChargeItem() {
        return chargeItem;
    }

    /**
     * Copies the item into the controls and relabels the button; the tax rate field is enabled
     * only when the item is taxable.
     */
    public void setChargeItem(ChargeItem chargeItem) {
        this.chargeItem = chargeItem;
        // set up the data
        description.setText(chargeItem.getName());
        account.setValue(chargeItem.getAccount());
        taxable.setSelected(chargeItem.isTaxable());
        taxrate.setText(chargeItem.getTaxRate()+"");
        taxrate.setDisable(!taxable.isSelected());
        addChargeItem.setText("Save Changes");
    }

    public int getCategory() {
        return category;
    }

    public void setCategory(int category) {
        this.category = category;
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        notificationPane.setContent(holder);
        notificationPane.showFromTopProperty();
        notificationPane.getStyleClass().add("dark");
        notificationPane.setCloseButtonVisible(true);
        // The tax rate field is editable only while taxable is ticked; the same rule runs at start
        // and on every toggle.
        taxrate.setDisable(!taxable.isSelected());
        taxable.setOnAction(event ->{
            taxrate.setDisable(!taxable.isSelected());
        });
        // Drops any typed character other than a digit or dot. Input such as "1.2.3" can still be
        // typed and is rejected later when it fails to parse.
        taxrate.addEventFilter(KeyEvent.KEY_TYPED, new EventHandler<KeyEvent>() {
            @Override public void handle(KeyEvent event ) {
                if(!event.getCharacter().matches("[0123456789.]")){event.consume();}
            }
        });
        // Runs every check before deciding, adding each error on a new line, so the user sees all
        // problems at once.
        addChargeItem.setOnAction(event ->{
           //validate data
            String tDescription = description.getText().trim();
            Account glAccount = account.getValue();
            boolean tTaxable = taxable.isSelected();
            String tTaxRate = taxrate.getText().trim();
            double mTaxRate=0;

            boolean error = false;
            String message="";
            String tAccountNumber="";

            // Descriptions of four characters or more pass; "Fee" is rejected.
            if(tDescription.length()<4){
                message = "Please provide a valid description. It must be more than 4 characters";
                error=true;
            }
            try{
                 // No selected account gives a null glAccount, and the exception lands in the same
                 // catch as an empty account number.
                 tAccountNumber = glAccount.getAccountNumber();
                 if(tAccountNumber.equals(null) || tAccountNumber.equals("") || tAccountNumber.isEmpty()){
                     throw new Exception();
                 }
            }
            catch (Exception y){
                message = message + (message.length()>0?"\n":"");
                message = message + "Please select the G/L Account of the charge item";
                error = true;
            }
            // The tax rate is checked only for taxable items; otherwise 0 is sent. A rate passes
            // when above 0 and at most 100, so 100 passes, 100.5 fails the first check and 0 fails
            // the second.
            if(tTaxable){
                try{
                    mTaxRate = Double.parseDouble(tTaxRate);
                    if(mTaxRate>100){
                        message = message + (message.length()>0?"\n":"");
                        message = message + "Please enter a valid tax rate. It should be less than 100";
                        error = true;
                    }
                    if(!(mTaxRate>0)){
                        message = message + (message.length()>0?"\n":"");
                        message = message + "Please enter a valid tax rate. It should be more than 0";
                        error = true;
                    }
                }
                catch (Exception t){
                    message = message + (message.length()>0?"\n":"");
                    message = message + "Please enter a valid tax rate";
                    error = true;
                }
            }
            if(error){
                notificationPane.setText(message);
                notificationPane.setGraphic(Config.getTimesIcon());
                notificationPane.show();
            }
            else{
                try{
                    //send data to server
                    Map<String,Object> params = new LinkedHashMap<>();
                    // The code is sent only for an existing item with a positive code. With no
                    // item set, the null access is caught and the request creates a new item.
                    try{
                        ChargeItem ci = getChargeItem();
                        int code = ci.getCode();
                        if(code>0){
                        params.put("code",code);}
                    }
                    catch (Exception e){}
                    params.put("category",getCategory());
                    params.put("description",tDescription);
                    params.put("accountNo",tAccountNumber);
                    // Taxable goes to the server as 1 or 0 rather than as a boolean.
                    params.put("taxable",tTaxable?1:0);
                    params.put("taxRate",mTaxRate);
                    String response = Config.loadDataFromPhp("mastercreate?type=chargeitem", params, getUser());
                    Gson g = new Gson();
                    JsonResponses jr = g.fromJson(response,JsonResponses.class);
                    // On success the dialog closes itself; the opener's hide handler is how the
                    // caller learns of the change.
                    if(jr.isStatus()){
                    Stage stage = (Stage) addChargeItem.getScene().getWindow();
                    stage.close();
                    }
                    else {
                        notificationPane.setText(jr.getMessage());
                        notificationPane.setGraphic(jr.getIconFromStatus());
                        notificationPane.show();
                    }
                }
                catch (Exception t){
                    notificationPane.setText("We experienced an error while adding the charge item. Please try again later.");
                    notificationPane.setGraphic(Config.getBanIcon());
                    notificationPane.show();
                }
            }
        });
    }
}
