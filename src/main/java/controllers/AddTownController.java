/*
 * Form controller for adding or editing a town: its name, a county picked from the vendor list,
 * and the county and sacco monthly parking fees. initialize wires the add button to a handler that
 * checks every field and gathers all problems into one message. If every check passes, it posts
 * the town to mastercreate with type town. On success the server's message is shown on
 * GeneralListController's shared notification pane and this stage closes. On failure the message
 * appears in this form's own pane. setTown fills the fields, including the id label that makes the
 * save send a town code.
 */
package controllers;

import classes.Config;
import classes.JsonResponses;
import classes.Town;
import classes.User;
import classes.Vendor;

import com.google.gson.Gson;
import com.jfoenix.controls.JFXButton;

import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Stage;

import org.controlsfx.control.NotificationPane;
import org.controlsfx.validation.ValidationSupport;
import org.controlsfx.validation.Validator;

public class AddTownController implements Initializable {

    private User user;

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    @FXML
    Label townId;
    @FXML
    NotificationPane notificationPane;
    @FXML
    AnchorPane holder;

    @FXML
    private TextField townName;
    @FXML
    private ComboBox<Vendor> county;
    @FXML
    private TextField parkingFeeCounty;
    @FXML
    private TextField parkingFeeSacco;
    @FXML
    private JFXButton addTown;
    @FXML
    private JFXButton reset;

    /**
     * Kept for getTown; the save handler reads the form fields, not this object.
     */
    private Town town;

    public Town getTown() {
        return town;
    }

    /**
     * Call after loading with a non-null town. The county is set as the combo box value directly.
     */
    public void setTown(Town town) {
        this.town = town;

        //set data
        townName.setText(town.getTownName());
        county.setValue(town.getCounty());
        parkingFeeCounty.setText(town.getCountyParkingFee() + "");
        parkingFeeSacco.setText(town.getSaccoParkingFee() + "");
        townId.setText(town.getTownId() + "");
    }

    /**
     * Initializes the controller class.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Runs while loading, not deferred, so it uses the user this controller holds at that
        // moment.
        county.setItems(new Vendor().getAllVendors(getUser()));

        addTown.setOnAction((t) -> {
            // Each failed check appends to message, separated by newlines, so all errors show at
            // once. An empty name plus a bad county fee gives "Please enter town name" and "Please
            // enter a valid value for monthly parking fee (county)" on two lines.
            boolean error = false;
            String message = "";
            String sTownName = townName.getText().trim();
            String tCountyCode = "";
            double tParkingFeeCounty = 0;
            double tParkingFeeSacco = 0;

            if (sTownName.length() == 0) {
                message = "Please enter town name";
                error = true;
            }
            try {
                //get county code
                tCountyCode = county.getValue().getVendorNumber();
                if (tCountyCode.length() < 1) {
                    throw new Exception();
                }
            } catch (Exception r) {
                message += message.length() > 0 ? "\n" : "";
                message += "Please select the county";
                error = true;
            }
            try {
                // Empty or non-numeric text makes parseDouble throw, which adds the fee message
                // and blocks the save.
                tParkingFeeCounty = Double.parseDouble(parkingFeeCounty.getText().trim());
            } catch (Exception t1) {
                message += message.length() > 0 ? "\n" : "";
                message += "Please enter a valid value for monthly parking fee (county)";
                error = true;
            }
            try {
                tParkingFeeSacco = Double.parseDouble(parkingFeeSacco.getText().trim());
            } catch (Exception t1) {
                message += message.length() > 0 ? "\n" : "";
                message += "Please enter a valid value for monthly parking fee (sacco)";
                error = true;
            }

            if (error) {
                //show errors in notification pane
                notificationPane.setText(message);
                notificationPane.setGraphic(Config.getTimesIcon());
                notificationPane.show();
            } else {
                //create the town
                Map<String, Object> params = new LinkedHashMap<>();

                // The town code is sent only when the label holds a positive integer. For a new
                // town the empty label fails parsing, the exception is ignored, and no code is
                // sent.
                try {
                    int townCode = Integer.parseInt(townId.getText().trim());
                    if (townCode > 0) {
                        params.put("townCode", townCode);
                    }
                } catch (Exception exception) {
                }

                params.put("townName", sTownName);
                params.put("countyCode", tCountyCode);
                params.put("parkingFeeCounty", tParkingFeeCounty);
                params.put("parkingFeeSacco", tParkingFeeSacco);

                //save town
                String response = new Config().loadDataFromPhp("mastercreate?type=town", params, getUser());
                Gson g = new Gson();
                JsonResponses jr = g.fromJson(response, JsonResponses.class);

                if (jr.isStatus()) {
                    // Success is reported on the list screen's static pane because this stage
                    // closes next, so that pane must already exist.
                    GeneralListController.publicNotificationPane.setText(jr.getMessage());
                    GeneralListController.publicNotificationPane.setGraphic(Config.getCheckIcon());
                    GeneralListController.publicNotificationPane.show();

                    Stage stage = (Stage) addTown.getScene().getWindow();
                    stage.close();
                } else {
                    notificationPane.setText(jr.getMessage());
                    notificationPane.setGraphic(Config.getTimesIcon());
                    notificationPane.show();
                }
            }
        });
        // initialize validation
        ValidationSupport vs = new ValidationSupport();

        // These validators only decorate the fields; the add handler repeats each check itself.
        vs
                .registerValidator(townName, Validator.createEmptyValidator("Town name is required"));
        vs
                .registerValidator(county, Validator.createEmptyValidator("County is required"));
        vs
                .registerValidator(parkingFeeCounty, Validator.createEmptyValidator("Monthly Parking Fee (County) is required"));
        vs
                .registerValidator(parkingFeeSacco, Validator.createEmptyValidator("Monthly Parking Fee (Sacco) is required"));

        //initialize notification pane
        notificationPane.setContent(holder);
        notificationPane.showFromTopProperty();
        notificationPane.getStyleClass().add("dark");
        notificationPane.setCloseButtonVisible(true);
        //text fields
        parkingFeeSacco = new Config().setDoubleTextField(parkingFeeSacco);
        // Like the line above, this stores the field that setDoubleTextField returns. The add
        // handler reads these fields when clicked, so it uses the returned objects.
        parkingFeeCounty = new Config().setDoubleTextField(parkingFeeCounty);
    }

}
