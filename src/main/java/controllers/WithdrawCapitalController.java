/*
 * Records a capital withdrawal against a chosen investment and bank. It can also display an
 * existing withdrawal read-only. The post button checks the inputs and gathers every problem into
 * one notification. It then sends the values to the server as "investmentwithdrawal" through
 * Config.loadDataFromPhp and parses the reply with Gson into JsonResponses. On success, the
 * returned entry number is written into the entryNo label and the inputs are locked. A non-empty
 * label marks the form as already posted, which blocks a second post.
 */
package controllers;

import classes.Bank;
import classes.Config;
import classes.Investment;
import classes.JsonResponses;
import classes.User;
import classes.Withdrawal;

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

public class WithdrawCapitalController implements Initializable {

    private User user;
    private Withdrawal withdrawal;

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
    private DatePicker withdrawalDate;

    @FXML
    private JFXButton post;
    @FXML
    private JFXButton reset;
    @FXML
    private NotificationPane notificationPane;

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;

        // The null check skips the refetch when it is called before the FXML fields are injected.
        if (bankName != null && investment != null) {
            bankName.setItems(Bank.getAllBanks(user));
            investment.setItems(new Investment().getAllInvestments(user));
        }
    }

    public Withdrawal getWithdrawal() {
        return withdrawal;
    }

    /**
     * Fills every input from the record and then locks them, so the window only displays an
     * existing withdrawal; entryNo becomes non-empty, so post would also refuse.
     */
    public void setWithdrawal(Withdrawal withdrawal) {
        this.withdrawal = withdrawal;

        entryNo.setText(withdrawal.getEntryNo() + "");
        amount.setText(Config.formatNumber(withdrawal.getAmount()));
        paymentRef.setText(withdrawal.getPaymentRef());
        bankName.setValue(withdrawal.getBankName());
        investment.setValue(withdrawal.getInvestment());
        withdrawalDate.setValue(Config.stringToLocalDate(withdrawal.getWithdrawalDate()));

        disableFields();

    }

    @Override
    public void initialize(URL url, ResourceBundle rb) {

        // initialize runs during FXML loading, so these lists are fetched with whatever user is
        // held at that moment; setUser fetches them again with the user it is given.
        withdrawalDate.setValue(Config.getCurrentLocaldate());

        bankName.setItems(Bank.getAllBanks(getUser()));
        investment.setItems(new Investment().getAllInvestments(getUser()));

        // The field is replaced by whatever setDoubleTextField returns, so all later reads use
        // that returned control.
        amount = new Config().setDoubleTextField(amount);

        //setup the field validations
        ValidationSupport vs = new ValidationSupport();
        // These validators only mark empty inputs visually; the post handler runs its own checks
        // before sending anything.
        vs.registerValidator(amount, Validator.createEmptyValidator("Amount is Required"));
        vs.registerValidator(bankName, Validator.createEmptyValidator("Bank is Required"));
        vs.registerValidator(investment, Validator.createEmptyValidator("Investment is Required"));
        vs.registerValidator(withdrawalDate, Validator.createEmptyValidator("Withdrawal Date is Required"));

        reset.setOnAction((event) -> {
            // Despite its name, the reset button closes the window rather than clearing the form.
            Stage stage = (Stage) reset.getScene().getWindow();
            stage.close();
        });

        //set up the notification pane
        notificationPane = new Config().setUpNotificationPane(notificationPane, holder);

        /*
        Post the withdrawal
         */
        post.setOnAction((event) -> {

            String tEntryNo = entryNo.getText().trim();
            double tAmount = 0;
            String tPaymentRef = paymentRef.getText().trim();
            int tBank = 0;
            String tInvestmentNo = "";
            String tWithdrawalDate = "";

            boolean error = false;
            String message = "";

            // A filled entry number means a successful post or a loaded withdrawal, so nothing is
            // sent.
            if (tEntryNo.length() > 0) {
                notificationPane.setText("The withdrawal addition has already been posted. ");
                notificationPane.setGraphic(Config.getBanIcon());
                notificationPane.show();
            } else {

                try {
                    tAmount = Double.parseDouble(amount.getText().trim());
                } catch (Exception ex) {
                    error = true;
                    message = "Please enter a valid value for amount";
                }

                // An empty combo gives a null value, so calling getCode throws and the exception
                // is recorded as a missing bank.
                try {
                    tBank = bankName.getValue().getCode();
                } catch (Exception ex) {
                    error = true;
                    // The separator keeps each message on its own line. For example, a bad amount
                    // with no bank gives "Please enter a valid value for amount", a newline, then
                    // "Please select the bank receiving the payment".
                    message += (message.length() > 0 ? "\n" : "");
                    message += "Please select the bank receiving the payment";
                }

                try {
                    tInvestmentNo = investment.getValue().getInvestmentNo();
                } catch (Exception ex) {
                    error = true;
                    message += (message.length() > 0 ? "\n" : "");
                    message += "Please select the investment";
                }

                try {
                    tWithdrawalDate = Config.localDateToString(withdrawalDate.getValue());
                } catch (Exception ex) {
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

                        //create the parameters
                        Map<String, Object> params = new LinkedHashMap<>();

                        params.put("amount", tAmount);
                        params.put("paymentRef", tPaymentRef);
                        params.put("bank", tBank);
                        params.put("investmentNo", tInvestmentNo);
                        params.put("withdrawalDate", tWithdrawalDate);

                        //load the data
                        String response = Config.loadDataFromPhp("mastercreate?type=investmentwithdrawal", params, getUser());

                        System.out.println(response);
                        //have the gson object
                        JsonResponses jr = new Gson().fromJson(response, JsonResponses.class);

                        //show the result
                        notificationPane.setText(jr.getMessage());
                        notificationPane.setGraphic(jr.getIconFromStatus());
                        notificationPane.show();

                        // On success the server's first overload value is treated as the new entry
                        // number. Showing it in the label makes any later post click stop at the
                        // already-posted check.
                        if (jr.isStatus()) {
                            entryNo.setText(jr.getOverLoad1());

                            disableFields();
                        }

                    } catch (Exception ex) {

                        notificationPane.setText("We encountered an error while processing your request");
                        notificationPane.setGraphic(Config.getBanIcon());
                        notificationPane.show();

                    }

                }

            }

        });

    }

    /**
     * Reset is left enabled so the window can still be closed.
     */
    private void disableFields() {
        post.setDisable(true);
        amount.setDisable(true);
        paymentRef.setDisable(true);
        bankName.setDisable(true);
        investment.setDisable(true);
        withdrawalDate.setDisable(true);
    }

}
