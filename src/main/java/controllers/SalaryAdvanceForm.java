/*
 * Drives a form for creating, saving, posting and reversing an employee salary advance against a
 * server reached through Config.loadDataFromPhp. A caller sets caretaker before setUser, because
 * setUser loads the employee list with that flag; setSalaryAdvance then fills the form from an
 * existing record and locks it once posted. Saving validates the fields, takes a new id from
 * number series 46 when the id label is empty, and sends everything to the create endpoint;
 * posting first saves and posts only if that save succeeded. Success on post or reverse is shown
 * on GeneralListController's shared pane and closes the window, while failures are shown on this
 * form's own pane.
 */
package controllers;

import classes.Bank;
import classes.Config;
import classes.Employee;
import classes.JsonResponses;
import classes.NumberSeries;
import classes.SalaryAdvance;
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
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import org.controlsfx.control.NotificationPane;
import org.controlsfx.validation.ValidationSupport;
import org.controlsfx.validation.Validator;

public class SalaryAdvanceForm implements Initializable {

    /**
     * Chooses caretakers instead of ordinary employees; it is sent as 1 or 0 with each save and
     * list load, and it picks the record type for the search selection.
     */
    private boolean caretaker;
    private User user;
    @FXML
    private VBox vbSalaryAdvance;
    @FXML
    private VBox vbHolder;
    @FXML
    private Label labelId;
    @FXML
    private ComboBox<Employee> cbEmployee;
    @FXML
    private TextField tfAmount;
    @FXML
    private Button btnCancel;
    @FXML
    private Button btnSave;
    @FXML
    private Button btnPost;
    @FXML
    private Button btnReverse;
    @FXML
    private ComboBox<Bank> cbBank;
    @FXML
    private TextField tfDocNo;
    @FXML
    private DatePicker dpDate;
    @FXML
    private NotificationPane notificationPane;

    private SalaryAdvance salaryAdvance;
    @FXML
    private Button search;
    
    public boolean isCaretaker() {
        return caretaker;
    }

    public void setCaretaker(boolean caretaker) {
        this.caretaker = caretaker;
    }
   

    public User getUser() {
        return user;
    }

    /**
     * Must run after FXML injection because it fills cbEmployee; it loads only employees with
     * exited set to 0.
     */
    public void setUser(User user) {
        this.user = user;
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("exited", 0);
        params.put("caretaker", isCaretaker() ? 1 : 0);
        cbEmployee.setItems(FXCollections.observableArrayList(new Employee().getAllEmployees(params, getUser())));
    }
    @Override
    public void initialize(URL location, ResourceBundle resources) {
        
        // Deferred so that setUser, called by the loader's caller in the same FX-thread turn, has
        // already run before the bank list is fetched with getUser().
        Platform.runLater(() -> {
            // Replaces the injected pane with the one Config builds around vbHolder; later code
            // must use the field, not a reference taken earlier.
            notificationPane = new Config().setUpNotificationPane(notificationPane, vbHolder);
            
            // Only marks empty inputs with a Required decoration; save() does its own checks and
            // does not consult it.
            ValidationSupport vs=new ValidationSupport();
            vs.registerValidator(cbEmployee, Validator.createEmptyValidator("Required"));
                    vs.registerValidator(tfAmount, Validator.createEmptyValidator("Required"));
                    vs.registerValidator(dpDate, Validator.createEmptyValidator("Required"));
                    vs.registerValidator(cbBank, Validator.createEmptyValidator("Required"));
            Config.setInputTypeNum(tfAmount);
            
            cbBank.setItems(FXCollections.observableArrayList(Bank.getAllBanks(getUser()) ));
            
        });
        
        btnSave.setOnAction(event -> {
            save();
        });
        
        // Opens a selection through Config for caretaker or employee records and puts the chosen
        // record in the combo box; every failure is silently ignored.
        search.setOnAction(e -> {
            try {
                String tEmployee=new Config().getObjectFromSelection(isCaretaker()?"caretaker":"employee", getUser());
                Employee selectedEmployee=new Gson().fromJson(tEmployee, Employee.class);
                // Throws when nothing was selected, leaving the combo box unchanged
                selectedEmployee.getEmployeeNumber();
                cbEmployee.setValue(selectedEmployee);
            }catch(Exception exception){
            }
        });
    }    

    @FXML
    void cancel(ActionEvent event) {
        // Fires a close request instead of closing the stage directly, so any WINDOW_CLOSE_REQUEST
        // handlers on the stage still run.
        Stage stage = (Stage)vbSalaryAdvance.getScene().getWindow();
                    stage.fireEvent(new Event(WindowEvent.WINDOW_CLOSE_REQUEST));
    }

    @FXML
    void post(ActionEvent event) {
        // The if has no braces and governs the whole try that follows, so when saving fails
        // nothing is posted and only save's own message shows.
        if(save())
        try {
            Map<String, Object> params = new LinkedHashMap<>();
            // Uses the id that a successful save just wrote to the label, so the record posted is
            // the one just saved.
            String loanNo = labelId.getText().trim();
            params.put("loanNo", loanNo);

            String response = Config.loadDataFromPhp("masterpost?type=salaryadvance", params, getUser());
            System.out.println(response);
            JsonResponses jr = new Gson().fromJson(response, JsonResponses.class);
            if (jr.isStatus()) {

                    // Success is reported on the list window's static pane because this window
                    // closes right after.
                    GeneralListController.publicNotificationPane.setText(jr.getMessage());
                    GeneralListController.publicNotificationPane.setGraphic(jr.getIconFromStatus());
                    GeneralListController.publicNotificationPane.show();
                    
                    Stage stage = (Stage)btnPost.getScene().getWindow();
                    stage.close();
            } else {
                notificationPane.setText(jr.getMessage());
                notificationPane.setGraphic(jr.getIconFromStatus());
                notificationPane.show();
            }
        } catch (Exception y) {
            notificationPane.setText("We encountered an error while processing your request. Please try again later");
            notificationPane.setGraphic(Config.getBanIcon());
            notificationPane.show();
            y.printStackTrace();
        }

    }

    /**
     * Sends only the current id and does not save first, so unsaved edits on the form are not
     * sent.
     */
    @FXML
    void reverse(ActionEvent event) {
        try {
            Map<String, Object> params = new LinkedHashMap<>();
            String loanNo = labelId.getText().trim();
            params.put("loanNo", loanNo);

            String response = Config.loadDataFromPhp("masterpost?type=reversesalaryadvance", params, getUser());
            System.out.println(response);
            JsonResponses jr = new Gson().fromJson(response, JsonResponses.class);
            if (jr.isStatus()) {
                    GeneralListController.publicNotificationPane.setText(jr.getMessage());
                    GeneralListController.publicNotificationPane.setGraphic(jr.getIconFromStatus());
                    GeneralListController.publicNotificationPane.show();
                    
                    Stage stage = (Stage)btnPost.getScene().getWindow();
                    stage.close();
            } else {
                notificationPane.setText(jr.getMessage());
                notificationPane.setGraphic(jr.getIconFromStatus());
                notificationPane.show();
            }
        } catch (Exception y) {
            notificationPane.setText("We encountered an error while processing your request. Please try again later");
            notificationPane.setGraphic(Config.getBanIcon());
            notificationPane.show();
        }
    }
    
    /**
     * Collects every validation error before returning, so the user sees all problems at once, one
     * per line; e.g. no employee and an amount of 0 give two lines. Returns true only when the
     * server reports success.
     */
    private boolean save() {
        String installments = "";
        String amount = "";
        String errorMessage = "";
        String extDocNo="";
        String date ="";
        Employee employee = null;
        Bank bank=null;
        NumberSeries ns = new NumberSeries(46, getUser());
        String id = "";
        boolean error = false;
        try {
            employee = (Employee) cbEmployee.getValue();
            if (employee == null) {
                throw new Exception();
            }
        } catch (Exception e) {
            error = true;
            errorMessage += "Select a valid employee";
        }
        try {
            amount = tfAmount.getText().trim();
            // Empty and non-numeric text both land in the catch, since Double.parseDouble throws
            // on text like 12a; values such as 0 or -5 are rejected after parsing.
            if (amount.equals("")) {
                throw new Exception();
            }
            double am = Double.parseDouble(amount);
            if (am <= 0) {
                throw new Exception();
            }
        } catch (Exception e) {
            error = true;
            // The newline is added only after an earlier message, so the text never starts with a
            // blank line.
            errorMessage = errorMessage.concat(errorMessage.equals("") ? "Enter a valid amount" : "\nEnter a valid amount");
        }
        
        try {
            bank = (Bank) cbBank.getValue();
            if (bank == null) {
                throw new Exception();
            }
        } catch (Exception e) {
            error = true;
            errorMessage = errorMessage.concat(errorMessage.equals("") ? "Select a valid Bank" : "\nSelect a valid Bank");
        }
        
        try {
            
            date=Config.localDateToString(dpDate.getValue());
        } catch (Exception e) {
            error = true;
            errorMessage = errorMessage.concat(errorMessage.equals("") ? "Select a valid date" : "\nSelect a valid date");
        }
        if (!error) {
            // LinkedHashMap keeps the parameters in the order they are put below.
            HashMap<String, Object> params = new LinkedHashMap<>();
            
            // A non-empty id label means the record was loaded or saved before, so the save sends
            // that id instead of drawing a new number.
            if (!labelId.getText().trim().equals("")) {
                id = labelId.getText().trim();
            } else {
                id = ns.getNextNumber();
            }
            extDocNo+=tfDocNo.getText().trim();
            
                
                try {
                    params.put("id", id);
                    params.put("employee", employee.getEmployeeNumber());
                    // The amount goes as the trimmed text, not as the parsed double, e.g. 1500.50
                    // is sent exactly as typed.
                    params.put("amount", amount);
                    params.put("installments", installments);
                    params.put("extDocNo",extDocNo);
                    params.put("date", date);
                    params.put("bank", bank.getCode());
                    params.put("caretaker", this.isCaretaker() ? 1 : 0);

                    String response = Config.loadDataFromPhp("mastercreate?type=salaryadvance", params, getUser());
                    System.out.println(response);

                    JsonResponses jr = new Gson().fromJson(response, JsonResponses.class);
                    notificationPane.setGraphic(jr.getIconFromStatus());
                    notificationPane.setText(jr.getMessage());
                    notificationPane.show();
                    if (jr.isStatus()) {
                        if (labelId.getText().trim().equals("")) {
                            // The series advances only for a new record the server accepted, so a
                            // failed save uses up no number; writing the id to the label makes the
                            // next save or post reuse it.
                            ns.updateLastUsed(id);
                        }
                        labelId.setText(id);
                    }
                    return jr.isStatus();
                } catch (Exception t) {
                    // Covers network and parse failures, including a null response, for which Gson
                    // returns null and jr.getIconFromStatus() throws.
                    notificationPane.setGraphic(Config.getBanIcon());
                    notificationPane.setText("We encountered an error while processing your request. Please try again");
                    notificationPane.show();
                    return false;
                }
           
        } else {
            
            // Validation failures show the joined messages without setting a new icon, so the pane
            // keeps whatever graphic it showed last.
            notificationPane.setText(errorMessage);
                notificationPane.show();
            return false;
        }
    }

    /**
     * Fills the form from an existing record and must run after setUser so the employee list
     * exists. Posted records get every input plus Save and Post disabled, with Reverse enabled.
     */
    public void setSalaryAdvance(SalaryAdvance salaryAdvance) {
        this.salaryAdvance = salaryAdvance;
        labelId.setText(salaryAdvance.getId());
        cbEmployee.getSelectionModel().select(salaryAdvance.getEmployee());
        // Appending "" turns the numeric amount into text for the field.
        tfAmount.setText(salaryAdvance.getAmount()+"");
        btnPost.setDisable(salaryAdvance.isPosted());
        tfDocNo.setText(salaryAdvance.getExtDocNo());
        cbBank.getSelectionModel().select(salaryAdvance.getBank());
        dpDate.setValue(Config.stringToLocalDate(salaryAdvance.getDate()));
        
        if (salaryAdvance.isPosted()) {
            btnReverse.setDisable(false);
            btnSave.setDisable(true);
            btnPost.setDisable(true);
            cbEmployee.setDisable(true);
                    dpDate.setDisable(true);
            tfAmount.setDisable(true);
            cbBank.setDisable(true);
            tfDocNo.setDisable(true);
        }
        // Checked after the posted block, so a reversed record ends with Reverse disabled even
        // though that block enabled it.
        if(salaryAdvance.isReversed())
                    btnReverse.setDisable(true);
    }
    
}
