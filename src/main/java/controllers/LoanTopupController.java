/*
 * Drives a JavaFX form for entering a loan top-up and sending it to the server. Choosing a member
 * fills the loan list, choosing a loan shows its balance, and saving checks the fields and sends
 * them through Config.loadDataFromPhp. The JSON reply is read into JsonResponses, and its message
 * and icon are shown in the notification pane. Posting saves first and posts only if the save
 * succeeded; reversing sends just the top-up number. setTopup fills the form from an existing
 * top-up.
 */
package controllers;

import classes.Bank;
import classes.Config;
import classes.JsonResponses;
import classes.Loan;
import classes.LoanTopup;
import classes.Member;
import classes.NumberSeries;
import classes.User;

import com.google.gson.Gson;

import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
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

public class LoanTopupController implements Initializable {

    private User user;
    /**
     * Only setTopup reads this value to fill the form; save, post and reverse read the form
     * controls instead.
     */
    private LoanTopup topup;

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public LoanTopup getTopup() {
        return topup;
    }

    public void setTopup(LoanTopup topup) {
        this.topup = topup;
        // Each field is filled in its own try block, so a missing value in one leaves the others
        // still filled.
        try{labelTopupNumber.setText(topup.getNumber());}catch(Exception e){}
        try{dpDate.setValue(Config.stringToLocalDate(topup.getDate()));}catch(Exception e){}
        // The member is set and its loans loaded before the loan is chosen on the next line, so
        // the loan combo already holds that member's loans.
        try{cbMember.setValue(topup.getMember()); generateLoans();}catch(Exception e){}
        try{cbLoan.setValue(topup.getLoan());labelBalance.setText(Config.formatNumber(cbLoan.getValue().getLoanBalance())); }catch(Exception e){}
        try{tfAmount.setText(topup.getTopUpAmount()+"");}catch(Exception e){}
    
    }

    @FXML
    private VBox vbHome;

    @FXML
    private VBox notificationHolder;

    @FXML
    private NotificationPane notificationPane;

    @FXML
    private Label labelTopupNumber;

    @FXML
    private DatePicker dpDate;

    @FXML
    private ComboBox<Member> cbMember;

    @FXML
    private Button btnSearch;

    @FXML
    private ComboBox<Loan> cbLoan;

    @FXML
    private Label labelBalance;

    @FXML
    private TextField tfAmount;

    @FXML
    private ComboBox<Bank> cbBank;

    @FXML
    private TextField tfCheque;

    @FXML
    private Button btnDelete;

    @FXML
    private Button btnSave;

    @FXML
    private Button btnPost;

    @FXML
    private Button btnReverse;

    @FXML
    void deleteTopup(ActionEvent event) {

    }

    @FXML
    void postTopup(ActionEvent event) {
        // Because && short-circuits, post runs only after a successful save, and it reads the
        // number that save has just written to labelTopupNumber for a new top-up.
        if (this.save() && this.post()) {
            // The local pane closes with this window, so its text and icon are copied to the
            // shared list pane to stay visible.
            GeneralListController.publicNotificationPane.setText(notificationPane.getText());
            GeneralListController.publicNotificationPane.setGraphic(notificationPane.getGraphic());
            GeneralListController.publicNotificationPane.show();
            Stage stage = (Stage) btnPost.getScene().getWindow();
            stage.close();
        }
    }

    @FXML
    void reverseTopup(ActionEvent event) {
        // The window stays open on failure, so the error message remains in this form's pane.
        if (this.reverse()) {
            GeneralListController.publicNotificationPane.setText(notificationPane.getText());
            GeneralListController.publicNotificationPane.setGraphic(notificationPane.getGraphic());
            GeneralListController.publicNotificationPane.show();
            Stage stage = (Stage) btnReverse.getScene().getWindow();
            stage.close();
        }
    }

    @FXML
    void saveTopup(ActionEvent event) {
        this.save();
    }

    @FXML
    void searchMember(ActionEvent event) {
        //launch the select member form
        try {
            Member member = new Member().getMemberFromSelection(getUser());
            String number = member.getMemberNumber();
            // Setting the value fires the member combo's action handler, which reloads the loan
            // list for this member.
            cbMember.setValue(member);
        } catch (Exception e) {
        }

    }

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        //set current date as the default
        dpDate.setValue(Config.getCurrentLocaldate());
        //load members
        cbMember.setItems(new Member().getAllMembers(getUser()));
        // Each member choice replaces the loan list with that member's loans.
        cbMember.setOnAction(e->{
            generateLoans();
        });
        //load banks
        cbBank.setItems(Bank.getAllBanks(getUser()));
        //show the balance of the selected loan
        cbLoan.setOnAction(e -> {
            Loan loan = cbLoan.getValue();
            labelBalance.setText(Config.formatNumber(loan.getLoanBalance()));
        });
        //configure text fields
        tfAmount = new Config().setDoubleTextField(tfAmount);
        //validate input
        ValidationSupport vs = new ValidationSupport();
        // These validators only mark the controls; save does its own checks and builds its own
        // messages.
        vs.registerValidator(dpDate, Validator.createEmptyValidator("Required"));
        vs.registerValidator(tfAmount, Validator.createEmptyValidator("Required"));
        vs.registerValidator(cbBank, Validator.createEmptyValidator("Required"));
        vs.registerValidator(cbMember, Validator.createEmptyValidator("Required"));
        vs.registerValidator(cbLoan, Validator.createEmptyValidator("Required"));
        //initiate notification pane
        notificationPane = new Config().setUpNotificationPane(notificationPane, notificationHolder);

    }

    /**
     * Each field is read in its own try block, so every problem is collected into one message
     * rather than stopping at the first. For example, no member and an amount of "abc" give
     * "Please select a member\nInvalid Top up amount". Returns true only when the server reports
     * success.
     */
    private boolean save() {
        //check inputs
        String number = "";
        String date = "";
        double topUpAmount = 0;
        String member = "";
        String loan = "";
        int bank = 0;
        String cheque = "";
        boolean error = false;
        String message = "";
        boolean newTopUp = false;
        // The series is created up front so a new number can be drawn now and marked as used only
        // after the server accepts the save.
        NumberSeries ns = new NumberSeries(35, this.getUser());
        try {
            number = labelTopupNumber.getText();
            // An empty label means the top-up has not been saved yet; throwing sends control to
            // the branch that draws a new number.
            if (number.length() < 1) {
                throw new Exception();
            }
        } catch (Exception e) {
            newTopUp = true;
            // The drawn number is not marked used here, so a failed save does not use it up.
            number = ns.getNextNumber();
        }
        try {
            date = Config.localDateToString(dpDate.getValue());
        } catch (Exception e) {
            error = true;
            message += "Please enter a valid date";
        }
        try {
            member = cbMember.getValue().getMemberNumber();
            if (member.length() < 1) {
                throw new Exception();
            }
        } catch (Exception e) {
            error = true;
            // A newline is added only when an earlier message exists, so the first message has no
            // leading blank line.
            message += (message.length() > 0 ? "\n" : "");
            message += "Please select a member";
        }
        try {
            loan = cbLoan.getValue().getLoanNumber();
            if (loan.length() < 1) {
                throw new Exception();
            }
        } catch (Exception e) {
            error = true;
            message += (message.length() > 0 ? "\n" : "");
            message += "Please select a loan";
        }

        try {
            // Empty or non-numeric text throws and is reported as an invalid amount.
            topUpAmount = Double.parseDouble(tfAmount.getText());
        } catch (Exception e) {
            error = true;
            message += (message.length() > 0 ? "\n" : "");
            message += "Invalid Top up amount";
        }
        try {
            bank = cbBank.getValue().getCode();
        } catch (Exception e) {
            error = true;
            message += (message.length() > 0 ? "\n" : "");
            message += "Please select a valid bank";
        }
        try {
            // The cheque number is optional, so a failure here is not counted as an error.
            cheque = tfCheque.getText();
        } catch (Exception e) {
        }
        if (!error) {
            try {
                //build parameters for passing to php
                Map<String, Object> params = new LinkedHashMap<>();
                params.put("topUpNo", number);
                params.put("date", date);
                params.put("memberNo", member);
                params.put("loan", loan);
                params.put("topUpAmount", topUpAmount);
                params.put("bank", bank);
                params.put("chequeNo", cheque);
                String response = Config.loadDataFromPhp("mastercreate?type=loantopup", params, this.getUser());
                JsonResponses jr = new Gson().fromJson(response, JsonResponses.class);
                notificationPane.setText(jr.getMessage());
                notificationPane.setGraphic(jr.getIconFromStatus());
                notificationPane.show();
                // if the top up is new and the save is successful then update the last used number
                if (jr.isStatus() && newTopUp) {
                    System.out.println("Am here");
                    //update the number series
                    ns.updateLastUsed(number);
                    //set the new top up number
                    labelTopupNumber.setText(number);
                }

                // The server's status is passed back to postTopup, which decides whether to go on
                // to post.
                return jr.isStatus();
            } catch (Exception y) {
                // Covers request failures and replies that cannot be parsed; control then falls
                // through to return false.
                notificationPane.setText("We encountered an "
                        + "error while processing your request. Please try again later.");
                notificationPane.setGraphic(Config.getBanIcon());
                notificationPane.show();
            }
        } else {
            System.out.println(message);
            // Validation errors are shown here and nothing is sent to the server.
            notificationPane.setText(message);
            notificationPane.setGraphic(Config.getTimesIcon());
            notificationPane.show();
        }
        return false;
    }

    private boolean post() {
        try {
            //build parameters for passing to php
            Map<String, Object> params = new LinkedHashMap<>();
            // The top-up is posted by the number shown on the form, which save has just confirmed
            // or assigned.
            params.put("topUpNo", labelTopupNumber.getText());
            String response = Config.loadDataFromPhp("masterpost?type=loantopup", params, this.getUser());
            JsonResponses jr = new Gson().fromJson(response, JsonResponses.class);
            notificationPane.setText(jr.getMessage());
            notificationPane.setGraphic(jr.getIconFromStatus());
            notificationPane.show();
            return jr.isStatus();
        } catch (Exception e) {
            notificationPane.setText("We encountered an error"
                    + " while processing your request. Please try again");
            notificationPane.setGraphic(Config.getBanIcon());
            notificationPane.show();
            return false;
        }

    }

    private boolean reverse() {
        try {
            //build parameters for passing to php
            Map<String, Object> params = new LinkedHashMap<>();
            // The number is trimmed before it is sent, unlike in post.
            params.put("topUpNo", labelTopupNumber.getText().trim());
            String response = Config.loadDataFromPhp("masterpost?type=reverseloantopup", params, this.getUser());
            JsonResponses jr = new Gson().fromJson(response, JsonResponses.class);
            notificationPane.setText(jr.getMessage());
            notificationPane.setGraphic(jr.getIconFromStatus());
            notificationPane.show();
            return jr.isStatus();
        } catch (Exception e) {
            notificationPane.setText("We encountered an error"
                    + " while processing your request. Please try again");
            notificationPane.setGraphic(Config.getBanIcon());
            notificationPane.show();
            return false;
        }
    }
    public void generateLoans(){
         // This needs a selected member; with none selected, getValue returns null and the call
         // throws, which is why setTopup wraps its call in a try block.
         ObservableList<Loan> myLoans = new Loan().getAllLoans(true, (cbMember.getValue().getMemberNumber()), getUser());
        cbLoan.setItems(myLoans);
    }

}
