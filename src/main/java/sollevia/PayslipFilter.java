/*
 * Dialog controller that produces one employee's payslip for a chosen month and year, either shown
 * as a report or saved as a PDF and emailed. setUser fills the employee list, sorted by full name,
 * and the year list. initialize fills the months, wires required-field validators and attaches a
 * notification pane to holder. The caretaker flag decides which kind of record chooseEmployee
 * offers. Both generate and sendViaEmail read the three combo boxes, collect missing selections
 * into one notification message, and only then pass employeeNo, month and year to Config before
 * closing the window.
 */
package sollevia;

import classes.Config;
import classes.Employee;
import classes.Month;
import classes.User;
import classes.Year;

import com.google.gson.Gson;

import java.net.URL;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.controlsfx.control.NotificationPane;
import org.controlsfx.validation.ValidationSupport;
import org.controlsfx.validation.Validator;

public class PayslipFilter implements Initializable {
    
    /**
     * Used only to pick "caretaker" or "employee" as the selection type in chooseEmployee.
     */
    private boolean caretaker;    
    private User user;
    
    private Employee myEmployee;       

    @FXML
    private ComboBox<Employee> employee;

    @FXML
    private ComboBox<Year> year;

    @FXML
    private Button generate;

    @FXML
    private Button sendViaEmail;

    @FXML
    private Button chooseEmployee;

    @FXML
    private ComboBox<Month> month;

    @FXML
    private NotificationPane notificationPane;

    @FXML
    private VBox holder;
    
    public boolean isCaretaker() {
        return caretaker;
    }
    
    public void setCaretaker(boolean caretaker) {
        this.caretaker = caretaker;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
        ObservableList<Employee> allEmployees = new Employee().getAllEmployees(getUser());
        // Comparator.comparing uses the natural order of getFullName, so every employee needs a
        // non-null full name for the sort to succeed.
        allEmployees.sort(Comparator.comparing(Employee::getFullName));        
        employee.setItems(allEmployees);
        year.setItems(new Year().getAllYears(getUser()));
    }

    public Employee getMyEmployee() {
        return myEmployee;
    }

    public void setMyEmployee(Employee myEmployee) {
        this.myEmployee = myEmployee;
        // Selecting the employee in the box is what matters, since both handlers read
        // employee.getValue() and not myEmployee.
        employee.setValue(myEmployee);
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // The field is reassigned to the pane that setUpNotificationPane returns, and the handlers
        // below show their errors on that pane.
        notificationPane = new Config().setUpNotificationPane(notificationPane, holder);
        month.setItems(new Month().getAllMonths());
        ValidationSupport vs = new ValidationSupport();
        vs.registerValidator(employee, Validator.createEmptyValidator("Required"));
        vs.registerValidator(month, Validator.createEmptyValidator("Required"));
        vs.registerValidator(year, Validator.createEmptyValidator("Required"));
        chooseEmployee.setOnAction(e->{
            try {
                String tEmp = new Config().getObjectFromSelection(isCaretaker() ? "caretaker" : "employee", getUser());
                // The selection arrives as a JSON string and Gson maps it onto Employee; if
                // fetching or parsing throws, the combo box keeps its current value.
                Employee selected = new Gson().fromJson(tEmp, Employee.class);
                employee.setValue(selected);
            } catch (Exception u) {
                
            }
        
        });
        generate.setOnAction(e -> {
            boolean error = false;
            String message = "";
            String employeeNo = "";
            int monthCode = 0;
            int yearCode = 0;
            try {
                // This message is always the first one, so it needs no leading newline.
                employeeNo = employee.getValue().getEmployeeNumber();
            } catch (Exception y) {
                error = true;
                message += "Please select the employee";
            }
            try {
                monthCode = month.getValue().getCode();
            } catch (Exception y) {
                error = true;
                message += (message.length() > 0 ? "\n" : "");
                message += "Please select the month";
            }
            try {
                yearCode = year.getValue().getYear();
            } catch (Exception y) {
                error = true;
                message += (message.length() > 0 ? "\n" : "");
                message += "Please select the year";
            }
            // Errors go to the notification pane and the dialog stays open so the user can correct
            // the selection.
            if (error) {
                notificationPane.setText(message);
                notificationPane.setGraphic(Config.getTimesIcon());
                notificationPane.show();
            } else {
                Map<String, Object> params = new LinkedHashMap<>();
                params.put("employeeNo", employeeNo);
                params.put("month", monthCode);
                params.put("year", yearCode);
                Map<String, Object> reportVariables = new LinkedHashMap<>();
                reportVariables.put("employerName", Config.saccoName);
                // The period label is the month name, a space and the year.
                reportVariables.put("payrollperiod", month.getValue().getMonthName() + " " + year.getValue().getYear());
                new Config().getReport("Payslip", "masterfetch?type=payslip", params, "payslip.jasper", reportVariables, getUser());
                Stage stage = (Stage) generate.getScene().getWindow();
                stage.close();
            }
        });
        
        sendViaEmail.setOnAction(e -> {
            boolean error = false;
            String message = "";
            String employeeNo = "";
            int monthCode = 0;
            int yearCode = 0;
            try {
                // Here a missing employee is not reported; it only leaves employeeNo empty, which
                // the else-if below then skips.
                employeeNo = employee.getValue().getEmployeeNumber();
            } catch (Exception y) {
                
            }
            try {
                monthCode = month.getValue().getCode();
            } catch (Exception y) {
                error = true;
                message += (message.length() > 0 ? "\n" : "");
                message += "Please select the month";
            }
            try {
                yearCode = year.getValue().getYear();
            } catch (Exception y) {
                error = true;
                message += (message.length() > 0 ? "\n" : "");
                message += "Please select the year";
            }
            if (error) {
                notificationPane.setText(message);
                notificationPane.setGraphic(Config.getTimesIcon());
                notificationPane.show();
            } else if(employeeNo.length() > 0){
                Map<String, Object> params = new LinkedHashMap<>();
                params.put("employeeNo", employeeNo);
                params.put("month", monthCode);
                params.put("year", yearCode);
                Map<String, Object> reportVariables = new LinkedHashMap<>();
                reportVariables.put("employerName", Config.saccoName);
                reportVariables.put("payrollperiod", month.getValue().getMonthName() + " " + year.getValue().getYear());
                // The PDF is saved as <employeeNo>.pdf, for example "E102.pdf". It is then
                // attached from the report URL under that same name and delivered as Payslip.pdf.
                // The dialog keeps answering while the PDF is made, so Send is disabled until it closes.
                sendViaEmail.setDisable(true);
                // Uses the same parameters as generate, but the report is saved under employeeNo
                // plus ".pdf" instead of being shown.
                new Config().saveReportAsPDF("Payslip", "masterfetch?type=payslip", params, "payslip.jasper", reportVariables, getUser(),employeeNo+".pdf");
                // The greeting uses the employee's full name, then gives the period as the month
                // name and yearCode.
                String emailBody = "Dear "+employee.getValue().getFullName()+", <br\\> Please find attached your payslip for the period "+month.getValue().getMonthName()+" "+yearCode;
                Config.sendEmail(employee.getValue().getEmail(),"Payslip",emailBody,Config.getReportURL()+employeeNo+".pdf","Payslip.pdf");
                // The window is found through the generate button's scene, which belongs to this
                // same dialog.
                Stage stage = (Stage) generate.getScene().getWindow();
                stage.close();
            }
        });
    }
    
}
