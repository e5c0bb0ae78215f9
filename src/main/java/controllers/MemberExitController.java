/*
 * Drives a form for recording a member's exit. It fills in default charges and the member and bank
 * lists, works out the refundable amount from the member's balance on the server, then saves the
 * exit and can also post it. An existing exit is shown through setExit, which copies its values
 * into the controls. save checks every field, gathers all problems into one message, and sends the
 * record to the server. post always saves first and only then posts by exit number, so a new exit
 * has its number before it is posted.
 */
package controllers;

import classes.Bank;
import classes.Config;
import classes.JsonResponses;
import classes.LoanSetups;
import classes.Member;
import classes.MemberExit;
import classes.NumberSeries;
import classes.User;

import com.google.gson.Gson;

import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.controlsfx.control.NotificationPane;
import org.controlsfx.validation.ValidationSupport;
import org.controlsfx.validation.Validator;

public class MemberExitController implements Initializable{
    /**
     * Session user sent with every server request; the loaders in initialize and each save, post
     * and balance call read it through getUser.
     */
    private User user;
    /**
     * Exit record last passed to setExit; save and post read the form controls, not this field.
     */
    private MemberExit exit;
    
    @FXML private NotificationPane notificationPane;
    @FXML private VBox notificationHolder;
    
    @FXML private Label exitNo;
    @FXML private DatePicker exitDate;
    @FXML private ComboBox<Member> member;
    @FXML private Button chooseMember;
    @FXML private Label contributions;
    @FXML private TextField withdrawalCharge;
    @FXML private TextField chequeCommission;
    @FXML private ComboBox<Bank> bank;
    @FXML private TextField refundableContributions;
    @FXML private TextField chequeNo;
    
    @FXML private Button cancel;
    @FXML private Button save;
    @FXML private Button post;

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public MemberExit getExit() {
        return exit;
    }

    /**
     * Copies an existing exit into the controls. Each field is set in its own try, so one missing
     * value still leaves the rest filled.
     */
    public void setExit(MemberExit exit) {
        this.exit = exit;
        
        try{exitNo.setText(exit.getExitNo());}catch(Exception e){}
        try{exitDate.setValue(Config.stringToLocalDate(exit.getExitDate()));}catch(Exception e){}
        try{member.setValue(exit.getMember());}catch(Exception e){}
        try{withdrawalCharge.setText(exit.getWithdrawalCharge()+"");}catch(Exception e){}
        try{chequeCommission.setText(exit.getChequeCommission()+"");}catch(Exception e){}
        try{refundableContributions.setText(exit.getRefundableContributions()+"");}catch(Exception e){}
        try{chequeNo.setText(exit.getChequeNo());}catch(Exception e){}
        try{bank.setValue(exit.getPayingBank());}catch(Exception e){}
        
        // Runs after the charge fields are filled, so the refundable amount is worked out again
        // from the member's current balance minus the stored charges. When a member is set, this
        // replaces the refundable value written just above.
        try{getBalance();}catch(Exception e){}
        
        // A posted exit can no longer be saved or posted, so both buttons are disabled; cancel
        // stays usable.
        try{
            if(exit.isPosted()){
                post.setDisable(true);
                save.setDisable(true);
            }
        }catch(Exception e){}
        
    }
    
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // New exits default to today's date and to the charges from the loan setups; setExit
        // overwrites these for an existing exit.
        exitDate.setValue(Config.getCurrentLocaldate());
        LoanSetups ls = new LoanSetups().populate(getUser());
        withdrawalCharge.setText(ls.getWithdrawalCharge()+"");
        chequeCommission.setText(ls.getChequeCommission()+"");
        // Fetches the member and bank lists off the UI thread. Every control change is handed back
        // through Platform.runLater, and the busy notice is hidden once both lists are set.
        Task task1 = new Task<Void>(){
            @Override public Void call(){
                Platform.runLater(() -> {
                    notificationPane.setText("Loading values. Please wait....");
                    notificationPane.setGraphic(new ProgressIndicator());
                    notificationPane.show();
                });
                
                ObservableList<Member> allMembers = new Member().getAllMembers(getUser());
                Platform.runLater(() -> member.setItems(allMembers));
                
                ObservableList<Bank> allBanks = Bank.getAllBanks(getUser());
                Platform.runLater(() -> bank.setItems(allBanks));
                
                Platform.runLater(() -> notificationPane.hide());
                return null;
            }
        };
        
        Thread backgroundThread = new Thread(task1);
        backgroundThread.setDaemon(true);
        backgroundThread.start();
        
        Thread thread1 = new Thread(task1);
        thread1.setDaemon(true);
        thread1.start();
        
        // Choosing a member works out the contributions and refundable amount again. With no
        // member selected, the getMemberNumber call throws and the recalculation is skipped.
        member.setOnAction((event) -> {
            try{
                member.getValue().getMemberNumber();
                getBalance();
            }catch(Exception e){}
        });
        
        save.setOnAction((event) -> {
            save();
        });
        
        // On a successful post, the message and icon are copied to the list screen's shared
        // notification pane before this window closes, since this window's own pane closes with
        // it.
        post.setOnAction((event) -> {
            if(post()){
                GeneralListController.publicNotificationPane.setText(notificationPane.getText());
                GeneralListController.publicNotificationPane.setGraphic(notificationPane.getGraphic());
                GeneralListController.publicNotificationPane.show();

                // get a handle to the stage
                Stage stage = (Stage) post.getScene().getWindow();
                stage.close();
            }
        });
        
        notificationPane.setContent(notificationHolder);
        notificationPane.showFromTopProperty();
        notificationPane.setCloseButtonVisible(true);
        notificationPane.getStyleClass().add("dark");
        
        // Marks member and exit date as required on the form; save repeats these checks itself and
        // adds bank and amount checks.
        ValidationSupport vs = new ValidationSupport();
        vs.registerValidator(member, Validator.createEmptyValidator("Member is required"));
        vs.registerValidator(exitDate, Validator.createEmptyValidator("Exit Date is required"));
        
        // Opens the member selection window. The returned member is applied only when its number
        // is non-empty, and any exception leaves the current choice unchanged.
        chooseMember.setOnAction((event) -> {
            try{
                Member m = new Member().getMemberFromSelection(getUser());
                String mNo = m.getMemberNumber();
                if(!mNo.equals("")&&!mNo.equals(null)){
                    member.setValue(m);
                }
                
            }catch(Exception e){}
        });
        
        cancel.setOnAction((event) -> {
            // get a handle to the stage
            Stage stage = (Stage) cancel.getScene().getWindow();
            stage.close();
        });
    }   
    
    /**
     * Asks the server for the selected member's balance and shows the first returned value as
     * contributions. It then sets refundable to contributions minus cheque commission and
     * withdrawal charge: for example, 10000 less 50 commission and 200 charge gives 9750.0. A
     * charge field that does not parse counts as zero. With no member selected, nothing is fetched
     * and the fields keep their values.
     */
    public void getBalance(){
        String memberNo = "";
        String transcationType = "202";
        double refundable = 0.0;
        
        try{
            memberNo = member.getValue().getMemberNumber();
        }catch(Exception t){ memberNo = "";}
            
        if(!memberNo.equals(null)&&!memberNo.equals("")){
            try {
                Map<String, Object> params = new LinkedHashMap<>();
                params.put("memberNo", memberNo);
                params.put("transactionType", transcationType);

                String response = Config.loadDataFromPhp("masterfetch?type=memberaccountbalance", params, getUser());
                Double[] myValues = new Gson().fromJson(response, Double[].class);
                
                // Only the first element of the returned array is used. A null response ends in
                // the silent null-pointer branch; an empty array ends in the error notice below.
                double myContributions = myValues[0];
                contributions.setText(Config.formatNumber(myContributions));
                
                //calculate refundable contributions
                double cCommission = 0.0, wCharge = 0.0;
                
                try{cCommission = Double.parseDouble(chequeCommission.getText().trim());}catch(Exception r){ cCommission = 0; }
                try{wCharge = Double.parseDouble(withdrawalCharge.getText().trim());}catch(Exception r){ wCharge = 0; }
                
                refundable = myContributions - (cCommission + wCharge);
                
                // Shown as plain double text, such as 9750.0, which save parses back as is.
                refundableContributions.setText(refundable+"");
            } catch (NullPointerException e) {
            } catch (Exception t) {
                notificationPane.setText("We could not be able to compute the member balance");
                notificationPane.setGraphic(Config.getTimesIcon());
                notificationPane.show();
            }
        }

    }
    
    /**
     * Checks the form and sends the exit to the server, returning true only when the server
     * reports success. Each failed check adds its own line to one message, so the user sees every
     * problem at once and nothing is sent.
     */
    public boolean save(){
        
        String tExitNo = "", tExitDate = "", tMemberNo = "";
        double tWithdrawalCharge = 0.0, tChequeCommission = 0.0, tRefundableContributions = 0.0;
        String tChequeNo = chequeNo.getText().trim(); int tBankCode = 0;
        
        boolean error = false, newExit = false;
        String message = "";
        
        // Number series that issues exit numbers; it is drawn from only when the form has no exit
        // number yet.
        NumberSeries ns = new NumberSeries(22, getUser());
        
        //validate exitNo
        try{
            // An empty exit number means a new exit. The next number from the series is taken, and
            // newExit is set so the number is recorded once the server accepts the save.
            tExitNo = exitNo.getText().trim();
            if(tExitNo.equals(null)||tExitNo.equals("")||tExitNo.length()<1){
                throw new Exception();
            }
        }catch(Exception t){ 
            tExitNo = ns.getNextNumber(); 
            newExit = true;
        }
        
        //validate exit date 
        try{ tExitDate = Config.localDateToString(exitDate.getValue());
        }catch(Exception t){ 
            error = true;
            message += message.length()>0?"\n":"";
            message += "Please select a valid exit date";
        }
        
        //validate memberNo
        try{ tMemberNo = member.getValue().getMemberNumber();
        }catch(Exception t){ 
            error = true;
            message += message.length()>0?"\n":"";
            message += "Please select the member exiting";
        }
        
        //validate bank code
        try{ tBankCode = bank.getValue().getCode();
        }catch(Exception t){ 
            error = true;
            message += message.length()>0?"\n":"";
            message += "Please select the bank paying the refundable contributions";
        }
        
        //validate withdrawal charges
        try{ tWithdrawalCharge = Double.parseDouble(withdrawalCharge.getText().trim());
        }catch(Exception t){ 
            error = true;
            message += message.length()>0?"\n":"";
            message += "Please enter a valid Amount for withdrawal charge";
        }
        
        //validate cheque commission
        try{ tChequeCommission = Double.parseDouble(chequeCommission.getText().trim());
        }catch(Exception t){ 
            error = true;
            message += message.length()>0?"\n":"";
            message += "Please enter a valid Amount for cheque commission";
        }
        
        //validate refundable contributions
        try{ tRefundableContributions = Double.parseDouble(refundableContributions.getText().trim());
        }catch(Exception t){ 
            error = true;
            message += message.length()>0?"\n":"";
            message += "Please enter a valid Amount for refundable contributions";
        }
        
        // The request is built only when every check passed; otherwise the gathered message is
        // shown instead.
        if(!error){
            try {
                Map<String, Object> params = new LinkedHashMap<>();
                params.put("exitNo", tExitNo);
                params.put("exitDate", tExitDate);
                params.put("memberNo", tMemberNo);
                params.put("withdrawalCharge", tWithdrawalCharge);
                params.put("bankCode", tBankCode);
                params.put("chequeCommission", tChequeCommission);
                params.put("refundableContributions", tRefundableContributions);
                params.put("chequeNo", tChequeNo);
                
                String response = Config.loadDataFromPhp("mastercreate?type=memberexit", params, getUser());
                JsonResponses jr = new Gson().fromJson(response, JsonResponses.class);
                
                notificationPane.setText(jr.getMessage());
                notificationPane.setGraphic(jr.getIconFromStatus());
                notificationPane.show();
                
                // Only a successful save of a new exit writes the number to the label and marks it
                // used in the series. On failure the label stays empty, so the next save again
                // treats the exit as new.
                if(jr.isStatus()){
                    //update the exit number if successful
                    if(newExit){
                        exitNo.setText(tExitNo);
                        ns.updateLastUsed(tExitNo);
                    }
                    return true;
                }else { return false;}
            } catch (Exception t) {
                notificationPane.setText("We experienced an error while processing your request");
                notificationPane.setGraphic(Config.getBanIcon());
                notificationPane.show();
            }
        }else{
            notificationPane.setText(message);
            notificationPane.setGraphic(Config.getTimesIcon());
            notificationPane.show();
        }
        
        return false;
        
    }
    
    /**
     * Saves first and posts only if the save succeeded, so the server holds the latest values and
     * a new exit already has its number in the label, which is what the post request sends.
     * Returns the server's post status; a failed save returns false with save's message still
     * shown.
     */
    public boolean post(){
        if(save()){
            try{
                String tExitNo = exitNo.getText().trim();
                
                //post the member exit
                Map<String, Object> params = new LinkedHashMap<>();
                params.put("exitNo", tExitNo);
                
                String response = Config.loadDataFromPhp("masterpost?type=memberexit", params, getUser());
                JsonResponses jr = new Gson().fromJson(response, JsonResponses.class);
                
                notificationPane.setText(jr.getMessage());
                notificationPane.setGraphic(jr.getIconFromStatus());
                notificationPane.show();
                
                return jr.isStatus();
            }catch(Exception t){
                notificationPane.setText("We encountered an error while processing your request.");
                notificationPane.setGraphic(Config.getBanIcon());
                notificationPane.show();
            }
        }
        
        return false;
    }
    
}
