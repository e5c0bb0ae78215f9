/*
 * Assigns allowances or deductions to an employee: the user picks the employee, the item, a
 * calculation method, an amount or rate and dates, then saves, and the employee's current entries
 * are listed below. The caller should set caretaker, then user, then type, then employee. setUser
 * filters the employee list by the caretaker flag, setType chooses the labels and which item list
 * to fetch, and setEmployee shows the type in its heading and loads that type's entries. Saving
 * checks every field, collects the problems into one message, posts the values with
 * Config.loadDataFromPhp, shows the JSON reply in the notification pane and reloads the entries on
 * success.
 */
package controllers;

import classes.AllowanceDeductionMatrix;
import classes.AllowancesDeductions;
import classes.Config;
import classes.Employee;
import classes.JsonResponses;
import classes.User;

import com.google.gson.Gson;

import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.controlsfx.control.MaskerPane;
import org.controlsfx.control.NotificationPane;
import org.controlsfx.validation.ValidationSupport;
import org.controlsfx.validation.Validator;

/**
 * FXML Controller class
 *
 */
public class AllocateAllowanceDeduction implements Initializable {

    /**
     * Sent as 1 or 0 in the employee query made by setUser, so it must be set before that call.
     */
    private boolean caretaker;
    private User user;
    /**
     * setType compares it case-insensitively with "Earning" and loadAllowancesDeductions with
     * "Deduction"; it is also sent with each save and used when fetching entries.
     */
    private String type;
    private Employee employee;
    @FXML
    private NotificationPane notificationPane;
    /**
     * Static handles that let other code reach this screen's notification pane and entries table;
     * initialize replaces these placeholders with the injected controls, so the most recently
     * loaded screen takes them over.
     */
    public static NotificationPane publicNotificationPane = new NotificationPane();
    public static TableView<AllowanceDeductionMatrix> publicTable = new TableView();
    @FXML
    private VBox notificationHolder;
    @FXML
    private Label employeeName;

    @FXML
    private ComboBox<Employee> employees;
    @FXML
    private Label addAllowancesDeductionLabel, allowanceDeductionLabel;
    @FXML
    private ComboBox<AllowancesDeductions> allowanceDeduction;
    @FXML
    private ComboBox<String> calculationMethod;
    @FXML
    private TextField amountRate;
    @FXML
    private DatePicker startDate, endDate;
    @FXML
    private CheckBox disabled;
    @FXML
    private Button reset, addAllowance;

    @FXML
    private TableView<AllowanceDeductionMatrix> allEntries;
    @FXML
    private TableColumn ColAllowanceDeduction, colCalculationMethod, colAmountRate, colStartDate, colEndDate, colDisabled,
            colDelete;

    @FXML
    private MaskerPane masker;
    @FXML
    private Button close;

    /**
     * @return the caretaker
     */
    public boolean isCaretaker() {
        return caretaker;
    }

    /**
     * @param caretaker the caretaker to set
     */
    public void setCaretaker(boolean caretaker) {
        this.caretaker = caretaker;
    }

    /**
     * @return the user
     */
    public User getUser() {
        return user;
    }

    /**
     * @param user the user to set
     */
    public void setUser(User user) {
        this.user = user;
        // LinkedHashMap keeps the parameters in insertion order; exited 0 and the caretaker flag
        // as 1 or 0 filter the employees the combo box offers.
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("exited", 0);
        params.put("caretaker", isCaretaker() ? 1 : 0);
        employees.setItems(new Employee().getAllEmployees(params, getUser()));
    }

    /**
     * @return the employee
     */
    public Employee getEmployee() {
        return employee;
    }

    /**
     * @param employee the employee to set
     */
    public void setEmployee(Employee employee) {
        this.employee = employee;
        String myType = getType();
        // Throws if employee is null. With type "Earning" and employee number E01, the heading
        // reads "Earning for Employee No: E01 Name: " followed by the full name.
        employeeName.setText(myType + " for Employee No: " + employee.getEmployeeNumber() + " Name: " + employee.getFullName());
        // If this changes the combo box value, the combo box's action handler runs and calls back
        // here with the same employee; that second setValue changes nothing, so the cycle stops
        // there.
        employees.setValue(employee);
        // Fetches with the user field passed in and the type set so far.
        generateEntries(getUser());
    }

    /**
     * @return the type
     */
    public String getType() {
        return type;
    }

    /**
     * @param type the type to set
     */
    public void setType(String type) {
        this.type = type;
        // Only "Earning", in any letter case, gets allowance wording; any other type gets
        // deduction wording.
        if (type.equalsIgnoreCase("Earning")) {
            addAllowancesDeductionLabel.setText("Allowance");
            allowanceDeduction.setPromptText("Select Allowance");
            addAllowancesDeductionLabel.setText("Add Allowances");
            addAllowance.setText("Save Allowance");
            ColAllowanceDeduction.setText("Allowance");
            allowanceDeductionLabel.setText("Allowance");
        } else {
            addAllowancesDeductionLabel.setText("Deduction");
            allowanceDeduction.setPromptText("Select Deduction");
            addAllowancesDeductionLabel.setText("Add Deductions");
            addAllowance.setText("Save Deduction");
            ColAllowanceDeduction.setText("Deduction");
            allowanceDeductionLabel.setText("Deduction");
        }
        // Deferred with runLater, so the user must be set before that runnable runs; the fetch
        // itself then runs on the FX thread.
        Platform.runLater(() -> {
            loadAllowancesDeductions();
        });
    }

    /**
     * Initializes the controller class.
     *
     * @param location
     * @param resources
     */
    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // The static copies are taken before notificationPane is reassigned below, so they point
        // at the injected pane.
        publicNotificationPane = notificationPane;
        publicTable = allEntries;

        startDate.setValue(Config.getCurrentLocaldate());

        // Config returns the field to use, and it replaces the injected reference; the rest of the
        // controller reads amountRate after this line.
        amountRate = new Config().setDoubleTextField(amountRate);

        ObservableList<String> allMethods = FXCollections.observableArrayList();
        allMethods.add("Fixed Amount");
        // The save handler compares against this exact text to apply the 100 percent cap.
        allMethods.add("Percentage of Basic Salary");
        calculationMethod.setItems(allMethods);

        //Set up Notification Pane
        notificationPane = new Config().setUpNotificationPane(notificationPane, notificationHolder);

        employees.setOnAction((event) -> {
            generateEntries(getUser());
            setEmployee(employees.getValue());
        });

        close.setOnAction((event) -> {
            Stage stage = (Stage) close.getScene().getWindow();
            stage.close();
        });

        // These validators only mark empty controls in the UI; the save handler makes its own
        // checks and does not consult them.
        ValidationSupport vs = new ValidationSupport();
        vs.registerValidator(allowanceDeduction, Validator.createEmptyValidator("Required"));
        vs.registerValidator(calculationMethod, Validator.createEmptyValidator("Required"));
        vs.registerValidator(amountRate, Validator.createEmptyValidator("Required"));
        vs.registerValidator(startDate, Validator.createEmptyValidator("Required"));

        reset.setOnAction((event) -> {
            clear();
        });

        ColAllowanceDeduction.setCellValueFactory(new PropertyValueFactory<>("allowanceDeduction"));
        colCalculationMethod.setCellValueFactory(new PropertyValueFactory<>("calculationMethod"));
        colAmountRate.setCellValueFactory(new PropertyValueFactory<>("amountRateString"));
        colStartDate.setCellValueFactory(new PropertyValueFactory<>("startDate"));
        colEndDate.setCellValueFactory(new PropertyValueFactory<>("endDate"));
        colDisabled.setCellValueFactory(new PropertyValueFactory<>("disabledCheck"));
        colDelete.setCellValueFactory(new PropertyValueFactory<>("delete"));

        addAllowance.setOnAction((event) -> {
            String tEmployeeNo = "";
            String tCode = "";
            String tCalculationMethod = "";
            double tAmountRate = 0;
            String tStartDate = "";
            String tEndDate = "";
            int tDisabled = disabled.isSelected() ? 1 : 0;

            boolean error = false;
            String message = "";

            String myType = getType();

            //Check for Employee No
            try {
                tEmployeeNo = employees.getValue().getEmployeeNumber().trim();
                if (tEmployeeNo.length() < 1) {
                    throw new Exception();
                }
            } catch (Exception t) {
                error = true;
                message = "Please select the employee being assigned the " + myType;
            }

            //Check Allowance/Deduction
            try {
                tCode = allowanceDeduction.getValue().getCode().trim();
                if (tCode.length() < 1) {
                    throw new Exception();
                }
            } catch (Exception y) {
                error = true;
                // Each failed check appends its line, adding a newline only when text is already
                // present; with no employee, no item and type Earning, the message is "Please
                // select the employee being assigned the Earning" and then "Please select the
                // Earning" on the next line.
                message += (message.length() > 0 ? "\n" : "");
                message += "Please select the " + myType;
            }

            //Check for Calculation Method
            try {
                tCalculationMethod = calculationMethod.getValue().trim();
                if (tCalculationMethod.length() < 1) {
                    throw new Exception();
                }
            } catch (Exception y) {
                error = true;
                message += (message.length() > 0 ? "\n" : "");
                message += "Please select the calculation method of the " + myType;
            }

            //Check for Amount/Rate
            try {
                // Empty or non-numeric text throws NumberFormatException and gets the amount
                // message. The cap applies only to the percentage method: 120 is refused and 100
                // passes. With no method chosen, tCalculationMethod stays empty and the cap is not
                // checked.
                tAmountRate = Double.parseDouble(amountRate.getText().trim());
                if (tCalculationMethod.equalsIgnoreCase("Percentage of Basic Salary")) {
                    if (tAmountRate > 100) {
                        error = true;
                        message += (message.length() > 0 ? "\n" : "");
                        message += "Percentage rate cannot be greater than 100 ";
                    }
                }
            } catch (Exception y) {
                error = true;
                message += (message.length() > 0 ? "\n" : "");
                message += "Please enter a valid amount/Rate of the " + myType;
            }

            //Check for Start Date
            try {
                // Any exception from converting the chosen start date is reported as a missing
                // start date.
                tStartDate = Config.localDateToString(startDate.getValue());
            } catch (Exception u) {
                error = true;
                message += (message.length() > 0 ? "\n" : "");
                message += "Please select the start date of the " + myType;
            }
            //Check for End Date
            try {
                // The end date is optional: an exception or an empty string leaves tEndDate null,
                // so the request carries null and not an empty value.
                tEndDate = Config.localDateToString(endDate.getValue());
                if (tEndDate.length() < 1) {
                    throw new Exception();
                }
            } catch (Exception u) {
                tEndDate = null;
            }

            if (error) {
                notificationPane.setText(message);
                notificationPane.setGraphic(Config.getTimesIcon());
                notificationPane.show();
            } else {
                try {
                    //Process data
                    Map<String, Object> params = new LinkedHashMap<>();
                    params.put("employeeNo", tEmployeeNo);
                    params.put("code", tCode);
                    params.put("calculationMethod", tCalculationMethod);
                    params.put("amountRate", tAmountRate);
                    params.put("startDate", tStartDate);
                    params.put("endDate", tEndDate);
                    params.put("disabled", tDisabled);
                    params.put("type", myType);

                    // The reply is parsed as a JsonResponses, whose message and status icon are
                    // shown whatever the status.
                    String response = Config.loadDataFromPhp("mastercreate?type=allowancedeductionmatrix", params, getUser());
                    System.out.println(response);

                    JsonResponses jr = new Gson().fromJson(response, JsonResponses.class);
                    notificationPane.setText(jr.getMessage());
                    notificationPane.setGraphic(jr.getIconFromStatus());
                    notificationPane.show();

                    // Only a successful status clears the form and reloads the table, so a refused
                    // entry stays on the form for correction.
                    if (jr.isStatus()) {
                        clear();
                        generateEntries(getUser());
                    }

                } catch (Exception y) {
                    // Any exception while sending the request, parsing the reply or reading it
                    // ends here with a generic message.
                    notificationPane.setText("We encountered an error while processing your request. Please try again later");
                    notificationPane.setGraphic(Config.getBanIcon());
                    notificationPane.show();
                }
            }
        });

    }

    /**
     * Loads the matrix for the type as it is at call time and for the employee now selected in the
     * combo box, using the given user; the fetch runs inside a Task on a daemon thread, and each
     * UI change goes back through runLater.
     */
    public void generateEntries(User user) {
        String myType = getType();
        try {
            Task task1 = new Task<Void>() {
                @Override
                public Void call() {
                    Platform.runLater(() -> {
                        masker.setVisible(true);
                    });
                    // Reads the combo box from the background thread; with no employee selected,
                    // this throws inside the Task.
                    ObservableList<AllowanceDeductionMatrix> myEntries = new AllowanceDeductionMatrix().getMatrix(myType, 
                            employees.getValue().getEmployeeNumber(),user);
                    Platform.runLater(() -> allEntries.setItems(myEntries));
                    Platform.runLater(() -> {
                        masker.setVisible(false);
                    });
                    return null;
                }
            };
            Thread backgroundThread = new Thread(task1);
            backgroundThread.setDaemon(true);
            backgroundThread.start();

            Thread thread1 = new Thread(task1);
            thread1.setDaemon(true);
            thread1.start();

        } catch (Exception y) {
            // Catches only failures while the task and threads are created and started; an
            // exception thrown inside call is captured by the Task and is not reported here.
            notificationPane.setText("We encountered an error while loading the " + myType + ". Please try again later.");
            notificationPane.setGraphic(Config.getBanIcon());
            notificationPane.show();
        }
    }

    /**
     * Resets the input fields for a new entry but keeps the selected employee and the entries
     * table; the start date goes back to today, as in initialize.
     */
    public void clear() {
        allowanceDeduction.setValue(null);
        calculationMethod.setValue(null);
        amountRate.setText(null);
        startDate.setValue(Config.getCurrentLocaldate());
        endDate.setValue(null);
        disabled.setSelected(false);
    }

    public void loadAllowancesDeductions() {
        try {
            String url = "masterfetch?type=payrollallowance";
            // Only "Deduction", in any letter case, switches to deductions; every other type loads
            // allowances.
            if (getType().equalsIgnoreCase("Deduction")) {
                url = "masterfetch?type=payrolldeduction";
            }
            Map<String, Object> params = new LinkedHashMap<>();
            String response = Config.loadDataFromPhp(url, params, getUser());
            // The reply must be a JSON array; if the request or parsing fails, the error is
            // printed and the combo box keeps its previous items.
            ObservableList<AllowancesDeductions> allDed = FXCollections.observableArrayList(
                    new Gson().fromJson(response, AllowancesDeductions[].class));
            allowanceDeduction.setItems(allDed);
        } catch (Exception y) {
            y.printStackTrace();
        }
    }

}
