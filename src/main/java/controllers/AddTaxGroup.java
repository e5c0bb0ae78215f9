/*
 * Dialog controller that creates or edits a tax group with a name and percentage, through
 * mastercreate with type taxgroup. setTaxGroup fills the form for editing, and a new group gets
 * its code from number series 40 when saved. A successful save hides the window and, for a new
 * group, updates the series' last used number. A failure shows the server's message in the
 * notification pane.
 */
package controllers;

import classes.Config;
import classes.JsonResponses;
import classes.NumberSeries;
import classes.TaxGroup;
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

public class AddTaxGroup implements Initializable {

    private User user;
    @FXML
    private VBox vbTaxGroup;
    @FXML
    private VBox vbHolder;
    @FXML
    private Label labelCode;
    @FXML
    private TextField tfName;

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }
    @FXML
    private TextField tfPercentage;
    @FXML
    private Button btnSave;
    @FXML
    private Button btnCancel;
    @FXML
    private NotificationPane notificationPane;

    private TaxGroup taxGroup;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        //initialize validation
        Platform.runLater(() -> {
            // These validators only mark the fields. save runs its own name check and still
            // accepts an empty percentage.
            ValidationSupport vs = new ValidationSupport();
            vs
                    .registerValidator(tfName, Validator.createEmptyValidator("Required"));
            vs
                    .registerValidator(tfPercentage, Validator.createEmptyValidator("Required"));

            //notification pane
            notificationPane = new Config().setUpNotificationPane(notificationPane, vbHolder);
        });
    }

    @FXML
    private void cancel(ActionEvent event) {
        // hide closes the window without firing a close-request event.
        vbTaxGroup.getScene().getWindow().hide();
    }

    @FXML
    private void saveTaxGroup(ActionEvent event) {
        save();
    }

    /**
     * A blank name stops the save with a message. The percentage is not parsed here, so its text
     * is sent as typed.
     */
    private void save() {
        String name = tfName.getText().trim();
        String percentage = tfPercentage.getText().trim();
        Gson g = new Gson();

        if (name.length() < 1) {
            notificationPane.setText("Tax group name is required!");
            notificationPane.setGraphic(Config.getTimesIcon());
            notificationPane.show();
            return;
        }

        //data is okay
        HashMap<String, Object> map = new LinkedHashMap<>();
        map.put("name", name);
        // An empty percentage is sent as the number 0.0; otherwise the trimmed text goes to the
        // server.
        map.put("percentage", percentage.length() < 1 ? 0d : percentage);
        String code = labelCode.getText().trim();
        NumberSeries numberSeries = new NumberSeries(40, getUser());
        // An empty label marks a new group, which takes the series' next number as its code.
        if (code.length() == 0 && code.equals("")) {
            map.put("code", numberSeries.getNextNumber());
        } else {
            map.put("code", code);
        }

        System.out.println(map);
        String response = new Config().loadDataFromPhp("mastercreate?type=taxgroup", map, getUser());

        System.out.print(response);

        JsonResponses jr = g.fromJson(response, JsonResponses.class);
        if (jr.isStatus()) {
            vbTaxGroup.getScene().getWindow().hide();
            // The label is still empty only for a new group, so only then is the series updated.
            if (labelCode.getText() == null || labelCode.getText().equals("")) {
                numberSeries.updateLastUsed(numberSeries.getNextNumber());
            }
        } else {
            notificationPane.setText(jr.getMessage());
            notificationPane.setGraphic(Config.getTimesIcon());
            notificationPane.show();
        }
    }

    /**
     * Fills the form from an existing group; with the code in the label, save sends that code
     * instead of a new one. The parameter must not be null.
     */
    public void setTaxGroup(TaxGroup taxGroup) {
        this.taxGroup = taxGroup;
        labelCode.setText(taxGroup.getCode());
        tfName.setText(taxGroup.getName());
        tfPercentage.setText(String.valueOf(taxGroup.getPercentage()));
    }

}
