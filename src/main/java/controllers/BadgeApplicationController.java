/*
 * JavaFX controller for a form that records a badge application for a driver or conductor and
 * moves it through its stages. initialize fills the choice lists, locks the later-stage controls
 * and wires every handler. setBadge loads an existing application into the form; choosing an
 * employee calls setDriverConductor to fill the fields that depend on that employee. save checks
 * the form and sends it to the "mastercreate" endpoint. post, markReceived and markCollected each
 * call save first and then send only the application number to a "masterpost" endpoint. The
 * applicationNo label carries the number that save assigns to those later requests.
 */
package controllers;

import classes.Bank;
import classes.Config;
import classes.DriverConductor;
import classes.EmployeeBadge;
import classes.JsonResponses;
import classes.Member;
import classes.NumberSeries;
import classes.User;
import classes.Vehicle;

import com.google.gson.Gson;

import java.net.URL;
import java.time.LocalDate;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.stage.Stage;

import org.controlsfx.control.NotificationPane;
import org.controlsfx.validation.ValidationSupport;
import org.controlsfx.validation.Validator;

public class BadgeApplicationController implements Initializable {

    /**
     * User passed to every list loader, number series and server request made by this controller.
     */
    private User user;
    private DriverConductor driverConductor;
    /**
     * Kept only for getBadge; save reads the form controls, not this field.
     */
    private EmployeeBadge badge;
    @FXML
    private NotificationPane notificationPane;
    @FXML
    private HBox notificationHolder;
    @FXML
    private Label applicationNo;
    @FXML
    private ComboBox<DriverConductor> employee;
    @FXML
    private TextField employeePhone;
    @FXML
    private TextField employeeEmail;
    @FXML
    private ComboBox<String> position;

    @FXML
    private ComboBox<Member> employer;
    @FXML
    private Button chooseEmployer;
    @FXML
    private ComboBox<Vehicle> vehicle;
    @FXML
    private DatePicker applicationDate;
    @FXML
    private CheckBox badgeReceived;
    @FXML
    private DatePicker issuedOn;

    @FXML
    private DatePicker expiryDate;
    @FXML
    private CheckBox badgeIssued;
    @FXML
    private Button cancel;
    @FXML
    private Button save;
    @FXML
    private Button apply;
    @FXML
    private TextField formApplicationAmount;
    @FXML
    private ComboBox<Bank> formApplicationBank;
    @FXML
    private TextField formApplicationDocNo;
    @FXML
    private TextField badgeCollectionAmount;
    @FXML
    private ComboBox<Bank> badgeCollectionBank;
    @FXML
    private TextField bankCollectionDocNo;
    @FXML
    private Button markReceived;
    @FXML
    private Button markCollected;

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public EmployeeBadge getBadge() {
        return badge;
    }

    /**
     * Each control is filled inside its own empty catch, so a null value or a failed lookup leaves
     * that one control unchanged and the rest still filled. The last block then unlocks the
     * receipt and collection controls, or locks the application controls, to match the badge's
     * stage.
     */
    public void setBadge(EmployeeBadge badge) {
        this.badge = badge;
        try {
            applicationNo.setText(badge.getApplicationNo());
        } catch (Exception e) {
        }
        DriverConductor driverConductor = badge.getEmployee();
        try {
            employee.setValue(driverConductor);
        } catch (Exception e) {
        }
        try {
            employeePhone.setText(driverConductor.getPhoneNo());
        } catch (Exception e) {
        }
        try {
            employeeEmail.setText(driverConductor.getEmail());
        } catch (Exception e) {
        }
        try {
            position.setValue(badge.getPosition());
        } catch (Exception e) {
        }
        // The employer's vehicles are loaded before the vehicle is set, so the vehicle list
        // belongs to the stored employer. A null employer makes getMemberNumber throw, and the
        // vehicle list is left as it was.
        try {
            employer.setValue(badge.getEmployer());
            String memberNo = employer.getValue().getMemberNumber();
            ObservableList<Vehicle> myVehicles = new Vehicle().getMemberVehicles(memberNo, getUser());
            vehicle.setItems(myVehicles);
        } catch (Exception e) {
        }
        try {
            vehicle.setValue(badge.getVehicle());
        } catch (Exception e) {
        }
        try {
            // Stored dates are strings; Config.stringToLocalDate converts them for the picker, and
            // a failed conversion leaves the picker empty.
            issuedOn.setValue(Config.stringToLocalDate(badge.getIssuedOn()));
        } catch (Exception e) {
        }
        try {
            badgeReceived.setSelected(badge.isBadgeReceived());
        } catch (Exception e) {
        }
        try {
            badgeIssued.setSelected(badge.isBadgeIssued());
        } catch (Exception e) {
        }
        try {
            expiryDate.setValue(Config.stringToLocalDate(badge.getExpiryDate()));
        } catch (Exception e) {
        }

        try {
            // Concatenating with an empty string turns the stored amount into text for the field.
            formApplicationAmount.setText(badge.getFormApplicationAmount() + "");
        } catch (Exception e) {
        }

        try {
            formApplicationBank.setValue(badge.getFormApplicationBank());
        } catch (Exception e) {
        }

        try {
            formApplicationDocNo.setText(badge.getFormApplicationExternalDoc());
        } catch (Exception e) {
        }

        try {
            badgeCollectionAmount.setText(badge.getBadgeCollectionAmount() + "");
        } catch (Exception e) {
        }

        try {
            badgeCollectionBank.setValue(badge.getBadgeCollectionBank());
        } catch (Exception e) {
        }

        try {
            bankCollectionDocNo.setText(badge.getBadgeCollectionExternalDoc());
        } catch (Exception e) {
        }

        try {
            badgeIssued.setSelected(badge.isBadgeIssued());
        } catch (Exception e) {
        }
        try {
            badgeReceived.setSelected(badge.isBadgeReceived());
        } catch (Exception e) {
        }

        // After an application has been applied, the employee, employer, vehicle, form-payment
        // fields and date are locked and Apply is disabled. Only the receipt and collection steps
        // stay open, and each mark button is disabled again once its stage is already recorded.
        try {
            if (badge.isApplied()) {
                badgeReceived.setDisable(false);
                badgeIssued.setDisable(false);
                markReceived.setDisable(false);
                markCollected.setDisable(false);

                employee.setDisable(true);
                position.setDisable(true);
                employer.setDisable(true);
                vehicle.setDisable(true);
                formApplicationBank.setDisable(true);
                formApplicationAmount.setDisable(true);
                formApplicationDocNo.setDisable(true);
                applicationDate.setDisable(true);
                apply.setDisable(true);
            }
            if (badge.isBadgeReceived()) {
                markReceived.setDisable(true);
            }
            if (badge.isBadgeIssued()) {
                markCollected.setDisable(true);
            }
        } catch (Exception e) {

        }
    }

    public DriverConductor getDriverConductor() {
        return driverConductor;
    }

    /**
     * Also runs from the employee combo's handler, so picking an employee replaces contact
     * details, position, employer, vehicle list and vehicle with that employee's stored values.
     * Each step is guarded separately, as in setBadge.
     */
    public void setDriverConductor(DriverConductor driverConductor) {
        this.driverConductor = driverConductor;
        try {
            employee.setValue(driverConductor);
        } catch (Exception e) {
        }
        try {
            employeePhone.setText(driverConductor.getPhoneNo());
        } catch (Exception e) {
        }
        try {
            employeeEmail.setText(driverConductor.getEmail());
        } catch (Exception e) {
        }
        try {
            position.setValue(driverConductor.getPosition());
        } catch (Exception e) {
        }
        try {
            employer.setValue(driverConductor.getEmployer());
            String memberNo = employer.getValue().getMemberNumber();
            ObservableList<Vehicle> myVehicles = new Vehicle().getMemberVehicles(memberNo, getUser());
            vehicle.setItems(myVehicles);
        } catch (Exception e) {
        }
        try {
            vehicle.setValue(driverConductor.getVehicle());
        } catch (Exception e) {
        }
    }

    /**
     * Runs after the FXML controls are injected. The lists loaded here use whatever getUser()
     * returns at that moment.
     */
    @Override
    public void initialize(URL location, ResourceBundle resources) {
        applicationDate.setValue(Config.getCurrentLocaldate());
        // Moving the issue date moves the expiry to the same day one year later;
        // LocalDate.plusYears turns 29 February into 28 February when the target year has no leap
        // day.
        issuedOn.setOnAction((event) -> {
            LocalDate issued = issuedOn.getValue();
            expiryDate.setValue(issued.plusYears(1));
        });
        // Ticking "received" enables both date pickers and fills them with yesterday and one year
        // after yesterday. Unticking changes nothing, so the pickers stay enabled and keep their
        // values.
        badgeReceived.setOnAction((event) -> {
            if (badgeReceived.isSelected()) {
                issuedOn.setDisable(false);
                expiryDate.setDisable(false);
                LocalDate today = Config.getCurrentLocaldate().minusDays(1);
                issuedOn.setValue(today);
                expiryDate.setValue(today.plusYears(1));
            }
        });

        // Ticking "issued" opens the collection payment fields; unticking leaves them enabled.
        badgeIssued.setOnAction((event) -> {
            if (badgeIssued.isSelected()) {
                badgeCollectionAmount.setDisable(false);
                badgeCollectionBank.setDisable(false);
                bankCollectionDocNo.setDisable(false);
            }
        });

        // These stay locked until setBadge finds an applied badge or a tick handler above opens
        // them.
        badgeReceived.setDisable(true);
        issuedOn.setDisable(true);
        expiryDate.setDisable(true);
        badgeIssued.setDisable(true);
        badgeCollectionAmount.setDisable(true);
        badgeCollectionBank.setDisable(true);
        bankCollectionDocNo.setDisable(true);
        // Phone and email are display only and are filled from the chosen employee's record.
        employeePhone.setDisable(true);
        employeeEmail.setDisable(true);

        markReceived.setDisable(true);
        markCollected.setDisable(true);

        employer.setItems(new Member().getAllMembers(getUser()));
        ObservableList<String> allPositions = FXCollections.observableArrayList();
        // The position list holds only these two fixed strings.
        allPositions.add("Driver");
        allPositions.add("Conductor");
        position.setItems(allPositions);
        // One bank list backs both bank combos.
        ObservableList<Bank> allBanks = Bank.getAllBanks(getUser());
        formApplicationBank.setItems(allBanks);
        badgeCollectionBank.setItems(allBanks);
        ObservableList<DriverConductor> allEmployees = new DriverConductor().allEmployees(getUser());
        employee.setItems(allEmployees);
        // Choosing an employee fills the dependent fields through setDriverConductor.
        employee.setOnAction((event) -> {
            DriverConductor myEmployee = employee.getValue();
            setDriverConductor(myEmployee);
        });
        // Changing the employer reloads the vehicle list. This handler does not clear a vehicle
        // that is already selected.
        employer.setOnAction((event) -> {
            String memberNo = employer.getValue().getMemberNumber();
            ObservableList<Vehicle> myVehicles = new Vehicle().getMemberVehicles(memberNo, getUser());
            vehicle.setItems(myVehicles);
        });
        // If getMemberFromSelection returns null, getMemberNumber throws before the employer is
        // set, and the catch leaves the form unchanged.
        chooseEmployer.setOnAction((event) -> {
            try {
                Member m = new Member().getMemberFromSelection(getUser());
                String memberNo = m.getMemberNumber();
                employer.setValue(m);
                ObservableList<Vehicle> myVehicles = new Vehicle().getMemberVehicles(memberNo, getUser());
                vehicle.setItems(myVehicles);
            } catch (NullPointerException e) {
            }
        });
        // Save keeps the window open; its result appears only in this window's notification pane.
        save.setOnAction((event) -> {
            save();
        });
        cancel.setOnAction((event) -> {
            Stage stage = (Stage) cancel.getScene().getWindow();
            stage.close();
        });
        // On success the message and icon are copied to the list screen's static notification pane
        // and this window closes. On failure the window stays open with the message from post or
        // save.
        apply.setOnAction((event) -> {
            if (post()) {
                GeneralListController.publicNotificationPane.setText(notificationPane.getText());
                GeneralListController.publicNotificationPane.setGraphic(notificationPane.getGraphic());
                GeneralListController.publicNotificationPane.show();
                Stage stage = (Stage) apply.getScene().getWindow();
                stage.close();
            }
        });

        markReceived.setOnAction((event) -> {
            if (markReceived()) {
                GeneralListController.publicNotificationPane.setText(notificationPane.getText());
                GeneralListController.publicNotificationPane.setGraphic(notificationPane.getGraphic());
                GeneralListController.publicNotificationPane.show();
                // The window is found through the Apply button's scene, which is the same window
                // as this button's.
                Stage stage = (Stage) apply.getScene().getWindow();
                stage.close();
            }
        });
        markCollected.setOnAction((event) -> {
            if (markCollected()) {
                GeneralListController.publicNotificationPane.setText(notificationPane.getText());
                GeneralListController.publicNotificationPane.setGraphic(notificationPane.getGraphic());
                GeneralListController.publicNotificationPane.show();
                Stage stage = (Stage) apply.getScene().getWindow();
                stage.close();
            }
        });

        // The notification pane wraps notificationHolder so that messages slide over the form
        // content.
        notificationPane.setContent(notificationHolder);
        notificationPane.showFromTopProperty();
        notificationPane.setCloseButtonVisible(true);
        notificationPane.getStyleClass().add("dark");
        // ValidationSupport only marks these controls as required in the UI; save runs its own
        // checks and does not consult it.
        ValidationSupport vs = new ValidationSupport();
        vs.registerValidator(employee, Validator.createEmptyValidator("Employee is required"));
        vs.registerValidator(employeePhone, Validator.createEmptyValidator("Employee Phone No is required"));
        vs.registerValidator(position, Validator.createEmptyValidator("Employee Position is required"));
        vs.registerValidator(employer, Validator.createEmptyValidator("Employer is required"));
        vs.registerValidator(vehicle, Validator.createEmptyValidator("Vehicle is required"));

    }

    /**
     * Required values are employee, application date, phone, position, employer and vehicle, and
     * every missing one adds a line to the message. Issue and expiry dates, amounts, banks and
     * document numbers default to "" or 0 when absent. Returns true only when the server reports
     * success.
     */
    public boolean save() {
        String tEmployeeNo = "";
        String tApplicationNo = "";
        String tEmployeeId = "";
        String tEmployeePhone = "";
        String tEmployeeEmail = employeeEmail.getText().trim();
        String tEmployeePosition = "";
        String tEmployeeEmployer = "";
        String tEmployeeVehicle = "";
        String tEmployeeIssuedOn = "";
        String tEmployeeExpiry = "";
        String tApplicationDate = "";
        double tFormApplicationAmount = 0;
        int tFormApplicationBank = 0;
        String tFormApplicationExternalDoc = "";
        double tBadgeCollectionAmount = 0;
        int tBadgeCollectionBank = 0;
        String tBadgeCollectionExternalDoc = "";
        boolean tBadgeReceived = badgeReceived.isSelected();
        boolean tBadgeIssued = badgeIssued.isSelected();
        boolean error = false;
        boolean newEmployee = false;
        String message = "";
        // The number series is created up front so that a new application number can be drawn when
        // the label is empty.
        NumberSeries ns = new NumberSeries(20, getUser());

        // An empty or null label text means no number has been assigned yet. The catch then draws
        // the next number and sets newEmployee, which later decides whether the number is written
        // back and the series advanced.
        try {
            tApplicationNo = applicationNo.getText().trim();
            if (tApplicationNo.equals(null) || tApplicationNo.equals("") || tApplicationNo.length() < 1) {
                throw new Exception();
            }
        } catch (Exception t) {
            tApplicationNo = ns.getNextNumber();
            newEmployee = true;
        }
        try {
            // A null selection throws here, and the catch records a validation error.
            tEmployeeNo = employee.getValue().getEmployeeNo();
            if (tEmployeeNo.equals(null) || tEmployeeNo.equals("") || tEmployeeNo.length() < 1) {
                throw new Exception();
            }
        } catch (Exception t) {
            error = true;
            // The first error stands alone and each later one gets a leading newline; missing
            // employee and vehicle give "Please select a valid employee\nPlease select the vehicle
            // ".
            message += (message.length() > 0 ? "\n" : "");
            message += "Please select a valid employee";
        }
        // Issue and expiry dates are optional, so a failed conversion such as a null date is sent
        // as an empty string.
        try {
            tEmployeeIssuedOn = Config.localDateToString(issuedOn.getValue());
        } catch (Exception t) {
            tEmployeeIssuedOn = "";
        }
        try {
            tEmployeeExpiry = Config.localDateToString(expiryDate.getValue());
        } catch (Exception t) {
            tEmployeeExpiry = "";
        }
        try {
            // The application date is required; it is prefilled with today in initialize.
            tApplicationDate = Config.localDateToString(applicationDate.getValue());
        } catch (Exception t) {
            error = true;
            message += (message.length() > 0 ? "\n" : "");
            message += "Please select a valid application date";
        }
        try {
            tEmployeePhone = employeePhone.getText().trim();
            if (tEmployeePhone.length() < 1) {
                throw new Exception();
            }
        } catch (Exception t) {
            error = true;
            message += (message.length() > 0 ? "\n" : "");
            message += "Please enter a valid employee Phone Number";
        }

        try {
            tEmployeePosition = position.getValue();
            if (tEmployeePosition.length() < 1) {
                throw new Exception();
            }
        } catch (Exception t) {
            error = true;
            message += (message.length() > 0 ? "\n" : "");
            message += "Please select the position the employee will be serving";
        }

        try {
            tEmployeeEmployer = employer.getValue().getMemberNumber();
            if (tEmployeeEmployer.length() < 1) {
                throw new Exception();
            }
        } catch (Exception t) {
            error = true;
            message += (message.length() > 0 ? "\n" : "");
            message += "Please select the person's employer";
        }

        try {
            tEmployeeVehicle = vehicle.getValue().getRegNo();
            if (tEmployeeVehicle.length() < 1) {
                throw new Exception();
            }
        } catch (Exception t) {
            error = true;
            message += (message.length() > 0 ? "\n" : "");
            message += "Please select the vehicle ";
        }

        // Text that does not parse is sent as 0, for example "1,500" gives 0 while "1500" gives
        // 1500.0; an empty field also gives 0.
        try {
            tFormApplicationAmount = Double.parseDouble(formApplicationAmount.getText().trim());
        } catch (Exception t) {
            tFormApplicationAmount = 0;
        }

        try {
            // No bank selected sends bank code 0.
            tFormApplicationBank = formApplicationBank.getValue().getCode();
        } catch (Exception t) {
            tFormApplicationBank = 0;
        }
        tFormApplicationExternalDoc = formApplicationDocNo.getText().trim();
        try {
            tBadgeCollectionAmount = Double.parseDouble(badgeCollectionAmount.getText().trim());
        } catch (Exception t) {
            tBadgeCollectionAmount = 0;
        }
        try {
            tBadgeCollectionBank = badgeCollectionBank.getValue().getCode();
        } catch (Exception t) {
            tBadgeCollectionBank = 0;
        }
        tBadgeCollectionExternalDoc = bankCollectionDocNo.getText().trim();

        // Nothing is sent while any required value is missing.
        if (error == false) {
            try {
                // LinkedHashMap keeps the keys in insertion order for the request; the two flags
                // are sent as 1 or 0.
                Map<String, Object> params = new LinkedHashMap<>();
                params.put("applicationNo", tApplicationNo);
                params.put("employeeNo", tEmployeeNo);
                params.put("employeeId", tEmployeeId);
                params.put("employeePhone", tEmployeePhone);
                params.put("employeeEmail", tEmployeeEmail);
                params.put("employeePosition", tEmployeePosition);
                params.put("employer", tEmployeeEmployer);
                params.put("vehicle", tEmployeeVehicle);
                params.put("issuedOn", tEmployeeIssuedOn);
                params.put("applicationDate", tApplicationDate);
                params.put("formApplicationAmount", tFormApplicationAmount);
                params.put("formApplicationBank", tFormApplicationBank);
                params.put("formApplicationExternalDoc", tFormApplicationExternalDoc);
                params.put("badgeCollectionAmount", tBadgeCollectionAmount);
                params.put("badgeCollectionBank", tBadgeCollectionBank);
                params.put("badgeCollectionExternalDoc", tBadgeCollectionExternalDoc);
                params.put("expiryDate", tEmployeeExpiry);
                params.put("badgeReceived", tBadgeReceived ? 1 : 0);
                params.put("badgeIssued", tBadgeIssued ? 1 : 0);

                String response = Config.loadDataFromPhp("mastercreate?type=badgeapplication", params, getUser());
                // The reply is parsed as a JsonResponses. Its message and its status-based icon
                // are shown on both success and failure.
                JsonResponses jr = new Gson().fromJson(response, JsonResponses.class);
                notificationPane.setText(jr.getMessage());
                notificationPane.setGraphic(jr.getIconFromStatus());
                notificationPane.show();
                if (!jr.isStatus()) {
                    return false;
                } else if (newEmployee) {
                    applicationNo.setText(tApplicationNo);
                    ns.updateLastUsed(tApplicationNo);
                }

                return true;

            } catch (Exception t) {
                notificationPane.setText("We experienced an error while processing your request");
                notificationPane.setGraphic(Config.getBanIcon());
                notificationPane.show();
                return false;
            }
        } else {
            // All collected validation messages are shown together with the "times" icon.
            notificationPane.setText(message);
            notificationPane.setGraphic(Config.getTimesIcon());
            notificationPane.show();
            return false;
        }
    }

    /**
     * Saves first so that the server holds the current form, then posts by application number
     * alone. Returns the server's status. If save fails, it returns false and leaves save's
     * notification showing.
     */
    public boolean post() {
        if (save()) {
            try {
                String tApplicationNo = applicationNo.getText().trim();
                Map<String, Object> params = new LinkedHashMap<>();
                params.put("applicationNo", tApplicationNo);
                String response = Config.loadDataFromPhp("masterpost?type=badgeapplication", params, getUser());
                // The raw reply is printed to standard output before parsing.
                System.out.println(response);
                JsonResponses jr = new Gson().fromJson(response, JsonResponses.class);
                notificationPane.setText(jr.getMessage());
                notificationPane.setGraphic(jr.getIconFromStatus());
                notificationPane.show();
                return jr.isStatus();
            } catch (Exception t) {
                notificationPane.setText("We encountered an error while processing your request.");
                notificationPane.setGraphic(Config.getBanIcon());
                notificationPane.show();
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Same save-then-post sequence as post, but sends the application to the "badgereceived"
     * posting.
     */
    public boolean markReceived() {
        if (save()) {
            try {
                String tApplicationNo = applicationNo.getText().trim();
                Map<String, Object> params = new LinkedHashMap<>();
                params.put("applicationNo", tApplicationNo);
                String response = Config.loadDataFromPhp("masterpost?type=badgereceived", params, getUser());
                JsonResponses jr = new Gson().fromJson(response, JsonResponses.class);
                notificationPane.setText(jr.getMessage());
                notificationPane.setGraphic(jr.getIconFromStatus());
                notificationPane.show();
                return jr.isStatus();
            } catch (Exception t) {
                notificationPane.setText("We encountered an error while processing your request.");
                notificationPane.setGraphic(Config.getBanIcon());
                notificationPane.show();
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Same save-then-post sequence as post, but sends the application to the "badgecollected"
     * posting.
     */
    public boolean markCollected() {
        if (save()) {
            try {
                String tApplicationNo = applicationNo.getText().trim();
                Map<String, Object> params = new LinkedHashMap<>();
                params.put("applicationNo", tApplicationNo);
                String response = Config.loadDataFromPhp("masterpost?type=badgecollected", params, getUser());
                JsonResponses jr = new Gson().fromJson(response, JsonResponses.class);
                notificationPane.setText(jr.getMessage());
                notificationPane.setGraphic(jr.getIconFromStatus());
                notificationPane.show();
                return jr.isStatus();
            } catch (Exception t) {
                notificationPane.setText("We encountered an error while processing your request.");
                notificationPane.setGraphic(Config.getBanIcon());
                notificationPane.show();
                return false;
            }
        } else {
            return false;
        }
    }

}
