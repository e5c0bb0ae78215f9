/*
 * Backs an editor window for a direct income voucher holding a date, description, income G/L
 * account, receiving bank, amount and optional external document number. setIncome fills the form
 * from an existing voucher and locks it once posted; a new window starts with today's date and
 * loads the account and bank choices through Platform.runLater, so they read the user only after
 * the current event has finished. Save validates the fields and sends them to the create endpoint,
 * taking a fresh number from a number series when the voucher label is empty. Post saves first and
 * then posts, Reverse sends a reversal, and on success each copies its message to
 * GeneralListController's shared pane and closes the window.
 */
package controllers;

import classes.Account;
import classes.Bank;
import classes.Config;
import classes.DirectIncome;
import classes.JsonResponses;
import classes.NumberSeries;
import classes.User;

import com.google.gson.Gson;

import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.controlsfx.control.NotificationPane;
import org.controlsfx.validation.ValidationSupport;
import org.controlsfx.validation.Validator;

public class DirectIncomeController implements Initializable {

    private User user;
    private DirectIncome income;

    @FXML
    private NotificationPane notificationPane;
    @FXML
    private VBox notificationHolder;
    @FXML
    private Label voucherNo;
    @FXML
    private DatePicker incomeDate;
    @FXML
    private TextField description;

    @FXML
    private ComboBox<Account> glAccount;

    @FXML
    private ComboBox<Bank> bank;
    @FXML
    private TextField amount;
    @FXML
    private TextField externalDocNumber;
    @FXML
    private Button cancel;
    @FXML
    private Button save;
    @FXML
    private Button post;
    @FXML
    private Button reverse;

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public DirectIncome getIncome() {
        return income;
    }

    /**
     * Each field is copied in its own try, so one missing or unconvertible value, such as a date
     * string Config cannot parse, leaves that control at its current value while the others still
     * fill.
     */
    public void setIncome(DirectIncome income) {
        this.income = income;
        /**
         * Update the UI with the information of the Direct Income document
         */
        try {
            voucherNo.setText(income.getVoucherNo());
        } catch (Exception u) {
        }
        try {
            incomeDate.setValue(Config.stringToLocalDate(income.getVoucherDate()));
        } catch (Exception u) {
        }
        try {
            description.setText(income.getDescription());
        } catch (Exception u) {
        }
        try {
            glAccount.setValue(income.getGlAccount());
        } catch (Exception u) {
        }
        try {
            bank.setValue(income.getBank());
        } catch (Exception u) {
        }
        try {
            amount.setText(income.getAmount() + "");
        } catch (Exception u) {
        }
        /**
         * Based on the posted and reversed state of this document, the UI should be properly managed
         */
        if (income.isPosted()) {
            // A posted voucher becomes read-only: the editable fields, save and post are disabled
            // and only reverse is switched on.
            reverse.setDisable(false);
            incomeDate.setDisable(true);
            description.setDisable(true);
            glAccount.setDisable(true);
            bank.setDisable(true);
            amount.setDisable(true);
            save.setDisable(true);
            post.setDisable(true);
        }
        if (income.isReversed()) {
            // Once reversed, reverse is disabled as well, leaving the window view-only.
            reverse.setDisable(true);
        }
    }

    /**
     * Initializes the controller class.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // The field is reassigned to the pane Config returns, so all later messages go to that
        // object.
        notificationPane = new Config().setUpNotificationPane(notificationPane, notificationHolder);
        // New vouchers default to today; setIncome overwrites this when an existing voucher is
        // opened.
        incomeDate.setValue(Config.getCurrentLocaldate());

        Platform.runLater(() -> {
            glAccount.setItems(Account.getAccounts(getUser()));

        });
        Platform.runLater(() -> {
            bank.setItems(Bank.getAllBanks(getUser()));
        });
        cancel.setOnAction((event) -> {
            Stage stage = (Stage) cancel.getScene().getWindow();
            stage.close();
        });
        // These validators only mark empty controls as Required; save() performs its own checks
        // and does not consult vs.
        ValidationSupport vs = new ValidationSupport();
        vs.registerValidator(incomeDate, Validator.createEmptyValidator("Required"));
        vs.registerValidator(description, Validator.createEmptyValidator("Required"));
        vs.registerValidator(glAccount, Validator.createEmptyValidator("Required"));
        vs.registerValidator(bank, Validator.createEmptyValidator("Required"));
        vs.registerValidator(amount, Validator.createEmptyValidator("Required"));
        // From here on amount refers to the control setDoubleTextField hands back.
        amount = new Config().setDoubleTextField(amount);
        save.setOnAction((event) -> {
            save();
        });
        post.setOnAction((event) -> {
            /**
             * Save the document before posting to ensure eery details are submitted and not lost while posting
             */
            if (save()) {
                /**
                 * Having successfully created the document, submit the Post action
                 * for processing
                 */
                if (post()) {
                    // Only a successful save followed by a successful post reaches here; this
                    // window is about to close, so its message text and icon are copied to the
                    // list screen's static pane first.
                    GeneralListController.publicNotificationPane.setText(notificationPane.getText());
                    GeneralListController.publicNotificationPane.setGraphic(notificationPane.getGraphic());
                    GeneralListController.publicNotificationPane.show();
                    Stage stage = (Stage) post.getScene().getWindow();
                    stage.close();
                }
            }
        });
        reverse.setOnAction((event) -> {
            // Same hand-off as posting: on success the reversal message moves to the list screen's
            // pane before the window closes.
            if (reverse()) {
                GeneralListController.publicNotificationPane.setText(notificationPane.getText());
                GeneralListController.publicNotificationPane.setGraphic(notificationPane.getGraphic());
                GeneralListController.publicNotificationPane.show();
                Stage stage = (Stage) post.getScene().getWindow();
                stage.close();
            }
        });
    }

    /**
     * Checks every field and builds one message with a line per problem, so all issues show at
     * once; for example, an empty description and no bank give two lines. Nothing is sent unless
     * all checks pass, and it returns true only when the server reports success.
     */
    public boolean save() {
        String tVoucherNo = "";
        String tIncomeDate = "";
        String tDescription = "";
        String tGLAccount = "";
        String tExternalDocNumber = "";
        int bankCode = 0;
        double tAmount = 0;
        boolean error = false;
        boolean newVoucher = false;
        String message = "";
        /**
         * Load the default number series for this type of document
         */
        NumberSeries ns = new NumberSeries(34, getUser());
        // A missing or blank voucher label marks a new voucher: the next number is taken from the
        // series but not yet recorded as used, and newVoucher remembers this so the series
        // advances only after the server accepts the save.
        try {
            tVoucherNo = voucherNo.getText().trim();
            if (tVoucherNo.length() < 1) {
                throw new Exception();
            }
        } catch (Exception y) {
            tVoucherNo = ns.getNextNumber();
            newVoucher = true;
        }
        // Any failure converting the picked date counts as invalid; as the first check, its
        // message needs no leading newline.
        try {
            tIncomeDate = Config.localDateToString(incomeDate.getValue());
        } catch (Exception y) {
            error = true;
            message = "Please select a valid date";
        }
        try {
            tDescription = description.getText().trim();
            if (tDescription.length() < 1) {
                throw new Exception();
            }
        } catch (Exception r) {
            error = true;
            // A newline is added only when an earlier message exists, so the joined text never
            // begins with a blank line.
            message += (message.length() > 0 ? "\n" : "");
            message += "Please enter the income description";
        }
        try {
            tGLAccount = glAccount.getValue().getAccountNumber();
            if (tGLAccount.length() < 1) {
                throw new Exception();
            }
        } catch (Exception y) {
            error = true;
            message += (message.length() > 0 ? "\n" : "");
            message += "Please select the income G/L Account";
        }
        try {
            // With no bank selected this throws; the default code 0 is never sent, because the
            // error flag then blocks submission.
            bankCode = bank.getValue().getCode();
        } catch (Exception y) {
            error = true;
            message += (message.length() > 0 ? "\n" : "");
            message += "Please select the bank receiving the income";
        }
        try {
            // Non-numeric text fails parsing; zero and negative values pass this check.
            tAmount = Double.parseDouble(amount.getText().trim());
        } catch (Exception y) {
            error = true;
            message += (message.length() > 0 ? "\n" : "");
            message += "Please enter a valid amount for income";
        }
        try {
            // Optional field: any failure reading it just sends an empty string.
            tExternalDocNumber = externalDocNumber.getText().trim();
        } catch (Exception u) {
            tExternalDocNumber = "";
        }
        if (!error) {
            /**
             * Submit this data to the server
             */
            try {
                Map<String, Object> params = new LinkedHashMap<>();
                params.put("voucherNo", tVoucherNo);
                params.put("incomeDate", tIncomeDate);
                params.put("description", tDescription);
                params.put("gLAccount", tGLAccount);
                params.put("bankCode", bankCode);
                params.put("amount", tAmount);
                params.put("externalDocNumber", tExternalDocNumber);
                String response = Config.loadDataFromPhp("mastercreate?type=directincome", params, getUser());
                // A null or malformed response throws when its message is read and is reported by
                // the generic error below, returning false.
                JsonResponses jr = new Gson().fromJson(response, JsonResponses.class);
                notificationPane.setText(jr.getMessage());
                notificationPane.setGraphic(jr.getIconFromStatus());
                notificationPane.show();
                if (jr.isStatus()) {
                    /**
                     * Is this a new voucher, then increase the last number used
                     * in the number series
                     */
                    if (newVoucher) {
                        // Marks the number as used and writes it to the label, so a later save or
                        // the post that follows reuses this voucher number instead of drawing a
                        // new one.
                        ns.updateLastUsed(tVoucherNo);
                        voucherNo.setText(tVoucherNo);
                    }
                }
                return jr.isStatus();
            } catch (Exception y) {
                notificationPane.setText("We encountered an error while processing your request. Please try again later");
                notificationPane.setGraphic(Config.getBanIcon());
                notificationPane.show();
                return false;
            }
        } else {
            notificationPane.setText(message);
            notificationPane.setGraphic(Config.getTimesIcon());
            notificationPane.show();
            return false;
        }
    }

    /**
     * Posts by voucher number alone, so the label must already hold a number, which a successful
     * save supplies; returns the server's status, and false for a blank number or any exception.
     */
    public boolean post() {
        try {
            String tVoucherNo = voucherNo.getText().trim();
            if (tVoucherNo.length() > 0) {
                Map<String, Object> params = new LinkedHashMap<>();
                params.put("voucherNo", tVoucherNo);
                String response = Config.loadDataFromPhp("masterpost?type=directincome", params, getUser());
                System.out.println(response);
                JsonResponses jr = new Gson().fromJson(response, JsonResponses.class);
                notificationPane.setText(jr.getMessage());
                notificationPane.setGraphic(jr.getIconFromStatus());
                notificationPane.show();
                return jr.isStatus();
            } else {
                notificationPane.setText("The income voucher has not been created");
                notificationPane.setGraphic(Config.getBanIcon());
                notificationPane.show();
                return false;
            }
        } catch (Exception y) {
            notificationPane.setText("We encountered an error while processing your request. Please try again later");
            notificationPane.setGraphic(Config.getBanIcon());
            notificationPane.show();
            y.printStackTrace();
            return false;
        }
    }

    /**
     * Mirrors post against the reversal endpoint; it sends only the voucher number and does not
     * save the form first.
     */
    public boolean reverse() {
        try {
            String tVoucherNo = voucherNo.getText().trim();
            if (tVoucherNo.length() > 0) {
                Map<String, Object> params = new LinkedHashMap<>();
                params.put("voucherNo", tVoucherNo);
                String response = Config.loadDataFromPhp("masterpost?type=reversedirectincome", params, getUser());
                JsonResponses jr = new Gson().fromJson(response, JsonResponses.class);
                notificationPane.setText(jr.getMessage());
                notificationPane.setGraphic(jr.getIconFromStatus());
                notificationPane.show();
                return jr.isStatus();
            } else {
                notificationPane.setText("The income voucher has not been created");
                notificationPane.setGraphic(Config.getBanIcon());
                notificationPane.show();
                return false;
            }
        } catch (Exception y) {
            notificationPane.setText("We encountered an error while processing your request. Please try again later");
            notificationPane.setGraphic(Config.getBanIcon());
            notificationPane.show();
            return false;
        }
    }
}
