/*
 * Edits a vehicle brand's name with its monthly and daily service fees and submits them through
 * the mastercreate vehiclebrand endpoint. setVehicleBrands fills the controls from an existing
 * record, and initialize wires the cancel button, field validators, numeric text fields and the
 * save handler. The save handler checks every input, gathers all problems into one message and
 * only then sends brandId, brandName, monthly and daily. A successful reply is shown on
 * GeneralListController's shared pane before the window closes; a failed one stays in this dialog.
 */
package controllers;

import classes.Config;
import classes.JsonResponses;
import classes.User;
import classes.VehicleBrands;

import com.google.gson.Gson;

import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.ResourceBundle;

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

public class VehicleBrandsController implements Initializable {

    private User user;
    /**
     * Stored for the getter only; the save handler reads values from the controls, not from this
     * object.
     */
    private VehicleBrands vehicleBrands;
    @FXML
    private NotificationPane notificationPane;
    @FXML
    private VBox notificationHolder;
    @FXML
    private Label brandId;
    @FXML
    private TextField brandName;
    @FXML
    private TextField monthlyServiceFee;
    @FXML
    private TextField dailyServiceFee;
    @FXML
    private Button cancel;
    @FXML
    private Button save;

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public VehicleBrands getVehicleBrands() {
        return vehicleBrands;
    }

    /**
     * Needs the injected controls, so call it after FXML loading. All four assignments share one
     * try, so an exception from one leaves the following fields unfilled; the empty catch then
     * keeps the dialog usable.
     */
    public void setVehicleBrands(VehicleBrands vehicleBrands) {
        this.vehicleBrands = vehicleBrands;
        try {
            brandId.setText(vehicleBrands.getBrandId() + "");
            brandName.setText(vehicleBrands.getBrandName());
            monthlyServiceFee.setText(vehicleBrands.getMonthlyServiceFee() + "");
            dailyServiceFee.setText(vehicleBrands.getDailyServiceFee() + "");
        } catch (Exception ex) {
        }
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // The returned pane replaces the injected one and is the target of every message in the
        // save handler.
        notificationPane = new Config().setUpNotificationPane(notificationPane, notificationHolder);

        cancel.setOnAction(event -> {
            Stage stage = (Stage) cancel.getScene().getWindow();
            stage.close();
        });

        // These validators only decorate the fields; the save handler repeats the checks itself
        // and does not read their state.
        ValidationSupport vs = new ValidationSupport();
        vs.registerValidator(brandName, Validator.createEmptyValidator("Required"));
        vs.registerValidator(monthlyServiceFee, Validator.createEmptyValidator("Required"));
        vs.registerValidator(dailyServiceFee, Validator.createEmptyValidator("Required"));

        // Each field is reassigned to the instance Config returns, and the save handler reads text
        // through these references.
        monthlyServiceFee = new Config().setDoubleTextField(monthlyServiceFee);
        dailyServiceFee = new Config().setDoubleTextField(dailyServiceFee);

        save.setOnAction(event -> {

            // A blank or non-numeric id gives 0, which is sent as brandId.
            String tBrandId = brandId.getText().trim();
            int myBrandId = 0;
            if (tBrandId.length() > 0) {
                try {
                    myBrandId = Integer.parseInt(tBrandId);
                } catch (Exception ex) {
                    myBrandId = 0;
                }
            }

            String tBrandName = brandName.getText().trim();
            String message = "";
            boolean error = false;
            // Problems accumulate with newline separators, e.g. a blank name and a monthly fee of
            // "abc" give "Please specify the brand name\nPlease enter a valid monthly service
            // fee".
            if (tBrandName.length() < 1) {
                error = true;
                message = "Please specify the brand name";
            }

            // Each fee is parsed on its own so both errors can be reported together; there is no
            // range check, so zero and negative values pass.
            double mMonthly = 0, mDaily = 0;
            try {
                mMonthly = Double.parseDouble(monthlyServiceFee.getText().trim());
            } catch (Exception ex) {
                error = true;
                message = message + (message.length() > 0 ? "\n" : "");
                message = message + "Please enter a valid monthly service fee";
            }

            try {
                mDaily = Double.parseDouble(dailyServiceFee.getText().trim());
            } catch (Exception ex) {
                error = true;
                message = message + (message.length() > 0 ? "\n" : "");
                message = message + "Please enter a valid daily service fee";
            }

            if (error) {
                notificationPane.setText(message);
                notificationPane.setGraphic(Config.getTimesIcon());
                notificationPane.show();
            } else {
                // LinkedHashMap keeps the parameters in insertion order: brandId, brandName,
                // monthly, daily.
                Map<String, Object> params = new LinkedHashMap<>();

                params.put("brandId", myBrandId);
                params.put("brandName", tBrandName);
                params.put("monthly", mMonthly);
                params.put("daily", mDaily);

                try {
                String response = Config.loadDataFromPhp("mastercreate?type=vehiclebrand", params, getUser());
                JsonResponses jr = new Gson().fromJson(response, JsonResponses.class);
                // An empty response parses to null; throwing here sends it to the generic failure
                // message instead of the status branch.
                if (jr == null) {
                    throw new IllegalStateException("Empty response");
                }
                if (jr.isStatus()) {
                    GeneralListController.publicNotificationPane.setText(jr.getMessage());
                    // The icon follows the reply's status rather than a fixed success graphic.
                    GeneralListController.publicNotificationPane.setGraphic(jr.getIconFromStatus());
                    GeneralListController.publicNotificationPane.show();

                    Stage stage = (Stage) save.getScene().getWindow();
                    stage.close();
                } else {
                    notificationPane.setText(jr.getMessage());
                    notificationPane.setGraphic(jr.getIconFromStatus());
                    notificationPane.show();
                }
                } catch (Exception ex) {
                    notificationPane.setText("Could not save the vehicle brand. Please try again.");
                    notificationPane.setGraphic(Config.getTimesIcon());
                    notificationPane.show();
                }

            }

        });

    }
}
