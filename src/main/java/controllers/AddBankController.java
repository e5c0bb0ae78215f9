/*
 * A dialog that creates a bank account linked to a G/L account chosen from a combo box. Only the
 * bank name and the G/L account are checked before sending. The request runs on a background
 * thread, and all screen updates go back to the JavaFX thread through Platform.runLater. On
 * success the dialog closes itself by closing the static stage held in
 * BanksController.addBankStage; on failure the server's message or a generic error appears in the
 * notification pane.
 */
package controllers;

import classes.Account;
import classes.Config;
import classes.JsonResponses;
import classes.User;

import com.google.gson.Gson;
import com.jfoenix.controls.JFXButton;

import de.jensd.fx.glyphs.fontawesome.FontAwesomeIcon;
import de.jensd.fx.glyphs.fontawesome.FontAwesomeIconView;

import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.AnchorPane;

import org.controlsfx.control.NotificationPane;
import org.controlsfx.validation.ValidationSupport;
import org.controlsfx.validation.Validator;

public class AddBankController implements Initializable {
    private User user;

    @FXML
    AnchorPane holder;

    @FXML
    private TextField bankName;

    @FXML
    private TextField bankBranch;

    @FXML
    private TextField accountNumber;

    @FXML
    private TextArea description;

    @FXML
    private ComboBox<Account> glAccount;

    @FXML
    private JFXButton addBank;

    @FXML
    private JFXButton reset;

    @FXML
    private NotificationPane notificationPane;

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {

        Platform.runLater(()->{
            // Deferred so the account list loads after the code that loaded this form has had a
            // chance to call setUser. Run inside initialize itself, getUser() would still return
            // null.
            glAccount.setItems(Account.getAccounts(getUser()));
        });

        ValidationSupport validationSupport=new ValidationSupport();
        validationSupport.registerValidator(bankName, Validator.createEmptyValidator("Bank name is required"));
        validationSupport.registerValidator(glAccount, Validator.createEmptyValidator("G/L Account is required"));

        // The pane wraps the holder, so its messages slide over the form.
        notificationPane.setContent(holder);
        notificationPane.showFromTopProperty(); notificationPane.getStyleClass().add("dark");
        notificationPane.setCloseButtonVisible(true);

        reset.setOnAction(e->{
            try{
                // Closing the shared stage dismisses this dialog. Any exception, such as the stage
                // not being set, is swallowed, so the button then does nothing.
                BanksController.addBankStage.close();
            }catch (Exception z){}
        });
        addBank.setOnAction(e->{

            // The progress message appears before validation. If validation fails, the error text
            // and icon below replace it.
            notificationPane.setGraphic(new ProgressIndicator()); notificationPane.setText("Please wait while we add the bank account");
            notificationPane.show();

            String tBankName=bankName.getText().trim();
            String tBankBranch=bankBranch.getText().trim();
            String tAccountNumber=accountNumber.getText().trim();
            Account tGlAccount=glAccount.getValue();
            String tDescription=description.getText().trim();

            boolean error=false; String message="";

            try {
                // The branch, account number and description are sent as typed, even when empty.
                if (!tBankName.equals("")) {
                    //do nothing
                } else {error = true; message += "Bank name is required"; }
            } catch (Exception t) {
                error = true;
                message += "There is an error in the bank name field";
            }

            //todo: other details validations here

            try {
                // With no account selected, getValue() is null and this call throws. The catch
                // below then reports a field error instead of "required".
                if(!tGlAccount.getAccountNumber().equals("")){

                    //do nothing
                } else {

                    error = true;
                    // A line break goes in only when an earlier message exists, so the joined text
                    // never starts with a blank line.
                    message += (message.length() == 0 ? "" : "\n");
                    message += "G/L Account is required";

                }
            } catch (Exception t) {
                message += (message.length() == 0 ? "" : "\n");
                message += "There is an error in the G/L Account field";
                error = true;
            }

            if(!error){

                // The button stays disabled while the request runs, so a second click cannot start
                // a second request. Every outcome path below enables it again on the JavaFX
                // thread.
                addBank.setDisable(true);
                // The network call runs off the JavaFX thread so the dialog keeps responding while
                // it waits.
                new Thread(()->{
                try{

                    Map<String,Object> params=new LinkedHashMap<>();

                    params.put("bankName",tBankName);
                    params.put("bankBranch",tBankBranch);
                    params.put("accountNumber",tAccountNumber);
                    params.put("glAccount",tGlAccount.getAccountNumber());
                    params.put("description",tDescription);

                    StringBuilder response2 = new StringBuilder();

                    Gson g=new Gson();

                    String response=Config.loadDataFromPhp("mastercreate?type=bank",params,getUser());
                    JsonResponses myResponse=g.fromJson(response,JsonResponses.class);
                    // The status is copied into an effectively final local so the runLater lambda
                    // can read it.
                    boolean status=myResponse.isStatus();

                    Platform.runLater(()->{
                    if(status){

                        //close the dialog on success
                        try{
                            // On success the dialog closes without showing the server's message.
                            BanksController.addBankStage.close();
                        }catch (Exception z){}

                    }else{

                        //show the error message from the response
                        notificationPane.setText(myResponse.getMessage());
                        FontAwesomeIconView icon=new FontAwesomeIconView(FontAwesomeIcon.TIMES);
                        icon.setStyle("-fx-fill: #d32f2f;"); icon.setSize("24.0");  notificationPane.setGraphic(icon);

                    }

                    addBank.setDisable(false);
                    });

                }catch (Exception t){

                    // Any exception lands here, whether from the request or from parsing its
                    // reply. The user sees only the generic message, and the trace goes to
                    // standard error.
                    t.printStackTrace();
                    Platform.runLater(()->{
                    notificationPane.setText("We encountered an error while processing your request. Please try again later");
                    FontAwesomeIconView icon=new FontAwesomeIconView(FontAwesomeIcon.BAN);
                    icon.setStyle("-fx-fill: #d32f2f;"); icon.setSize("24.0"); notificationPane.setGraphic(icon);
                    addBank.setDisable(false);
                    });

                }
                }).start();

            }else{

                FontAwesomeIconView icon=new FontAwesomeIconView(FontAwesomeIcon.TIMES);
                icon.setStyle("-fx-fill: #d32f2f;"); icon.setSize("24.0"); notificationPane.setGraphic(icon);
                // The error text replaces the progress message that was shown at the start of the
                // handler.
                notificationPane.setText(message); notificationPane.show();

            }

    });



    }
}
