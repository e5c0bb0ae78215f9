/*
 * Drives a vehicle-transfer form that records a vehicle moving from one member to another and then
 * posts it. initialize loads the member list in the background into both owner combos and wires
 * the handlers. setTransferVehicle can refill the form from an existing record, querying vehicles
 * and arrears with getUser(). Choosing the previous owner reloads that member's vehicles, and
 * choosing a vehicle fetches its arrears through getBalance. save sends the form to the server and
 * takes a new transfer number from a number series when the label is empty; post saves first and
 * then posts under the number the label then holds.
 */
package controllers;

import classes.Config;
import classes.JsonResponses;
import classes.Member;
import classes.NumberSeries;
import classes.TransferVehicle;
import classes.User;
import classes.Vehicle;

import com.google.gson.Gson;

import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.controlsfx.control.NotificationPane;
import org.controlsfx.validation.ValidationSupport;
import org.controlsfx.validation.Validator;

/**
 * FXML Controller class
 */
public class TransferVehicleController implements Initializable {

    /**
     * Session user passed to every lookup and server call in this controller; null until setUser
     * is called.
     */
    private User user;
    /**
     * Record shown in the form. Only setTransferVehicle sets it, and save does not read it back
     * because it builds its request from the controls.
     */
    private TransferVehicle transferVehicle;

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public TransferVehicle getTransferVehicle() {
        return transferVehicle;
    }

    /**
     * Each control is filled inside its own try, so a missing field or one that fails to convert
     * leaves that control as it was and the rest still load. The vehicle list and arrears are
     * queried with getUser(), which is null unless setUser ran first.
     */
    public void setTransferVehicle(TransferVehicle transferVehicle) {
        this.transferVehicle = transferVehicle;
        try {
            transferNo.setText(transferVehicle.getTransferNo());
        } catch (Exception ex) {
        }

        try {
            // stringToLocalDate turns the stored text into the picker value; if it throws, the
            // picker keeps the date that initialize set to today.
            transferDate.setValue(Config.stringToLocalDate(transferVehicle.getTransferDate()));
        } catch (Exception ex) {
        }

        try {
            previousOwner.setValue(transferVehicle.getPreviousOwner());
            // Fills the vehicle combo for this owner so that the record's vehicle can be selected
            // from it next; a failure leaves the list untouched.
            try {
                //query the vehicles
                String memberNo = previousOwner.getValue().getMemberNumber();
                ObservableList<Vehicle> allVehicles = new Vehicle().getMemberVehicles(memberNo, getUser());
                vehicle.setItems(allVehicles);
            } catch (Exception ex) {
            }
        } catch (Exception ex) {
        }
        // Selects the record's vehicle and shows its arrears; getBalance skips the server call
        // when the vehicle has no registration number.
        try {
            vehicle.setValue(transferVehicle.getVehicle());
            getBalance();
        } catch (Exception ex) {

        }
        try {
            newOwner.setValue(transferVehicle.getNewOwner());
        } catch (Exception e) {
        }
        // A posted transfer is read-only here: Save and Post are both disabled, while Cancel stays
        // usable.
        if (transferVehicle.isPosted()) {
            save.setDisable(true);
            post.setDisable(true);
        }
    }

    @FXML
    private NotificationPane notificationPane;
    @FXML
    private VBox notificationHolder;
    @FXML
    private Label transferNo;
    @FXML
    private DatePicker transferDate;
    @FXML
    private ComboBox<Member> previousOwner;
    @FXML
    private Button choosePreviousOwner;
    @FXML
    private ComboBox<Vehicle> vehicle;
    @FXML
    private Label serviceArrears;
    @FXML
    private ComboBox<Member> newOwner;
    @FXML
    private Button chooseNewOwner;
    @FXML
    private Button cancel;
    @FXML
    private Button save;
    @FXML
    private Button post;

    /**
     * Initializes the controller class.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {

        // Defaults a new transfer to today; setTransferVehicle overwrites this when a record is
        // being edited.
        transferDate.setValue(Config.getCurrentLocaldate());

        // Members load off the FX thread. Every control change inside call() is wrapped in
        // Platform.runLater because the task's thread may not touch controls directly.
        Task task = new Task<Void>() {
            @Override
            public Void call() {
                Platform.runLater(() -> {
                    notificationPane.setText("Loading values. Please wait....");
                    notificationPane.setGraphic(new ProgressIndicator());
                    notificationPane.show();
                });
                // A single list instance backs both owner combos, so both offer the same members.
                ObservableList<Member> allMembers = new Member().getAllMembers(getUser());
                Platform.runLater(() -> {
                    previousOwner.setItems(allMembers);
                    newOwner.setItems(allMembers);
                    notificationPane.hide();
                });
                return null;
            }
        };
        // Daemon threads do not keep the JVM alive when the application exits.
        Thread backgroundThread = new Thread(task);
        backgroundThread.setDaemon(true);
        backgroundThread.start();

        Thread loaderThread = new Thread(task);
        loaderThread.setDaemon(true);
        loaderThread.start();

        // Changing the previous owner first clears the vehicle and its arrears, so a vehicle of
        // the earlier member can't stay selected. It then reloads the vehicle list synchronously
        // on the FX thread. With no owner selected, the lookup throws and is ignored, which leaves
        // the old list in place.
        previousOwner.setOnAction((ActionEvent event) -> {
            vehicle.setValue(null);
            serviceArrears.setText("");
            try {
                //query the vehicles
                String memberNo = previousOwner.getValue().getMemberNumber();
                ObservableList<Vehicle> allVehicles = new Vehicle().getMemberVehicles(memberNo, getUser());
                vehicle.setItems(allVehicles);
            } catch (Exception ex) {
            }
        });
        // Each vehicle change calls getBalance, which skips the query when no vehicle is chosen.
        vehicle.setOnAction((ActionEvent event) -> {
            getBalance();
        });
        save.setOnAction((ActionEvent event) -> {
            save();
        });

        // Post closes the window only when both the save and the post succeed. The final message
        // and icon are first copied to GeneralListController's shared pane so that they stay
        // visible after this window closes.
        post.setOnAction((ActionEvent event) -> {
            if (post()) {
                //notify the caller
                GeneralListController.publicNotificationPane.setText(notificationPane.getText());
                GeneralListController.publicNotificationPane.setGraphic(notificationPane.getGraphic());
                GeneralListController.publicNotificationPane.show();

                Stage stage = (Stage) post.getScene().getWindow();
                stage.close();
            }
        });

        //begin notification pane
        notificationPane.setContent(notificationHolder);
        notificationPane.showFromTopProperty();
        notificationPane.setCloseButtonVisible(true);
        notificationPane.getStyleClass().add("dark");

        // These validators only decorate the four controls as required; save() does not consult vs
        // and runs its own checks.
        ValidationSupport vs = new ValidationSupport();
        vs.registerValidator(previousOwner, Validator.createEmptyValidator("Previous Owner is required"));
        vs.registerValidator(newOwner, Validator.createEmptyValidator("New Owner is required"));
        vs.registerValidator(vehicle, Validator.createEmptyValidator("Vehicle is required"));
        vs.registerValidator(transferDate, Validator.createEmptyValidator("Transfer Date is required"));

        // Opens the member picker. The returned member replaces the selection only when its number
        // is non-empty, and setting it fires the combo's action handler, which reloads the
        // vehicles. Any exception, such as a null member, leaves the combo unchanged.
        choosePreviousOwner.setOnAction((ActionEvent event) -> {
            try {
                Member m = new Member().getMemberFromSelection(getUser());
                String mNo = m.getMemberNumber();
                if (!mNo.equals("") && !mNo.equals(null)) {
                    previousOwner.setValue(m);
                }
            } catch (Exception ex) {
            }
        });

        // Same picker flow for the new owner; this combo has no action handler, so nothing is
        // reloaded.
        chooseNewOwner.setOnAction((ActionEvent event) -> {
            try {
                Member m = new Member().getMemberFromSelection(getUser());
                String mNo = m.getMemberNumber();
                if (!mNo.equals("") && !mNo.equals(null)) {
                    newOwner.setValue(m);
                }
            } catch (Exception ex) {
            }
        });

        // Closes the window without saving and without notifying the list screen.
        cancel.setOnAction((ActionEvent event) -> {
            Stage stage = (Stage) cancel.getScene().getWindow();
            stage.close();
        });

    }

    /**
     * Fetches the selected vehicle's arrears from masterfetch?type=vehiclearrearsbalance and shows
     * the first number of the returned JSON array. With no vehicle or registration number the
     * string stays empty, the request is skipped and the label keeps its text.
     */
    public void getBalance() {
        String vehicleNo = "";
        try {
            vehicleNo = vehicle.getValue().getRegNo();
        } catch (Exception ex) {
            vehicleNo = "";
        }
        if (!vehicleNo.equals(null) && !vehicleNo.equals("")) {
            try {
                Map<String, Object> params = new LinkedHashMap<>();
                params.put("vehicleNo", vehicleNo);
                String response = Config.loadDataFromPhp("masterfetch?type=vehiclearrearsbalance", params, getUser());
                // The reply must be a JSON array of numbers; for example, a body of [1500.0] shows
                // Config.formatNumber(1500.0). A null or blank body makes Gson return null, so the
                // indexing throws NullPointerException.
                Double[] myValues = new Gson().fromJson(response, Double[].class);
                serviceArrears.setText(Config.formatNumber(myValues[0]));
            } catch (NullPointerException e) {
                serviceArrears.setText("");
                notificationPane.setText("We could not be able to compute the vehicle arrears");
                notificationPane.setGraphic(Config.getTimesIcon());
                notificationPane.show();
            } catch (Exception ex) {
                notificationPane.setText("We could not be able to compute the vehicle arrears");
                notificationPane.setGraphic(Config.getTimesIcon());
                notificationPane.show();
            }
        }
    }

    /**
     * Validates the form, sends it to mastercreate?type=transfervehicle, and returns true only
     * when the server reports success. All four selections are checked before returning, so the
     * user sees every problem in one message.
     */
    public boolean save() {
        String tTransferNo = "";
        String tTransferDate = "";
        String tPreviousOwner = "";
        String tNewOwner = "";
        String tVehicleReg = "";
        boolean error = false;
        boolean newVoucher = false;
        String message = "";
        // Series 17 supplies transfer numbers. The series is created on each call, but a number is
        // drawn from it only when the label is empty.
        NumberSeries ns = new NumberSeries(17, getUser());
        // An empty label marks a new transfer: the throw jumps to the catch, which takes the next
        // number. The label is set and the number marked used only after the server accepts the
        // save, so a failed save leaves the label blank and the next attempt draws again.
        try {
            tTransferNo = transferNo.getText().trim();
            if (tTransferNo.equals(null) || tTransferNo.equals("") || tTransferNo.length() < 1) {
                throw new Exception();
            }
        } catch (Exception ex) {
            tTransferNo = ns.getNextNumber();
            newVoucher = true;
        }
        try {
            tTransferDate = Config.localDateToString(transferDate.getValue());
        } catch (Exception ex) {
            error = true;
            // A newline is added only between messages. For example, with both owners missing, the
            // text is "Please select the previous owner of the vehicle", a newline, then "Please
            // select the new owner of the vehicle".
            message += (message.length() > 0 ? "\n" : "");
            message += "Please select a valid date";
        }
        try {
            tPreviousOwner = previousOwner.getValue().getMemberNumber();
        } catch (Exception ex) {
            error = true;
            message += (message.length() > 0 ? "\n" : "");
            message += "Please select the previous owner of the vehicle";
        }
        try {
            tVehicleReg = vehicle.getValue().getRegNo();
        } catch (Exception ex) {
            error = true;
            message += (message.length() > 0 ? "\n" : "");
            message += "Please select the vehicle to transfer";
        }
        try {
            tNewOwner = newOwner.getValue().getMemberNumber();
        } catch (Exception ex) {
            error = true;
            message += (message.length() > 0 ? "\n" : "");
            message += "Please select the new owner of the vehicle";
        }
        if (!error) {
            try {
                Map<String, Object> params = new LinkedHashMap<>();
                params.put("transferNo", tTransferNo);
                params.put("transferDate", tTransferDate);
                params.put("previousOwner", tPreviousOwner);
                params.put("vehicleReg", tVehicleReg);
                params.put("newOwner", tNewOwner);

                String response = Config.loadDataFromPhp("mastercreate?type=transfervehicle", params, getUser());
                // The server's message and status icon are shown whether the save succeeds or
                // fails.
                JsonResponses jr = new Gson().fromJson(response, JsonResponses.class);
                notificationPane.setText(jr.getMessage());
                notificationPane.setGraphic(jr.getIconFromStatus());
                notificationPane.show();
                if (!jr.isStatus()) {
                    return false;
                } else {
                    // Writing the number back to the label lets a later save or post reuse it
                    // instead of drawing another, and updateLastUsed moves the series past it.
                    if (newVoucher) {
                        transferNo.setText(tTransferNo);
                        ns.updateLastUsed(tTransferNo);
                    }
                    return true;
                }
            } catch (Exception ex) {
                notificationPane.setText("We experienced an error while processing your request");
                notificationPane.setGraphic(Config.getBanIcon());
                notificationPane.show();
                return false;
            }
        } else {
            notificationPane.setText(message);
            notificationPane.setGraphic(Config.getTimesIcon());
            notificationPane.show();
            return false;
        }
    }

    /**
     * Saves first and posts only if that save succeeds, so the current edits are stored before
     * posting. The number is read back from the label, which save has just filled for a new
     * transfer, and sent to masterpost?type=transfervehicle; the server's status is the result.
     */
    public boolean post() {
        if (save()) {
            try {
                String tTransferNo = transferNo.getText().trim();
                Map<String, Object> params = new LinkedHashMap<>();
                params.put("transferNo", tTransferNo);

                String response = Config.loadDataFromPhp("masterpost?type=transfervehicle", params, getUser());
                JsonResponses jr = new Gson().fromJson(response, JsonResponses.class);
                notificationPane.setText(jr.getMessage());
                notificationPane.setGraphic(jr.getIconFromStatus());
                notificationPane.show();
                return jr.isStatus();
            } catch (Exception ex) {
                notificationPane.setText("We encountered an error while processing your request.");
                notificationPane.setGraphic(Config.getBanIcon());
                notificationPane.show();
                return false;
            }

        }
        return false;
    }

}
