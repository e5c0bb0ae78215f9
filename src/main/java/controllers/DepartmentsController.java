/*
 * Drives a two-table department screen: the upper table lists the departments fetched for the
 * current user, and the lower table lists the employees of the selected department, or of the
 * first row when nothing is selected. setUser must be called after FXML loading, because it stores
 * the user and only then fills both tables; every fetch is passed that user. Adding a department
 * sends its name to the server, shows the server's message in the notification pane and reloads
 * the department list on success. Selecting a different department reloads the employee table.
 */
package controllers;

import classes.Config;
import classes.Department;
import classes.Employee;
import classes.JsonResponses;
import classes.User;

import com.google.gson.Gson;
import com.jfoenix.controls.JFXButton;

import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextInputDialog;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.StackPane;

import org.controlsfx.control.MaskerPane;
import org.controlsfx.control.NotificationPane;

public class DepartmentsController implements Initializable {
    /**
     * Session user passed to every data fetch; initialize loads no data, so nothing is fetched
     * until setUser supplies it.
     */
    private User user;
    @FXML
    Label departmentLabel;
    @FXML
    private JFXButton addDepartment;
    @FXML
    NotificationPane notificationPane;
    @FXML
    StackPane holder;
    @FXML
    private JFXButton delete;
    @FXML
    private JFXButton refresh;
    @FXML
    private JFXButton allDepartmentsReport;
    @FXML
    private TableView<Department> allDepartments;
    @FXML
    private TableColumn departmentCode;
    @FXML
    private TableColumn departmentName;
    @FXML
    private TableColumn hod;
    @FXML
    private MaskerPane masker1;
    @FXML
    private TableView<Employee> employeesInDepartment;
    @FXML
    private TableColumn employeeNo;
    @FXML
    private TableColumn employeeName;
    @FXML
    private TableColumn employeePhone;
    @FXML
    private MaskerPane masker2;
    public User getUser() {
        return user;
    }

    /**
     * loadEmployeesInDepartment defers its work with Platform.runLater, so it runs after
     * loadDepartments has set the department list it picks from.
     */
    public void setUser(User user) {
        this.user = user;
        loadDepartments();
        loadEmployeesInDepartment();
    }
    /**
     * Initializes the controller class.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Wraps the holder layout in the notification pane so messages appear over the whole
        // screen, with a close button and the dark style class.
        notificationPane.setContent(holder);
        notificationPane.showFromTopProperty();
        notificationPane.setCloseButtonVisible(true);
        notificationPane.getStyleClass().add("dark");

        // The prompt is prefilled with placeholder text; cancelling yields an empty Optional and
        // nothing is sent, while confirming without editing submits the prefilled text itself.
        addDepartment.setOnAction((ActionEvent event) -> {
            TextInputDialog alert = new TextInputDialog("Department Name");
            alert.setHeaderText(null);
            alert.setTitle("Add Department");    
            alert.setContentText("Add a New Department");
            Optional<String> result = alert.showAndWait();
            result.ifPresent((name) -> {
                addDepartment(name);
            });
        });

        // The strings are property names resolved on Department and Employee (for example a
        // getCode getter for "code"); if a name no longer matches, that column shows empty cells
        // without any error.
        departmentCode.setCellValueFactory(new PropertyValueFactory("code"));
        departmentName.setCellValueFactory(new PropertyValueFactory("departmentName"));
        hod.setCellValueFactory(new PropertyValueFactory("hod"));    
        employeeNo.setCellValueFactory(new PropertyValueFactory("employeeNumber"));  
        employeeName.setCellValueFactory(new PropertyValueFactory("fullName"));  
        employeePhone.setCellValueFactory(new PropertyValueFactory("phoneNumber"));
        
        // Only non-null selections trigger a reload, so when the selection is cleared the employee
        // table keeps its current rows.
        allDepartments.getSelectionModel().selectedItemProperty().addListener(
            (ObservableValue<? extends Department> obs, Department oldSelection, Department newSelection) -> {
                if (newSelection != null) {
                    loadEmployeesInDepartment();
                }
        });
        refresh.setOnAction((event) -> {
            loadDepartments();
        });
    }
    /**
     * Replaces the whole list with a fresh fetch for the current user; the masker is shown and
     * hidden around the call on the same thread.
     */
    public void loadDepartments(){
        masker1.setVisible(true);
        allDepartments.setItems(new Department().getAllDepartments(getUser()));
        masker1.setVisible(false);
    }  
    /**
     * Sends the single name field to the create endpoint and expects JSON with a status flag and
     * message; a false status keeps the list and shows the server's message with a cross icon,
     * while any exception, including a null or unparsable response, shows a generic error.
     */
    public void addDepartment(String departmentName) {
        notificationPane.setText("Adding Department. Please wait....");
        notificationPane.setGraphic(new ProgressIndicator());
        notificationPane.show();
        try {
            Map<String, Object> params = new LinkedHashMap<>();
            params.put("departmentName", departmentName);
            String response = Config.loadDataFromPhp("mastercreate?type=department",params,getUser());
            Gson g = new Gson();
            JsonResponses js = g.fromJson(response, JsonResponses.class);
            if(js.isStatus()){
                loadDepartments();
                notificationPane.setText(js.getMessage());
                notificationPane.setGraphic(Config.getCheckIcon());
                notificationPane.show();
            }else{
                notificationPane.setText(js.getMessage());
                notificationPane.setGraphic(Config.getTimesIcon());
                notificationPane.show();
            }
        } catch (Exception u) {
            notificationPane.setText("We experienced an error while adding the department. Please try again later. ");
            notificationPane.setGraphic(Config.getBanIcon());
            notificationPane.show();
        }
    }
    /**
     * Chooses the department to show: the selected row if there is one, otherwise the first row;
     * the bare getCode call exists only to throw on a null selection and so trigger the fallback.
     */
    public void loadEmployeesInDepartment(){
        Platform.runLater(() ->{
            masker2.setVisible(true);
            Map<String,Object> filters = new LinkedHashMap<>();
            Department department = new Department();
            try {
                department = allDepartments.getSelectionModel().getSelectedItem();
                department.getCode();
            } catch (Exception y) {
                try {
                    // With an empty table this also throws. The department then stays null, the
                    // next block fails, and the label and employee table are cleared without an
                    // error.
                    department = allDepartments.getItems().get(0);
                } catch (Exception e) {}
            }
            try {
                // The department code is the only filter sent; any failure here, including a null
                // department, lands in the catch below.
                filters.put("department", department.getCode());
                departmentLabel.setText("Employees In The " + department.getDepartmentName()+" Department");
                employeesInDepartment.setItems(new Employee().getAllEmployees(filters, getUser()));
            } catch (Exception e) {
                departmentLabel.setText("");
                if (employeesInDepartment.getItems() != null) {
                    employeesInDepartment.getItems().clear();
                }
                // No department at all (an empty list) is not an error.
                if (department != null) {
                    notificationPane.setText("We experienced an error while loading the employees. Please try again later. ");
                    notificationPane.setGraphic(Config.getBanIcon());
                    notificationPane.show();
                }
            }
            masker2.setVisible(false);
        });
    }
}
