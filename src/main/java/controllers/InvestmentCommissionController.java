/*
 * Records a commission payment against an investment. The form collects an amount, reference,
 * bank, investment and payment date, checks them, and posts them to the server, which returns the
 * new entry number. The same form shows an existing commission read-only when setCommissions is
 * called. A filled entry number label marks the record as posted and blocks any further post.
 */
package controllers;

import classes.Bank;
import classes.Config;
import classes.Investment;
import classes.InvestmentCommissions;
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
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Stage;

import org.controlsfx.control.NotificationPane;
import org.controlsfx.validation.ValidationSupport;
import org.controlsfx.validation.Validator;

public class InvestmentCommissionController implements Initializable {

    /**
     * Passed to the bank and investment list requests and the create request; initialize reads it
     * when the form loads.
     */
    private User user;
    /**
     * Set only by setCommissions, which also copies it into the form.
     */
    private InvestmentCommissions commissions;

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public InvestmentCommissions getCommissions() {
        return commissions;
    }

    /**
     * Fills every field from the commission and locks them, turning the form into a read-only
     * view; the FXML fields must already be injected. The entry number becomes non-empty (entry 42
     * gives "42"), so a post is refused.
     */
    public void setCommissions(InvestmentCommissions commissions) {
        this.commissions = commissions;
        entryNo.setText(commissions.getEntryNo() + "");
        amount.setText(Config.formatNumber(commissions.getAmount()));
        paymentRef.setText(commissions.getPaymentRef());
        bankName.setValue(commissions.getBankName());
        investment.setValue(commissions.getInvestment());
        investmentDatePicker.setValue(Config.stringToLocalDate(commissions.getPaymentDate()));
        disableFields();
    }

    @FXML
    private Label entryNo;

    @FXML
    private TextField amount;

    @FXML
    private TextField paymentRef;

    @FXML
    private AnchorPane root;

    @FXML
    private AnchorPane holder;

    @FXML
    private ComboBox<Bank> bankName;

    @FXML
    private ComboBox<Investment> investment;

    @FXML
    private DatePicker investmentDatePicker;

    @FXML
    private JFXButton post;

    @FXML
    private JFXButton reset;

    @FXML
    private NotificationPane notificationPane;

    /**
     * Initializes the controller class.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // The payment date defaults to today.
        investmentDatePicker.setValue(Config.getCurrentLocaldate());

        bankName.setItems(Bank.getAllBanks(getUser()));
        investment.setItems(new Investment().getAllInvestments(getUser()));
        amount = new Config().setDoubleTextField(amount);
        // The validators flag the four required controls when they are empty; the post handler
        // repeats these checks itself.
        ValidationSupport vs = new ValidationSupport();
        vs.registerValidator(amount, Validator.createEmptyValidator("Amount is Required"));
        vs.registerValidator(bankName, Validator.createEmptyValidator("Bank is Required"));
        vs.registerValidator(investment, Validator.createEmptyValidator("Investment is Required"));
        vs.registerValidator(investmentDatePicker, Validator.createEmptyValidator("Payment Date is Required"));

        // Closes the window that holds the form without sending anything.
        reset.setOnAction(e -> {
            Stage stage = (Stage) reset.getScene().getWindow();
            stage.close();
        });

        // The notification pane is set up around the holder pane, and the returned pane is used
        // for every later message.
        notificationPane = new Config().setUpNotificationPane(notificationPane, holder);

        post.setOnAction(e -> {
            String tEntryNo = entryNo.getText().trim();
            double tAmount = 0;
            String tPaymentRef = paymentRef.getText().trim();
            int tBank = 0;
            String tInvestmentNo = "";
            String tInvestmentDate = "";
            boolean error = false;
            String message = "";

            // A filled entry number means the commission was posted already, either shown through
            // setCommissions or saved by this form, so nothing is sent.
            if (tEntryNo.length() > 0) {
                notificationPane.setText("The commission has already been posted. ");
                notificationPane.setGraphic(Config.getBanIcon());
                notificationPane.show();
            } else {
                // Every check runs even after an earlier one fails, and each failure adds a line
                // to one message. For example, a blank amount makes parseDouble throw and no bank
                // selected makes getCode fail on null, which gives two lines: amount first, then
                // bank.
                try {
                    tAmount = Double.parseDouble(amount.getText().trim());
                } catch (Exception t) {
                    error = true;
                    message = "Please enter a valid value for amount";
                }

                try {
                    tBank = bankName.getValue().getCode();
                } catch (Exception t) {
                    error = true;
                    // A newline is added only when a message already exists, so the first failure
                    // has no leading break.
                    message += (message.length() > 0 ? "\n" : "");
                    message += "Please select the bank making the payment";
                }

                try {
                    tInvestmentNo = investment.getValue().getInvestmentNo();
                } catch (Exception t) {
                    error = true;
                    message += (message.length() > 0 ? "\n" : "");
                    message += "Please select the investment";
                }

                try {
                    tInvestmentDate = Config.localDateToString(investmentDatePicker.getValue());
                } catch (Exception t) {
                    error = true;
                    message += (message.length() > 0 ? "\n" : "");
                    message += "Please select the payment date";
                }

                if (error) {
                    notificationPane.setText(message);
                    notificationPane.setGraphic(Config.getTimesIcon());
                    notificationPane.show();
                } else {
                    try {
                        Map<String, Object> params = new LinkedHashMap<>();
                        // The amount goes as a double, the bank as its numeric code, the
                        // investment by its number and the date as the string from
                        // Config.localDateToString.
                        params.put("amount", tAmount);
                        params.put("paymentRef", tPaymentRef);
                        params.put("bank", tBank);
                        params.put("investmentNo", tInvestmentNo);
                        params.put("investmentDate", tInvestmentDate);
                        String response = Config.loadDataFromPhp("mastercreate?type=investmentcommission", params, getUser());
                        System.out.println(response);
                        JsonResponses jr = new Gson().fromJson(response, JsonResponses.class);
                        notificationPane.setText(jr.getMessage());
                        notificationPane.setGraphic(jr.getIconFromStatus());
                        notificationPane.show();

                        if (jr.isStatus()) {
                            // On success the server's first overload value becomes the entry
                            // number and the fields lock, so a second click lands in the
                            // already-posted branch above.
                            entryNo.setText(jr.getOverLoad1());
                            disableFields();
                        }
                    } catch (Exception t) {
                        notificationPane.setText("We encountered an error while processing your request");
                        notificationPane.setGraphic(Config.getBanIcon());
                        notificationPane.show();
                    }
                }

            }
        });
    }

    /**
     * Locks the post button and every input; nothing here enables them again, so the window must
     * be closed to enter another commission.
     */
    private void disableFields() {
        post.setDisable(true);
        amount.setDisable(true);
        paymentRef.setDisable(true);
        bankName.setDisable(true);
        investment.setDisable(true);
        investmentDatePicker.setDisable(true);
    }

}
