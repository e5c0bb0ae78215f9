/*
 * Runs a form that creates or saves a driver or conductor record, and can go on to a badge
 * application for that person. setDriverConductor fills the controls from an existing record.
 * initialize sets the default dates, loads the employers and ties the vehicle list to the chosen
 * employer. save checks the fields, takes a new number from a number series when the employee
 * number label is empty, posts the values and shows the server's reply in the notification pane.
 * The apply button calls save and opens the badge application window only when save returns true.
 * setUser supplies the user that every lookup and post passes along.
 */
package controllers;

import classes.Config;
import classes.DriverConductor;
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
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

import org.controlsfx.control.NotificationPane;
import org.controlsfx.validation.ValidationSupport;
import org.controlsfx.validation.Validator;

public class DriverConductorController implements Initializable {
    /**
     * User passed to every member, vehicle, number series and server call made from this form.
     */
    private User user;
    /**
     * Record last handed to setDriverConductor. save reads the controls, not this field.
     */
    private DriverConductor driverConductor;

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public DriverConductor getDriverConductor() {
        return driverConductor;
    }

    /**
     * Copies each field of the record into its control in its own try block. A field that throws,
     * such as a date text Config.stringToLocalDate cannot read, leaves only that control at its
     * current value while the rest still fill.
     */
    public void setDriverConductor(DriverConductor driverConductor) {
        this.driverConductor = driverConductor;
        
        try {
            // A non-empty label makes save reuse this number instead of taking a new one from the
            // number series.
            employeeNo.setText(driverConductor.getEmployeeNo());
        } catch (Exception er){}
        
        try {
            employeeName.setText(driverConductor.getName());
        } catch (Exception er){}
        
        try {
            employeeId.setText(driverConductor.getIdNo());
        } catch (Exception er){}
        
        try {
            employeePhone.setText(driverConductor.getPhoneNo());
        } catch (Exception er){}
        
        try {
            employeeEmail.setText(driverConductor.getEmail());
        } catch (Exception er){}
        
        try {
            position.setValue(driverConductor.getPosition());
        } catch (Exception er){}
        
        try {
            licenseNo.setText(driverConductor.getLicenseNo());
        } catch (Exception er){}
        
        try {
            // Setting the employer fires its action handler, which loads that member's vehicles,
            // so this must come before the vehicle is set.
            employer.setValue(driverConductor.getEmployer());
        } catch (Exception er){}
        
        try {
            vehicle.setValue(driverConductor.getVehicle());
        } catch (Exception er){}
        
        try {
            // Changing the issue date fires its action handler, which resets expiry to one year
            // later. Expiry is set after this line so the stored expiry is kept.
            issuedOn.setValue(Config.stringToLocalDate(driverConductor.getIssuedOn()));
        } catch (Exception er){}
        
        try {
            badgeReceived.setSelected(driverConductor.isBadgeReceived());
        } catch (Exception er){}
        
        try {
            badgeIssued.setSelected(driverConductor.isBadgeIssued());
        } catch (Exception er){}
        
        try {
            expiryDate.setValue(Config.stringToLocalDate(driverConductor.getExpiry()));
        } catch (Exception er){}
        try {
            nhifNumber.setText(driverConductor.getNhifNumber());
        } catch (Exception er){}
        try {
            nssfNumber.setText(driverConductor.getNssfNumber());
        } catch (Exception er){}
    }

    /**
     * Optional fields: save posts them but never rejects them.
     */
    @FXML
    private TextField nhifNumber,nssfNumber;
    /**
     * Shows validation messages and the server's reply after each save.
     */
    @FXML
    private NotificationPane notificationPane;
    @FXML
    private HBox notificationHolder;
    /**
     * Empty for a record not yet saved. save then takes a number from the number series and writes
     * it back here once the save succeeds.
     */
    @FXML
    private Label employeeNo;
    @FXML
    private TextField employeeName;
    @FXML
    private TextField employeeId;
    @FXML
    private TextField employeePhone;
    @FXML
    private TextField employeeEmail;
    @FXML
    private ComboBox<String> position;
    @FXML
    private TextField licenseNo;
    @FXML
    private ComboBox<Member> employer;
    @FXML
    private Button chooseEmployer;
    @FXML
    private ComboBox<Vehicle> vehicle;
    @FXML
    private DatePicker issuedOn;
    @FXML
    private ImageView employeePhoto;
    @FXML
    private CheckBox badgeReceived;
    @FXML
    private CheckBox badgeIssued;
    @FXML
    private DatePicker expiryDate;
    @FXML
    private Button cancel;
    @FXML
    private Button save;
    @FXML
    private Button apply;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        
        // A new form defaults to issue today and expiry exactly one year later.
        issuedOn.setValue(Config.getCurrentLocaldate());
        LocalDate issuedSelected = issuedOn.getValue();
        expiryDate.setValue(issuedSelected.plusYears(1));
        
        // Recomputes expiry every time the issue date changes, overwriting any expiry the user
        // picked by hand.
        issuedOn.setOnAction((ActionEvent event)->{
            LocalDate selectedDate = issuedOn.getValue();
            expiryDate.setValue(selectedDate.plusYears(1));
        });
        
        // The badge boxes cannot be changed here. Their state comes only from setDriverConductor
        // and is posted as 1 or 0.
        badgeIssued.setDisable(true);
        badgeReceived.setDisable(true);
        
        // The employer list is loaded once, when the form is built.
        employer.setItems(new Member().getAllMembers(getUser()));
        
        // Only these two position strings can be chosen. save posts the chosen string as is.
        ObservableList<String> allPositions = FXCollections.observableArrayList();
        allPositions.add("Driver");
        allPositions.add("Conductor");
        position.setItems(allPositions);
        
        // Replaces the vehicle list with the vehicles of the chosen member, looked up by member
        // number.
        employer.setOnAction((event) ->{
            String memberNo = employer.getValue().getMemberNumber();
            ObservableList<Vehicle> myVehicles = new Vehicle().getMemberVehicles(memberNo, getUser());
            vehicle.setItems(myVehicles);
        });
        
        chooseEmployer.setOnAction((event) ->{
            try {
                Member m = new Member().getMemberFromSelection(getUser());
                // throws when nothing was selected, leaving the employer unchanged
                m.getMemberNumber();
                // This also fires the employer handler above, so the vehicle list follows the
                // chosen member.
                employer.setValue(m);
            } catch (NullPointerException er){}
        });
        
        // The result is not used here. The form stays open whether or not the save worked.
        save.setOnAction((event) ->{
            save();
        });
        
        // Closes the form without saving.
        cancel.setOnAction((event) ->{
            Stage stage = (Stage) cancel.getScene().getWindow();
            stage.close();
        });
        
        // Saving first means the badge window is only opened for an employee who has a stored
        // number.
        apply.setOnAction((event) ->{
            if (save()) {
                try {
                    FXMLLoader loader = new FXMLLoader();
                    // A missing or unreadable layout file lands in the catch below, which shows an
                    // error dialog.
                    VBox itemPane = (VBox) loader.load(getClass().getResource("/fxml/badgeapplication.fxml").openStream());
                    
                    Scene scene = new Scene(itemPane,902,494);
                    Stage stage = new Stage();
                    
                    scene.setOnKeyPressed(new EventHandler<KeyEvent>(){
                        @Override
                        public void handle(KeyEvent t) {
                            KeyCode key = t.getCode();

                            if (key == KeyCode.ESCAPE){
                                stage.close();
                            }
                        }
                    });
                        
                    stage.setScene(scene);
                    
                    BadgeApplicationController controller = loader.getController();
                    
                    // For a new record, save has just written the new number into this label, so
                    // the badge window gets the saved number.
                    String tApplicationNo = employeeNo.getText().trim();
                    DriverConductor employee = new DriverConductor(tApplicationNo,getUser());
                    
                    controller.setDriverConductor(employee);
                    
                    stage.setTitle("New Badge Application");
                    stage.setResizable(false);
                    try{
                        // Modality has to be set before the stage is shown.
                        stage.initModality(Modality.APPLICATION_MODAL);
                    }catch(Exception ex){}

                    // Blocks until the badge window is closed, then closes this form as well.
                    stage.showAndWait();
                    
                    Stage stage2 = (Stage) apply.getScene().getWindow();
                    stage2.close();
                    
                } catch (Exception p) {
                    p.printStackTrace();
                    Alert alert = new Alert(Alert.AlertType.ERROR);
                    alert.setTitle("An error occurred");
                    alert.setHeaderText("An error occurred while loading your badge application exit screen. Please contact support");
                    alert.showAndWait();
                }
            }
        });
        
        
        notificationPane.setContent(notificationHolder);
        notificationPane.showFromTopProperty();
        notificationPane.setCloseButtonVisible(true);
        notificationPane.getStyleClass().add("dark");
        
        // These validators only mark the controls on screen. save runs the same required checks
        // itself and never reads vs.
        ValidationSupport vs = new ValidationSupport();
        vs.registerValidator(employeeName, Validator.createEmptyValidator("Employee Name is required"));
        vs.registerValidator(employeeId, Validator.createEmptyValidator("Employee Id No is required"));
        vs.registerValidator(employeePhone, Validator.createEmptyValidator("Employee Phone No is required"));
        vs.registerValidator(position, Validator.createEmptyValidator("Employee Position is required"));
       
        vs.registerValidator(employer, Validator.createEmptyValidator("Employer is required"));
        vs.registerValidator(vehicle, Validator.createEmptyValidator("Vehicle is required"));
        
    }
    
    /**
     * Returns true only when every required field passes and the server reply reports success.
     * Every other outcome shows a message in the notification pane and returns false.
     */
    public boolean save() {
        
        String tEmployeeNo = "";
        String tEmployeeName = "";
        String tEmployeeId = "";
        String tEmployeePhone = "";
        // Email and license number are read without checks and may be posted empty.
        String tEmployeeEmail = employeeEmail.getText().trim();
        String tEmployeePosition = "";
        String tEmployeeLicenseNo = licenseNo.getText().trim();
        String tEmployeeEmployer = "";
        String tEmployeeVehicle = "";
        String tEmployeeIssuedOn = "";
        String tEmployeeExpiry = "";
        String tEmployeePhoto = "";
        String tNhifNumber = "";
        String tNssfNumber = "";
        
        boolean tBadgeReceived = badgeReceived.isSelected();
        boolean tBadgeIssued = badgeIssued.isSelected();
        
        boolean error = false;
        boolean newEmployee = false;
        String message = "";
        
        // Built on every save, but it is used only when the employee number label is empty.
        NumberSeries ns = new NumberSeries(19,getUser());
        
        // An empty label throws here, so the catch takes the next number and marks the record as
        // new. That number is recorded as used only after the server accepts the save.
        try {
            tEmployeeNo = employeeNo.getText().trim();
            
            if (tEmployeeNo.equals(null) || tEmployeeNo.equals("") || tEmployeeNo.length() < 1){throw new Exception();}
            
        } catch (Exception t) {
            tEmployeeNo = ns.getNextNumber();
            newEmployee = true;
        }
        
        // Any failure converting the picked date counts as a missing date.
        try {
            tEmployeeIssuedOn = Config.localDateToString(issuedOn.getValue());
        } catch (Exception t) {
            error = true;
            // Messages are joined with line breaks. For example, an empty name and an empty phone
            // give "Please enter a valid employee name", a line break, then "Please enter a valid
            // employee Phone Number".
            message += message.length() > 0 ? "\n" : "";
            message += "Please select a valid date of issue";
        }
        
        try {
            tEmployeeExpiry = Config.localDateToString(expiryDate.getValue());
        } catch (Exception t) {
            error = true;
            message += message.length() > 0 ? "\n" : "";
            message += "Please select a valid date of expiry";
        }
        
        try {
            tEmployeeName = employeeName.getText().trim();
            if (tEmployeeName.length() < 1){throw new Exception();}
        } catch (Exception t) {
            error = true;
            message += message.length() > 0 ? "\n" : "";
            message += "Please enter a valid employee name";
        }
        
        try {
            tEmployeeId = employeeId.getText().trim();
            if (tEmployeeId.length() < 1){throw new Exception();}
        } catch (Exception t) {
            error = true;
            message += message.length() > 0 ? "\n" : "";
            message += "Please enter a valid employee Id Number";
        }
        
        try {
            tEmployeePhone = employeePhone.getText().trim();
            if (tEmployeePhone.length() < 1){throw new Exception();}
        } catch (Exception t) {
            error = true;
            message += message.length() > 0 ? "\n" : "";
            message += "Please enter a valid employee Phone Number";
        }
        
        try {
            // With no position chosen, getValue returns null, length throws, and the catch reports
            // the missing position.
            tEmployeePosition = position.getValue();
            if (tEmployeePosition.length() < 1){throw new Exception();}
        } catch (Exception t) {
            error = true;
            message += message.length() > 0 ? "\n" : "";
            message += "Please select the position the employee will be serving";
        }
        
        try {
            // With no employer chosen, getValue returns null, so the call throws and the error is
            // reported.
            tEmployeeEmployer = employer.getValue().getMemberNumber();
            
            if (tEmployeeEmployer.length() < 1){throw new Exception();}
            
        } catch (Exception t) {
            error = true;
            message += message.length() > 0 ? "\n" : "";
            message += "Please select the person's employer";
        }
        
        try {
            tEmployeeVehicle = vehicle.getValue().getRegNo();
            
            if (tEmployeeVehicle.length() < 1){throw new Exception();}
            
        } catch (Exception t) {
            error = true;
            message += message.length() > 0 ? "\n" : "";
            message += "Please select the vehicle ";
        }
        
        try {
            tNhifNumber = nhifNumber.getText().trim();
        } catch (Exception er){}
        
        try {
            tNssfNumber = nssfNumber.getText().trim();
        } catch (Exception er){}
        
        
        // The server is contacted only when every check above passed. Otherwise all collected
        // messages are shown together.
        if (!error) {
            
            try {
                // LinkedHashMap keeps the keys in the order they are put.
                Map<String,Object> params = new LinkedHashMap<>();

                params.put("employeeNo", tEmployeeNo);
                params.put("employeeName", tEmployeeName);
                params.put("employeeId", tEmployeeId);
                params.put("employeePhone", tEmployeePhone);
                params.put("employeeEmail", tEmployeeEmail);
                params.put("employeePosition", tEmployeePosition);
                params.put("licenseNo", tEmployeeLicenseNo);
                params.put("employer", tEmployeeEmployer);
                params.put("vehicle", tEmployeeVehicle);
                params.put("issuedOn", tEmployeeIssuedOn);
                params.put("expiryDate", tEmployeeExpiry);
                params.put("photo", tEmployeePhoto);
                params.put("badgeReceived", tBadgeReceived ? 1 : 0);
                params.put("badgeIssued", tBadgeIssued ? 1 : 0);
                params.put("nhifNumber", tNhifNumber);
                params.put("nssfNumber", tNssfNumber);

                // The reply is parsed as JSON into JsonResponses. A failed call or a reply that
                // cannot be parsed lands in the catch below with a general error message.
                String response = Config.loadDataFromPhp("mastercreate?type=driverconductor", params, getUser());

                Gson gson = new Gson();

                JsonResponses jr = gson.fromJson(response, JsonResponses.class);

                notificationPane.setText(jr.getMessage());
                notificationPane.setGraphic(jr.getIconFromStatus());
                notificationPane.show();

                if (jr.isStatus()) {
                    // Only after success is the new number shown in the label and recorded in the
                    // series, so the next save of this form reuses it. After a failed save it is
                    // not recorded.
                    if (newEmployee) {
                        employeeNo.setText(tEmployeeNo);
                        ns.updateLastUsed(tEmployeeNo);
                    }
                    
                    return true;
                } else {
                    return false;
                }

            } catch (Exception t) {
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

}
