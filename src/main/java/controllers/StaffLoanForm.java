/*
 * Drives the staff loan form: it picks an employee or caretaker, validates the amount, repayment,
 * bank and date, and then saves, posts or reverses the loan through the server. setUser fills the
 * employee list from the caretaker flag, so setCaretaker must be called before setUser. save is
 * the shared step: it checks every field, sends the loan to the "mastercreate?type=staffloan"
 * endpoint, and writes the accepted number into labelId. post only runs after a successful save
 * and posts the number in that label. reverse sends the label's number without saving first.
 * setStaffLoan loads an existing loan and locks its fields once it is posted.
 */
package controllers;

import classes.Bank;
import classes.Config;
import classes.Employee;
import classes.JsonResponses;
import classes.NumberSeries;
import classes.StaffLoan;
import classes.User;

import com.google.gson.Gson;

import java.net.URL;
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

public class StaffLoanForm implements Initializable {

    /**
     * Chooses between caretaker and employee records. It affects the employee query in setUser,
     * the selection type in search, and the "caretaker" value save sends.
     */
    private boolean caretaker;

    public boolean isCaretaker() {
        return caretaker;
    }

    public void setCaretaker(boolean caretaker) {
        this.caretaker = caretaker;
    }

    private User user;

    public User getUser() {
        return user;
    }

    /**
     * Reads isCaretaker() at call time, so a later setCaretaker does not refresh the list. It also
     * fills cbEmployee, so it must run after the FXML fields are injected.
     */
    public void setUser(User user) {
        this.user = user;
        Map<String, Object> params = new LinkedHashMap<String, Object>();
        params.put("exited", 0);
        params.put("caretaker", isCaretaker() ? 1 : 0);
        // The query asks only for records with exited 0 and the matching caretaker value, both
        // sent as 0/1 integers.
        cbEmployee.setItems(FXCollections.observableArrayList(new Employee().getAllEmployees(params, getUser())));
    }

    @FXML
    private VBox vbStaffLoan;

    @FXML
    private VBox vbHolder;

    @FXML
    private Label labelId;

    @FXML
    private ComboBox<Employee> cbEmployee;

    @FXML
    private TextField tfAmount;

    @FXML
    private TextField monthlyPayments;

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
    private StaffLoan staffLoan;

    @FXML
    private Button search;

    @Override
    public void initialize(URL location, ResourceBundle resources) {

        // Runs on a later FX pulse, so getUser() sees a user the caller set right after loading
        // the form, not the null it would return inside initialize.
        Platform.runLater(() -> {
            notificationPane = new Config().setUpNotificationPane(notificationPane, vbHolder);
            // These validators only decorate empty controls. Nothing blocks a save until save()
            // runs its own checks.
            ValidationSupport vs = new ValidationSupport();
            vs.registerValidator(cbEmployee, Validator.createEmptyValidator("Required"));
            vs.registerValidator(tfAmount, Validator.createEmptyValidator("Required"));
            vs.registerValidator(monthlyPayments, Validator.createEmptyValidator("Required"));
            vs.registerValidator(dpDate, Validator.createEmptyValidator("Required"));
            vs.registerValidator(cbBank, Validator.createEmptyValidator("Required"));

            cbBank.setItems(FXCollections.observableArrayList(Bank.getAllBanks(getUser())));
        });

        btnSave.setOnAction(e -> {
            save();
        });
        search.setOnAction(e -> {
            try {
                // Asks for a "caretaker" or "employee" selection to match the flag, then rebuilds
                // the chosen Employee from the returned JSON.
                String tEmployee = new Config().getObjectFromSelection(isCaretaker() ? "caretaker" : "employee", getUser());
                Employee selectedEmployee = new Gson().fromJson(tEmployee, Employee.class);
                // fails when nothing was selected, leaving the combo box unchanged
                selectedEmployee.getEmployeeNumber();
                cbEmployee.setValue(selectedEmployee);
            } catch (Exception ex) {
            }
        });
    }

    @FXML
    void cancel(ActionEvent event) {
        // Fires a close request instead of calling close(), so close-request handlers on the
        // window still run.
        Stage stage = (Stage) vbStaffLoan.getScene().getWindow();
        stage.fireEvent(
                new Event(WindowEvent.WINDOW_CLOSE_REQUEST)
        );
    }

    @FXML
    void post(ActionEvent event) {
        // Saves first, so the server posts what the form currently shows. If validation or the
        // save fails, nothing is posted and save has already shown why.
        boolean saved = save();
        if (saved) {
            try {
                Map<String, Object> params = new LinkedHashMap<String, Object>();
                // After a successful save this label holds the loan number, whether it was reused
                // or newly drawn.
                String loanNo = labelId.getText().trim();
                params.put("loanNo", loanNo);

                String response = Config.loadDataFromPhp("masterpost?type=staffloan", params, getUser());

                JsonResponses jr = new Gson().fromJson(response, JsonResponses.class
                );
                if (jr.isStatus()) {
                    // The success message goes to GeneralListController's shared pane, because
                    // this window is about to close and its own pane would vanish with it.
                    GeneralListController.publicNotificationPane.setText(jr.getMessage());
                    GeneralListController.publicNotificationPane.setGraphic(jr.getIconFromStatus());
                    GeneralListController.publicNotificationPane.show();
                    Stage stage = (Stage) btnPost.getScene().getWindow();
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
    }

    @FXML
    void reverse(ActionEvent event) {

        try {
            Map<String, Object> params = new LinkedHashMap<String, Object>();
            // Sends the number currently in the label without saving, so unsaved edits on the form
            // are not part of the reversal.
            String loanNo = labelId.getText().trim();
            params.put("loanNo", loanNo);

            String response = Config.loadDataFromPhp("masterpost?type=reversestaffloan", params, getUser());
            System.out.println(response);

            JsonResponses jr = new Gson().fromJson(response, JsonResponses.class
            );
            if (jr.isStatus()) {
                GeneralListController.publicNotificationPane.setText(jr.getMessage());
                GeneralListController.publicNotificationPane.setGraphic(jr.getIconFromStatus());
                GeneralListController.publicNotificationPane.show();
                Stage stage = (Stage) btnPost.getScene().getWindow();
                stage.close();
            } else {
                notificationPane.setText(jr.getMessage());
                notificationPane.setGraphic(jr.getIconFromStatus());
                notificationPane.show();
            }
        } catch (Exception y) {
            y.printStackTrace();
            notificationPane.setText("We encountered an error while processing your request. Please try again later");
            notificationPane.setGraphic(Config.getBanIcon());
            notificationPane.show();
        }

    }

    /**
     * Runs every check before giving up, so one notification lists all problems. It returns true
     * only when the server reports status true. Each failing check adds its message on a new line;
     * for example, an empty amount plus no bank gives "Enter a valid amount\nSelect a valid Bank".
     */
    private boolean save() {
        String tMonthlyRepayments = "";
        String amount = "";
        String errorMessage = "";
        String extDocNo = "";
        String date = "";
        Employee employee = null;
        Bank bank = null;
        // Created on every call, even when validation fails or the form already has an id.
        NumberSeries ns = new NumberSeries(47, getUser());
        String id = "";
        boolean error = false;

        try {
            employee = (Employee) cbEmployee.getValue();
            if (employee == null) {
                throw new Exception();
            }
        } catch (Exception e) {
            error = true;
            errorMessage = errorMessage + "Select a valid employee";
        }

        try {
            amount = tfAmount.getText().trim();
            if (amount.equals("")) {
                throw new Exception();
            }
            // The amount must be a parsable number greater than zero. "abc" throws
            // NumberFormatException and "0" fails the range check, and both end up in the same
            // catch and message.
            double am = Double.parseDouble(amount);
            if (am <= 0) {
                throw new Exception();
            }
        } catch (Exception e) {
            error = true;
            errorMessage = errorMessage.concat(errorMessage.equals("") ? "Enter a valid amount" : "\nEnter a valid amount");
        }

        try {
            tMonthlyRepayments = monthlyPayments.getText().trim();
            if (tMonthlyRepayments.equals("")) {
                throw new Exception();
            }
            // Unlike the amount, zero is accepted here; only negative repayments are rejected.
            double am = Double.parseDouble(tMonthlyRepayments);
            if (am < 0) {
                throw new Exception();
            }
        } catch (Exception e) {
            error = true;
            errorMessage = errorMessage.concat(errorMessage.equals("") ? "Enter a valid monthly repayments" : "\nEnter a valid monthly repayment");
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
            // Any exception while converting the picked date is treated as an invalid date.
            date = Config.localDateToString(dpDate.getValue());
        } catch (Exception e) {
            error = true;
            errorMessage = errorMessage.concat(errorMessage.equals("") ? "Select a valid date" : "\nSelect a valid date");
        }

        if (!error) {

            HashMap<String, Object> params = new LinkedHashMap<String, Object>();

            // A non-empty label means an existing loan is being edited, so its number is reused
            // instead of drawing a new one.
            if (!labelId.getText().trim().equals("")) {
                id = labelId.getText().trim();
            } else {
                id = ns.getNextNumber();
            }

            // The external document number is optional; an empty field is sent as "".
            extDocNo += tfDocNo.getText().trim();

            try {
                params.put("id", id);
                params.put("employee", employee.getEmployeeNumber());
                params.put("amount", amount);
                params.put("monthlyRepayments", tMonthlyRepayments);
                params.put("extDocNo", extDocNo);
                params.put("date", date);
                params.put("bank", bank.getCode());
                params.put("caretaker", isCaretaker() ? 1 : 0);

                // Amount and repayment go out as the trimmed text that passed validation, not as
                // the parsed doubles.
                String response = Config.loadDataFromPhp("mastercreate?type=staffloan", params, getUser());
                System.out.println(response);
                JsonResponses jr = new Gson().fromJson(response, JsonResponses.class);

                notificationPane.setGraphic(jr.getIconFromStatus());
                notificationPane.setText(jr.getMessage());
                notificationPane.show();

                if (jr.isStatus()) {
                    // Only a newly drawn number is marked as used, and only after the server
                    // accepts the row. A rejected insert therefore leaves the series unchanged.
                    if (labelId.getText().trim().equals("")) {
                        ns.updateLastUsed(id);// if row inserted, update last used number
                    }
                    // With the id in the label, the next save or post updates this same loan
                    // instead of drawing another number.
                    labelId.setText(id);
                }

                return jr.isStatus();
            } catch (Exception t) {

                notificationPane.setGraphic(Config.getBanIcon());
                notificationPane.setText("We encountered an error while processing your request. Please try again");
                notificationPane.show();

                return false;
            }

        } else {
            // Validation failures show only the collected text. The graphic left from any earlier
            // message is not reset.
            notificationPane.setText(errorMessage);
            notificationPane.show();
            return false;
        }
    }

    /**
     * Fills the form from an existing loan. The employee list comes from setUser, so setUser
     * should run first for the employee selection to resolve.
     */
    public void setStaffLoan(StaffLoan loan) {
        staffLoan = loan;
        labelId.setText(loan.getId());
        cbEmployee.getSelectionModel().select(loan.getEmployee());
        tfAmount.setText(loan.getAmount() + "");
        monthlyPayments.setText(loan.getMonthlyRepayment() + "");
        btnPost.setDisable(loan.isPosted());
        tfDocNo.setText(loan.getExtDocNo());
        cbBank.getSelectionModel().select(loan.getBank());
        dpDate.setValue(Config.stringToLocalDate(loan.getDate()));

        // A posted loan keeps only reversal open: posting and the main fields are disabled.
        if (loan.isPosted()) {
            btnPost.setDisable(true);
            btnReverse.setDisable(false);
            cbEmployee.setDisable(true);
            dpDate.setDisable(true);
            tfAmount.setDisable(true);
            cbBank.setDisable(true);
            tfDocNo.setDisable(true);
        }
        // A reversed loan cannot be reversed again, so this check runs after the posted block and
        // overrides its enabling of btnReverse.
        if (loan.isReversed()) {
            btnReverse.setDisable(true);
        }
    }
}
