/*
 * Posts a leave-day adjustment for an employee to "mastercreate?type=adjustleavedays". setUser
 * stores the acting user and fills the employee list for that user. The post handler checks the
 * employee, the description and a non-zero number of days, and shows all failures together. On
 * success the server's message goes to GeneralListController's shared publicNotificationPane and
 * this window closes; otherwise the reply appears on this window's own pane.
 */
package controllers;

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

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.controlsfx.control.NotificationPane;
import org.controlsfx.validation.ValidationSupport;
import org.controlsfx.validation.Validator;

public class AdjustLeaveDaysController implements Initializable {

    private User user;

    @FXML
    private NotificationPane notificationPane;
    @FXML
    private VBox notificationHolder;
    @FXML
    private ComboBox<Employee> employee;
    @FXML
    private JFXButton searchEmployee;
    @FXML
    private TextField noOfDays;
    @FXML
    private TextField description;
    @FXML
    private Button post;

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
        employee.setItems(new Employee().getAllEmployees(getUser()));
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {

        // The Config helper prepares the pane around notificationHolder, and the field is replaced
        // by the pane it returns.
        notificationPane = new Config().setUpNotificationPane(notificationPane, notificationHolder);

        ValidationSupport vs = new ValidationSupport();
        vs.registerValidator(employee, Validator.createEmptyValidator("Required"));
        vs.registerValidator(description, Validator.createEmptyValidator("Required"));
        vs.registerValidator(noOfDays, Validator.createEmptyValidator("Required"));

        // The field returned by setDoubleTextField replaces the injected one, so later reads use
        // it.
        noOfDays = new Config().setDoubleTextField(noOfDays);

        // The selection dialog returns JSON that is parsed into an Employee and set as the value;
        // any exception leaves the current choice unchanged.
        searchEmployee.setOnAction(e->{
            try{
                String response = new Config().getObjectFromSelection("employee",getUser());
                Employee selected = new Gson().fromJson(response, Employee.class);
                String employeeNo = selected.getEmployeeNumber();
                employee.setValue(selected);
            }catch (Exception e1){

            }
        });

        post.setOnAction(e->{
            try{

                String message = "";
                boolean error = false;
                String employeeNo = "";
                String tDescription = "";
                double tDays = 0;

                try{
                    // With no employee chosen, getValue() is null and the call throws, which
                    // reports the missing employee.
                    employeeNo = employee.getValue().getEmployeeNumber();
                }catch (Exception yu){
                    error = true;
                    message = "Please select the employee";
                }

                try{
                    tDescription = description.getText().trim();
                    // An empty description is thrown on purpose so the shared catch reports it.
                    if (tDescription.length()==0){
                        throw new Exception();
                    }
                }catch (Exception u){
                    error = true;
                    message = message + (message.length()>0?"\n":"");
                    message = message + "Please enter the adjustment description";
                }

                try{
                    // Zero and unparsable text are rejected, while negatives pass: "-2" is
                    // accepted, but "0", "0.0" and "abc" give the days message.
                    tDays = Double.parseDouble(noOfDays.getText().trim());
                    if (tDays==0){
                        throw new Exception();
                    }
                }catch (Exception u){
                    error = true;
                    message = message + (message.length()>0?"\n":"");
                    message = message + "Please enter a valid number of days";
                }

                if (error){
                    notificationPane.setText(message);
                    notificationPane.setGraphic(Config.getTimesIcon());
                    notificationPane.show();
                }else{

                    Map<String, Object> params = new LinkedHashMap<>();
                    params.put("employeeNo",employeeNo);
                    params.put("description",tDescription);
                    params.put("days",tDays);

                    String response = Config.loadDataFromPhp("mastercreate?type=adjustleavedays",
                            params, getUser());
                    System.out.println(response);

                    JsonResponses jr = new Gson().fromJson(response, JsonResponses.class);

                    // On success the window closes, so the message is shown on
                    // GeneralListController's static pane, which stays visible.
                    if (jr.isStatus()){
                        GeneralListController.publicNotificationPane.setText(jr.getMessage());
                        GeneralListController.publicNotificationPane.setGraphic(jr.getIconFromStatus());
                        GeneralListController.publicNotificationPane.show();
                        Stage stage = (Stage) post.getScene().getWindow();
                        stage.close();
                    }else{
                        notificationPane.setText(jr.getMessage());
                        notificationPane.setGraphic(jr.getIconFromStatus());
                        notificationPane.show();
                    }

                }

            }catch (Exception y){
                // Catches exceptions from sending or parsing the reply, shows a generic message
                // and prints the trace.
                notificationPane.setText("We experienced an error while processing your request.");
                notificationPane.setGraphic(Config.getBanIcon());
                notificationPane.show();
                y.printStackTrace();
            }
        });

    }
}
