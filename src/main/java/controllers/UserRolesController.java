/*
 * Collects a user role's id and name in a dialog and submits them to the server through
 * Config.loadDataFromPhp with the mastercreate userrole endpoint. The Save button and the Enter
 * action both lead to save, which validates the trimmed name, sends roleId and roleName, and
 * parses the reply as JsonResponses. On success the reply message goes to GeneralListController's
 * shared notification pane and the window closes; otherwise the message stays in this dialog's
 * pane. setUserRole writes to injected controls, so it only works after FXML loading.
 */
package controllers;

import classes.Config;
import classes.JsonResponses;
import classes.User;
import classes.UserRoles;

import com.google.gson.Gson;

import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.controlsfx.control.NotificationPane;
import org.controlsfx.validation.ValidationSupport;
import org.controlsfx.validation.Validator;

public class UserRolesController implements Initializable {

    /**
     * Kept for the getter only; save never reads it and takes the id and name back from the
     * controls.
     */
    private UserRoles userRole;
    private User user;

    @FXML
    private NotificationPane notificationPane;
    @FXML
    private VBox holder;
    @FXML
    private Label roleId;
    @FXML
    private TextField roleName;
    @FXML
    private Button cancel;
    @FXML
    private Button save;

    public UserRoles getUserRole() {
        return userRole;
    }

    /**
     * Copies the role into the controls; the id becomes label text, e.g. 7 becomes "7", which save
     * parses back to 7.
     */
    public void setUserRole(UserRoles userRole) {
        this.userRole = userRole;
        roleId.setText(userRole.getId() + "");
        roleName.setText(userRole.getName());
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    @FXML
    void onEnter(ActionEvent event) {
        save();
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // The pane returned by Config replaces the injected one, so every later message in save
        // goes to that instance.
        notificationPane = new Config().setUpNotificationPane(notificationPane, holder);
        // The validator only marks the field; save does not consult it and applies its own length
        // check.
        ValidationSupport vs = new ValidationSupport();
        vs.registerValidator(roleName, Validator.createEmptyValidator("Required"));

        cancel.setOnAction(event -> {
            Stage stage = (Stage) cancel.getScene().getWindow();
            stage.close();
        });

        save.setOnAction(event -> {
            save();
        });
    }

    public void save(){
        try{
            // A blank or non-numeric id label falls back to 0, which is what gets sent as roleId.
            int tRoleId = 0;
            String tRoleName = "";

            try {
                tRoleId = Integer.parseInt(roleId.getText().trim());
            } catch (Exception ex) {
                tRoleId = 0;
            }

            try {
                tRoleName = roleName.getText().trim();
            } catch (Exception ex) {
                tRoleName = "";
            }

            // Names shorter than four characters after trimming are rejected, e.g. "  Adm "
            // becomes "Adm" (3) and fails, while "Admin" passes.
            if (tRoleName.length() < 4) {
                notificationPane.setText("Role name is required");
                notificationPane.setGraphic(Config.getTimesIcon());
                notificationPane.show();
            } else {
                try {

                    Map<String, Object> params = new LinkedHashMap<>();
                    params.put("roleId", tRoleId);
                    params.put("roleName", tRoleName);

                    String response = Config.loadDataFromPhp("mastercreate?type=userrole", params, getUser());
                    // A null parse result or malformed JSON throws at isStatus and lands in the
                    // catch below.
                    JsonResponses jr = new Gson().fromJson(response, JsonResponses.class);
                    if (jr.isStatus()) {

                        // The static pane belongs to the list window, so the message stays visible
                        // after this dialog closes.
                        GeneralListController.publicNotificationPane.setText(jr.getMessage());
                        GeneralListController.publicNotificationPane.setGraphic(Config.getCheckIcon());
                        GeneralListController.publicNotificationPane.show();

                        Stage stage = (Stage) save.getScene().getWindow();
                        stage.close();
                    } else {
                        notificationPane.setText(jr.getMessage());
                        notificationPane.setGraphic(Config.getTimesIcon());
                        notificationPane.show();
                    }

                } catch (Exception ex) {
                    notificationPane.setText("We encountered an error");
                    notificationPane.setGraphic(Config.getBanIcon());
                    notificationPane.show();
                }
            }
        }catch(Exception ex){
            notificationPane.setText("Please try again");
            notificationPane.setGraphic(Config.getTimesIcon());
            notificationPane.show();
        }
    }
}
