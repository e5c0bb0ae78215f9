/*
 * JavaFX controller for a payment voucher form: vendor, bank, payment method, payment date,
 * external reference, description and amount. initialize starts the deferred list loads, sets up
 * the notification pane, validators and button handlers. setPaymentVoucher copies an existing
 * voucher into the controls and disables the action buttons when it is posted. save sends the form
 * to the server, numbering a new voucher from a number series. The post handler saves, asks for
 * confirmation and then posts, while delete either just closes an unsaved voucher or deletes a
 * saved one by the number in the label.
 */
package controllers;

import classes.Bank;
import classes.Config;
import classes.JsonResponses;
import classes.NumberSeries;
import classes.PaymentMethod;
import classes.PaymentVoucher;
import classes.User;
import classes.Vendor;

import com.google.gson.Gson;
import com.jfoenix.controls.JFXButton;

import java.net.URL;
import java.time.LocalDate;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Stage;

import org.controlsfx.control.NotificationPane;
import org.controlsfx.validation.ValidationSupport;
import org.controlsfx.validation.Validator;

public class PaymentVoucherController implements Initializable {

    private User user;
    PaymentVoucher paymentVoucher;

    @FXML
    private AnchorPane holder;
    @FXML
    private ComboBox<Bank> bank;
    @FXML
    private Hyperlink userName;
    @FXML
    private DatePicker paymentDate;
    @FXML
    private TextField externalRefNo;
    @FXML
    private ComboBox<PaymentMethod> paymentMethod;
    @FXML
    private Label voucherNumber;
    @FXML
    private Button chooseVendor;
    @FXML
    private ComboBox<Vendor> myVendor;
    @FXML
    private TextArea beingPaymentFor;
    @FXML
    private TextField amount;
    @FXML
    private JFXButton postVoucher;
    @FXML
    private JFXButton deleteVoucher;
    @FXML
    private JFXButton save;
    @FXML
    private NotificationPane notificationPane;

    /**
     * @return the user
     */
    public User getUser() {
        return user;
    }

    /**
     * @param user the user to set
     */
    public void setUser(User user) {
        this.user = user;
    }

    /**
     * @return the paymentVoucher
     */
    public PaymentVoucher getPaymentVoucher() {
        return paymentVoucher;
    }

    /**
     * @param paymentVoucher the paymentVoucher to set
     */
    public void setPaymentVoucher(PaymentVoucher paymentVoucher) {
        // Each control is filled in its own try, so a value whose getter throws or does not parse
        // leaves just that control unchanged while the rest are still filled.
        this.paymentVoucher = paymentVoucher;

        try {
            voucherNumber.setText(paymentVoucher.getPvNo());
        } catch (Exception e) {

        }
        try {
            myVendor.setValue(paymentVoucher.getVendor());
        } catch (Exception e) {

        }

        try {
            bank.setValue(paymentVoucher.getBank());
        } catch (Exception e) {

        }
        try {
            paymentMethod.setValue(paymentVoucher.getPaymentMethod());
        } catch (Exception e) {

        }
        try {
            externalRefNo.setText(paymentVoucher.getExternalRef());
        } catch (Exception e) {

        }
        try {
            // LocalDate.parse accepts only the ISO year-month-day form, the same form save
            // produces with LocalDate.toString.
            LocalDate localDate = LocalDate.parse(paymentVoucher.getPaymentDate());
            paymentDate.setValue(localDate);
        } catch (Exception e) {

        }

        try {
            beingPaymentFor.setText(paymentVoucher.getPaymentDescription());
        } catch (Exception e) {

        }
        try {
            amount.setText(paymentVoucher.getAmount() + "");

        } catch (Exception e) {

        }

        // For a posted voucher only the action buttons are disabled; the inputs stay editable, but
        // with save and post disabled the edits cannot be sent.
        if (paymentVoucher.isPosted()) {
            deleteVoucher.setDisable(true);
            chooseVendor.setDisable(true);
            postVoucher.setDisable(true);
            save.setDisable(true);

        }

    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {

        // loadData defers the vendor, bank and payment method loads with Platform.runLater, so
        // getUser() is read after the caller has had the chance to set the user.
        loadData();

        //Notification pane to show the responses based on the actions done
        notificationPane.setContent(holder);
        notificationPane.showFromTopProperty();
        notificationPane.getStyleClass().add("dark");
        notificationPane.setCloseButtonVisible(true);

        ValidationSupport vs = new ValidationSupport();
        vs.registerValidator(myVendor, Validator.createEmptyValidator("Please select the vendor"));
        vs.registerValidator(bank, Validator.createEmptyValidator("Please select the bank"));
        vs.registerValidator(paymentMethod, Validator.createEmptyValidator("Please select the payment method"));
        vs.registerValidator(paymentDate, Validator.createEmptyValidator("Please select the payment date"));
        vs.registerValidator(beingPaymentFor, Validator.createEmptyValidator("Please enter payment description"));
        vs.registerValidator(amount, Validator.createEmptyValidator("Please enter the amount"));

        // The chosen vendor comes back as JSON and is parsed into a Vendor; any exception leaves
        // the current vendor selected.
        chooseVendor.setOnAction(event -> {
            try {
                Config conf = new Config();
                String response = conf.getObjectFromSelection("vendor", getUser());
                myVendor.setValue(new Gson().fromJson(response, Vendor.class));
            } catch (Exception e) {

            }
        });

        save.setOnAction(event -> {
            save();
        });

        deleteVoucher.setOnAction(event -> {

            // A blank voucher number means the voucher was never saved, so there is nothing to
            // delete and the window simply closes.
            String tVoucherNo = voucherNumber.getText().trim();
            if (tVoucherNo.equals(null) || tVoucherNo.equals("")) {
                Stage stage = (Stage) deleteVoucher.getScene().getWindow();
                stage.close();
            } else {
                // A saved voucher is deleted on the server; the window closes only on success,
                // otherwise the server's message is shown.
                JsonResponses jr = new PaymentVoucher().deletePV(tVoucherNo, getUser());
                if (jr.isStatus()) {
                    Stage stage = (Stage) deleteVoucher.getScene().getWindow();
                    stage.close();
                } else {
                    notificationPane.setText(jr.getMessage());
                    notificationPane.setGraphic(jr.getIconFromStatus());
                    notificationPane.show();
                }

            }

        });

        postVoucher.setOnAction(event -> {

            // The voucher is saved first so the number in the label, which save sets from the
            // server for a new voucher, is what gets confirmed and posted.
            boolean saved = save();
            if (saved) {
                try {
                    String tVoucherNo = voucherNumber.getText().trim();
                    Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
                    alert.setTitle("Confirm Post");
                    alert.setHeaderText("Posting the payment voucher results in a change in the financial position. ");
                    alert.setContentText("Are you sure you want to post payment voucher number " + tVoucherNo + "?");
                    Optional<ButtonType> result = alert.showAndWait();
                    // Only an OK answer posts; any other button leaves the voucher saved but
                    // unposted.
                    if (result.get() == ButtonType.OK) {
                        try {
                            JsonResponses jr = new PaymentVoucher().postPV(tVoucherNo, getUser());
                            if (jr.isStatus()) {
                                Stage stage = (Stage) postVoucher.getScene().getWindow();
                                stage.close();
                            } else {
                                notificationPane.setText(jr.getMessage());
                                notificationPane.setGraphic(jr.getIconFromStatus());
                                notificationPane.show();
                            }
                        } catch (Exception t) {
                            notificationPane.setText("We encountered an error while posting the customer invoice. Please try again later");
                            notificationPane.setGraphic(Config.getBanIcon());
                            notificationPane.show();
                            t.printStackTrace();
                        }
                    }

                } catch (Exception r) {
                    notificationPane.setText("We encountered an error while posting the customer invoice. Please try again later");
                    notificationPane.setGraphic(Config.getBanIcon());
                    notificationPane.show();
                }

            }
        });

        //Allow only digits and decimal points in the amount
        amount.addEventFilter(KeyEvent.KEY_TYPED, new EventHandler<KeyEvent>() {
            @Override
            public void handle(KeyEvent event) {
                if (!event.getCharacter().matches("[0123456789.]")) {
                    event.consume();
                }
            }
        });
    }

    /**
     * Runs on a later pulse, so these lists may still be empty when setPaymentVoucher selects
     * values in them.
     */
    public void loadData() {

        Platform.runLater(() -> {
            //Fetch vendors
            myVendor.setItems(new Vendor().getAllVendors(getUser()));
            //fetch All banks
            bank.setItems(Bank.getAllBanks(getUser()));
            //Fetch All PAyment methods
            paymentMethod.setItems(new PaymentMethod().getAllPaymentMethods(getUser()));
        });
    }

    /**
     * Returns true only when the server accepts the voucher; missing vendor, bank, method or date
     * are sent as an empty string or 0 without a local check, and only the amount is validated
     * here.
     */
    public boolean save() {

        //Get the voucher number
        String tVoucherNo = "";
        // Created on every save, but its number is taken only when the label is blank, which makes
        // this a new voucher.
        NumberSeries nb = new NumberSeries(11, getUser());

        try {
            tVoucherNo = voucherNumber.getText().trim();
        } catch (Exception e) {
            tVoucherNo = "";
        }

        //If no voucher number is fetched, then fetch the next voucher
        boolean newVoucher = false;

        if (tVoucherNo.equals("")) {
            tVoucherNo = nb.getNextNumber();
            newVoucher = true;
        }
        //Vendor Number
        String tVendor = "";
        try {
            tVendor = myVendor.getValue().getVendorNumber();
            // A blank vendor number is normalized to an empty string, the same value sent when no
            // vendor is selected.
            if (tVendor.equals(null) || tVendor.trim().equals("")) {
                tVendor = "";
            }
        } catch (Exception p) {
            tVendor = "";
        }

        //Bank 
        int tBank=0;
        try{
            tBank=bank.getValue().getCode();
        }catch(Exception e){
            tBank=0;
        }
        
        //Payment method
        int tPaymentMethod=0;
        try{
            tPaymentMethod=paymentMethod.getValue().getCode();
        }catch(Exception e){
            tPaymentMethod=0;
        }
        
        //Any additional references
        String tPaymentRef=externalRefNo.getText().trim();
        
        //payment Date
        String tPaymentDate="";
        try{
            // LocalDate.toString yields ISO year-month-day text; with no date picked the exception
            // leaves an empty string.
            tPaymentDate=paymentDate.getValue().toString();
        }catch(Exception r){
            tPaymentDate="";
        }
        
        //Payment desription
        String tPaymentDescription=beingPaymentFor.getText().trim();
        String tAmount=amount.getText().trim();
        double mAmount=0.0;
        
        //Amount
        try{
            // An empty or malformed amount throws here, for example "" or "1.2.3", and stops the
            // save before any request is sent.
            mAmount=Double.parseDouble(tAmount);
        }catch(Exception r){
            notificationPane.setText("Please enter a valid value for amount");
            notificationPane.setGraphic(Config.getBanIcon());
            notificationPane.show();
            return false;
        }
        
        //Save the data
        try{
            
            Map<String,Object> params=new LinkedHashMap<>();
            params.put("voucherNo", tVoucherNo);
            params.put("vendorNo", tVendor);
            params.put("bankCode", tBank);
            params.put("paymentMethod", tPaymentMethod);
            params.put("paymentRef", tPaymentRef);
            params.put("paymentDate", tPaymentDate);
            params.put("paymentDescription", tPaymentDescription);
            params.put("amount", mAmount);
            
            //Save the data
            String response=Config.loadDataFromPhp("mastercreate?type=paymentvoucher", params,getUser());
            JsonResponses jr=new Gson().fromJson(response, JsonResponses.class);
            // For a new voucher the server accepts, the label takes the number the server returns in
            // getOverLoad1, not tVoucherNo. The post and delete handlers read that label.
            if(newVoucher && jr.isStatus()){
                // The series is advanced only after the server accepts a new voucher, so a
                // rejected save does not use up a number.
                nb.updateLastUsed(tVoucherNo);
                voucherNumber.setText(jr.getOverLoad1());
            }
            
            
            // The server's message is shown whether the save succeeded or not, with the icon
            // chosen from its status.
            notificationPane.setText(jr.getMessage());
            notificationPane.setGraphic(jr.getIconFromStatus());
            notificationPane.show();
            
            if(!jr.isStatus()){
                return false;
            }
            
            return true;
            
            
        }catch(Exception e){
            notificationPane.setText("We encountered an error while saving the payment voucher. Please try again");
            notificationPane.setGraphic(Config.getBanIcon());
            notificationPane.show();
            return false;
        }
        
    }
}
