package controllers;

import classes.Employee;
import classes.User;

import com.jfoenix.controls.JFXButton;

import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;

import org.controlsfx.control.NotificationPane;
import org.controlsfx.validation.ValidationSupport;

/**
 * Form for recording an employee's academic qualifications. The qualifications table and the add
 * button are not wired to any data yet.
 */
public class AcademicQualificationsController implements Initializable {

    private User user; private Employee myEmployee;

    @FXML
    private ComboBox<Employee> employee;

    @FXML
    private TableView<?> allQualifications;

    @FXML
    private TableColumn<?, ?> colCerification;

    @FXML
    private TableColumn<?, ?> colInstitution;

    @FXML
    private TableColumn<?, ?> colFrom;

    @FXML
    private TableColumn<?, ?> colTo;

    @FXML
    private TableColumn<?, ?> colCredit;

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
        // The employee list loads here, not in initialize, because the FXML loader calls
        // initialize before any caller can pass a user. The params map is passed empty.
        this.user = user; Map<String, Object> params = new LinkedHashMap<>();
        employee.setItems(new Employee().getAllEmployees(params, getUser()));
    }

    public Employee getMyEmployee() {
        return myEmployee;
    }

    public void setMyEmployee(Employee myEmployee) {
        this.myEmployee = myEmployee;
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {

                ValidationSupport validationSupport = new ValidationSupport();
// todo: add validations here

        addQualification.setOnAction(e->{

        });

    }
}
