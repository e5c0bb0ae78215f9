/*
 * Dialog that adds an account to the chart of accounts from a number, a name and a checkbox.
 * initialize sets up the notification pane and one click handler. The handler checks both fields,
 * posts them to the server on the FX thread and reads a status reply. On success the message is
 * shown on the chart-of-accounts window's shared pane and this window closes; on a false status or
 * bad input the message stays in this dialog.
 */
package controllers;

import classes.Config;
import classes.JsonResponses;
import classes.User;

import com.google.gson.Gson;

import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.stage.Stage;

import org.controlsfx.control.NotificationPane;
import org.controlsfx.validation.ValidationSupport;
import org.controlsfx.validation.Validator;

public class CreateGLAccount implements Initializable {
    
    private User user;

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }
     @FXML
    private TextField accountNumber;

    @FXML
    private TextField accountName;

    @FXML
    private CheckBox bsAccount;

    @FXML
    private Button addAccount;
    
    @FXML
    private NotificationPane notificationPane;

    @FXML
    private HBox notificationPaneHolder;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        notificationPane = new Config().setUpNotificationPane(notificationPane, notificationPaneHolder);
        ValidationSupport vs=new ValidationSupport();
        vs.registerValidator(accountNumber, Validator.createEmptyValidator("required"));
        vs.registerValidator(accountName, Validator.createEmptyValidator("required"));
        
        addAccount.setOnAction((e) -> {
            try{
                // Clears any earlier message before the new result is shown.
                notificationPane.hide();
                String myAccountNumber=accountNumber.getText().trim();
                String myAccountName=accountName.getText().trim();
                Boolean error=false;
                String message="";
                // Both fields are checked before anything is sent so every problem shows at once;
                // with both blank the message is "Please indicate the account number.\nPlease
                // indicate the account name".
                if(myAccountNumber.equals("")||myAccountNumber.equals(null)){
                    error=true;
                    message ="Please indicate the account number.";
                }
                if(myAccountName.equals("")||myAccountName.equals(null)){
                    error=true;
                    message +=message.length()>0?"\n":"";
                    message +="Please indicate the account name";
                }
                if(!error){
                    Map<String,Object> params=new LinkedHashMap<>();
                    params.put("accountNumber", myAccountNumber);
                    params.put("accountName", myAccountName);
                    // Every account sent from here allows posting; bsAccount is sent as 1 when the
                    // box is ticked, else 0.
                    params.put("allowPosting",1);
                    params.put("bsAccount", (bsAccount.isSelected()?1:0));
                    String response=Config.loadDataFromPhp("mastercreate?type=createglaccount", params,getUser());
                    
                    Gson g=new Gson();
                   
                    JsonResponses response2=g.fromJson(response, JsonResponses.class);
                   
                    // A null parsed reply, as from an empty response, throws here and lands in the
                    // catch below.
                    if(response2.isStatus()){
                        // The success message goes to the static pane on ChartOfAccountsController
                        // because this window closes just after.
                        ChartOfAccountsController.publicNotificationPane.setGraphic(Config.getCheckIcon());
                        ChartOfAccountsController.publicNotificationPane.setText(response2.getMessage());
                        ChartOfAccountsController.publicNotificationPane.show();
                        accountName.setText("");
                        accountNumber.setText("");
                        Stage stage=(Stage) addAccount.getScene().getWindow();
                        stage.close();
                    }
                    else{
                        notificationPane.setGraphic(Config.getTimesIcon());
                        notificationPane.setText(response2.getMessage());
                        notificationPane.show();
                    }

                 }
                else{
                    notificationPane.setText(message);
                    notificationPane.setGraphic(Config.getBanIcon());
                    notificationPane.show();
                }
               
                
            }
            catch(Exception y){
               // Any exception, such as a failed request or a null reply, shows this generic text
               // with the ban icon.
               notificationPane.setGraphic(Config.getBanIcon());
               notificationPane.setText("We experienced an error while trying to add the chart of accounts. Please try again."); 
               notificationPane.show();
                        
            }
        });
    }
}
