/*
 * Drives a form for creating, posting and reversing one transfer between two bank accounts.
 * `setBankTransfer` fills the controls from an existing record and locks editing once it is
 * posted. `save` validates the controls and sends them to the server, drawing a new transfer
 * number only when the number label is empty. `post` and `reverse` send just that label's number.
 * The user must be set right after the FXML loads, because `initialize` defers the bank lookup and
 * reads the user only when that deferred task runs.
 */
package controllers;

import classes.Bank;
import classes.BankTransfer;
import classes.Config;
import classes.JsonResponses;
import classes.NumberSeries;
import classes.User;

import com.google.gson.Gson;

import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.controlsfx.control.NotificationPane;
import org.controlsfx.validation.ValidationSupport;
import org.controlsfx.validation.Validator;

/**
 * FXML Controller class
 */
public class BankTransferController implements Initializable {

    /**
     * Passed to every server call and bank lookup; it is read lazily, so it must be set before the
     * deferred combo load in initialize runs.
     */
    private User user;
    /**
     * Holds the record last handed to setBankTransfer; save, post and reverse read the on-screen
     * controls rather than this object.
     */
    private BankTransfer bankTransfer;
    @FXML
    private NotificationPane notificationPane;
    @FXML
    private VBox notificationHolder;
    
    /**
     * An empty label marks a new transfer; save fills it after the first successful save, and post
     * and reverse send its text as the key.
     */
    @FXML
    private Label transferNo;
    @FXML
    private DatePicker transferDate;
    @FXML
    private ComboBox<Bank> transferFrom;
    @FXML
    private ComboBox<Bank> transferTo;
    @FXML
    private TextField description;
    @FXML
    private TextField transferAmount;
    @FXML
    private TextField externalRefNo;    
    
    @FXML
    private Button cancel;
    @FXML
    private Button save;
    @FXML
    private Button post;
    @FXML
    private Button reverse;
    
    public User getUser() {
        return user;
    }
    
    public void setUser(User user) {
        this.user = user;
    }
    
    public BankTransfer getBankTransfer() {
        return bankTransfer;
    }
    
    /**
     * Each control is filled in its own try block, so a missing or unconvertible value leaves that
     * one control unchanged while the rest are still filled.
     */
    public void setBankTransfer(BankTransfer bankTransfer) {
        this.bankTransfer = bankTransfer;
        try{transferNo.setText(bankTransfer.getTransferNo());}catch(Exception e){}
        try{transferDate.setValue(Config.stringToLocalDate(bankTransfer.getTransferDate()));}catch(Exception e){}
        try{transferFrom.setValue(bankTransfer.getFromBank());}catch(Exception e){}
        try{transferTo.setValue(bankTransfer.getToBank());}catch(Exception e){}
        try{description.setText(bankTransfer.getDescription());}catch(Exception e){}
        // Concatenating with an empty string turns the numeric amount into text, for example 250.0
        // becomes "250.0".
        try{transferAmount.setText(bankTransfer.getAmount()+"");}catch(Exception e){}
        try{externalRefNo.setText(bankTransfer.getExternalRefNo());}catch(Exception e){}
        // Posting locks every editable field and the save and post buttons, and this is the only
        // place reverse is enabled.
        if(bankTransfer.isPosted()){
            //Disable all except the reverse button
            save.setDisable(true);
            post.setDisable(true);
            transferDate.setDisable(true);
            transferFrom.setDisable(true);
            transferTo.setDisable(true);
            description.setDisable(true);
            transferAmount.setDisable(true);
            externalRefNo.setDisable(true);
            
            reverse.setDisable(false);
        }
        // This check runs after the posted check, so a reversed transfer ends with reverse
        // disabled even when the posted branch enabled it.
        if(bankTransfer.isReversed()){
            reverse.setDisable(true);
        }
    }

    /**
     * Initializes the controller class.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        //Setup the date and the combos
        transferDate.setValue(Config.getCurrentLocaldate());
        // Deferred so the caller can call setUser after loading; both combos share the same list
        // instance, so a bank can be picked on either side.
        Platform.runLater(() -> {
            ObservableList<Bank> allBanks = Bank.getAllBanks(getUser());
            transferFrom.setItems(allBanks);
            transferTo.setItems(allBanks);
        });
        //Setup notification pane
        notificationPane = new Config().setUpNotificationPane(notificationPane, notificationHolder);
        //Set the controls
        transferAmount = new Config().setDoubleTextField(transferAmount);
        //Set Validators
        ValidationSupport vs = new ValidationSupport();
        //Validators
        vs.registerValidator(transferFrom, Validator.createEmptyValidator("The bank to transfer from is required"));        
        vs.registerValidator(transferTo, Validator.createEmptyValidator("The bank to transfer to is required"));        
        vs.registerValidator(transferAmount, Validator.createEmptyValidator("The transfer amount is required"));        
        vs.registerValidator(transferDate, Validator.createEmptyValidator("The transfer date is required"));        
        vs.registerValidator(description, Validator.createEmptyValidator("The transfer description is required"));        
        //Add events to buttons
        save.setOnAction(e->{save();});
        // Closing only hides the window; nothing is saved.
        cancel.setOnAction(e->{
            Stage stage = (Stage) cancel.getScene().getWindow();
            stage.close();
        });
        // Save runs first so unsaved edits and a new number reach the server, and && skips post
        // when save fails; the message is copied to the list screen's shared pane because this
        // window then closes.
        post.setOnAction(e->{
            if(save() && post()){
                GeneralListController.publicNotificationPane.setText(notificationPane.getText());
                GeneralListController.publicNotificationPane.setGraphic(notificationPane.getGraphic());
                GeneralListController.publicNotificationPane.show();
                //Close window after a successful post
                Stage stage = (Stage) post.getScene().getWindow();
                stage.close();
            }
        });
        // Reversal skips save and sends only the current number; the window closes only when the
        // server reports success.
        reverse.setOnAction(e->{
            if(reverse()){
                GeneralListController.publicNotificationPane.setText(notificationPane.getText());
                GeneralListController.publicNotificationPane.setGraphic(notificationPane.getGraphic());
                GeneralListController.publicNotificationPane.show();
                //Close window after a successful reversal
                Stage stage = (Stage) post.getScene().getWindow();
                stage.close();
            }
        });
    }
    
    /**
     * Returns true only when the server accepts the data. Validation collects every failing field,
     * joining the messages with newlines. For example, with both bank combos empty the user sees
     * two lines, and nothing is sent.
     */
    public boolean save(){
        String tTransferNo = "",tTransferDate = "", tDescription = "", tExternalRefNo = "";
        int tTransferFrom = 0, tTransferTo = 0;
        double tTransferAmount = 0.00;
        boolean error = false, newTransfer = false;
        // The number series object is created on every save, but a number is drawn from it only
        // when the label is empty.
        String message = "";
        //Get the next transaction number
        //Bank transfer = 23
        NumberSeries nb = new NumberSeries(23, getUser());
        //Get and validate all fields
        try{tTransferNo = transferNo.getText().trim(); if(tTransferNo.length() < 1) throw new Exception();}catch(Exception t){newTransfer = true; tTransferNo = nb.getNextNumber();}
        // Any exception while reading or converting the date marks the form invalid, and the same
        // pattern is used for each later field.
        try{tTransferDate = Config.localDateToString(transferDate.getValue());}catch(Exception t){error = true; message = (message + (message.length() > 0 ? "\n" : "")); message += "Please enter a valid value for transfer date";}
        try{tTransferFrom = transferFrom.getValue().getCode();}catch(Exception y){error = true; message = (message + (message.length() > 0 ? "\n" : "")); message += "Please select the bank account to transfer from";}
        try{tTransferTo = transferTo.getValue().getCode();}catch(Exception y){error = true; message = (message + (message.length() > 0 ? "\n" : "")); message += "Please select the bank account to transfer to";}
        // Text such as "12.50" parses to 12.5, while empty or non-numeric text throws and is
        // reported; zero and negative amounts pass this check.
        try{tTransferAmount = Double.parseDouble(transferAmount.getText().trim());}catch(Exception t){error = true; message = (message + (message.length() > 0 ? "\n" : "")); message += "Please enter a valid value for transfer amount";}
        // A blank description is rejected by throwing into its own catch, whereas an empty
        // external reference is accepted.
        try{tDescription = description.getText().trim(); if(tDescription.length() < 1) throw new Exception();}catch(Exception y){error = true; message = (message + (message.length() > 0 ? "\n" : "")); message += "Please enter some description for the transfer";}
        try{tExternalRefNo = externalRefNo.getText().trim();}catch(Exception y){error = true; message = (message + (message.length() > 0 ? "\n" : "")); message += "Please enter a valid value for external ref no";}
        //Now post to server if no errors           
        if(!error){
            // A LinkedHashMap keeps the parameters in insertion order when they are sent.
            try {
                //add params
                Map<String, Object> params = new LinkedHashMap<>();
                params.put("transferNo", tTransferNo);
                params.put("transferDate", tTransferDate);
                params.put("transferFrom", tTransferFrom);
                params.put("transferTo", tTransferTo);
                params.put("transferAmount", tTransferAmount);
                params.put("description", tDescription);
                params.put("externalRefNo", tExternalRefNo);
                //send to server
                String response = Config.loadDataFromPhp("mastercreate?type=banktransfer", params, getUser());
                JsonResponses jr = new Gson().fromJson(response, JsonResponses.class);
                notificationPane.setText(jr.getMessage());
                notificationPane.setGraphic(jr.getIconFromStatus());
                notificationPane.show();                
                //Now set values if the transfer was saved
                if(jr.isStatus() && newTransfer){
                    System.out.println("Am here");
                    //save the current number as the last used
                    nb.updateLastUsed(tTransferNo);
                    transferNo.setText(tTransferNo);
                }               
                return jr.isStatus();
            } catch (Exception y) {
                // Network or JSON parsing failures end up here, and the method returns false.
                notificationPane.setText("We encountered an error while processing your request. Please try again later.");
                notificationPane.setGraphic(Config.getBanIcon());
                notificationPane.show();
            }
            return false;
        }else{
            // Validation failed, so nothing is sent and the collected messages are shown.
            notificationPane.setText(message);
            notificationPane.setGraphic(Config.getTimesIcon());
            notificationPane.show();
            return false;
        }
        
    }
    
    /**
     * Relies on the label holding a number the server already knows, which the post button ensures
     * by saving first.
     */
    public boolean post(){
        try {
            //add params
            Map<String, Object> params = new LinkedHashMap<>();     
            params.put("transferNo", transferNo.getText().trim());     
            String response = Config.loadDataFromPhp("masterpost?type=banktransfer", params, getUser());
            //Now process response
            JsonResponses jr = new Gson().fromJson(response, JsonResponses.class);
            notificationPane.setText(jr.getMessage());
            notificationPane.setGraphic(jr.getIconFromStatus());
            notificationPane.show();
            return jr.isStatus();
        } catch (Exception t) {
            notificationPane.setText("We encountered an error while processing your request. Please try again");
            notificationPane.setGraphic(Config.getBanIcon());
            notificationPane.show();
        }
        return false;
    }
    
    /**
     * Works the same way as post, but uses the reversal request type.
     */
    public boolean reverse(){
        try {
            //add params
            Map<String, Object> params = new LinkedHashMap<>();     
            params.put("transferNo", transferNo.getText().trim());     
            String response = Config.loadDataFromPhp("masterpost?type=reversebanktransfer", params, getUser());
            //Now process response
            JsonResponses jr = new Gson().fromJson(response, JsonResponses.class);
            notificationPane.setText(jr.getMessage());
            notificationPane.setGraphic(jr.getIconFromStatus());
            notificationPane.show();
            return jr.isStatus();
        } catch (Exception t) {
            notificationPane.setText("We encountered an error while processing your request. Please try again");
            notificationPane.setGraphic(Config.getBanIcon());
            notificationPane.show();
        }
        return false;
    }
}
