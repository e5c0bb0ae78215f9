/*
 * Dialog controller that creates or edits a shop location through the server's mastercreate
 * endpoint with type shoplocation. The owner loads the FXML, calls setUser and, when editing,
 * setLocation, which copies the location's id and name into the form. saveShoplocation requires a
 * non-blank name and sends the id only when one is shown. On a successful JSON reply it closes the
 * window; otherwise the reply's message appears in the notification pane.
 */
package controllers;

import classes.Config;
import classes.JsonResponses;
import classes.ShopLocation;
import classes.User;

import com.google.gson.Gson;

import java.net.URL;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import org.controlsfx.control.NotificationPane;
import org.controlsfx.validation.ValidationSupport;
import org.controlsfx.validation.Validator;

public class AddShopLocation implements Initializable {

    /**
     * Passed to every server call made here.
     */
    private User user;
    @FXML
    private VBox vbShopLocation;
    @FXML
    private VBox vbHolder;
    @FXML
    private Label labelId;
    @FXML
    private TextField tfName;
    @FXML
    private Button btnSave;
    @FXML
    private Button btnCancel;
    @FXML
    private NotificationPane notificationPane;

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    private ShopLocation location;

    /**
     * Setup is deferred with runLater. The empty-name validator only marks the field, so
     * saveShoplocation repeats the check itself.
     */
    @Override
    public void initialize(URL location, ResourceBundle resources) {
        //initialize validation
        Platform.runLater(() -> {
            ValidationSupport vs = new ValidationSupport();
            vs
                    .registerValidator(tfName, Validator.createEmptyValidator("Required"));

            //notification pane
            notificationPane = new Config().setUpNotificationPane(notificationPane, vbHolder);
        });
    }

    @FXML
    private void saveShoplocation() {
        // Trimmed, so a name of only spaces counts as empty and is rejected below.
        String name = tfName.getText().trim();
        Gson g = new Gson();

        if (name.length() < 1) {
            notificationPane.setText("Location name is required!");
            notificationPane.setGraphic(Config.getTimesIcon());
            notificationPane.show();
            return;
        }

        //data is okay
        HashMap<String, Object> map = new LinkedHashMap<>();
        map.put("name", name);
        String id = labelId.getText().trim();

        // An empty label means setLocation was never given a location, so only the name is sent.
        if (id.length() == 0 || id.equals("")) {
            //do nothing
        } else {
            map.put("id", id);
        }

        String response = new Config().loadDataFromPhp("mastercreate?type=shoplocation", map, getUser());

        System.out.print(response);

        JsonResponses jr = g.fromJson(response, JsonResponses.class);

        if (jr.isStatus()) {
            vbShopLocation.getScene().getWindow().hide();
        } else {
            notificationPane.setText(jr.getMessage());
            notificationPane.setGraphic(Config.getTimesIcon());
            notificationPane.show();
        }
    }

    @FXML
    private void cancel(ActionEvent ae) {
        // Fires a close request instead of hiding, so any close-request handler installed on the
        // stage still runs.
        Stage stage = (Stage) vbShopLocation.getScene().getWindow();
        stage.fireEvent(new WindowEvent(stage, WindowEvent.WINDOW_CLOSE_REQUEST));
    }

    /**
     * Stores the location and fills the form. With null the fields stay unchanged and the dialog
     * keeps creating a new location. Call it after loading, since it writes to injected controls.
     */
    public void setLocation(ShopLocation location) {
        this.location = location;

        if (location != null) {
            labelId.setText(String.valueOf(location.getId()));
            tfName.setText(location.getName());
        }
    }

}
