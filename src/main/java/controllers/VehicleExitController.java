/*
 * Records a vehicle leaving the sacco: the owner and vehicle, the exit date, the bank receiving
 * the no objection fee and that fee's amount. setUser fills the default fee from standard fee code
 * 4 and loads the members and banks on a background thread. setVehicleExit then shows an existing
 * record and locks it if it is posted. Picking an owner reloads that member's vehicles, and
 * picking a vehicle fetches its service fee arrears. save validates the fields, takes an exit
 * number from number series 18 when none is shown, and submits through mastercreate. post runs
 * save, then masterpost with the same exit number, and closes the window on success.
 */
package controllers;

import classes.Bank;
import classes.Config;
import classes.JsonResponses;
import classes.Member;
import classes.NumberSeries;
import classes.User;
import classes.Vehicle;
import classes.VehicleExit;
import classes.VehicleFees;

import com.google.gson.Gson;

import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.controlsfx.control.NotificationPane;
import org.controlsfx.validation.ValidationSupport;
import org.controlsfx.validation.Validator;

public class VehicleExitController implements Initializable {

    /**
     * Passed to every server call; setUser must run before the owner or vehicle selections fire,
     * or those requests go out with no user.
     */
    private User user;
    private VehicleExit vehicleExit;
    @FXML
    private NotificationPane notificationPane;
    @FXML
    private VBox notificationHolder;
    @FXML
    private Label exitNo;
    @FXML
    private DatePicker exitDate;
    @FXML
    private ComboBox<Member> owner;
    @FXML
    private Button chooseOwner;
    @FXML
    private ComboBox<Vehicle> vehicle;
    @FXML
    private Label serviceFeeArrears;
    @FXML
    private TextField noObjectionFee;
    @FXML
    private ComboBox<Bank> bank;
    @FXML
    private Button cancel;
    @FXML
    private Button save;
    @FXML
    private Button post;

    public User getUser() {
        return user;
    }

    /**
     * Touches injected controls, so call it after FXML loading. The fee lookup runs on the calling
     * thread; the field ends with the amount of the last fee whose code is 4 and is left unchanged
     * when there is none.
     */
    public void setUser(User user) {
        this.user = user;
        //Set no objection fee
        ObservableList<VehicleFees> fees = new VehicleFees().getAllStandardFees(getUser());
        for(VehicleFees fee : fees){
            if(fee.getCode() == 4){
                noObjectionFee.setText(fee.getAmount() + "");
            }
        }

        //Get the owners and banks
        Task myTask1 = new Task<Void>() {
            @Override
            public Void call() {
                Platform.runLater(() -> {
                    notificationPane.setText("Loading values. Please wait....");
                    notificationPane.setGraphic(new ProgressIndicator());
                    notificationPane.show();
                });
                //Members
                ObservableList<Member> allMembers = new Member().getAllMembers(getUser());
                Platform.runLater(() -> owner.setItems(allMembers));
                //Banks
                ObservableList<Bank> allBanks = Bank.getAllBanks(getUser());
                Platform.runLater(() -> bank.setItems(allBanks));
                // runLater runs queued actions in order, so the loading message hides only after
                // both lists are set.
                Platform.runLater(() -> notificationPane.hide());
                return null;
            }
        };
        Thread backgroundThread = new Thread(myTask1);
        // Daemon threads do not keep the JVM running if the window closes mid-load.
        backgroundThread.setDaemon(true);
        backgroundThread.start();

        Thread thread1 = new Thread(myTask1);
        thread1.setDaemon(true);
        thread1.start();
    }

    public VehicleExit getVehicleExit() {
        return vehicleExit;
    }

    /**
     * Each field has its own try so one failing getter does not block the rest. getBalance runs
     * after the vehicle is set to refresh the arrears label. A posted exit disables both save and
     * post.
     */
    public void setVehicleExit(VehicleExit vehicleExit) {
        this.vehicleExit = vehicleExit;
        try {
            exitNo.setText(vehicleExit.getExitNumber());
        } catch (Exception ex) {
        }
        try {
            exitDate.setValue(Config.stringToLocalDate(vehicleExit.getExitDate()));
        } catch (Exception ex) {
        }
        try {
            owner.setValue(vehicleExit.getOwner());
        } catch (Exception ex) {
        }
        try {
            bank.setValue(vehicleExit.getReceivingBank());
        } catch (Exception ex) {
        }
        try {
            vehicle.setValue(vehicleExit.getVehicle());
            getBalance();
        } catch (Exception ex) {
        }
        try {
            noObjectionFee.setText(vehicleExit.getNoObjectionFee()+"");
        } catch (Exception ex) {
        }
        if (vehicleExit.isPosted()) {
            save.setDisable(true);
            post.setDisable(true);
        }
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // New exits default to today's date; setVehicleExit overwrites it for existing records.
        exitDate.setValue(Config.getCurrentLocaldate());

        // Replaces the vehicle list with the chosen member's vehicles; any exception, such as no
        // owner selected, leaves the previous list in place.
        owner.setOnAction(event -> {
            try {
                String memberNo = owner.getValue().getMemberNumber();
                ObservableList<Vehicle> allVehicles = new Vehicle().getMemberVehicles(memberNo, getUser());
                vehicle.setItems(allVehicles);
            } catch (Exception ex) {

            }
        });

        vehicle.setOnAction(event -> {
            getBalance();
        });

        save.setOnAction(event -> {
            save();
        });

        post.setOnAction(event -> {
            // post leaves its own reply in this dialog's pane, so its text and graphic are copied
            // to the list window's shared pane before closing.
            if (post()) {
                GeneralListController.publicNotificationPane.setText(notificationPane.getText());
                GeneralListController.publicNotificationPane.setGraphic(notificationPane.getGraphic());
                GeneralListController.publicNotificationPane.show();

                Stage stage = (Stage) post.getScene().getWindow();
                stage.close();
            }
        });

        // Configured directly here, unlike the other dialogs; the pane wraps notificationHolder
        // and uses the dark style class.
        notificationPane.setContent(notificationHolder);
        notificationPane.showFromTopProperty();
        notificationPane.setCloseButtonVisible(true);
        notificationPane.getStyleClass().add("dark");

        // Decoration only; save performs its own checks and ignores these validators.
        ValidationSupport vs = new ValidationSupport();
        vs.registerValidator(owner, Validator.createEmptyValidator("Owner is required"));
        vs.registerValidator(vehicle, Validator.createEmptyValidator("Vehicle is required"));
        vs.registerValidator(exitDate, Validator.createEmptyValidator("Exit Date is required"));

        // Opens the member selection and accepts the result only when its member number is
        // non-empty; any exception leaves the owner unchanged.
        chooseOwner.setOnAction(event -> {

            try {
                Member m = new Member().getMemberFromSelection(getUser());
                String mNo = m.getMemberNumber();
                if (!mNo.equals("") && !mNo.equals(null)) {
                    owner.setValue(m);
                }
            } catch (Exception ex) {
            }

        });

        cancel.setOnAction(event -> {
            Stage stage = (Stage) cancel.getScene().getWindow();
            stage.close();
        });
    }

    /**
     * Does nothing without a selected vehicle. Otherwise it sends vehicleNo to masterfetch
     * vehiclearrearsbalance, expects a JSON number array and shows the first element formatted,
     * e.g. a reply of [1500.0] gives Config.formatNumber(1500.0). A null reply, an empty array or
     * malformed JSON clears the label and shows an error.
     */
    public void getBalance() {

        //Get vehicle balance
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
                Double[] myValues = new Gson().fromJson(response, Double[].class);

                serviceFeeArrears.setText(Config.formatNumber(myValues[0]));
            } catch (NullPointerException ex) {
                serviceFeeArrears.setText("");
                notificationPane.setText("We could not be able to compute the vehicle arrears");
                notificationPane.setGraphic(Config.getTimesIcon());
                notificationPane.show();
            } catch (Exception ex) {
                serviceFeeArrears.setText("");
                notificationPane.setText("We could not be able to compute the vehicle arrears");
                notificationPane.setGraphic(Config.getTimesIcon());
                notificationPane.show();
            }
        }

    }

    /**
     * Returns true only when the server accepts the record. Every invalid field adds its own line
     * to one message, so all problems are reported at once and nothing is sent.
     */
    public boolean save() {

        String tExitNo = "", tExitDate = "", tOwner = "", tVehicleReg = "";
        int tBankCode = 0;
        double tNoObjectionFee = 0;
        boolean error = false, newVoucher = false;
        String message = "";

        // Series 18 supplies exit numbers; it is only consulted when the label is blank.
        NumberSeries ns = new NumberSeries(18, getUser());

        try {
            tExitNo = exitNo.getText().trim();
            // A blank label, or any exception reading it, switches to a fresh series number and
            // marks the record as new.
            if (tExitNo.equals(null) || tExitNo.equals("") || tExitNo.length() < 1) {
                throw new Exception();
            }
        } catch (Exception ex) {
            tExitNo = ns.getNextNumber();
            newVoucher = true;
        }

        try {
            tExitDate = Config.localDateToString(exitDate.getValue());
        } catch (Exception ex) {
            error = true;
            message = message + (message.length() > 0 ? "\n" : "");
            message = message + "Please select a valid exit date";
        }

        try {
            tOwner = owner.getValue().getMemberNumber();
        } catch (Exception ex) {
            error = true;
            message = message + (message.length() > 0 ? "\n" : "");
            message = message + "Please select the owner of the vehicle";
        }

        try {
            tVehicleReg = vehicle.getValue().getRegNo();
        } catch (Exception ex) {
            error = true;
            message = message + (message.length() > 0 ? "\n" : "");
            message = message + "Please select the vehicle exiting the sacco";
        }

        try {
            tBankCode = bank.getValue().getCode();
        } catch (Exception ex) {
            error = true;
            message = message + (message.length() > 0 ? "\n" : "");
            message = message + "Please select the bank receiving the no objection fee";
        }

        try {
            tNoObjectionFee = Double.parseDouble(noObjectionFee.getText().trim());
        } catch (Exception ex) {
            error = true;
            message = message + (message.length() > 0 ? "\n" : "");
            message = message + "Please enter a valid Amount for no objection fee";
        }

        if (!error) {
            try {
                Map<String, Object> params = new LinkedHashMap<>();
                params.put("exitNo", tExitNo);
                params.put("exitDate", tExitDate);
                params.put("owner", tOwner);
                params.put("vehicleReg", tVehicleReg);
                params.put("bankCode", tBankCode);
                params.put("noObjectionFee", tNoObjectionFee);

                String response = Config.loadDataFromPhp("mastercreate?type=vehicleexit", params, getUser());
                JsonResponses jr = new Gson().fromJson(response, JsonResponses.class);
                // The reply message is shown whether the status is true or false.
                notificationPane.setText(jr.getMessage());
                notificationPane.setGraphic(jr.getIconFromStatus());
                notificationPane.show();

                if (!jr.isStatus()) {
                    return false;
                }

                // The label and the series are updated only after the server accepts a new record.
                // Later saves and post then reuse this number instead of drawing another.
                if (newVoucher) {
                    exitNo.setText(tExitNo);
                    ns.updateLastUsed(tExitNo);
                }

                return true;

            } catch (Exception ex) {
                notificationPane.setText("We experienced an error while processing your request");
                notificationPane.setGraphic(Config.getBanIcon());
                notificationPane.show();
            }
        } else {
            notificationPane.setText(message);
            notificationPane.setGraphic(Config.getTimesIcon());
            notificationPane.show();
        }

        return false;
    }

    /**
     * save runs first and a false result stops here. On success the exit number is read back from
     * the label, which save has filled for new records, and sent to masterpost. The server's
     * status becomes the return value.
     */
    public boolean post() {
        if (save()) {
            try {
                String tExitNo = exitNo.getText().trim();
                Map<String, Object> params = new LinkedHashMap<>();
                params.put("exitNo", tExitNo);
                String response = Config.loadDataFromPhp("masterpost?type=vehicleexit", params, getUser());
                JsonResponses jr = new Gson().fromJson(response, JsonResponses.class);
                notificationPane.setText(jr.getMessage());
                notificationPane.setGraphic(jr.getIconFromStatus());
                notificationPane.show();
                return jr.isStatus();
            } catch (Exception ex) {
                notificationPane.setText("We encountered an error while processing your request.");
                notificationPane.setGraphic(Config.getBanIcon());
                notificationPane.show();
            }
            return false;
        } else {
            return false;
        }
    }
}
