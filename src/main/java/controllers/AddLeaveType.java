/*
 * Drives a form for creating or editing a leave type. initialize registers required-field
 * validators, passes the min and max fields to Config.setInputTypeNum and fills the three gender
 * choices; setLeaveType copies an existing record into the controls and keeps it in the leaveType
 * field. save gathers every field, builds one message per missing value, and either shows those
 * messages or posts the values to the leavetype mastercreate request, closing the window through a
 * close-request event when the response status is true.
 */
package controllers;

import classes.Config;
import classes.JsonResponses;
import classes.LeaveType;
import classes.User;

import com.google.gson.Gson;

import java.net.URL;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import org.controlsfx.control.NotificationPane;
import org.controlsfx.validation.ValidationSupport;
import org.controlsfx.validation.Validator;

public class AddLeaveType implements Initializable {

    private User user;
    @FXML
    private VBox vbLeaveType;
    @FXML
    private VBox vbHolder;
    @FXML
    private Label labelNo;
    @FXML
    private TextField tfDescription;
    @FXML
    private ComboBox<String> cbGender;
    @FXML
    private CheckBox cbAnnual;
    @FXML
    private CheckBox cbHolidays;
    @FXML
    private CheckBox cbWeekends;
    @FXML 
    private TextField tfMin;
    @FXML
    private TextField tfMax;
    @FXML
    private Button btnSave;
    @FXML
    private Button btnCancel;
    @FXML
    private NotificationPane notificationPane;

    private LeaveType leaveType;

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Deferred to a later FX pulse, after which notificationPane refers to the pane returned
        // by setUpNotificationPane built with vbHolder rather than the injected one.
        Platform.runLater(() -> {
            notificationPane = new Config().setUpNotificationPane(notificationPane, vbHolder);
            ValidationSupport vs = new ValidationSupport();
            vs.registerValidator(tfDescription, Validator.createEmptyValidator("Required"));
            vs.registerValidator(tfMax, Validator.createEmptyValidator("Required"));
            vs.registerValidator(tfMin, Validator.createEmptyValidator("Required"));
            vs.registerValidator(cbGender, Validator.createEmptyValidator("Required"));
            
            Config.setInputTypeNum(new TextField[]{tfMax, tfMin});
            String[]genders = {"Male","Female","Both"};
            cbGender.setItems(FXCollections.observableArrayList(genders));
        });

    }

    @FXML
    void cancel(ActionEvent event) {
        // Fires a close-request event on the stage instead of hiding it directly, so the stage's
        // close-request handling runs; save closes the window the same way.
        Stage stage = (Stage) vbLeaveType.getScene().getWindow();
        stage.fireEvent(new Event(WindowEvent.WINDOW_CLOSE_REQUEST));
    }

    @FXML
    void save(ActionEvent event) {
        String description = "";
        String min = "";
        String max = "";
        String gender = "";
        String errorMessage = "";
        boolean error = false;
        boolean annual = cbAnnual.isSelected();
        boolean weekends = cbWeekends.isSelected();
        boolean holidays = cbHolidays.isSelected();
                
        // Each check throws into its own catch so every problem is reported together instead of
        // stopping at the first, with a line break before each message after the first; for
        // example, an empty description and an empty max give "Enter a valid description", a line
        // break, then "Enter a valid number for maximum days".
        try {
            description = tfDescription.getText().trim();
            if (description.equals("")) {
                throw new Exception();
            }
        } catch (Exception e) {
            error = true;
            errorMessage = errorMessage + "Enter a valid description";
        }
        
        try {
            // Only emptiness is checked here; min and max are sent as the typed text and are never
            // parsed into numbers in this method.
            min = tfMin.getText().trim();
            if (min.equals("")) {
                throw new Exception();
            }
        } catch (Exception e) {
            error = true;
            errorMessage = errorMessage.concat(errorMessage.equals("") ? "Enter a valid number for minimum days" : "\nEnter a valid number for minimum days");
        }
        
        try {
            max = tfMax.getText().trim();
            if (max.equals("")) {
                throw new Exception();
            }
        } catch (Exception e) {
            error = true;
            errorMessage = errorMessage.concat(errorMessage.equals("") ? "Enter a valid number for maximum days" : "\nEnter a valid number for maximum days");
        }
        
        try {
            // With nothing selected getValue() returns null and trim() throws a
            // NullPointerException, and that exception is what flags the gender error.
            gender = cbGender.getValue().trim();
        } catch (Exception e) {
            error = true;
            errorMessage = errorMessage.concat(errorMessage.equals("") ? "Select a valid gender" : "\nselect a valid gender");
        }
        
        if (error) {
            notificationPane.setText(errorMessage);
            notificationPane.show();
        }else {
            HashMap<String, Object> params = new LinkedHashMap<>();
            // An empty number label means a new leave type, so only an edit sends "no".
            if(!labelNo.getText().equals(""))
            params.put("no", labelNo.getText());
            params.put("description", description);
            params.put("gender", gender);
            // The three checkboxes are sent as 1 or 0 rather than as booleans.
            params.put("annual", annual ? 1:0);
            params.put("includePublicHolidays", holidays ? 1:0);
            params.put("includeWeekends", weekends ? 1:0);
            params.put("minDays",min);
            params.put("maxDays",max);
            String response = Config.loadDataFromPhp("mastercreate?type=leavetype", params, getUser());
            JsonResponses jr = new Gson().fromJson(response, JsonResponses.class);
            // The server message is shown for both outcomes, and on success the window is closed
            // straight after.
            notificationPane.setText(jr.getMessage());
            notificationPane.show();
            if(jr.isStatus()){
                Stage stage = (Stage) vbLeaveType.getScene().getWindow();
                stage.fireEvent(new Event(WindowEvent.WINDOW_CLOSE_REQUEST));
            }
        }
    }
    /**
     * Numbers are turned into text with +"" so that labelNo and the day fields hold strings that
     * save reads back unchanged; the gender is selected by value, so it has to match one of the
     * items in cbGender.
     */
    public void setLeaveType(LeaveType leaveType){
        this.leaveType = leaveType;
        tfDescription.setText(leaveType.getDescription());
        tfMin.setText(leaveType.getMinDays()+"");
        tfMax.setText(leaveType.getMaxDays()+"");
        labelNo.setText(leaveType.getNo()+"");
        cbAnnual.setSelected(leaveType.isAnnual());
        cbHolidays.setSelected(leaveType.isIncludePublicHolidays());
        cbWeekends.setSelected(leaveType.isIncludeWeekends());
        cbGender.getSelectionModel().select(leaveType.getGender());
    }

}
