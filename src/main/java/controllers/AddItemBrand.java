/*
 * Backs a small dialog that creates or edits an item brand: setItemBrand may pre-fill the id label
 * and name field, and saveBrand checks the trimmed name and posts it, with the id when one is
 * present, to the itembrand mastercreate request through Config.loadDataFromPhp. On a true
 * JsonResponses status the window is hidden; otherwise the returned message is shown in the
 * notification pane that initialize sets up.
 */
package controllers;

import classes.Config;
import classes.ItemBrand;
import classes.JsonResponses;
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

public class AddItemBrand implements Initializable {

    private User user;
    @FXML
    private VBox vbBrand;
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

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Runs on a later FX pulse, so until then notificationPane is still the injected instance;
        // afterwards it is the pane returned by setUpNotificationPane, which is given vbHolder.
        Platform.runLater(() -> {
            ValidationSupport vs = new ValidationSupport();
            vs.registerValidator(tfName, Validator.createEmptyValidator("Required"));
            notificationPane = new Config().setUpNotificationPane(notificationPane, vbHolder);
        });
    }

    @FXML
    void cancel(ActionEvent event) {
        vbBrand.getScene().getWindow().hide();
    }

    @FXML
    void saveBrand(ActionEvent event) {
        String name = tfName.getText().trim();
        Gson g = new Gson();
        // The text was trimmed first, so whitespace-only input such as "   " counts as empty and
        // stops here without sending a request.
        if (name.length() < 1) {
            notificationPane.setText("Brand Name is required");
            notificationPane.setGraphic(Config.getTimesIcon());
            notificationPane.show();
            return;
        }
        HashMap<String, Object> map = new LinkedHashMap<>();
        map.put("name", name);

        String id = labelId.getText().trim();
        // An empty id label means a new brand, so only an edit sends an id to the server.
        if (id.length() != 0 || !id.equals("")) {
            map.put("id", id);
        }
        new Config();
        String response = Config.loadDataFromPhp("mastercreate?type=itembrand", map, getUser());
        System.out.print(response);
        JsonResponses jr = g.fromJson(response, JsonResponses.class);
        if (jr.isStatus()) {
            vbBrand.getScene().getWindow().hide();
        } else {
            notificationPane.setText(jr.getMessage());
            notificationPane.setGraphic(Config.getTimesIcon());
            notificationPane.show();
        }
    }

    /**
     * Null leaves the form blank for creating; otherwise the numeric id is written into labelId as
     * text, which saveBrand later reads back and sends.
     */
    public void setItemBrand(ItemBrand itemBrand) {
        if (itemBrand != null) {
            labelId.setText(String.valueOf(itemBrand.getId()));
            tfName.setText(itemBrand.getName());
        }
    }
}
