/*
 * JavaFX form controller for creating or editing one payroll allowance. The opener calls setUser
 * to fill the G/L account list, and may call setAllowance to load an existing record into the
 * controls. initialize wires the cancel button to close the window and the save button to save().
 * save validates the fields, puts them into an ordered parameter map, posts them to the server's
 * create endpoint and shows the JSON reply in the notification pane. A new allowance takes its
 * code from number series 26, and the series is marked used only after the server reports success.
 */
package controllers;

import classes.Account;
import classes.AllowancesDeductions;
import classes.Config;
import classes.JsonResponses;
import classes.NumberSeries;
import classes.User;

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

public class AllowancesController implements Initializable {

    private User user;
    private AllowancesDeductions allowance;

    public AllowancesController() {
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
        // glAccount is an injected control, so this call only works after the FXML loader has
        // created the controller.
        glAccount.setItems(Account.getAccounts(getUser()));
    }

    public AllowancesDeductions getAllowance() {
        return allowance;
    }

    /**
     * Filling the code label here is what makes save() treat the record as an edit rather than a
     * new allowance.
     */
    public void setAllowance(AllowancesDeductions allowance) {
        this.allowance = allowance;
        allowanceCode.setText(allowance.getCode());
        glAccount.setValue(allowance.getGlAccount());
        allowanceName.setText(allowance.getName());
        taxable.setSelected(allowance.isTaxable());
        disabled.setSelected(allowance.isDisabled());
    }

    @FXML
    private NotificationPane notificationPane;

    @FXML
    private VBox notificationHolder;

    @FXML
    private Label allowanceCode;

    @FXML
    private TextField allowanceName;

    @FXML
    private ComboBox<Account> glAccount;

    @FXML
    private CheckBox taxable;

    @FXML
    private CheckBox disabled;

    @FXML
    private Button cancel;

    @FXML
    private Button save;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        notificationPane = new Config().setUpNotificationPane(notificationPane, notificationHolder);
        cancel.setOnAction((t) -> {
            Stage stage = (Stage) cancel.getScene().getWindow();
            stage.close();
        });

        save.setOnAction((t) -> {
            save();
        });
    }

    public void save() {

        String tCode = "";
        String tName = "";
        String tGlAccount = "";
        int tTaxable = 0;
        int tDisabled = 0;
        boolean newAllowance = false;

        boolean error = false;
        String message = "";

        // Built on every save, but only read from when the code label is empty.
        NumberSeries nb = new NumberSeries(26, getUser());

        // An empty code means a new allowance; take the next code from the number series
        try {
            // A null label text makes trim throw, which the catch also treats as a new allowance.
            tCode = allowanceCode.getText().trim();

            if (tCode.length() < 1) {
                throw new Exception();
            }
        } catch (Exception y) {
            newAllowance = true;
            tCode = nb.getNextNumber();
        }

        try {
            tName = allowanceName.getText().trim();
            if (tName.length() < 1) {
                throw new Exception();
            }
        } catch (Exception t) {
            error = true;
            message = "Please specify a name ";
        }

        try {
            // With no selection getValue returns null, so the NullPointerException gives the same
            // message as a blank account number.
            tGlAccount = glAccount.getValue().getAccountNumber().trim();

            if (tGlAccount.length() < 1) {
                throw new Exception();
            }

        } catch (Exception t) {
            error = true;
            // Adds a newline only when a message is already there, so a missing name and a missing
            // account show as two lines.
            message += (message.length() > 0 ? "\n" : "");
            message += "Please select a G/L Account ";
        }

        // The check boxes are sent to the server as 1 or 0, not as booleans.
        tTaxable = taxable.isSelected() ? 1 : 0;
        tDisabled = disabled.isSelected() ? 1 : 0;

        if (error) {
            notificationPane.setText(message);
            notificationPane.setGraphic(Config.getTimesIcon());
            notificationPane.show();
        } else {
            try {
                Map<String, Object> params = new LinkedHashMap<>();
                params.put("allowanceCode", tCode);
                params.put("allowanceName", tName);
                params.put("allowanceGLAccount", tGlAccount);
                params.put("taxable", tTaxable);
                params.put("disabled", tDisabled);

                String response = Config.loadDataFromPhp("mastercreate?type=payrollallowance", params, getUser());
                JsonResponses jr = new Gson().fromJson(response, JsonResponses.class);
                notificationPane.setText(jr.getMessage());
                notificationPane.setGraphic(jr.getIconFromStatus());
                notificationPane.show();

                // Writing the code back to the label means a second save sends this same code
                // instead of taking a new one from the series.
                if (jr.isStatus()) {
                    if (newAllowance) {
                        allowanceCode.setText(tCode);
                        nb.updateLastUsed(tCode);
                    }
                }

            } catch (Exception t) {
                // Covers a failed request, unparseable JSON and a null parse result alike, all
                // with one generic message.
                notificationPane.setText("We encountered an error while processing your request. Please try again later");
                notificationPane.setGraphic(Config.getBanIcon());
                notificationPane.show();
            }
        }
    }
}
