/*
 * Backs a salary voucher form: the user picks a payroll month, year, paying bank and disbursement
 * date, saves the voucher to the server, generates one line per active employee, sees those lines
 * in a table, and can then post the voucher. The voucherNo label is the shared state: save fills
 * it when it is blank, and both loadLines and post read it back to decide which voucher to fetch
 * or post. The window's user must be set soon after the form is loaded, because initialize defers
 * the server lookups that read getUser() to a later FX pulse. Saving runs on a background Task
 * that pushes its UI changes back with Platform.runLater and finally calls loadLines.
 */
package controllers;

import classes.AllowancesDeductions;
import classes.Bank;
import classes.Config;
import classes.Employee;
import classes.JsonResponses;
import classes.Month;
import classes.NumberSeries;
import classes.SalaryVoucher;
import classes.User;
import classes.Year;

import com.google.gson.Gson;

import java.net.URL;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.controlsfx.control.MaskerPane;
import org.controlsfx.control.NotificationPane;
import org.controlsfx.validation.ValidationSupport;
import org.controlsfx.validation.Validator;

public class SalaryVoucherController implements Initializable {

    /**
     * Sent to the server as 1 or 0, both when creating the voucher and when choosing which
     * employees get lines.
     */
    private boolean caretaker;
    /**
     * Passed to every server request and lookup made by this controller.
     */
    private User user;
    /**
     * Kept as given; the form fields are filled from it in setVoucher, and save and post read the
     * screen fields and the voucherNo label rather than this object.
     */
    private SalaryVoucher voucher;
    @FXML
    private VBox root;
    @FXML
    private Label voucherNo;
    @FXML
    private ComboBox<Year> payrollYear;
    @FXML
    private ComboBox<Bank> payingBank;
    @FXML
    private ComboBox<Month> payrollMonth;
    @FXML
    private DatePicker disbursementDate;
    @FXML
    private Label totalNetPay;
    @FXML
    private ProgressBar progressBar;
    @FXML
    private NotificationPane notificationPane;
    @FXML
    private StackPane stackPane;
    @FXML
    private MaskerPane masker;
    @FXML
    private TableView<ObservableList<String>> allEntries;
    @FXML
    private TableColumn<ObservableList<String>, String> employeeNo;
    @FXML
    private TableColumn<ObservableList<String>, String> employeeName;
    /**
     * Group header with no value of its own; initialize adds one child column per allowance under
     * it.
     */
    @FXML
    private TableColumn earnings;
    /**
     * Group header that receives one child column per deduction and is moved to the far right of
     * the table.
     */
    @FXML
    private TableColumn deductions;
    @FXML
    private TableColumn<ObservableList<String>, String> netSalary;
    @FXML
    private Button reset;
    @FXML
    private Button save;
    @FXML
    private Button post;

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
    }

    public SalaryVoucher getVoucher() {
        return voucher;
    }

    /**
     * Fills the form from an existing voucher. Any exception in the fills is swallowed, so later
     * fields keep their defaults. The lines are loaded regardless, using whatever ended up in the
     * voucherNo label.
     */
    public void setVoucher(SalaryVoucher voucher) {
        this.voucher = voucher;
        try {
            this.voucherNo.setText(voucher.getVoucherNo());
            this.payrollMonth.setValue(voucher.getMonth());
            this.payrollYear.setValue(voucher.getYear());
            this.totalNetPay.setText(Config.formatNumber(voucher.getTotalNetPay()));
            this.payingBank.setValue(voucher.getPayingBank());
            this.disbursementDate.setValue(Config.stringToLocalDate(voucher.getDisbursementDate()));
            // A posted voucher is shown read only; only the reset button stays usable so the
            // window can still be closed.
            if (voucher.isPosted()) {
                disableFields();
            }
        } catch (Exception e) {

        }
        loadLines();
    }

    /**
     * Initializes the controller class.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Defaults the disbursement date to today; setVoucher replaces it when an existing voucher
        // is opened.
        this.disbursementDate.setValue(Config.getCurrentLocaldate());
        this.payrollMonth.setItems(new Month().getAllMonths());
        //set up the notification pane
        this.notificationPane = new Config().setUpNotificationPane(this.notificationPane, stackPane);
        //POPULATE THE TABLE VIEW ->
        this.employeeNo.setCellValueFactory((TableColumn.CellDataFeatures<ObservableList<String>, String> cellData) -> new ReadOnlyObjectWrapper(cellData.getValue().get(0)));
        // Each table row is a list of strings: index 0 is the employee number and index 1 the
        // name, followed by allowances, deductions and net salary at positions set later in
        // initialize.
        this.employeeName.setCellValueFactory((TableColumn.CellDataFeatures<ObservableList<String>, String> cellData) -> new ReadOnlyObjectWrapper(cellData.getValue().get(1)));
        //DEFINE WHAT HAPPENS WHEN BUTTONS ARE CLICKED
        this.save.setOnAction((ActionEvent t) -> {
            this.save();
        });
        this.post.setOnAction((ActionEvent t) -> {
            this.post();
        });
        //DEFINE DATA VALIDATION HERE
        ValidationSupport vs = new ValidationSupport();
        // These validators only decorate empty controls with "Required"; save repeats its own null
        // checks and never consults this support object.
        vs.registerValidator(payrollMonth, Validator.createEmptyValidator("Required"));
        vs.registerValidator(payrollYear, Validator.createEmptyValidator("Required"));
        vs.registerValidator(disbursementDate, Validator.createEmptyValidator("Required"));
        //DEFAULT VALUES FOR COMBOBOXES SHOULD BE THE CURRENT MONTH

        LocalDate today = LocalDate.now();
        // A fresh Year is set before the year list is loaded, so it shows as the value before the
        // combo box has any items.
        Year thisYear = new Year();
        thisYear.setYear(today.getYear());
        this.payrollYear.setValue(thisYear);

        // The current month is rebuilt as a new Month with the code of today's month and the name
        // copied from the matching entry in the month list.
        Month thisMonth = new Month();
        thisMonth.setCode(today.getMonthValue());
        for (Month myMonth : this.payrollMonth.getItems()) {
            if (myMonth.getCode() == today.getMonthValue()) {
                thisMonth.setMonthName(myMonth.getMonthName());
            }
        }
        this.payrollMonth.setValue(thisMonth);

        // Deferred to a later FX pulse because initialize runs while the form is still loading,
        // before the caller can call setUser; getUser() is only read when this block runs.
        Platform.runLater(() -> {
            this.payingBank.setItems(Bank.getAllBanks(this.getUser()));
            this.payrollYear.setItems(new Year().getAllYears(this.getUser()));
            //ADD ALL ALLOWANCES AND DEDUCTIONS TO THE TABLE COLUMNS
            ObservableList<AllowancesDeductions> allowances, myDeductions;
            allowances = new AllowancesDeductions().getAllAllowances(this.getUser());
            myDeductions = new AllowancesDeductions().getAllDeductions(this.getUser());
            //ADD ALL ALLOWANCES TO THE TABLE COLUMN
            int currentIndex = 1;
            // Allowance columns take row indexes from 2 upward. With 3 allowances and 2
            // deductions, the allowances read indexes 2, 3 and 4, the deductions read 5 and 6, and
            // net salary reads 7.
            for (AllowancesDeductions allowance : allowances) {
                try {
                    currentIndex++;
                    // The index is copied into a final local because the cell value lambda
                    // captures it; currentIndex keeps changing after the lambda is made.
                    final int i = currentIndex;
                    TableColumn<ObservableList<String>, String> myColumn = new TableColumn();
                    myColumn.setText(allowance.getName());
                    int noOfAllowances = allowances.size();
                    double multiplier = 1d;
                    if (noOfAllowances > 0) {
                        // Splits 29.5% of the table width among the allowance columns. With 3
                        // allowances each gets 0.295 / 3, about 9.8% of the table width.
                        multiplier = .295 / noOfAllowances;
                    }
                    try {
                        myColumn.setCellValueFactory((TableColumn.CellDataFeatures<ObservableList<String>, String> cellData) -> new ReadOnlyObjectWrapper(cellData.getValue().get(i)));
                    } catch (Exception e) {

                    }
                    // Bound rather than set, so the column widths follow the table when the window
                    // is resized.
                    myColumn.prefWidthProperty().bind(allEntries.widthProperty().multiply(multiplier));
                    earnings.getColumns().add(myColumn);
                } catch (Exception y) {
                    y.printStackTrace();
                }
            }
            //ADD ALL DEDUCTIONS TO THE TABLE VIEW
            for (AllowancesDeductions myDeduction : myDeductions) {
                try {
                    // Continues from the last allowance index so the deduction columns line up
                    // with the row layout described above.
                    currentIndex++;
                    final int i = currentIndex;           
                    TableColumn<ObservableList<String>, String> myColumn = new TableColumn();
                    myColumn.setText(myDeduction.getName());
                    int noOfDeductions = myDeductions.size();
                    double multiplier = 0d;
                    if (noOfDeductions > 0) {
                        // The deduction columns also share 29.5% of the table width, so earnings
                        // and deductions together take about 59% of it.
                        multiplier = .295 / noOfDeductions;
                    }
                    try {
                        myColumn.setCellValueFactory((TableColumn.CellDataFeatures<ObservableList<String>, String> cellData) -> new ReadOnlyObjectWrapper(cellData.getValue().get(i)));
                    } catch (Exception e) {

                    }
                    myColumn.prefWidthProperty().bind(allEntries.widthProperty().multiply(multiplier));
                    deductions.getColumns().add(myColumn);
                } catch (Exception e) {
                }
            }
            //MOVE THE DEDUCTIONS COLUMN TO THE END
            allEntries.getColumns().remove(deductions);
            allEntries.getColumns().add(deductions);
            currentIndex++;
            // Net salary sits one past the last deduction index. With no allowances or deductions
            // it reads index 2.
            final int i = currentIndex;
            netSalary.setCellValueFactory((TableColumn.CellDataFeatures<ObservableList<String>, String> cellData) -> new ReadOnlyObjectWrapper(cellData.getValue().get(i)));
        });
        // Reset closes the window without saving anything.
        this.reset.setOnAction((ActionEvent t) -> {
            Stage stage = (Stage) this.reset.getScene().getWindow();
            stage.close();
        });
    }

    /**
     * Starts the save on a daemon thread and returns false at once, so the return value never
     * reflects whether the save worked.
     */
    public boolean save() {
        Task task = new Task<Void>() {
            @Override
            public Void call() throws InterruptedException {
                // UI changes from inside call() are wrapped in Platform.runLater because call()
                // runs off the FX thread.
                Platform.runLater(() -> {
                    masker.setText("Calculating Salary");
                    masker.setVisible(true);
                });
                try {
                    /*
                     We do the auto numbering ourselves at this time
                     */
                    Platform.runLater(() -> {
                        // All three buttons are locked while the task runs so a second save or a
                        // post cannot start on a half-built voucher.
                        save.setDisable(true);
                        post.setDisable(true);
                        reset.setDisable(true);
                    });
                    String tVoucherNo = "";
                    boolean newVoucher = false;
                    boolean error = false;
                    String message = "";
                    int monthCode = 0;
                    int yearCode = 0;
                    int bankCode = 0;
                    String tDisbursementDate = "";

                    //AUTO NUMBERING HAPPENS HERE
                    NumberSeries ns = new NumberSeries(31, getUser());
                    try {
                        tVoucherNo = voucherNo.getText().trim();
                        // A blank label means the voucher has not been saved yet. The deliberate
                        // throw sends control into the catch, which draws the next number from the
                        // series.
                        if (tVoucherNo.length() < 1) {
                            throw new Exception();
                        }
                    } catch (Exception y) {
                        newVoucher = true;
                        tVoucherNo = ns.getNextNumber();
                    }

                    try {
                        // A missing selection raises an exception here, which is turned into a
                        // message. Each message after the first starts on a new line, so all
                        // missing fields are reported together.
                        monthCode = payrollMonth.getValue().getCode();
                    } catch (Exception t) {
                        error = true;
                        message += (message.length() > 0 ? "\n" : "");
                        message += "Please select the payroll month";
                    }
                    try {
                        bankCode = payingBank.getValue().getCode();
                    } catch (Exception t) {
                        // The paying bank is optional; with no selection, bank code 0 is sent.
                        bankCode = 0;
                    }
                    try {
                        tDisbursementDate = Config.localDateToString(disbursementDate.getValue());
                    } catch (Exception t) {
                        error = true;
                        message += (message.length() > 0 ? "\n" : "");
                        message += "Please select the salary disbursement date";
                    }
                    try {
                        yearCode = payrollYear.getValue().getYear();
                    } catch (Exception t) {
                        error = true;
                        message += (message.length() > 0 ? "\n" : "");
                        message += "Please select the payroll year";
                    }
                    if (error) {
                        // The message is copied into a final local so the runLater lambda can
                        // capture it.
                        String myErrorMessage = message;
                        Platform.runLater(() -> {
                            masker.setVisible(false);
                            notificationPane.setText(myErrorMessage);
                            notificationPane.setGraphic(Config.getTimesIcon());
                            notificationPane.show();
                        });
                    } else {
                        //Good. Push the salary data to the server
                        Map<String, Object> params = new LinkedHashMap<>();
                        params.put("voucherNo", tVoucherNo);
                        params.put("month", monthCode);
                        params.put("year", yearCode);
                        params.put("bankCode", bankCode);
                        params.put("disbursementDate", tDisbursementDate);
                        params.put("caretaker", (isCaretaker() ? 1 : 0));
                        //Send the data to the server and capture the server response

                        String response = Config.loadDataFromPhp("mastercreate?type=salaryvoucher", params, getUser());

                        //Here, we get the json response in a json object
                        Gson g = new Gson();
                        // If the server answers with a failure status, the masker is hidden and
                        // the server message is shown; the buttons are re-enabled further below.
                        JsonResponses jr = (JsonResponses) g.fromJson(response, JsonResponses.class);
                        if (!jr.isStatus()) {
                            //it was not successfully saved
                            Platform.runLater(() -> {
                                masker.setVisible(false);
                                notificationPane.setText(jr.getMessage());
                                notificationPane.setGraphic(jr.getIconFromStatus());
                                notificationPane.show();
                            });
                        } else {
                            String myVoucher = tVoucherNo;
                            Platform.runLater(() -> {
                                notificationPane.setText(jr.getMessage());
                                notificationPane.setGraphic(jr.getIconFromStatus());
                                notificationPane.show();
                                // The label gets the number on the FX thread, so later calls to
                                // loadLines and post target this voucher.
                                voucherNo.setText(myVoucher);
                            });

                            //SAVE THE NEXT VOUCHER NO ON SAVE
                            ns.updateLastUsed(tVoucherNo);
                            //Calculate the salary figures here
                            String myVoucherNo = tVoucherNo;
                            //Get all active employees here
                            Map<String, Object> params2 = new LinkedHashMap<>();
                            // Only employees with exited set to 0 are fetched, and they are
                            // filtered by the same caretaker flag as the voucher.
                            params2.put("exited", 0);
                            params2.put("caretaker", (isCaretaker() ? 1 : 0));
                            ObservableList<Employee> allEmployees = new Employee().getAllEmployees(params2, getUser());
                            int limit = allEmployees.size();
                            for (int i = 0; i < limit; i++) {
                                Employee employee = allEmployees.get(i);
                                int j = i + 1;
                                // Progress is j of limit; for example, the 2nd of 10 employees
                                // reports 0.2. The progress bar and the masker are bound to this
                                // value.
                                updateProgress(j, limit);
                                //Here, we update the current employee on the progress bar
                                Platform.runLater(() -> {
                                    String myProgressMessage = "Computing " + j + " of " + limit;
                                    myProgressMessage += "\n" + employee.getFullName();
                                    masker.setText(myProgressMessage);
                                });
                                //Calculate the allowances of the current employee, and update the entries table on the server.
                                String employeeNo = employee.getEmployeeNumber();
                                Map<String, Object> params3 = new LinkedHashMap<>();
                                params3.put("employeeNo", employeeNo);
                                params3.put("voucherNo", myVoucherNo);
                                params3.put("month", monthCode);
                                params3.put("year", yearCode);
                                //Send the data to the server and capture the server response
                                String response2 = Config.loadDataFromPhp("mastercreate?type=salaryvoucherline", params3, getUser());
                                System.out.println(response2);
                                //Here, we get the json response in a json object
                                JsonResponses jr2 = (JsonResponses) g.fromJson(response2, JsonResponses.class);
                                // A failure for one employee is shown but does not stop the loop,
                                // so the remaining employees are still processed.
                                if (!jr2.isStatus()) {
                                    //it was not successfully saved
                                    Platform.runLater(() -> {
                                        notificationPane.setText(jr2.getMessage());
                                        notificationPane.setGraphic(jr2.getIconFromStatus());
                                        notificationPane.show();
                                    });
                                }
                            }
                            //Update the table view
                            loadLines();
                        }
                    }
                    // Reached after a validation error, a rejected save, or a completed run, so
                    // the buttons are usable again in every one of those cases.
                    Platform.runLater(() -> {
                        save.setDisable(false);
                        post.setDisable(false);
                        reset.setDisable(false);
                    });

                } catch (Exception e) {
                    // Any unexpected failure, such as a failed request or an unreadable response,
                    // ends up here. The screen is restored so the user can try again.
                    e.printStackTrace();
                    Platform.runLater(() -> {
                        notificationPane.setText("The salary voucher could not be saved");
                        notificationPane.setGraphic(Config.getTimesIcon());
                        notificationPane.show();
                        save.setDisable(false);
                        post.setDisable(false);
                        reset.setDisable(false);
                        masker.setVisible(false);
                    });
                }
                return null;
            }
        };

        Thread backgroundThread;
        backgroundThread = new Thread(task);

        // Daemon status keeps the running save from stopping the JVM from exiting.
        backgroundThread.setDaemon(
                true);
        // Both bindings are made before the thread starts, so no progress update happens before
        // they are in place.
        progressBar.progressProperty(
        ).bind(task.progressProperty());

        masker.progressProperty(
        ).bind(task.progressProperty());

        backgroundThread.start(
        );

        return
                false;
    }

    /**
     * Runs on the calling thread, which is the FX thread when the button fires it, so the request
     * and the confirmation dialog hold the window until they return.
     */
    public void post() {
        try {
            Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
            alert.setTitle("Confirm Post");
            alert.setHeaderText("Posting the salary voucher results in a change in the financial position. Kindly confirm all entries before posting");
            alert.setContentText("Are you sure you want to post salary voucher " + voucherNo.getText() + "?");
            Optional<ButtonType> result = alert.showAndWait();
            // Only an OK choice posts the voucher; any other choice does nothing.
            if (result.get() == ButtonType.OK) {
                //post the salary voucher to the server
                // ... user chose OK
                try {
                    // Posts whatever number is in the label, so the voucher must already have been
                    // saved or loaded for the post to target it.
                    String tVoucherNo = voucherNo.getText().trim();
                    Map<String, Object> params = new LinkedHashMap<>();
                    params.put("voucherNo", tVoucherNo); 
                    String response = Config.loadDataFromPhp("masterpost?type=salaryvoucher", params, getUser());
                    System.out.println(response);

                    //Here, we get the json response in a json object
                    Gson g = new Gson();
                    JsonResponses jr = (JsonResponses) g.fromJson(response, JsonResponses.class
                    );
                    if (jr.isStatus()) {
                        // On success the message goes to GeneralListController's static pane,
                        // because this window is closed right after and its own pane would
                        // disappear with it.
                        GeneralListController.publicNotificationPane.setText(jr.getMessage());
                        GeneralListController.publicNotificationPane.setGraphic(jr.getIconFromStatus());
                        GeneralListController.publicNotificationPane.show();
                        //Successfully posted
                        //close the current stage
                        Stage stage = (Stage) post.getScene().getWindow();
                        stage.close();
                    } else {
                        //it was not successfully posted
                        notificationPane.setText(jr.getMessage());
                        // A failed post shows the server's message with the cross icon, whatever
                        // status icon the response carries.
                        notificationPane.setGraphic(Config.getTimesIcon());
                        notificationPane.show();
                    }
                } catch (NullPointerException e) {
                    // A null along the way, for example an empty response, is reported as a
                    // generic posting failure.
                    notificationPane.setText("The salary voucher could not be posted");
                    notificationPane.setGraphic(Config.getTimesIcon());
                    notificationPane.show();
                }
            }
        } catch (Exception y) {
            y.printStackTrace();
        }
    }

    /**
     * Fetches the lines of the voucher named in the label and replaces the table contents. Each
     * inner JSON array becomes one row, laid out in the index order set up in initialize.
     */
    public void loadLines() {
        ObservableList<ObservableList<String>> myData = FXCollections.observableArrayList();
        // With a blank label, for example on a new form, an empty voucher number is still sent to
        // the server.
        String tVoucherNo = voucherNo.getText().trim();
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("voucherNo", tVoucherNo);
        //Send the data to the server and capture the server response
        String response = Config.loadDataFromPhp("masterfetch?type=salaryvoucherlines", params, getUser());
        System.out.println(response);
        //Here, we get the json response in a json object
        Gson g = new Gson();
        ArrayList<ArrayList<String>> myEntries = (ArrayList<ArrayList<String>>) g.fromJson(response, ArrayList.class
        );
        ObservableList<String> myRecord = FXCollections.observableArrayList();

        //Parse the json objects here and display them
        for (ArrayList<String> a : myEntries) {
            // Each row is wrapped in an ObservableList because the column factories read cells by
            // position from that type.
            ObservableList<String> row = FXCollections.observableArrayList(a);
            myData.add(row);
        }
        // The table is replaced on the FX thread, so this method can be called both from the save
        // task and from setVoucher.
        Platform.runLater(() -> {
            allEntries.setItems(myData);
            //Hide the animated progress
            masker.setVisible(false);
        });
    }

    /**
     * Locks the buttons and header fields that would change a posted voucher; reset is left
     * enabled so the window can still be closed.
     */
    public void disableFields() {
        this.save.setDisable(true);
        this.post.setDisable(true);
        this.payingBank.setDisable(true);
        this.payrollYear.setDisable(true);
        this.payrollMonth.setDisable(true);
        this.disbursementDate.setDisable(true);
    }

}
