/*
 * JavaFX form that creates, edits, posts and reverses a leave application. setUser fetches
 * employees, filtered by exited 0 and the carateker flag, into the applicant and two reliever
 * pickers, and loads the leave types. setLeaveApplication fills the form from a stored record and
 * locks it once posted. The day-count listener and the start-date handler set the disabled
 * return-date picker through returnDate. save validates every field, picks an id from the label or
 * number series 48 and sends the record to the server; post saves before posting, and reverse
 * sends a reversal. A successful post or reverse shows its message on GeneralListController's
 * shared pane and closes the window.
 */
package controllers;

import classes.Config;
import classes.Employee;
import classes.JsonResponses;
import classes.LeaveApplication;
import classes.LeaveType;
import classes.NumberSeries;
import classes.User;

import com.google.gson.Gson;

import java.net.URL;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.controlsfx.control.NotificationPane;
import org.controlsfx.validation.ValidationSupport;
import org.controlsfx.validation.Validator;

public class LeaveApplicationForm implements Initializable {

    /**
     * Chooses the employee list fetched, through a caretaker parameter of 1 or 0, and the
     * selection dialog opened by the search buttons; save also sends it. setUser and
     * setLeaveApplication read it when fetching, so it must be set before them.
     */
    private boolean carateker;
    private User user;
    @FXML
    private VBox vbLeaveApplication;
    @FXML
    private NotificationPane notificationPane;
    @FXML
    private HBox hbHolder;
    @FXML
    private Label labelId;
    @FXML
    private ComboBox<Employee> cbEmployee;
    @FXML
    private Button searchEmployee;
    @FXML
    private ComboBox<LeaveType> cbLeaveType;
    @FXML
    private TextField tfPhoneNo;
    @FXML
    private TextArea leaveReason;
    @FXML
    private DatePicker dpStartDate;
    @FXML
    private TextField tfNoOfDays;
    @FXML
    private DatePicker dpReturnDate;
    @FXML
    private ComboBox<Employee> cbReliever1;
    @FXML
    private Button searchReliever1;
    @FXML
    private ComboBox<Employee> cbReliever2;
    @FXML
    private Button searchReliever2;
    @FXML
    private Button btnCancel;
    @FXML
    private Button btnSave;
    @FXML
    private Button btnPost;
    @FXML
    private Button btnReverse;

    /**
     * The record being edited, or null for a new form; the deferred block in initialize sets both
     * dates to today only while this is null.
     */
    private LeaveApplication leaveApplication;

    public boolean isCarateker() {
        return carateker;
    }

    public void setCarateker(boolean carateker) {
        this.carateker = carateker;
    }

    public User getUser() {
        return user;
    }

    /**
     * The employee and leave-type fetches run on the calling thread.
     */
    public void setUser(User user) {
        this.user = user;
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("exited", 0);
        params.put("caretaker", isCarateker() ? 1 : 0);

        // One list object backs all three employee pickers.
        ObservableList<Employee> allEmployees = new Employee().getAllEmployees(params, getUser());

        cbEmployee.setItems(allEmployees);
        cbReliever1.setItems(allEmployees);
        cbReliever2.setItems(allEmployees);
        cbLeaveType.setItems(FXCollections.observableArrayList(LeaveType.getAllTypes(getUser())));
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // This block runs on a later FX pulse. If setLeaveApplication has already run by then, the
        // record's dates are kept rather than reset to today.
        Platform.runLater(() -> {
            notificationPane = new Config().setUpNotificationPane(notificationPane, hbHolder);
            ValidationSupport vs = new ValidationSupport();
            // These validators only mark the fields as required; save does its own checks and is
            // not blocked by them.
            vs.registerValidator(tfNoOfDays, Validator.createEmptyValidator("Required"));
            vs.registerValidator(cbEmployee, Validator.createEmptyValidator("Required"));
            vs.registerValidator(cbLeaveType, Validator.createEmptyValidator("Required"));

            if (leaveApplication == null) {
                dpStartDate.setValue(LocalDate.now());
                dpReturnDate.setValue(LocalDate.now());
            }
            Config.setInputTypeNum(new TextField[]{tfPhoneNo, tfNoOfDays});
            // The return date is never typed; only returnDate and setLeaveApplication set it.
            dpReturnDate.setDisable(true);
        });
        searchEmployee.setOnAction(event -> {
            try {
                // The dialog searches caretakers or employees depending on the flag, and its JSON
                // result is parsed straight into an Employee.
                String tEmployee = new Config().getObjectFromSelection(isCarateker() ? "caretaker" : "employee", getUser());
                Employee selectedEmployee = new Gson().fromJson(tEmployee, Employee.class);
                // Fails when nothing was selected, leaving the combo box unchanged
                selectedEmployee.getEmployeeNumber();
                cbEmployee.setValue(selectedEmployee);
            } catch (Exception ignored) {}
        });
        // Same selection flow as the applicant search, filling the first reliever; a dialog closed
        // without a choice leaves the picker unchanged.
        searchReliever1.setOnAction(event -> {
            try {
                String tEmployee = new Config().getObjectFromSelection(isCarateker() ? "caretaker" : "employee", getUser());
                Employee selectedEmployee = new Gson().fromJson(tEmployee, Employee.class);
                selectedEmployee.getEmployeeNumber();
                cbReliever1.setValue(selectedEmployee);
            } catch (Exception ignored) {
            }
        });
        searchReliever2.setOnAction(event -> {
            try {
                String tEmployee = new Config().getObjectFromSelection(isCarateker() ? "caretaker" : "employee", getUser());
                Employee selectedEmployee = new Gson().fromJson(tEmployee, Employee.class);
                selectedEmployee.getEmployeeNumber();
                cbReliever2.setValue(selectedEmployee);
            } catch (Exception ignored) {
            }
        });
        // The boolean that save returns is dropped here; only post acts on it.
        btnSave.setOnAction(event ->
                save()
        );
        // Computes the return date as the days listener does. An empty or non-numeric day count, or
        // no leave type, throws, and the return date then stays as it was.
        dpStartDate.setOnAction(event -> {
            try {
                int days = Integer.parseInt(tfNoOfDays.getText().trim());
                dpReturnDate.setValue(returnDate(cbLeaveType.getValue(), days));
            } catch (Exception ex) {}
        });
        // Empty text is skipped so that clearing the field leaves the return date alone.
        // Non-numeric text or a missing leave type throws and is ignored. For example, with a
        // maximum of 10 and a previous value of "8", typing "12" restores "8", and the repeat call
        // computes the return date for 8 days.
        tfNoOfDays.textProperty().addListener((observable, oldValue, newValue) -> {
            if (!newValue.equals("")) {
                try {
                    LeaveType leaveType = cbLeaveType.getValue();
                    assert leaveType != null;

                    int days = Integer.parseInt(newValue);
                    // A count above the leave type's maximum is reverted to the previous text, or
                    // cleared when that is also above the maximum.
                    // That edit fires this listener again with the reverted value.
                    if (days > leaveType.getMaxDays()) {
                        tfNoOfDays.setText(oldValue == null || oldValue.trim().isEmpty()
                                || Integer.parseInt(oldValue.trim()) > leaveType.getMaxDays() ? "" : oldValue);
                        return;
                    }
                    dpReturnDate.setValue(returnDate(leaveType, days));
                } catch (Exception ignored) {}
            }
        });
    }

    /**
     * The return date for this many days from the start date, skipping weekends unless the leave
     * type includes them. Used by the days listener and the start date handler alike.
     */
    private LocalDate returnDate(LeaveType leaveType, int days) {
        // The loop counts leave days from the start date itself. For example, starting on a Friday
        // for 3 days with weekends excluded: Friday, then Monday and Tuesday count while Saturday
        // and Sunday are passed over, so the last leave day is Tuesday and the return day is
        // Wednesday. With weekends included, Friday to Sunday count and the return day is Monday.
        // A count of 0 or less skips the loop and gives the day after the start. A null start date
        // throws, and both callers catch it.
        int d = days;
        LocalDate localDate = dpStartDate.getValue();
        LocalDate currentDay = dpStartDate.getValue();
        LocalDate returnDate = localDate;
        while (d > 0) {
            // DayOfWeek.toString gives the upper-case enum name, so the comparisons match SATURDAY
            // and SUNDAY.
            String dayOfWeek = currentDay.getDayOfWeek().toString();
            if (!leaveType.isIncludeWeekends()) {
                if (!dayOfWeek.equalsIgnoreCase("SATURDAY") &&
                        !dayOfWeek.equalsIgnoreCase("SUNDAY")) {
                    returnDate = currentDay;
                    d -= 1;
                }
            } else {
                returnDate = currentDay;
                d -= 1;
            }
            currentDay = currentDay.plusDays(1);
        }

        // The return day is the day after the last leave day; with weekends excluded it is
        // moved on to the next working day.
        returnDate = returnDate.plusDays(1);
        // getValue numbers Monday 1 to Sunday 7, so above 5 means Saturday or Sunday; for example,
        // a Saturday is moved on to Monday.
        while (!leaveType.isIncludeWeekends() && returnDate.getDayOfWeek().getValue() > 5) {
            returnDate = returnDate.plusDays(1);
        }
        return returnDate;
    }

    @FXML
    void cancel(ActionEvent event) {
        close();
    }

    /**
     * Closes the window that holds this form, found through the root VBox's scene.
     */
    private void close() {
        // get a handle to the stage
        Stage stage = (Stage) vbLeaveApplication.getScene().getWindow();
        stage.close();
    }

    @FXML
    void post(ActionEvent event) {
        // save validates, then creates or updates the record and writes its id into labelId;
        // posting goes ahead only when the server accepted that save. The id and day count are
        // then read back from the form.
        if (save()) {
            try {
                String id = labelId.getText(), leaveDays = tfNoOfDays.getText();
                Employee e = cbEmployee.getValue();
                HashMap<String, Object> params = new LinkedHashMap<>();
                params.put("id", id);
                params.put("employee", e.getEmployeeNumber());
                params.put("leaveDays", leaveDays);

                // The server call runs on the FX thread. Any exception from the call, the parsing
                // or a missing employee ends in the catch, which shows a generic error instead of
                // the server's message.
                String response = Config.loadDataFromPhp("masterpost?type=leaveapplication", params, getUser());
                System.out.println(response);
                JsonResponses jr = new Gson().fromJson(response, JsonResponses.class);
                notificationPane.setGraphic(jr.getIconFromStatus());
                notificationPane.setText(jr.getMessage());
                notificationPane.show();
                // On success the message is repeated on GeneralListController's static pane, which
                // outlives this window, and the form closes.
                if (jr.isStatus()) {
                    GeneralListController.publicNotificationPane.setText(jr.getMessage());
                    GeneralListController.publicNotificationPane.setGraphic(jr.getIconFromStatus());
                    GeneralListController.publicNotificationPane.show();
                    close();
                }
            } catch (Exception y) {
                notificationPane.setText("We encountered an error while processing your request");
                notificationPane.setGraphic(Config.getTimesIcon());
                notificationPane.show();
            }
        }
    }

    @FXML
    void reverse(ActionEvent event) {
        // No save is done first; the current id label, applicant and day count are sent as they
        // stand.
        String id = labelId.getText(), leaveDays = tfNoOfDays.getText();
        Employee e = cbEmployee.getValue();
        HashMap<String, Object> params = new LinkedHashMap<>();
        params.put("id", id);
        params.put("employee", e.getEmployeeNumber());
        params.put("leaveDays", leaveDays);

        String response = Config.loadDataFromPhp("masterpost?type=reverseleaveapplication", params, getUser());
        System.out.println(response);
        JsonResponses jr = new Gson().fromJson(response, JsonResponses.class);
        notificationPane.setText(jr.getMessage());
        notificationPane.setGraphic(jr.getIconFromStatus());
        notificationPane.show();
        if (jr.isStatus()) {
            GeneralListController.publicNotificationPane.setText(jr.getMessage());
            GeneralListController.publicNotificationPane.setGraphic(jr.getIconFromStatus());
            GeneralListController.publicNotificationPane.show();
            close();
        }
    }

    /**
     * Every check runs and appends its message, separated by newlines, so one notification lists
     * all problems at once. Returns true only when the server reports success; a validation
     * failure returns false without any server call.
     */
    private boolean save() {
        String days = "", phoneNo = "", errorMessage = "", startDate = "", returnDate = "", id = "";
        Employee employee = null, reliever1 = null, reliever2 = null;
        LeaveType leaveType = null;
        // Created before validation, but a number is drawn from it only when the id label is
        // empty.
        NumberSeries ns = new NumberSeries(48, getUser());
        String tLeaveReason = "";
        boolean error = false;

        try {
            employee = cbEmployee.getValue();
            if (employee == null) throw new Exception();
        } catch (Exception e) {
            error = true;
            errorMessage += "Select a valid employee";
        }

        try {
            reliever1 = cbReliever1.getValue();
        } catch (Exception e) {
            error = true;
            errorMessage = errorMessage.concat(errorMessage.equals("") ? "Select a valid reliever" : "\nSelect a valid reliever");
        }

        try {
            reliever2 = cbReliever2.getValue();
        } catch (Exception e) {
            error = true;
            errorMessage = errorMessage.concat(errorMessage.equals("") ? "Select a valid reliever" : "\nSelect a valid reliever");
        }

        try {
            leaveType = cbLeaveType.getValue();
        } catch (Exception e) {
            error = true;
            errorMessage = errorMessage.concat(errorMessage.equals("") ? "Select a valid leave type" : "\nSelect a valid leave type");
        }

        try {
            days = tfNoOfDays.getText().trim();
            if (days.equals("")) throw new Exception();
        } catch (Exception e) {
            error = true;
            errorMessage = errorMessage.concat(errorMessage.equals("") ? "Enter valid no of days" : "\nEnter valid no of days");
        }

        // This check reparses the same text, so an empty day count adds both its own message and
        // this one. The same happens when no leave type is chosen, because reading its minimum
        // throws. For example, minimum 3 and "2" adds only "Minimum number of days not reached".
        try {
            days = tfNoOfDays.getText().trim();
            int d = Integer.parseInt(days);
            assert leaveType != null;
            if (d < leaveType.getMinDays()) throw new Exception();
        } catch (Exception e) {
            error = true;
            errorMessage = errorMessage.concat(errorMessage.equals("") ? "Minimum number of days not reached" : "\nMinimum number of days not reached");
        }

        try {
            phoneNo += tfPhoneNo.getText().trim();
        } catch (Exception e) {
            error = true;
            errorMessage = errorMessage.concat(errorMessage.equals("") ? "Enter a valid phone number" : "\nEnter a valid phone number");
        }

        try {
            startDate = Config.localDateToString(dpStartDate.getValue());
        } catch (Exception e) {
            error = true;
            errorMessage = errorMessage.concat(errorMessage.equals("") ? "Select a valid start date" : "\nSelect a valid start date");
        }

        try {
            returnDate = Config.localDateToString(dpReturnDate.getValue());
        } catch (Exception e) {
            error = true;
            errorMessage = errorMessage.concat(errorMessage.equals("") ? "Select a valid return date" : "\nSelect a valid return date");
        }

        try {
            tLeaveReason = leaveReason.getText().trim();
        } catch (Exception u) {
            tLeaveReason  = "";
        }

        // Check that the relievers differ from the applicant
        try {
            assert employee != null;
            assert reliever1 != null;
            // Relievers are compared by employee number, and an empty reliever slot is skipped.
            // With no applicant, reading its number throws, which ends these checks while the
            // earlier applicant error stands.
            if (reliever1 != null && employee.getEmployeeNumber().equals(reliever1.getEmployeeNumber())) {
                error = true;
                errorMessage = errorMessage.concat(errorMessage.equals("") ? "Select a different reliever 1" : "\nSelect a different reliever 1");
            }
            assert reliever2 != null;
            if (reliever2 != null && employee.getEmployeeNumber().equals(reliever2.getEmployeeNumber())) {
                error = true;
                errorMessage = errorMessage.concat(errorMessage.equals("") ? "Select a different reliever 2" : "\nSelect a different reliever 2 ");
            }
        } catch (NullPointerException ignored) {}

        try {
            assert leaveType != null;
            assert employee != null;
            leaveType.getGender();
        } catch (NullPointerException ignored) {}

        if (error) {
            notificationPane.setText(errorMessage);
            notificationPane.setGraphic(Config.getTimesIcon());
            notificationPane.show();
        } else {
            HashMap<String, Object> params = new LinkedHashMap<>();
            // A non-empty label means the record was loaded or already saved, so its id is reused;
            // otherwise the next number in the series is taken.
            if (!labelId.getText().trim().equals("")) id = labelId.getText().trim();
            else id =  ns.getNextNumber();
            params.put("id", id);
            params.put("employee", employee.getEmployeeNumber());
            params.put("leaveType", leaveType.getNo());
            params.put("startDate", startDate);
            params.put("noOfDays", days);
            params.put("returnDate", returnDate);
            params.put("leavePhone", phoneNo);
            params.put("leaveReason", tLeaveReason);
            String tReliever1 = "", tReliever2 = "";
            try {
                // An empty reliever slot is sent as an empty string.
                tReliever1 = reliever1 == null ? "" : reliever1.getEmployeeNumber();
            } catch (Exception u) {
                tReliever1 = "";
            }
            try {
                tReliever2 = reliever2 == null ? "" : reliever2.getEmployeeNumber();
            } catch (Exception u) {
                tReliever2 = "";
            }
            params.put("reliever1", tReliever1);
            params.put("reliever2", tReliever2);
            params.put("caretaker", isCarateker() ? 1 : 0);
            String response = Config.loadDataFromPhp("mastercreate?type=leaveapplication", params, getUser());
            System.out.println(response);
            JsonResponses jr = new Gson().fromJson(response, JsonResponses.class);
            notificationPane.setText(jr.getMessage());
            notificationPane.setGraphic(jr.getIconFromStatus());
            notificationPane.show();
            if (jr.isStatus()) {
                // The series is advanced only for a newly numbered record that the server
                // accepted, so a failed create does not consume a number. Writing the id to the
                // label makes a later save or post reuse it.
                if (labelId.getText().trim().equals("")) ns.updateLastUsed(id);
                labelId.setText(id);
            }
            return jr.isStatus();
        }
        return false;
    }

    public void setLeaveApplication(LeaveApplication leaveApplication) {
        this.leaveApplication = leaveApplication;
        labelId.setText(leaveApplication.getId());
        leaveReason.setText(leaveApplication.getLeaveReason());
        // The applicant is selected with the record's own Employee object, while the relievers are
        // looked up by number in a fresh fetch.
        cbEmployee.getSelectionModel().select(leaveApplication.getEmployee());

        Map<String, Object> params = new LinkedHashMap<>();
        params.put("exited", 0);
        params.put("caretaker", isCarateker() ? 1 : 0);
        ObservableList<Employee> employees = new Employee().getAllEmployees(params, getUser());
        // Relievers are matched by employee number so that the selected item comes from the
        // freshly fetched list. A reliever left empty on save stays empty.
        if (leaveApplication.getReliever1() != null) for (Employee e : employees) if (e.getEmployeeNumber().equals(leaveApplication.getReliever1().getEmployeeNumber())) cbReliever1.getSelectionModel().select(e);
        if (leaveApplication.getReliever2() != null) for (Employee e : employees) if (e.getEmployeeNumber().equals(leaveApplication.getReliever2().getEmployeeNumber())) cbReliever2.getSelectionModel().select(e);

        cbLeaveType.getSelectionModel().select(leaveApplication.getLeaveType());
        tfPhoneNo.setText(leaveApplication.getLeavePhone());
        // A posted record locks every editable control and both the Save and Post buttons.
        btnPost.setDisable(leaveApplication.isPosted());
        btnSave.setDisable(leaveApplication.isPosted());
        tfNoOfDays.setDisable(leaveApplication.isPosted());
        tfPhoneNo.setDisable(leaveApplication.isPosted());
        cbLeaveType.setDisable(leaveApplication.isPosted());
        cbEmployee.setDisable(leaveApplication.isPosted());
        cbReliever1.setDisable(leaveApplication.isPosted());
        cbReliever2.setDisable(leaveApplication.isPosted());
        dpStartDate.setDisable(leaveApplication.isPosted());
        leaveReason.setDisable(leaveApplication.isPosted());

        // The start date is set before the day count because setText fires the days listener,
        // which computes a return date from the start date. The stored return date then overwrites
        // that result.
        dpStartDate.setValue(Config.stringToLocalDate(leaveApplication.getStartDate()));
        tfNoOfDays.setText(leaveApplication.getNoOfDays() + "");
        dpReturnDate.setValue(Config.stringToLocalDate(leaveApplication.getReturnDate()));

        // btnReverse is only ever enabled here, and only for a record that is posted and not yet
        // reversed.
        if (leaveApplication.isPosted() && !leaveApplication.isReversed())  btnReverse.setDisable(false);
    }
}
