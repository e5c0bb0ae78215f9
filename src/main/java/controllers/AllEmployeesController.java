/*
 * Backs the employee list screen, which fetches employees on a background task, shows them in a
 * table and filters them locally as search text is typed. The parameter map handed to setParams is
 * shared state: it drives the first load, and every refresh, clear-filter, report and modal close
 * reuses it. The fetch reads getUser(), so setUser should be called before setParams. myEmployees
 * keeps the full last-fetched list that the search narrows, while the table may show only a
 * subset. Buttons deactivate the selected employee through the server, print a report, or open
 * modal add, edit and qualification windows, and each of those windows reloads the list when it
 * hides.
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
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import org.controlsfx.control.MaskerPane;
import org.controlsfx.control.NotificationPane;

public class AllEmployeesController implements Initializable {
	/**
	 * Passed through unchanged to AddEmployeeController when the add window opens; nothing else in
	 * this class reads it.
	 */
	private int caretaker;
    /**
     * Filter map sent with each employee fetch; it stays null until setParams runs, and refreshes
     * and the report reuse whatever was stored.
     */
    Map<String, Object> params;
    private User user;
    /**
     * Separate copy of the last completed fetch; the search listener filters this list rather than
     * the table's items, so shortening the search text again brings back employees that an earlier
     * filter hid.
     */
    ObservableList<Employee> myEmployees = FXCollections.observableArrayList();
    @FXML
    private StackPane holder;
    @FXML
    private NotificationPane notificationPane;
    @FXML
    private JFXButton deactivate;
    @FXML
    private JFXButton addEmployee;
    @FXML
    private JFXButton allEmployeesReport;
    @FXML
    private JFXButton editEmployee;
    @FXML
    private JFXButton academicQualifications;

    @FXML
    private JFXButton delete;
    @FXML
    private JFXButton refresh;

    @FXML
    private TableView<Employee> allEmployees;

    @FXML
    private TableColumn employeeNumber;

    @FXML
    private TableColumn employeeName;

    @FXML
    private TableColumn employeePhone;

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

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    /**
     * Storing the map and starting a load here is what first fills the table; the background fetch
     * reads the user at run time, so the user must already be set.
     */
    public void setParams(Map<String, Object> params) {
        this.params = params;
        loadEmployees(params);
    }

    public int getCaretaker() {
        return caretaker;
    }

    public void setCaretaker(int caretaker) {
        this.caretaker = caretaker;
    }

    @FXML
    void onEnter(ActionEvent event) {

    }
    /**
     * Initializes the controller class.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Config wraps holder in the returned pane, and every later notification goes through this
        // instance rather than the injected one.
        notificationPane = new Config().setUpNotificationPane(notificationPane, holder);
        editEmployee.setOnAction( (event) -> {
            try {
                // With nothing selected, employee is null and the equals call throws
                // NullPointerException, which the empty catch swallows so the button does nothing;
                // a blank employee number is skipped as well.
                Employee employee = (Employee) allEmployees.getSelectionModel().getSelectedItem();
                if(!employee.equals(null)){
                    if(!employee.getEmployeeNumber().equals("")) {
                        editEmployee(employee);
                    }
                }

            }catch (NullPointerException e)
            {
            }
        });
        clearFilter.setOnAction((e->{
            // Setting the text to "" first fires the search listener, which matches every
            // employee; the reload then refetches from the server with the stored params.
            searchBar.setText("");
            loadEmployees(getParams());
        }));
        searchBar.textProperty().addListener((observable, oldValue, newValue) -> {
            // Matching is a case-insensitive substring test: for example, " ACC " becomes "acc"
            // and matches a job title of "Accountant".
            String searchString = newValue.trim().toLowerCase();
            ObservableList<Employee> allEmployeesList = FXCollections.observableArrayList();
            for(int i= 0; i<myEmployees.size(); i++)
            {
            	Employee current = myEmployees.get(i);
                // Each field starts empty, and its own try leaves it empty when a getter returns
                // null or the property is absent, so one missing field does not stop the other
                // fields from matching.
                String tEmployeeNo = "";
                String tEmployeeName = "";
                String tEmployeePhone = "";
                String tEmailAddress = "";
                String tJobTitle = "";
                String tProperty = "";
                try {
                    tEmployeeNo = current.getEmployeeNumber().toLowerCase();
                }catch (Exception e) {}
                try {
                    tEmployeeName = current.getFullName().toLowerCase();
                }catch (Exception e) {}
                try {
                    tEmployeePhone = current.getPhoneNumber().toLowerCase();
                }catch (Exception e) {}
                try {
                    tEmailAddress = current.getEmail().toLowerCase();
                }catch (Exception e) {}
                try {
                    tJobTitle = current.getJobTitle().toLowerCase();
                }catch (Exception e) {}
                try {
                    tProperty = current.getProperty().getName().toLowerCase();
                }catch (Exception e) {}
                // The id becomes text by concatenation so it can be substring-matched like the
                // other fields; for example, an id of 1042 matches a search for "04".
                String myId = current.getIdNumber()+"";
                if(tEmployeeNo.contains(searchString) || tEmployeeName.contains(searchString) || tEmployeePhone.contains(searchString) || tEmailAddress.contains(searchString) || tJobTitle.contains(searchString) || myId.contains(searchString) | tProperty.contains(searchString))
                {
                    allEmployeesList.add(current);
                }
            }
            // Clearing the table's current items does not touch myEmployees, which loadEmployees
            // made as a separate copy, so later searches still see the full list.
            allEmployees.getItems().removeAll(allEmployees.getItems());
            allEmployees.setItems(allEmployeesList);
        });
        deactivate.setOnAction( e->{
            try {
                // With no selection, getEmployeeNumber throws NullPointerException and the "select
                // an employee" message shows; any other failure, such as a reply Gson cannot
                // parse, gets the generic error.
                Employee myEmployee = allEmployees.getSelectionModel().getSelectedItem();
                Map<String, Object> params = new LinkedHashMap<>();
                params.put("employeeNo", myEmployee.getEmployeeNumber());
                // Only a successful status triggers a reload, but the server's message and status
                // icon are shown in both cases.
                String response = Config.loadDataFromPhp("masterupdate?type=deactivateemployee", params, getUser());
                JsonResponses jr = new Gson().fromJson(response, JsonResponses.class);
                if(jr.isStatus()){
                    loadEmployees(getParams());
                }
                notificationPane.setText(jr.getMessage());
                notificationPane.setGraphic(jr.getIconFromStatus());
                notificationPane.show();
            }catch (NullPointerException ex) {
                notificationPane.setText("Please select an employee to deactivate");
                notificationPane.setGraphic(Config.getTimesIcon());
                notificationPane.show();
            }catch (Exception ex) {
                notificationPane.setText("We experienced an error while processing your request. Please try again");
                notificationPane.setGraphic(Config.getBanIcon());
                notificationPane.show();
            }
        });
        allEmployeesReport.setOnAction( e->{
            try{
                // Report variables start as a copy of the stored params plus the name and address
                // from Config, and the same params are passed separately as the data-fetch
                // parameters; if params is still null, putAll throws and the error notification
                // shows.
                Map<String,Object> reportVariables = new LinkedHashMap<>();
                reportVariables.putAll(getParams());
                reportVariables.put("saccoName", Config.saccoName);
                reportVariables.put("address", Config.companyAddress);
                new Config().getReport("All Employees List", "masterfetch?type=employees",getParams(), "allemployees.jasper", reportVariables, getUser());
            }catch (Exception ex) {
                notificationPane.setText("We experienced an error while procesing your request");
                notificationPane.setGraphic(Config.getTimesIcon());
                notificationPane.show();
            }
        });
        academicQualifications.setOnAction((event) -> {
            try {
                FXMLLoader loader = new FXMLLoader();
                loader.setLocation(this.getClass().getResource("/fxml/academicQualifications.fxml"));
                AnchorPane itemPane = loader.load();
                Scene editMember = new Scene(itemPane);
                Stage stage = new Stage();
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
                // The qualifications window is set up with the user and the current selection
                // before it opens; showAndWait blocks this handler until it closes.
                AcademicQualificationsController controller = (AcademicQualificationsController) loader.getController();
                controller.setUser(getUser());
                // getSelectedItem returns null rather than throwing when nothing is selected, so
                // in that case the controller receives null, not this blank Employee.
                Employee employee = new Employee();
                try {
                	employee = (Employee) allEmployees.getSelectionModel().getSelectedItem();
                }catch(Exception e) {}
                controller.setMyEmployee(employee);
                stage.setTitle("Academic Qualifications");
                try {
                    stage.initModality(Modality.APPLICATION_MODAL);
                }catch(Exception e) {}
                // Whenever the window hides, whether by Escape, the close button or its own code,
                // the list reloads on the FX thread so that changes made there appear.
                stage.setOnHiding(new EventHandler<WindowEvent>() {
                    @Override
                    public void handle(WindowEvent event) {
                        Platform.runLater(new Runnable() {
                            @Override
                            public void run() {
                                loadEmployees(getParams());
                            }
                        });
                    }
                });
                stage.showAndWait();
            } catch (Exception ex) {
                ex.printStackTrace();
                Alert alert = new Alert(Alert.AlertType.ERROR);
                alert.setTitle("An error occurred");
                alert.setHeaderText("An error occurred while loading your employee qualifications screen. Please contact support");
                alert.showAndWait();
            }
        });
        allEmployees.getSelectionModel().selectedItemProperty().addListener((observable, oldSelection, newSelection) -> {

        });
        addEmployee.setOnAction( (event) -> {
            try {
                FXMLLoader loader = new FXMLLoader();
                loader.setLocation(this.getClass().getResource("/fxml/addEmployee.fxml"));
                VBox itemPane = loader.load();
                AddEmployeeController controller = (AddEmployeeController) loader.getController();
                controller.setUser(getUser());
                // The user and the caretaker value are given to the add controller before its
                // scene is built and shown.
                controller.setCaretaker(getCaretaker());
                Scene scene = new Scene(itemPane);
                Stage stage = new Stage();
                scene.setOnKeyPressed(new EventHandler<KeyEvent>() {
                    @Override
                    public void handle(KeyEvent t) {
                        KeyCode key = t.getCode();
                        if (key == KeyCode.ESCAPE) {
                            stage.close();
                        }
                    }
                });
                try{
                    stage.close();
                }catch (Exception es){
                }
                stage.setScene(scene);
                stage.setResizable(false);
                try {
                    stage.initModality(Modality.APPLICATION_MODAL);
                }catch(Exception e) {}
                stage.setTitle("Add Employee");
                // This window opens with show rather than showAndWait, so the handler returns at
                // once; the hiding handler registered just after still reloads the list when the
                // window closes.
                stage.show();
                stage.setOnHiding(new EventHandler<WindowEvent>() {
                    @Override
                    public void handle(WindowEvent event) {
                        Platform.runLater(new Runnable() {
                            @Override
                            public void run() {
                                loadEmployees(getParams());
                            }
                        });
                    }
                });
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        });
        // PropertyValueFactory reads each cell from the Employee getter that matches the name, so
        // "fullName" reads getFullName, and so on.
        employeeName.setCellValueFactory(new PropertyValueFactory<>("fullName"));
        employeeNumber.setCellValueFactory(new PropertyValueFactory<>("employeeNumber"));
        employeePhone.setCellValueFactory(new PropertyValueFactory<>("phoneNumber"));
        employeeEmail.setCellValueFactory(new PropertyValueFactory<>("email"));
        jobTitle.setCellValueFactory(new PropertyValueFactory<>("jobTitle"));
        refresh.setOnAction(e -> loadEmployees(getParams()));
        // A custom row factory lets each row react to double clicks; empty filler rows are
        // ignored, and because a click selects the row, the selected employee is the one that
        // opens for editing.
        allEmployees.setRowFactory(tv -> {
            TableRow<Employee> row = new TableRow<>();
            row.setOnMouseClicked(event -> {
                if (event.getClickCount() == 2 && !row.isEmpty()) {
                    Employee rowData = row.getItem();
                    Employee member = (Employee) allEmployees.getSelectionModel().getSelectedItem();
                    if(!member.equals(null)) {
                        editEmployee(member);
                    }
                }
            });
            return row ;
        });
    }

    public void loadEmployees(Map<String, Object> params){
        // call runs on the worker thread; it touches the masker and the table only through
        // runLater and keeps a separate copy in myEmployees, which the search filters. An
        // exception from getAllEmployees fails the task, and setOnFailed then runs on the FX
        // thread to hide the masker and report the error.
        Task<Void> task1 = new Task<Void>() {
            @Override
            protected Void call() throws Exception {
                Platform.runLater(()->masker.setVisible(true));
                ObservableList<Employee> fetched = new Employee().getAllEmployees(params ,getUser());
                Platform.runLater(()->{
                    allEmployees.setItems(fetched);
                    myEmployees = FXCollections.observableArrayList(fetched);
                    masker.setVisible(false);
                });
                return null;
            }
        };
        task1.setOnFailed(e -> {
            masker.setVisible(false);
            notificationPane.setText("We experienced an error while processing your request. Please try again");
            notificationPane.setGraphic(Config.getBanIcon());
            notificationPane.show();
        });
        Thread backgroundThread = new Thread(task1);
        // Daemon threads do not keep the JVM alive, so an unfinished fetch cannot block the
        // application from exiting.
        backgroundThread.setDaemon(true);
        backgroundThread.start();
        Thread thread1 = new Thread(task1);
        thread1.setDaemon(true);
        thread1.start();

    }

    /**
     * Opens the employee card modally, with the user and the given employee set before it shows;
     * showAndWait blocks the caller until it closes, and hiding reloads the list. If loading
     * fails, the stack trace is printed and an error alert is shown.
     */
    public void editEmployee(Employee employee){
        try {
            FXMLLoader loader = new FXMLLoader();
            loader.setLocation(this.getClass().getResource("/fxml/employeeCard.fxml"));
            VBox itemPane = loader.load();
            Scene editMember = new Scene(itemPane);
            Stage stage = new Stage();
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
            EmployeeCardController controller = (EmployeeCardController) loader.getController();
            controller.setUser(getUser());
            controller.setEmployee(employee);
            stage.setTitle("Edit Employee");
            stage.setResizable(false);
            try {
                stage.initModality(Modality.APPLICATION_MODAL);
            }catch(Exception e) {}
            stage.setOnHiding(new EventHandler<WindowEvent>() {
                @Override
                public void handle(WindowEvent event) {
                    Platform.runLater(new Runnable() {
                        @Override
                        public void run() {
                            loadEmployees(getParams());
                        }
                    });
                }
            });
            stage.showAndWait();
        } catch (Exception ex) {
            ex.printStackTrace();
            Alert alert = new Alert(Alert.AlertType.ERROR);
            alert.setTitle("An error occurred");
            alert.setHeaderText("An error occurred while loading your edit employee screen. Please contact support");
            alert.showAndWait();
        }
    }
}
