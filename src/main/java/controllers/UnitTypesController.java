/*
 * Backs a dialog that creates or renames a unit type. setUnitType loads an existing type's id and
 * name. Save sends them to mastercreate?type=unittype, with an empty id sent as 0, and shows the
 * server's reply. On success the dialog closes through a close request, the same way Cancel closes
 * it.
 */
package controllers;

import classes.Config;
import classes.JsonResponses;
import classes.UnitTypes;
import classes.User;

import com.google.gson.Gson;

import java.net.URL;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import org.controlsfx.control.NotificationPane;

/**
 * FXML Controller class
 */
public class UnitTypesController implements Initializable {

    /**
     * Session user for the save request; it is null unless setUser runs before Save is clicked.
     */
    private User user;

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    @FXML
    private VBox vbAddProperty;
    @FXML
    private NotificationPane notificationPane;
    @FXML
    private VBox vbHolder;
    @FXML
    private Label unitTypeId;
    @FXML
    private TextField unitType;
    @FXML
    private Button btnSave;
    @FXML
    private Button btnCancel;

    /**
     * Initializes the controller class.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Runs after initialize returns. The field is replaced by the pane that
        // setUpNotificationPane returns, and since the handlers read the field at click time, they
        // use that pane.
        Platform.runLater(() -> {
            notificationPane = new Config().setUpNotificationPane(notificationPane, vbHolder);
        });

        btnCancel.setOnAction((ActionEvent event) -> {
            cancel();
        });

        btnSave.setOnAction((ActionEvent event) -> {
            save();
        });

    }

    private void save() {
        try {
            String id = unitTypeId.getText().trim();
            String name = unitType.getText().trim();

            // A blank or all-space name stops here, before any request is sent.
            if (name.equals("") || name.length() == 0) {
                notificationPane.setText("Enter a valid name");
                notificationPane.show();
                return;
            }
            //save this type
            HashMap<String, Object> params = new LinkedHashMap<>();
            // An empty id label marks a new type and is sent as 0. After setUnitType with id 5,
            // the label reads 5 and that id is sent instead.
            if(id.length()==0) id = "0";
            params.put("id", id);
            params.put("name", name);
            String response = Config.loadDataFromPhp("mastercreate?type=unittype", params, getUser());
            JsonResponses jr = new Gson().fromJson(response, JsonResponses.class);
            notificationPane.setGraphic(jr.getIconFromStatus());
            notificationPane.setText(jr.getMessage());
            notificationPane.show();
            // The window closes only on success, so a failure message stays visible while the user
            // corrects the name.
            if(jr.isStatus()){
                //close this window
                cancel();
            }
        } catch (Exception t) {
            notificationPane.setGraphic(Config.getBanIcon());
            notificationPane.setText("We encountered an error while processing your request");
            notificationPane.show();
        }
    }

    /**
     * Fires a close request instead of closing outright, so close-request handlers registered on
     * the stage run as they would for the window's own close button.
     */
    private void cancel() {
        Stage stage = (Stage) vbAddProperty.getScene().getWindow();
        stage.fireEvent(
                new Event(WindowEvent.WINDOW_CLOSE_REQUEST));
    }

    /**
     * Fills the form for editing; getId() + "" turns the id into the label text that save later
     * reads back.
     */
    public void setUnitType(UnitTypes unitTypes) {
        unitTypeId.setText(unitTypes.getId() + "");
        unitType.setText(unitTypes.getName());
    }

}
