/*
 * Dialog controller that creates or edits a unit of measure by name, through mastercreate with
 * type unitofmeasure. setUom fills the id and name for editing. saveUOM requires a non-blank name,
 * sends the id only when one is shown, and hides the window when the server reports success. On
 * failure the reply's message goes only to standard output, and the dialog stays open.
 */
package controllers;

import classes.Config;
import classes.JsonResponses;
import classes.UnitOfMeasure;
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

import org.controlsfx.control.NotificationPane;
import org.controlsfx.validation.ValidationSupport;
import org.controlsfx.validation.Validator;

public class AddUnitOfMeasure implements Initializable {

    private User user;

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    @FXML
    private VBox vbUOM;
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

    private UnitOfMeasure uom;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        //initialize validation
        Platform.runLater(() -> {
            // Deferred with runLater. The validator only marks the field, and saveUOM checks the
            // name itself.
            ValidationSupport vs = new ValidationSupport();
            vs
                    .registerValidator(tfName, Validator.createEmptyValidator("Required"));

            //notification pane
            notificationPane = new Config().setUpNotificationPane(notificationPane, vbHolder);
        });
    }

    @FXML
    void cancel(ActionEvent event) {
        // Hides the window directly; no close-request event is fired.
        vbUOM.getScene().getWindow().hide();
    }

    @FXML
    void saveUOM(ActionEvent event) {
        String name = tfName.getText().trim();
        Gson g = new Gson();

        // The name was trimmed above, so a name of only spaces is rejected here.
        if (name.length() < 1) {
            notificationPane.setText("Unit of measure Name is required");
            notificationPane.setGraphic(Config.getTimesIcon());
            notificationPane.show();
            return;
        }

        //data is okay
        HashMap<String, Object> map = new LinkedHashMap<>();
        map.put("name", name);
        String id = labelId.getText().trim();

        // An empty id label means a new unit, so only the name is sent.
        if (id.length() == 0 || id.equals("")) {
            //do nothing
        } else {
            map.put("id", id);
        }

        String response = new Config().loadDataFromPhp("mastercreate?type=unitofmeasure", map, getUser());

        System.out.print(response);

        JsonResponses jr = g.fromJson(response, JsonResponses.class);

        if (jr.isStatus()) {
            vbUOM.getScene().getWindow().hide();
        } else {
            System.out.println("No Bingo " + jr.getMessage());
        }
    }

    /**
     * The parameter must not be null. Its id goes into the label, so the next save includes it.
     */
    public void setUom(UnitOfMeasure uom) {
        this.uom = uom;

        labelId.setText(String.valueOf(uom.getId()));
        tfName.setText(uom.getName());
    }

}
