/*
 * Edits an existing user in a dialog: setToEdit copies that user's details into the form, setUser
 * loads the role choices, and the save button validates the form before sending it to the
 * updateuser endpoint. Validation gathers every problem into one message, one per line, shown in
 * the notification pane with an icon, and sends nothing while any remains. After a request the
 * server's message is shown in the pane, and on success the form is cleared and the window closed.
 * Both setters touch injected controls, so they run after the FXML load, and both must be called
 * before saving, since the save reads toEdit and user.
 */
package controllers;

import classes.Config;
import classes.JsonResponses;
import classes.User;
import classes.UserRoles;

import com.google.gson.Gson;
import com.jfoenix.controls.JFXButton;

import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.ComboBox;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.controlsfx.control.NotificationPane;
import org.controlsfx.validation.ValidationSupport;
import org.controlsfx.validation.Validator;

/**
 *
 * FXML Controller class
 *
 */
public class EditUserController implements Initializable {

   /**
    * user is passed to every server call; toEdit supplies the initial field values and, as
    * oldUserName, the name the server finds the edited user by.
    */
   private User user;
   @FXML
   private VBox root;
   @FXML
   private VBox holder;
   @FXML
   private TextField userName;
   @FXML
   private TextField fullName;
   @FXML
   private TextField emailAddress;
   @FXML
   private JFXButton addUser;
   @FXML
   private JFXButton reset;
   @FXML
   private TextField phoneNumber;
   @FXML
   private PasswordField password;
   @FXML
   private NotificationPane notificationPane;
   @FXML
   private ComboBox<UserRoles> userRole;
   private User toEdit;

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
      // Roles are fetched from the server with the given user on each call, replacing the combo
      // box items.
      this.userRole.setItems(new UserRoles().getAllRoles(user));
   }

   /**
    * @return the toEdit
    */
   public User getToEdit() {
      return toEdit;
   }

   /**
    * @param toEdit the toEdit to set
    */
   public void setToEdit(User toEdit) {
      this.toEdit = toEdit;
      this.userName.setText(toEdit.getUserName());
      this.fullName.setText(toEdit.getFullName());
      this.phoneNumber.setText(toEdit.getPhone());
      this.emailAddress.setText(toEdit.getEmail());
      // The password field is not filled, so an edit can be saved only after a password is typed,
      // which the save check requires.
      this.userRole.setValue(toEdit.getUserRole());
   }

   /**
    * Initializes the controller class.
    */
   @Override
   public void initialize(URL url, ResourceBundle rb) {
      // This button closes the dialog without sending anything.
      reset.setOnAction(e -> {
         Stage stage = (Stage) reset.getScene().getWindow();
         stage.close();
      });
      // Wrapping holder in the notification pane makes validation and server messages appear over
      // the form.
      notificationPane.setContent(holder);
      notificationPane.showFromTopProperty();
      notificationPane.getStyleClass().add("dark");
      notificationPane.setCloseButtonVisible(true);
      // These validators only decorate empty fields; the save handler repeats the checks itself
      // and alone decides whether the request is sent.
      ValidationSupport vs = new ValidationSupport();
      vs.registerValidator(userName, Validator.createEmptyValidator("Username is required"));
      vs.registerValidator(fullName, Validator.createEmptyValidator("Full Name is required"));
      vs.registerValidator(password, Validator.createEmptyValidator("Password is required"));

      addUser.setOnAction(e -> {
         String message = "";
         Boolean error = false;
         int roleId = 0;
         String tUserName = this.userName.getText().trim();
         try {
            if (tUserName.equals(null) || tUserName.equals("")) {
               error = true;
               message = "Username is mandatory. ";
            } else {
               // Usernames shorter than 4 characters after trimming, such as "bob", are rejected.
               if (tUserName.length() < 4) {
                  error = true;
                  // Each message after the first is preceded by a newline, so the pane lists one
                  // problem per line.
                  message = message + ((message.length() > 0) ? "\n" : "");
                  message = message + "Username must be a minimum of 4 characters. ";
               }

            }
         } catch (NullPointerException t) {
            error = true;
            message = "Username is mandatory. ";
         }
         String tFullName = this.fullName.getText().trim();
         try {
            if (tFullName.equals(null) || tFullName.equals("")) {
               error = true;
               message = message + ((message.length() > 0) ? "\n" : "");
               message = message + "Full Name is mandatory. ";
            }
         } catch (NullPointerException t) {
            error = true;
            message = message + ((message.length() > 0) ? "\n" : "");
            message = message + "Full Name is mandatory. ";

         }
         // With no role chosen getValue() returns null, and the exception from calling getId on it
         // is caught to report the role as unselected; roleId then stays 0.
         try {
            roleId = this.userRole.getValue().getId();
         } catch (Exception t) {
            error = true;
            message = message + ((message.length() > 0) ? "\n" : "");
            message = message + "Please select the user role ";

         }
         // Leading and trailing spaces are removed before both the length check and sending, so "
         // ab  " counts as 2 characters.
         String tPassword = this.password.getText().trim();

         try {
            if (tPassword.equals(null) || tPassword.equals("")) {
               error = true;
               message = message + ((message.length() > 0) ? "\n" : "");
               message = message + "Password is mandatory. ";
            } else {
               if (tPassword.length() < 4) {
                  error = true;
                  message = message + ((message.length() > 0) ? "\n" : "");
                  message = message + "Password must be a minimum of 4 characters. ";
               }

            }
         } catch (NullPointerException t) {
            error = true;
            message = message + "Password is mandatory. ";
         }
         if (error) {
            notificationPane.setText(message);
            notificationPane.setGraphic(Config.getTimesIcon());
            notificationPane.show();
         } else {
            try {
               // Phone and email are not validated; they are sent trimmed, even when empty.
               String tPhoneNumber = this.phoneNumber.getText().trim();
               String tEmailAddress = this.emailAddress.getText().trim();
               Map<String, Object> params = new LinkedHashMap<>();
               params.put("oldUserName", this.getToEdit().getUserName());
               params.put("userName", tUserName);
               params.put("fullName", tFullName);
               params.put("emailAddress", tEmailAddress);
               params.put("phoneNumber", tPhoneNumber);
               params.put("roleId", roleId);
               params.put("password", tPassword);
               String response = Config.loadDataFromPhp("masterupdate?type=updateuser", params, this.getUser());
               JsonResponses jr = new Gson().fromJson(response, JsonResponses.class);
               // Only a true status clears the form and closes the window; on a false status the
               // form stays filled so the user can correct it.
               if (jr.isStatus()) {
                  this.userName.setText("");
                  this.fullName.setText("");
                  this.phoneNumber.setText("");
                  this.emailAddress.setText("");
                  this.password.setText("");
                  Stage stage = (Stage) this.addUser.getScene().getWindow();
                  stage.close();
               }
               // This runs on both outcomes, so the server message is set on the pane even after
               // the window has closed.
               notificationPane.setText(jr.getMessage());
               notificationPane.setGraphic(jr.getIconFromStatus());
               notificationPane.show();

            } catch (Exception t) {
               notificationPane.setText("We enperienced an error while processing your request. Please try again later");
               notificationPane.setGraphic(Config.getBanIcon());
               notificationPane.show();
            }
         }
      });
   }

}
