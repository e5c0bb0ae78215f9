/*
 * Collects a new user's details in a form, checks them locally and sends them to the server's
 * "mastercreate?type=adduser" endpoint. setUser must be called after loading, because it stores
 * the acting user, who is sent with the request, and fills the role list for that user. initialize
 * wires the close button, the notification pane and the add handler. The add handler gathers every
 * failed check into one message and shows it; when all checks pass it posts the fields and shows
 * the server's reply, clearing the text fields on success.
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

public class AddUserController implements Initializable {

    /**
     * Acting user, set through setUser; the role lookup and the server request both use it.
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

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
        // Roles depend on the acting user, so the combo box is filled here; initialize runs during
        // FXML loading, before any user can be set.
        userRole.setItems(new UserRoles().getAllRoles(user));
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {

        // In this form the reset button closes the window rather than clearing the fields.
        reset.setOnAction(e->{
            Stage stage = (Stage) reset.getScene().getWindow();
            stage.close();
        });

        // The form holder becomes the content of the notification pane, so messages appear over
        // the form.
        notificationPane.setContent(holder);
        notificationPane.showFromTopProperty();
        notificationPane.getStyleClass().add(NotificationPane.STYLE_CLASS_DARK);
        notificationPane.setCloseButtonVisible(true);

        // These validators only mark empty controls in the UI; the add handler never reads vs and
        // repeats its own checks.
        ValidationSupport vs = new ValidationSupport();
        vs.registerValidator(userName, Validator.createEmptyValidator("Username is required"));
        vs.registerValidator(fullName, Validator.createEmptyValidator("Full Name is required"));
        vs.registerValidator(userRole, Validator.createEmptyValidator("User role is required"));
        vs.registerValidator(password, Validator.createEmptyValidator("Password is required"));

        addUser.setOnAction(e->{

            // message collects the text of every failed check, separated by newlines; error alone
            // decides whether the request is sent.
            String message = "";
            Boolean error = false;

            //Start Validating Username

            String tUserName = userName.getText().trim();
            int tRoleId = 0;

            try{
                // After trimming, "abc" has length 3 and gets the minimum-length message, while ""
                // or all spaces gets the mandatory message.
                if (!tUserName.equals(null) && !tUserName.equals("")){
                    if (tUserName.length()<4){
                        error = true;
                        message = message + (message.length()>0?"\n":"");
                        message = message + "Username must be a minimum of 4 characters. ";
                    }
                }else{
                    error = true;
                    // Username is the first check, so assigning here cannot overwrite earlier
                    // text.
                    message = "Username is mandatory. ";
                }
            }catch (NullPointerException t){
                error = true;
                message = "Username is mandatory. ";
            }

            //Validate Full Name
            String tFullName = fullName.getText().trim();
            try{
                if (tFullName.equals(null) || tFullName.equals("")){
                    error = true;
                    message = message + (message.length()>0?"\n":"");
                    message = message + "Full Name is mandatory. ";
                }
            }catch (NullPointerException t){
                error = true;
                message = message + "Full Name is mandatory. ";
            }

            //Now Validate Password

            String tPassword = password.getText().trim();

            try{
                // Uses the same four-character minimum as the username, measured after trimming,
                // so "  ab " counts as 2.
                if (!tPassword.equals(null) && !tPassword.equals("")){
                    if (tPassword.length()<4){
                        error = true;
                        message = message + (message.length()>0?"\n":"");
                        message = message + "Password must be a minimum of 4 characters. ";
                    }
                }else{
                    error = true;
                    message = message + (message.length()>0?"\n":"");
                    message = message + "Password is mandatory. ";
                }
            }catch (NullPointerException t){
                error = true;
                message = message + "Password is mandatory. ";
            }

            try{
                // getValue() is null when no role is picked, so the call throws and the catch
                // reports the role as missing.
                tRoleId = userRole.getValue().getId();
            }catch (Exception t){
                error = true;
                message = message + "User role is mandatory. ";
            }

            // Example: an empty username and the password "abc" give "Username is mandatory.
            // \nPassword must be a minimum of 4 characters. ".
            if (error){
                notificationPane.setText(message);
                notificationPane.setGraphic(Config.getTimesIcon());
                notificationPane.show();
            }else{

                try{

                    String tPhoneNumber = phoneNumber.getText().trim();
                    String tEmailAddress = emailAddress.getText().trim();

                    // LinkedHashMap keeps the parameters in the order they are put.
                    Map<String, Object> params = new LinkedHashMap<>();
                    params.put("userName",tUserName);
                    params.put("fullName",tFullName);
                    params.put("emailAddress",tEmailAddress);
                    params.put("phoneNumber",tPhoneNumber);
                    params.put("roleId",tRoleId);
                    params.put("password",tPassword);

                    String response = Config.loadDataFromPhp("mastercreate?type=adduser",
                            params,
                            getUser());

                    System.out.println(response);

                    // The reply is parsed into JsonResponses; its status decides whether to clear,
                    // and its message and icon are shown either way.
                    JsonResponses jr = new Gson().fromJson(response, JsonResponses.class);

                    // Only the text fields are emptied on success; the selected role stays for the
                    // next entry.
                    if (jr.isStatus()){
                        userName.setText("");
                        fullName.setText("");
                        phoneNumber.setText("");
                        emailAddress.setText("");
                        password.setText("");
                    }

                    notificationPane.setText(jr.getMessage());
                    notificationPane.setGraphic(jr.getIconFromStatus());
                    notificationPane.show();

                }catch (Exception t){
                    // Any exception while sending or parsing, such as an unreadable reply, ends
                    // here with a generic message.
                    notificationPane.setText("We enperienced an error while processing your request." +
                            " Please try again later");
                    notificationPane.setGraphic(Config.getBanIcon());
                    notificationPane.show();
                }

            }


        });


    }
}
