/*
 * Edits the name and balance-sheet flag of a general ledger account while its number stays locked.
 * setGlAccount copies an account into the controls. The save handler checks that both text fields
 * are non-empty and posts the number, the name, a fixed allowPosting of 1 and the flag as 1 or 0.
 * On success it reports through ChartOfAccountsController's static notification pane and closes
 * the window; otherwise it reports in its own pane.
 */
package controllers;

import classes.Account;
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

public class EditGLAccount implements Initializable {


  private User user;

  /**
   * Only stored; the save reads the controls, not this object.
   */
  public Account glAccount;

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


  public User getUser() {
    return user;
  }

  public void setUser(User user) {
    this.user = user;
  }

  public Account getGlAccount() {
    return glAccount;
  }

  public void setGlAccount(Account glAccount) {
    this.glAccount = glAccount;

    //set the values
    accountName.setText(glAccount.getAccountName());
    // The controls are used directly, so this must run after FXML injection. A null account throws
    // at the first setText.
    accountNumber.setText(glAccount.getAccountNumber());
    bsAccount.setSelected(glAccount.isBalanceSheetAccount());
  }

  @Override

  public void initialize(URL location, ResourceBundle resources) {


    //initilize notifications
    accountNumber.setEditable(false);
    // Locked so the number sent on save is the one that was loaded.
    accountNumber.setDisable(true);
    // The Config helper returns the pane used from here on, replacing the injected reference.
    notificationPane = new Config()
        .setUpNotificationPane(notificationPane, notificationPaneHolder);

    //initialize the validations of the form
    ValidationSupport vs = new ValidationSupport();
    vs.registerValidator(accountNumber, Validator.createEmptyValidator("required"));
    vs.registerValidator(accountName, Validator.createEmptyValidator("required"));

    addAccount.setOnAction(e -> {
      try {

        //hide error notifications
        notificationPane.hide();

        //get the data from the form
        String myAccountNumber = accountNumber.getText().trim();
        // A value made only of spaces trims to empty and so fails the checks below.
        String myAccountName = accountName.getText().trim();

        Boolean error = false;
        String message = "";

        if (myAccountNumber.equals("") || myAccountNumber.equals(null)) {
          error = true;
          message = "Please indicate the account number.";
        }

        if (myAccountName.equals("") || myAccountName.equals(null)) {
          error = true;
          // A newline separates the two messages only when the first one was set.
          message = message + (message.length() > 0 ? "\n" : "");
          message = message + "Please indicate the account name";
        }

        if (!error) {

          Map<String, Object> params = new LinkedHashMap<>();

          params.put("accountNumber", myAccountNumber);
          params.put("accountName", myAccountName);
          // Always sent as 1; the form has no control for it.
          params.put("allowPosting", 1);
          params.put("bsAccount", bsAccount.isSelected() ? 1 : 0);

          //send the changes to the api
          String response = Config.loadDataFromPhp("mastercreate?type=editglaccount"
              , params, getUser());

          // A null response gives a null response2, so isStatus throws and the catch below reports
          // the generic error.
          Gson g = new Gson();
          JsonResponses response2 = g.fromJson(response, JsonResponses.class);

          if (response2.isStatus()) {

            //notify the chart of accounts view
            ChartOfAccountsController.publicNotificationPane.setGraphic(Config.getCheckIcon());
            // The success message goes to the chart of accounts view's pane because this window
            // closes right after.
            ChartOfAccountsController.publicNotificationPane.setText(response2.getMessage());
            ChartOfAccountsController.publicNotificationPane.show();

            // The fields are cleared before the window closes.
            accountName.setText("");
            accountNumber.setText("");

            Stage stage = (Stage) addAccount.getScene().getWindow();
            stage.close();
          } else {

            //display the error message to the user
            notificationPane.setGraphic(Config.getTimesIcon());
            notificationPane.setText(response2.getMessage());
            notificationPane.show();
          }
        } else {
          notificationPane.setText(message);
          notificationPane.setGraphic(Config.getBanIcon());
          notificationPane.show();
        }
      } catch (Exception y) {
        notificationPane.setGraphic(Config.getBanIcon());
        notificationPane.setText("We experienced an error while trying to add the chart of accounts. Please try again.");
        notificationPane.show();
      }
    });


  }
}
