/*
 * Shows payroll employees in a table and opens modal windows to edit an employee, allocate
 * earnings or deductions, or generate payslips and master rolls. Employees are fetched by
 * loadEmployees on a background thread, which setUser starts and which runs again after refresh,
 * clear filter, or closing the edit window. Each fetch fills the table and replaces myEmployees,
 * the unfiltered list that the search bar filters. The caretaker flag and user are passed on to
 * each child controller and to the employee query.
 */
package controllers;

import classes.Employee;
import classes.User;

import com.jfoenix.controls.JFXButton;

import sollevia.MasterRollFilter;
import sollevia.PayslipFilter;

import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import org.controlsfx.control.MaskerPane;

public class PayrollEmployeesController implements Initializable {

    /**
     * Caretaker flag, sent as 1 or 0 under the "caretaker" query parameter and passed to every
     * child controller; set it before setUser so the load that setUser starts already uses it.
     */
    private boolean careteker;
    private User user;

    public boolean isCareteker() {
        return careteker;
    }

    public void setCareteker(boolean careteker) {
        this.careteker = careteker;
    }

    public User getUser() {
        return user;
    }

    /**
     * Setting the user starts a load at once, because loadEmployees reads getUser() on its
     * background thread to run the query.
     */
    public void setUser(User user) {
        this.user = user;
        loadEmployees();
    }

    /**
     * Unfiltered list from the last load; the search listener filters from this list, so filtering
     * never loses rows that a previous search hid from the table.
     */
    ObservableList<Employee> myEmployees = FXCollections.observableArrayList();

    @FXML
    private JFXButton earnings;

    @FXML
    private JFXButton deductions;

    @FXML
    private JFXButton processPayroll;

    @FXML
    private JFXButton refresh;

    @FXML
    private JFXButton edit;

    @FXML
    private JFXButton sendPayslips;
    @FXML
    private JFXButton masterRoll;

    @FXML
    private JFXButton payslip;

    @FXML
    private JFXButton p9;

    @FXML
    private TableView<Employee> allEmployees;

    @FXML
    private TableColumn employeeNumber;

    @FXML
    private TableColumn employeeName;

    @FXML
    private TableColumn basicSalary;


    @FXML
    private TableColumn employeePhone;

    @FXML
    private TableColumn employeeProperty;

    @FXML
    private TableColumn employeeEmail;
    @FXML
    private TableColumn jobTitle;

    @FXML
    private MaskerPane masker;

    @FXML
    private TextField searchBar;

    @FXML
    private JFXButton clearFilter;

    @FXML
    void onEnter(ActionEvent event) {

    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // Edits the selected employee only if it has a non-empty employee number; with no
        // selection, calling equals on the null item throws NullPointerException, which the empty
        // catch absorbs, so nothing opens.
        edit.setOnAction(event -> {
            try{

                Employee employee = allEmployees.getSelectionModel().getSelectedItem();
                if (!employee.equals(null) && !employee.getEmployeeNumber().equals("")) {
                    editEmployee(employee);
                }

            }catch (NullPointerException e){
            }
        });
        // Opens the shared allowance/deduction screen in deduction mode for the selected employee;
        // with no selection the catch for NullPointerException swallows the failure silently,
        // while any other failure prints its trace and shows an error alert.
        deductions.setOnAction(event -> {
            try {
                Employee employee = allEmployees.getSelectionModel().getSelectedItem();
                // throws a NullPointerException when no employee is selected
                String payItem = employee.getEmployeeNumber();
                FXMLLoader loader = new FXMLLoader();
                VBox itemPane = loader.load(getClass().getResource("/fxml/allocateAllowanceDeduction.fxml").openStream());
                Scene editMember = new Scene(itemPane);
                final Stage stage = new Stage();
                // Escape closes the modal window; the same handler is repeated for each window
                // this class opens.
                editMember.setOnKeyPressed(new EventHandler<KeyEvent>() {
                    @Override
                    public void handle(KeyEvent t) {
                        KeyCode key = t.getCode();
                        if (key == KeyCode.ESCAPE) {
                            stage.close();
                        }
                    }
                });
                stage.setScene(editMember);
                // The controller exists only after load, and it must be configured before
                // showAndWait, which blocks until the window closes.
                AllocateAllowanceDeduction controller = loader.getController();
                controller.setCaretaker(isCareteker());
                controller.setType("Deduction");
                controller.setUser(getUser());
                controller.setEmployee(employee);
                stage.setTitle("Allocate Deductions");
                stage.setResizable(false);
                try{
                    stage.initModality(Modality.APPLICATION_MODAL);
                }catch (Exception e){}
                stage.showAndWait();
            } catch (NullPointerException e) {
            } catch (Exception p) {
                p.printStackTrace();
                Alert alert = new Alert(Alert.AlertType.ERROR);
                alert.setTitle("An error occurred");
                alert.setHeaderText("An error occurred while loading your allocate deductions screen. Please contact support");
                alert.showAndWait();
            }
        });
        // Same screen and flow as deductions, but in "Earning" mode and with a fixed 1167 by 432
        // scene size.
        earnings.setOnAction(event -> {
            try {
                Employee employee = allEmployees.getSelectionModel().getSelectedItem();
                // throws a NullPointerException when no employee is selected
                String payItem = employee.getEmployeeNumber();
                FXMLLoader loader = new FXMLLoader();
                VBox itemPane = loader.load(getClass().getResource("/fxml/allocateAllowanceDeduction.fxml").openStream());
                Scene editMember = new Scene(itemPane,1167.0,432.0);
                final Stage stage = new Stage();
                editMember.setOnKeyPressed(new EventHandler<KeyEvent>() {
                    @Override
                    public void handle(KeyEvent t) {
                        KeyCode key = t.getCode();
                        if (key == KeyCode.ESCAPE) {
                            stage.close();
                        }
                    }
                });
                stage.setScene(editMember);
                AllocateAllowanceDeduction controller = loader.getController();
                controller.setCaretaker(isCareteker());
                controller.setType("Earning");
                controller.setUser(getUser());
                controller.setEmployee(employee);
                stage.setTitle("Allocate Allowances");
                stage.setResizable(false);
                try{
                    stage.initModality(Modality.APPLICATION_MODAL);
                }catch (Exception e){}
                stage.showAndWait();
            } catch (NullPointerException e) {
            } catch (Exception p) {
                p.printStackTrace();
                Alert alert = new Alert(Alert.AlertType.ERROR);
                alert.setTitle("An error occurred");
                alert.setHeaderText("An error occurred while loading your allocate deductions screen. Please contact support");
                alert.showAndWait();
            }
        });
        // A selection is optional here: whatever is selected, possibly null, is handed to the
        // payslip filter, and any exception while doing so is ignored so the filter still opens.
        payslip.setOnAction(event -> {
            try {
                FXMLLoader loader = new FXMLLoader();
                VBox itemPane = loader.load(getClass().getResource("/filtersfxml/payslipfilter.fxml").openStream());
                Scene editMember = new Scene(itemPane);
                final Stage stage = new Stage();
                editMember.setOnKeyPressed(new EventHandler<KeyEvent>() {
                    @Override
                    public void handle(KeyEvent t) {
                        KeyCode key = t.getCode();
                        if (key == KeyCode.ESCAPE) {
                            stage.close();
                        }
                    }
                });
                stage.setScene(editMember);
                PayslipFilter controller = loader.getController();
                controller.setCaretaker(isCareteker());
                controller.setUser(getUser());
                try {
                    Employee emp = allEmployees.getSelectionModel().getSelectedItem();
                    controller.setMyEmployee(emp);
                }catch (Exception e){}
                stage.setTitle("Generate Payslip");
                stage.setResizable(false);
                try{
                    stage.initModality(Modality.APPLICATION_MODAL);
                }catch (Exception e){}
                stage.showAndWait();
            } catch (Exception p) {
                p.printStackTrace();
                Alert alert = new Alert(Alert.AlertType.ERROR);
                alert.setTitle("An error occurred");
                alert.setHeaderText("An error occurred while loading your payslip filter screen. Please contact support");
                alert.showAndWait();
            }
        });
        // Opens the master roll filter, which takes no employee, only the caretaker flag and user.
        masterRoll.setOnAction(event -> {
            try {
                FXMLLoader loader = new FXMLLoader();
                AnchorPane itemPane = loader.load(getClass().getResource("/filtersfxml/masterrollfilter.fxml").openStream());
                MasterRollFilter controller = loader.getController();
                controller.setCaretaker(isCareteker());
                controller.setUser(getUser());
                Scene editMember = new Scene(itemPane);
                final Stage stage = new Stage();
                editMember.setOnKeyPressed(new EventHandler<KeyEvent>() {
                    @Override
                    public void handle(KeyEvent t) {
                        KeyCode key = t.getCode();
                        if (key == KeyCode.ESCAPE) {
                            stage.close();
                        }
                    }
                });
                stage.setScene(editMember);
                stage.setTitle("Generate Master Roll");
                stage.setResizable(false);
                try{
                    stage.initModality(Modality.APPLICATION_MODAL);
                }catch (Exception e){}
                stage.showAndWait();
            } catch (Exception p) {
                p.printStackTrace();
                Alert alert = new Alert(Alert.AlertType.ERROR);
                alert.setTitle("An error occurred");
                alert.setHeaderText("An error occurred while loading your master roll filter screen. Please contact support");
                alert.showAndWait();
            }
        });
        allEmployees.getSelectionModel().selectedItemProperty().addListener((obs, oldSelection, newSelection) -> {
        });
        // PropertyValueFactory reads each cell from the Employee property of that name, for
        // example "fullName" through getFullName, so Employee must expose these getters.
        employeeName.setCellValueFactory(new PropertyValueFactory("fullName"));
        basicSalary.setCellValueFactory(new PropertyValueFactory("basicSalaryString"));
        employeeNumber.setCellValueFactory(new PropertyValueFactory("employeeNumber"));
        employeePhone.setCellValueFactory(new PropertyValueFactory("phoneNumber"));
        employeeProperty.setCellValueFactory(new PropertyValueFactory("property"));
        employeeEmail.setCellValueFactory(new PropertyValueFactory("email"));
        jobTitle.setCellValueFactory(new PropertyValueFactory("jobTitle"));
        refresh.setOnAction(event -> {
            loadEmployees();
        });
        // Clearing the text fires the search listener with an empty string, which matches every
        // employee, and loadEmployees then fetches fresh data.
        clearFilter.setOnAction(event -> {
            searchBar.setText("");
            loadEmployees();
        });

        // Runs on every text change and rebuilds the table from myEmployees, not from the current
        // table items, so deleting characters widens the results again.
        searchBar.textProperty().addListener((observable, oldValue, newValue) -> {
            // Trimmed and lower-cased, and each field is lower-cased below, so matching ignores
            // case and surrounding spaces; typing " ACC " becomes "acc" and matches a job title
            // "Accountant".
            String searchString = newValue.trim().toLowerCase();
            /**
             * Match on employee number, full name, phone number, email address,
             * job title or ID number
             */
            ObservableList<Employee> allEmployeesList = FXCollections.observableArrayList();
            for (int i = 0; i < myEmployees.size(); i++) {
                Employee current = myEmployees.get(i);
                String tEmployeeNo = "";
                String tEmployeeName = "";
                String tEmployeePhone = "";
                String tEmailAddress = "";
                String tJobTitle = "";
                // A field whose getter throws, for example from a null value, stays the empty
                // string and matches only an empty search.
                try {
                    tEmployeeNo = current.getEmployeeNumber().toLowerCase();
                }catch (Exception e){}
                try {
                    tEmployeeName = current.getFullName().toLowerCase();
                }catch (Exception e){}
                try {
                    tEmployeePhone = current.getPhoneNumber().toLowerCase();
                }catch (Exception e){}
                try {
                    tEmailAddress = current.getEmail().toLowerCase();
                }catch (Exception e){}
                try {
                    tJobTitle = current.getJobTitle().toLowerCase();
                }catch (Exception e){}

                // The id is turned into text by concatenation, so a number can be found by any run
                // of its digits; searching "234" matches id 12345.
                String myId = current.getIdNumber()+"";
                // An empty search string is contained in every string, so an empty box shows all
                // employees.
                if (
                        tEmployeeNo.contains(searchString) ||
                                tEmployeeName.contains(searchString) ||
                                tEmployeePhone.contains(searchString) ||
                                tEmailAddress.contains(searchString) ||
                                tJobTitle.contains(searchString) ||
                                myId.contains(searchString)
                        ) {
                    allEmployeesList.add(current);
                }
            }
            // Clears the current table list before the new filtered list replaces it; that list is
            // never myEmployees, so the source list stays intact.
            allEmployees.getItems().removeAll(allEmployees.getItems());
            allEmployees.setItems(allEmployeesList);
        });

        // Each row opens the editor on a double-click; empty rows below the data are ignored.
        allEmployees.setRowFactory(tv -> {
            TableRow<Employee> row = new TableRow<>();
            row.setOnMouseClicked(event -> {
                if (event.getClickCount() == 2 && (!row.isEmpty())) {
                    Employee rowData = row.getItem();
                    // The first click of the double-click has already selected this row, so the
                    // selection model returns the clicked employee.
                    Employee member =  allEmployees.getSelectionModel().getSelectedItem();
                    if (!member.equals(null)) {
                        editEmployee(member);
                    }

                }
            });
            return row;
        });
    }

    /**
     * Runs the query on a background thread and queues the UI updates with Platform.runLater. The
     * runnables run in the order queued: show the masker, set the loaded items, hide the masker.
     */
    public void loadEmployees(){
        // The query runs off the FX thread so the window stays responsive, while every change to
        // controls is posted with Platform.runLater, since controls may only be changed on the FX
        // thread.
        Task task1 = new Task<Void>() {
            @Override public Void call() {
                Platform.runLater(() -> masker.setVisible(true));
                try {
                    Map<String,Object> params = new LinkedHashMap<>();
                    // Requests employees with exited 0, and caretaker 1 when the flag is set,
                    // otherwise 0; the LinkedHashMap keeps the parameters in insertion order.
                    params.put("exited", 0);
                    params.put("caretaker", isCareteker() ? 1 : 0);
                    // Two separate lists are fetched so the table and myEmployees never share one
                    // list; the search listener clears the table's items, and a shared list would
                    // empty the search source too.
                    ObservableList<Employee> tableItems = new Employee().getAllEmployees(params,getUser());
                    ObservableList<Employee> loaded = new Employee().getAllEmployees(params,getUser());
                    Platform.runLater(() -> {
                        allEmployees.setItems(tableItems);
                        // myEmployees is replaced on the FX thread, the same thread the search
                        // listener runs on.
                        myEmployees = loaded;
                    });
                } finally {
                    // Inside finally, so the masker is hidden even when the query throws.
                    Platform.runLater(() -> masker.setVisible(false));
                }
                return null;
            }
        };
        Thread backgroundThread = new Thread(task1);
        // Daemon threads do not keep the JVM running after the application exits.
        backgroundThread.setDaemon(true);
        backgroundThread.start();
        Thread thread1 = new Thread(task1);
        thread1.setDaemon(true);
        thread1.start();
    }

    /**
     * Opens the employee card for the given employee as a modal window, passing it the user and
     * employee. Load failures print a trace and show an alert.
     */
    public void editEmployee(Employee employee){
        try{
            FXMLLoader loader = new FXMLLoader();
            loader.setLocation(getClass().getResource("/fxml/payrollEmployeeCard.fxml"));
            AnchorPane itemPane = loader.load();
            Scene editMember = new Scene(itemPane);
            final Stage stage = new Stage();
            editMember.setOnKeyPressed(new EventHandler<KeyEvent>() {
                @Override
                public void handle(KeyEvent t) {
                    KeyCode key = t.getCode();
                    if (key == KeyCode.ESCAPE) {
                        stage.close();
                    }
                }
            });
            stage.setScene(editMember);
            PayrollEmployeeCardController controller = loader.getController();
            controller.setUser(getUser());
            controller.setEmployee(employee);
            stage.setTitle("Edit Employee");
            stage.setResizable(false);
            try{
                stage.initModality(Modality.APPLICATION_MODAL);
            }catch (Exception e){}
            // Reloads the table when the card closes so edits made there show up; the reload is
            // posted with Platform.runLater, so it runs after the hiding event has finished.
            stage.setOnHiding( new EventHandler<WindowEvent>() {
                @Override
                public void handle( WindowEvent event ) {
                    Platform.runLater(new Runnable() {
                        @Override
                        public void run() {
                            loadEmployees();
                        }
                    });

                }
            });
            // Blocks this handler until the card is closed, so a double-click cannot open a second
            // card over it.
            stage.showAndWait();
        }catch (Exception p){
            p.printStackTrace();
            Alert alert = new Alert(Alert.AlertType.ERROR);
            alert.setTitle("An error occurred");
            alert.setHeaderText("An error occurred while loading your edit employee screen. Please contact support");
            alert.showAndWait();
        }
    }

}
