/*
 * Edits or creates a payroll deduction. setUser loads vendors into the combo box, and setDeduction
 * copies an existing deduction into the form. save validates the form, takes a new code from a
 * number series when the code label is blank, and posts the fields to the server, showing the
 * reply in the notification pane. The loan/advance box decides what the combo holds: ledger
 * accounts when ticked, vendors otherwise, and save casts its value to match. setUser must run
 * before setDeduction, because both lists are fetched with the current user.
 */
package controllers;

import classes.Account;
import classes.AllowancesDeductions;
import classes.Config;
import classes.JsonResponses;
import classes.NumberSeries;
import classes.User;
import classes.Vendor;

import com.google.gson.Gson;

import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.controlsfx.control.NotificationPane;

public class DeductionsController implements Initializable {

    private User user;
    /**
     * Set only by setDeduction. save reads the form controls, not this object.
     */
    private AllowancesDeductions deduction;
    @FXML
    private NotificationPane notificationPane;

    @FXML
    private VBox notificationHolder;

    @FXML
    private Label deductionCode;

    @FXML
    private TextField deductionName;

    @FXML
    private ComboBox vendor;

    @FXML
    private Button search;

    @FXML
    private CheckBox taxable;

    @FXML
    private CheckBox disabled;

    @FXML
    private CheckBox loanAdvance;

    @FXML
    private Button cancel;

    @FXML
    private Button save;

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
        vendor.setItems(new Vendor().getAllVendors(getUser()));
    }

    /**
     * @return the deduction
     */
    public AllowancesDeductions getDeduction() {
        return deduction;
    }

    /**
     * @param deduction the deduction to set
     */
    public void setDeduction(AllowancesDeductions deduction) {
        this.deduction = deduction;
        deductionCode.setText(deduction.getCode());
        deductionName.setText(deduction.getName());
        taxable.setSelected(deduction.isTaxable());
        disabled.setSelected(deduction.isDisabled());
        loanAdvance.setSelected(deduction.isLoanAdvance());
        // A loan or advance links to a ledger account and any other deduction to a vendor. The
        // matching list is loaded before its value is set.
        if (deduction.isLoanAdvance()) {
            vendor.setItems(Account.getAccounts(getUser()));
            vendor.setValue(deduction.getGlAccount());
        } else {
            vendor.setItems(new Vendor().getAllVendors(getUser()));
            vendor.setValue(deduction.getVendor());
        }
    }

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // The field is reassigned to the pane that Config returns.
        notificationPane = new Config().setUpNotificationPane(notificationPane, notificationHolder);

        cancel.setOnAction(event -> {
            Stage stage = (Stage) cancel.getScene().getWindow();
            stage.close();
        });

        save.setOnAction(event -> {
            //Save code
            save();
        });

        loanAdvance.setOnAction(event -> {
            // The old value is cleared because it belongs to the other item type and would fail
            // the cast in save.
            vendor.setValue(null);
            if (loanAdvance.isSelected()) {
                vendor.setItems(Account.getAccounts(getUser()));
            }else{
                vendor.setItems(new Vendor().getAllVendors(getUser()));
            }
        });

        search.setOnAction(event -> {
            try {
                if (loanAdvance.isSelected()) {
                    // The chosen record comes back as JSON and is parsed into the type the combo
                    // currently holds. Fetch or parse errors are ignored.
                    String response = new Config().getObjectFromSelection("glaccount", getUser());
                    vendor.setValue(new Gson().fromJson(response, Account.class));
                } else {
                    String response = new Config().getObjectFromSelection("vendor", getUser());
                    vendor.setValue(new Gson().fromJson(response, Vendor.class));
                }
            } catch (Exception d) {

            }
        });

    }

    /**
     * Gathers every validation problem before posting, so the user sees all missing fields at
     * once.
     */
    public void save() {
        String tCode = "", tName = "", tVendorCode = "";
        int tTaxable = 0, tDisabled = 0;
        boolean newDeduction = false, error = false;
        String message = "";

        // The series supplies the code for a new deduction. It is marked used only after the
        // server accepts the save.
        NumberSeries nb = new NumberSeries(25, getUser());
        try {
            // A blank code label means a new deduction, so the next number from the series is
            // taken instead.
            tCode = deductionCode.getText().trim();
            if (tCode.length() < 1) {
                throw new Exception();
            }
        } catch (Exception y) {
            newDeduction = true;
            tCode = nb.getNextNumber();
        }

        try {
            tName = deductionName.getText().trim();
            if (tName.length() < 1) {
                throw new Exception();
            }
        } catch (Exception t) {
            error = true;
            message = "Please specify a name ";
        }

        if (loanAdvance.isSelected()) {
            try {
                // A missing selection, or a value of the other type, throws here and is reported
                // as a missing vendor.
                Account tVendor = (Account) vendor.getValue();
                tVendorCode = tVendor.getAccountNumber().trim();
                if (tVendorCode.length() < 1) {
                    throw new Exception();
                }
            } catch (Exception t) {
                error = true;
                // Adds a line break only when a message already exists. With no name and no
                // vendor, the text becomes "Please specify a name " and then "Please select a
                // vendor " on a new line.
                message = message+(message.length()>0?"\n":"");
                message += "Please select a vendor ";
            }
        } else {
            try {
                Vendor tVendor = (Vendor) vendor.getValue();
                tVendorCode = tVendor.getVendorNumber().trim();
                if (tVendorCode.length() < 1) {
                    throw new Exception();
                }
            } catch (Exception t) {
                error = true;
                message = message+(message.length()>0?"\n":"");
                message += "Please select a vendor ";
            }
        }

        // The flags are sent as 1 or 0.
        tTaxable = taxable.isSelected() ? 1 : 0;
        tDisabled = disabled.isSelected() ? 1 : 0;

        if (error) {
            notificationPane.setText(message);
            notificationPane.setGraphic(Config.getTimesIcon());
            notificationPane.show();
        } else {
            try {
                Map<String, Object> params = new LinkedHashMap<>();
                params.put("deductionCode", tCode);
                params.put("deductionName", tName);
                params.put("deductionVendor", tVendorCode);
                params.put("taxable", tTaxable);
                params.put("disabled", tDisabled);
                params.put("loanAdvance", loanAdvance.isSelected() ? 1 : 0);

                // deductionVendor carries the account number for loans and advances and the vendor
                // number otherwise, and the loanAdvance flag is sent alongside it.
                String response = Config.loadDataFromPhp("mastercreate?type=payrolldeduction", params, getUser());
                JsonResponses jr = new Gson().fromJson(response, JsonResponses.class);
                notificationPane.setText(jr.getMessage());
                notificationPane.setGraphic(jr.getIconFromStatus());
                notificationPane.show();
                if (jr.isStatus()) {
                    // Showing the new code in the label means a second save updates this deduction
                    // rather than drawing another number.
                    if (newDeduction) {
                        deductionCode.setText(tCode);
                        nb.updateLastUsed(tCode);
                    }
                }

            } catch (Exception t) {
                notificationPane.setText("We encountered an error while processing your request. Please try again later");
                notificationPane.setGraphic(Config.getBanIcon());
                notificationPane.show();
            }
        }
    }
}
