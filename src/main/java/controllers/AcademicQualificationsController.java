/*
 * Records academic qualifications for a chosen employee and shows that employee's existing ones in
 * a table. setUser fills the employee combo box, and setMyEmployee then picks a matching entry
 * from that list, so setUser has to be called first. Any change of the chosen employee, whether
 * from the combo box or from setMyEmployee, fires a listener that reloads the table through
 * loadQualifications. The add button checks every field, posts the qualification, shows the
 * server's reply and reloads the table on success. Every request uses the user stored by setUser.
 */
package controllers;

import classes.AcademicQualification;
import classes.Config;
import classes.Employee;
import classes.JsonResponses;
import classes.User;

import com.google.gson.Gson;
import com.jfoenix.controls.JFXButton;

import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;

import org.controlsfx.control.NotificationPane;
import org.controlsfx.validation.ValidationSupport;
import org.controlsfx.validation.Validator;

/**
 * Form for recording an employee's academic qualifications: adds one for the chosen employee and
 * lists that employee's qualifications in the table.
 */
public class AcademicQualificationsController implements Initializable {

    /**
     * user is passed to every server request in this class; myEmployee is only stored and used to
     * pick the matching combo box entry.
     */
    private User user; private Employee myEmployee;

    @FXML
    private ComboBox<Employee> employee;

    @FXML
    private TableView<AcademicQualification> allQualifications;

    @FXML
    private TableColumn<AcademicQualification, String> colCerification;

    @FXML
    private TableColumn<AcademicQualification, String> colInstitution;

    @FXML
    private TableColumn<AcademicQualification, String> colFrom;

    @FXML
    private TableColumn<AcademicQualification, String> colTo;

    @FXML
    private TableColumn<AcademicQualification, String> colCredit;

    @FXML
    private TextField certification;

    @FXML
    private TextField institution;

    @FXML
    private DatePicker from;

    @FXML
    private DatePicker to;

    @FXML
    private TextField credit;

    @FXML
    private JFXButton addQualification;

    @FXML
    private NotificationPane notificationPane;

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user; Map<String, Object> params = new LinkedHashMap<>();
        // The employee list is requested on the calling thread with an empty parameter map and
        // replaces whatever the combo box held before.
        employee.setItems(new Employee().getAllEmployees(params, getUser()));
    }

    public Employee getMyEmployee() {
        return myEmployee;
    }

    public void setMyEmployee(Employee myEmployee) {
        // If setUser has not been called yet, the item list is empty and nothing gets selected.
        this.myEmployee = myEmployee;
        // Chosen from the loaded list by number, so the combo box shows it; null chooses nothing.
        if (myEmployee != null) for (Employee e : employee.getItems()) if (e.getEmployeeNumber().equals(myEmployee.getEmployeeNumber())) employee.getSelectionModel().select(e);
    }

    /** Lists the chosen employee's qualifications (none when no employee is chosen). */
    private void loadQualifications() {
        Employee chosen = employee.getValue();
        if (chosen == null) {
            // Clearing here means no request goes out without an employee number, for example when
            // the selection is reset to null.
            allQualifications.getItems().clear();
            return;
        }
        Map<String, Object> params = new LinkedHashMap<>();
        // The employee number is the only parameter, so the server decides which rows belong to
        // that employee.
        params.put("employee", chosen.getEmployeeNumber());
        String response = Config.loadDataFromPhp("masterfetch?type=academicqualification", params, getUser());
        // The reply is parsed as a JSON array, and each element becomes one table row.
        allQualifications.setItems(FXCollections.observableArrayList(new Gson().fromJson(response, AcademicQualification[].class)));
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {

                ValidationSupport validationSupport = new ValidationSupport();
        // These only decorate the fields; the add handler below repeats its own checks. Deferred
        // until the window is shown: decorating earlier wraps the scene's root before the window
        // takes its size, and it then opens far too small.
        Platform.runLater(() -> {
            validationSupport.registerValidator(employee, Validator.createEmptyValidator("Employee is required"));
            validationSupport.registerValidator(certification, Validator.createEmptyValidator("Certification is required"));
            validationSupport.registerValidator(institution, Validator.createEmptyValidator("Institution is required"));
            validationSupport.registerValidator(from, Validator.createEmptyValidator("From date is required"));
            validationSupport.registerValidator(to, Validator.createEmptyValidator("To date is required"));
            validationSupport.registerValidator(credit, Validator.createEmptyValidator("Credit is required"));
        });

        // PropertyValueFactory finds each value by name through a matching property method or
        // getter on AcademicQualification. A name that matches neither leaves that column blank
        // and raises no error.
        colCerification.setCellValueFactory(new PropertyValueFactory<>("certification"));
        colInstitution.setCellValueFactory(new PropertyValueFactory<>("institution"));
        colFrom.setCellValueFactory(new PropertyValueFactory<>("from"));
        colTo.setCellValueFactory(new PropertyValueFactory<>("to"));
        colCredit.setCellValueFactory(new PropertyValueFactory<>("credit"));
        // This fires on every change of value, including the selection made in setMyEmployee and a
        // change back to null, which empties the table.
        employee.valueProperty().addListener((observable, oldValue, newValue) -> loadQualifications());

        addQualification.setOnAction(e->{
            // Every check runs and the messages are joined, one per line, into a single notice.
            String errorMessage = "", tCertification = "", tInstitution = "", tFrom = "", tTo = "", tCredit = "";
            Employee tEmployee = employee.getValue();
            boolean error = false;

            if (tEmployee == null) {
                error = true;
                // Each later message gets a line break only when something is already in
                // errorMessage. For example, no employee and an empty credit give "Select a valid
                // employee", a line break, then "Enter a valid credit".
                errorMessage += "Select a valid employee";
            }
            tCertification = certification.getText().trim();
            if (tCertification.equals("")) {
                error = true;
                errorMessage += errorMessage.equals("") ? "Enter a valid certification" : "\nEnter a valid certification";
            }
            tInstitution = institution.getText().trim();
            if (tInstitution.equals("")) {
                error = true;
                errorMessage += errorMessage.equals("") ? "Enter a valid institution" : "\nEnter a valid institution";
            }
            try {
                // Any exception from the conversion counts as an invalid date and leaves tFrom
                // empty, which also skips the range check below.
                tFrom = Config.localDateToString(from.getValue());
            } catch (Exception ex) {
                error = true;
                errorMessage += errorMessage.equals("") ? "Select a valid from date" : "\nSelect a valid from date";
            }
            try {
                tTo = Config.localDateToString(to.getValue());
            } catch (Exception ex) {
                error = true;
                errorMessage += errorMessage.equals("") ? "Select a valid to date" : "\nSelect a valid to date";
            }
            // The range check runs only when both dates converted to non-empty text. isAfter is
            // strict, so the same day in both fields passes.
            if (!tFrom.equals("") && !tTo.equals("") && from.getValue().isAfter(to.getValue())) {
                error = true;
                errorMessage += errorMessage.equals("") ? "The from date cannot be after the to date" : "\nThe from date cannot be after the to date";
            }
            tCredit = credit.getText().trim();
            if (tCredit.equals("")) {
                error = true;
                errorMessage += errorMessage.equals("") ? "Enter a valid credit" : "\nEnter a valid credit";
            }

            if (error) {
                notificationPane.setText(errorMessage);
                notificationPane.setGraphic(Config.getTimesIcon());
                notificationPane.show();
            } else {
                Map<String, Object> params = new LinkedHashMap<>();
                params.put("employee", tEmployee.getEmployeeNumber());
                params.put("certification", tCertification);
                params.put("institution", tInstitution);
                params.put("from", tFrom);
                params.put("to", tTo);
                params.put("credit", tCredit);
                // The request runs on the JavaFX thread, so the form does not respond until the
                // reply arrives.
                String response = Config.loadDataFromPhp("mastercreate?type=academicqualification", params, getUser());
                JsonResponses jr = new Gson().fromJson(response, JsonResponses.class);
                notificationPane.setText(jr.getMessage());
                notificationPane.setGraphic(jr.getIconFromStatus());
                notificationPane.show();
                // The table is reloaded only on a successful status. The form fields keep their
                // text either way.
                if (jr.isStatus()) loadQualifications();
            }
        });

    }
}
