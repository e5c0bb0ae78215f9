/*
 * Drives the JavaFX dialog in which a cash withdrawal voucher for a member is entered, saved,
 * posted or reversed. `initialize` fills the purpose, bank and member lists and the default fee
 * from server calls made through `Config.loadDataFromPhp`, then wires the buttons and listeners.
 * `setVoucher` loads an existing voucher into the form afterwards and locks the inputs once it is
 * posted. Every edit to the member, amount or fee reruns `calculateNewBalance`, which asks the
 * server for the member's balance and refreshes the three figure labels. `post` always runs `save`
 * first, while `reverse` acts directly on the voucher number in the label. Each server call passes
 * the stored `user`.
 */
package controllers;

import classes.Bank;
import classes.CashWithdrawal;
import classes.Config;
import classes.JsonResponses;
import classes.Member;
import classes.NumberSeries;
import classes.StandardFees;
import classes.User;

import com.google.gson.Gson;
import com.jfoenix.controls.JFXButton;

import java.net.URL;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Stage;

import org.controlsfx.control.NotificationPane;
import org.controlsfx.validation.ValidationSupport;
import org.controlsfx.validation.Validator;

/**
 * FXML Controller class
 */
public class WithdrawCashController implements Initializable {

    /**
     * Passed to every server request as the session context. Set through `setUser`.
     */
    private User user;
    /**
     * Kept only for reference. `save` builds its request from the form controls, not from this
     * object.
     */
    private CashWithdrawal voucher;
    @FXML
    private TextField withdrawalFee;
    @FXML
    private ComboBox<String> withdrwalPurpose;
    @FXML
    private TextField withdrawalDescription;
    @FXML
    private TextField chequeNo;
    @FXML
    private AnchorPane root;
    @FXML
    private AnchorPane holder;
    /**
     * An empty text here means the voucher is new. `save` then takes a number from series 14 and
     * writes it back here on success.
     */
    @FXML
    private Label withdrawalNo;
    @FXML
    private DatePicker withdrawalDatePicker;
    @FXML
    private ComboBox<Bank> bankName;
    @FXML
    private ComboBox<Member> member;
    @FXML
    private Label availableFunds;
    @FXML
    private Label withdrawableFunds;
    @FXML
    private TextField amount;
    @FXML
    private Label newBalance;
    @FXML
    private JFXButton save;
    @FXML
    private JFXButton post;
    @FXML
    private JFXButton reverse;
    @FXML
    private JFXButton cancel;
    @FXML
    private Button chooseMember;
    /**
     * Wraps `holder`. It carries all success, validation and error feedback, because the methods
     * report problems here instead of throwing.
     */
    @FXML
    private NotificationPane notificationPane;

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public CashWithdrawal getVoucher() {
        return voucher;
    }

    /**
     * Each field is copied in its own try block, so a missing or failing value leaves only that
     * control unchanged and the rest still load.
     */
    public void setVoucher(CashWithdrawal voucher) {
        this.voucher = voucher;
        try {
            bankName.setValue(voucher.getBank());
        } catch (Exception p) {
        }
        try {
            member.setValue(voucher.getMember());
        } catch (Exception p) {
        }

        try {
            amount.setText(voucher.getAmount() + "");
        } catch (Exception p) {
        }

        try {
            withdrawalNo.setText(voucher.getVoucherNo() + "");
        } catch (Exception p) {
        }

        try {
            withdrawalFee.setText(voucher.getWithdrawalFee() + "");
        } catch (Exception p) {
        }
        try {
            withdrwalPurpose.setValue(voucher.getWithdrwalPurpose());
        } catch (Exception p) {
        }
        try {
            withdrawalDescription.setText(voucher.getWithdrawalDescription());
        } catch (Exception p) {
        }
        try {
            chequeNo.setText(voucher.getChequeNo());
        } catch (Exception p) {
        }
        try {
            // With this pattern the month needs two digits and the day may have one or two. Text
            // that fails to parse leaves the picker at the current date that `initialize` set.
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-d");
            String date = voucher.getWithdrawalDate();
            try {
                LocalDate localDate = LocalDate.parse(date, formatter);
                withdrawalDatePicker.setValue(localDate);
            } catch (Exception d) {

            }

        } catch (Exception o) {

        }

        try {
            // Fetches the loaded member's balance so the figure labels match the voucher's amount
            // and fee.
            calculateNewBalance();
        } catch (Exception er) {

        }

        // A posted voucher has every input and the save and post buttons disabled, leaving reverse
        // as the only action.
        if (voucher.isPosted()) {
            save.setDisable(true);
            post.setDisable(true);
            amount.setDisable(true);
            withdrawalDatePicker.setDisable(true);

            bankName.setDisable(true);
            member.setDisable(true);
            chooseMember.setDisable(true);
            withdrawalFee.setDisable(true);
            withdrwalPurpose.setDisable(true);
            withdrawalDescription.setDisable(true);
            chequeNo.setDisable(true);

            reverse.setDisable(false);
        }

        // This check runs after the posted branch, so a reversed voucher ends up with reverse
        // disabled even though the branch above enabled it.
        if (voucher.isReversed()) {
            reverse.setDisable(true);
        }

    }

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // These validators only mark empty controls on screen. `save` repeats its own checks
        // before sending anything. The description has no validator and is optional.
        ValidationSupport vs = new ValidationSupport();
        vs.registerValidator(withdrawalDatePicker, Validator.createEmptyValidator("Withdrawal date is required"));
        vs.registerValidator(bankName, Validator.createEmptyValidator("Bank is required"));
        vs.registerValidator(member, Validator.createEmptyValidator("Member is required"));
        vs.registerValidator(amount, Validator.createEmptyValidator("Amount is required"));
        vs.registerValidator(withdrwalPurpose, Validator.createEmptyValidator("Purpose is required"));
        vs.registerValidator(chequeNo, Validator.createEmptyValidator("Cheque No. is required"));

        ObservableList<String> allPurposes = FXCollections.observableArrayList();

        // The server returns the purposes as a JSON array of strings, which Gson turns into the
        // combo box items.
        String response = Config.loadDataFromPhp("masterfetch?type=savingspurposes", new LinkedHashMap<>(), getUser());
        allPurposes = FXCollections.observableArrayList(new Gson().fromJson(response, String[].class));

        withdrwalPurpose.setItems(allPurposes);

        try {
            // Only the fee whose code is 4 supplies the default. If several match, the last one
            // wins. If none match, the field keeps its text. If loading fails, the field shows
            // "0".
            ObservableList<StandardFees> fees = new StandardFees().getAllStandardFees(getUser());
            for (StandardFees fee : fees) {
                if (fee.getCode() == 4) {
                    withdrawalFee.setText(fee.getAmount() + "");
                }
            }
        } catch (Exception fr) {
            withdrawalFee.setText("0");
        }

        withdrawalDatePicker.setValue(Config.getCurrentLocaldate());
        bankName.requestFocus();
        notificationPane.setContent(holder);
        notificationPane.showFromTopProperty();
        notificationPane.setCloseButtonVisible(true);
        notificationPane.getStyleClass().add("dark");

        // Banks and members are loaded once, when the dialog opens.
        bankName.setItems(Bank.getAllBanks(getUser()));
        member.setItems(new Member().getAllMembers(getUser()));

        // The picked member is accepted only if its member number is non-empty. A null member or
        // number raises the null pointer exception that is swallowed here, leaving the selection
        // unchanged. The balance is recomputed either way.
        chooseMember.setOnAction(e -> {
            Member m = new Member().getMemberFromSelection(getUser());
            try {
                if (!m.getMemberNumber().equals(null) && !m.getMemberNumber().equals("")) {
                    member.setValue(m);
                }
            } catch (NullPointerException u) {
            }
            calculateNewBalance();
        });

        member.setOnAction(e -> {
            try {
                calculateNewBalance();
            } catch (Exception f) {
            }
        });

        // `setDoubleTextField` returns the field, which replaces the injected reference. The text
        // listeners below are therefore attached to the returned instance.
        amount = new Config().setDoubleTextField(amount);
        withdrawalFee = new Config().setDoubleTextField(withdrawalFee);

        // Recomputes the balance on every change of text, so each keystroke can trigger a balance
        // request to the server.
        amount.textProperty().addListener((observable, oldValue, newValue) -> {
            try {
                calculateNewBalance();
            } catch (Exception ed) {
            }
        });

        withdrawalFee.textProperty().addListener((observable, oldValue, newValue) -> {
            try {
                calculateNewBalance();
            } catch (Exception ed) {
            }
        });
        save.setOnAction(e -> {
            save();

        });
        // The window closes only when `post` reports success, and `post` also closes it itself in
        // that case.
        post.setOnAction(e -> {
            if (post()) {
                Stage stage = (Stage) post.getScene().getWindow();
                stage.close();
            }
        });

        reverse.setOnAction(e -> {
            if (reverse()) {
                Stage stage = (Stage) reverse.getScene().getWindow();
                stage.close();
            };
        });

        cancel.setOnAction(e -> {
            Stage stage = (Stage) cancel.getScene().getWindow();
            stage.close();
        });

    }

    /**
     * Reads the fee and amount, treating anything that will not parse as 0. It then fetches the
     * member's savings balance for transaction type 401, taking the first element of the returned
     * array. Finally it sets new balance = savings − (amount + fee) and withdrawable = savings −
     * fee. Example: savings 10000, amount 2500 and fee 50 give a new balance of 7450 and
     * withdrawable funds of 9950.
     */
    public void calculateNewBalance() {
        double tAmount;
        double tSavings;
        double fee = 0;
        try {
            try {
                fee = Double.parseDouble(withdrawalFee.getText().trim());
            } catch (Exception y) {
                fee = 0;
            }
            try {
                tAmount = Double.parseDouble(amount.getText().trim());
            } catch (Exception y) {
                tAmount = 0;
            }

            tSavings = 0;

            String memberNo = "";
            try {
                memberNo = ((Member) member.getValue()).getMemberNumber();
            } catch (Exception t) {
                memberNo = "";
            }

            // With no member selected, savings stays 0. An amount of 100 with a fee of 10 then
            // shows a new balance of −110.
            if (!memberNo.equals(null) && !memberNo.equals("")) {
                try {
                    Map<String, Object> params = new LinkedHashMap<>();
                    params.put("memberNo", memberNo);
                    params.put("transactionType", "401");
                    String response = Config.loadDataFromPhp("masterfetch?type=memberaccountbalance", params, getUser());
                    Double[] myValues = new Gson().fromJson(response, Double[].class);
                    tSavings = myValues[0];
                    availableFunds.setText(Config.formatNumber(tSavings));

                } catch (NullPointerException ty) {
                    // On a failed balance request the error is shown, savings stays 0 and the
                    // labels below are still refreshed with that 0.
                    notificationPane.setText("We could not be able to compute the member balance");
                    notificationPane.setGraphic(Config.getTimesIcon());
                    notificationPane.show();
                } catch (Exception t) {
                    notificationPane.setText("We could not be able to compute the member balance");
                    notificationPane.setGraphic(Config.getTimesIcon());
                    notificationPane.show();
                }

            }

            double tBalance = tSavings - (tAmount + fee);

            newBalance.setText(Config.formatNumber(tBalance));
            availableFunds.setText(Config.formatNumber(tSavings));
            withdrawableFunds.setText(Config.formatNumber(tSavings - fee));

        } catch (Exception t) {
            // Fallback path: it uses the member object's own savings value and subtracts only the
            // fee. The amount is ignored and the other two labels are not updated.
            t.printStackTrace();
            tSavings = ((Member) member.getValue()).getSavings();
            double tBalance = tSavings - fee;
            newBalance.setText(Config.formatNumber(tBalance));
        }

    }

    /**
     * Checks every field in turn and gathers all the problems into one message, so the user sees
     * every error at once. It returns true only when the server reports success. Validation
     * failures and request errors both return false.
     */
    public boolean save() {
        String mWithdrawalDate = "";
        int bankCode = 0;
        String memberNumber = "";
        double tAmount = 0;
        double tWithdrawalFee = 0;
        String tWithdrawalPurpose = "";
        String tWithdrawalDescription = "";
        String tChequeNo = "";

        boolean error = false;
        String message = "";

        try {
            LocalDate tWithdrawalDate = withdrawalDatePicker.getValue();
            mWithdrawalDate = tWithdrawalDate.toString();
        } catch (Exception t) {
            error = true;
            message = "Please select the withdrawal date";
        }

        try {
            bankCode = ((Bank) bankName.getValue()).getCode();
        } catch (Exception t) {
            error = true;
            // A newline is added only when a message already exists, so the first problem has no
            // leading blank line.
            message += message.length() > 0 ? "\n" : "";
            message += "Please select the bank ";
        }

        try {
            memberNumber = ((Member) member.getValue()).getMemberNumber();
        } catch (Exception t) {
            error = true;
            message += message.length() > 0 ? "\n" : "";
            message += "Please select the member";
        }

        try {
            tAmount = Double.parseDouble(amount.getText().trim());
        } catch (Exception t) {
            error = true;
            message += message.length() > 0 ? "\n" : "";
            message += "Please enter a valid value for amount";
        }

        try {
            tWithdrawalFee = Double.parseDouble(withdrawalFee.getText().trim());
        } catch (Exception t) {
            error = true;
            message += message.length() > 0 ? "\n" : "";
            message += "Please enter a valid value for withdrawal fee";
        }

        try {
            // A null purpose makes the cast or `trim` throw, which lands in the same error branch
            // as a blank purpose.
            tWithdrawalPurpose = ((String) withdrwalPurpose.getValue()).trim();
            if (tWithdrawalPurpose.length() < 1) {
                throw new Exception();
            }
        } catch (Exception t) {
            error = true;
            message += message.length() > 0 ? "\n" : "";
            message += "Please select a purpose for withdrawing the funds";
        }

        try {
            // The description is optional, so a failure here becomes an empty string rather than
            // an error.
            tWithdrawalDescription = withdrawalDescription.getText().trim();

        } catch (Exception u) {
            tWithdrawalDescription = "";
        }

        try {
            tChequeNo = chequeNo.getText().trim();
            if (tChequeNo.length() < 1) {
                throw new Exception();
            }
        } catch (Exception u) {
            error = true;
            message += message.length() > 0 ? "\n" : "";
            message += "Please enter the cheque no";
        }

        if (!error) {

            boolean newVoucher = false;
            String tVoucherNo = "";

            // Number series 14 supplies voucher numbers. It is used only when the label is blank.
            NumberSeries ns = new NumberSeries(14, getUser());

            try {
                // A number already in the label means the request is sent under that existing
                // number. A blank label makes this a new voucher.
                tVoucherNo = withdrawalNo.getText().trim();
                if (tVoucherNo.equals("") || tVoucherNo.equals(null)) {
                    throw new Exception();
                }
            } catch (Exception t) {
                tVoucherNo = ns.getNextNumber();
                newVoucher = true;
            }

            try {
                Map<String, Object> params = new LinkedHashMap<>();
                params.put("voucherNo", tVoucherNo);
                params.put("withdrawalDate", mWithdrawalDate);
                params.put("bankCode", bankCode);
                params.put("memberNo", memberNumber);
                params.put("amount", tAmount);
                params.put("withdrawalFee", tWithdrawalFee);
                params.put("withdrawalPurpose", tWithdrawalPurpose);
                params.put("withdrawalDescription", tWithdrawalDescription);
                params.put("chequeNo", tChequeNo);

                String response = Config.loadDataFromPhp("mastercreate?type=savingswithdrawalvoucher", params, getUser());
                JsonResponses jr = new Gson().fromJson(response, JsonResponses.class);
                notificationPane.setText(jr.getMessage());
                notificationPane.setGraphic(jr.getIconFromStatus());
                notificationPane.show();

                // The number is written to the label and marked as used only after the server
                // accepts a new voucher. A later save then reuses that number instead of drawing
                // another.
                if (jr.isStatus() && newVoucher) {
                    withdrawalNo.setText(tVoucherNo);
                    ns.updateLastUsed(tVoucherNo);
                }
                return jr.isStatus();
            } catch (Exception r) {
                notificationPane.setText("We encountered an error while processing your request. Please try again later");
                notificationPane.setGraphic(Config.getBanIcon());
                notificationPane.show();
            }

        } else {
            notificationPane.setText(message);
            notificationPane.setGraphic(Config.getTimesIcon());
            notificationPane.show();
            return false;
        }
        // Reached when the request or response handling threw after validation passed.
        return false;
    }

    /**
     * Saving first ensures the server holds the current form values and a voucher number exists
     * before posting. If the save fails, nothing is posted.
     */
    public boolean post() {
        if (!save()) {
            return false;
        }

        // The number is read after `save`, because `save` may have just filled it in for a new
        // voucher.
        String tVoucherNo = withdrawalNo.getText().trim();

        try {
            Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
            alert.setTitle("Confirm Post");
            alert.setHeaderText("Posting the withdrawal voucher results in a change in the financial position. ");
            alert.setContentText("Are you sure you want to post withdrawal voucher number " + tVoucherNo + "?");
            Optional<ButtonType> result = alert.showAndWait();
            // Anything other than OK cancels the post without contacting the server.
            if (result.get() != ButtonType.OK) {
                return false;
            } else {
                try {
                    Map<String, Object> params = new LinkedHashMap<>();
                    params.put("voucherNo", tVoucherNo);

                    String response = Config.loadDataFromPhp("masterpost?type=savingswithdrawalvoucher", params, getUser());
                    JsonResponses jr = new Gson().fromJson(response, JsonResponses.class);
                    notificationPane.setText(jr.getMessage());
                    notificationPane.setGraphic(jr.getIconFromStatus());
                    notificationPane.show();

                    // On success the window closes here, before the button handler also tries to
                    // close it.
                    if (jr.isStatus()) {
                        Stage stage = (Stage) post.getScene().getWindow();
                        stage.close();
                    }
                    return jr.isStatus();
                } catch (Exception r) {
                    notificationPane.setText("We encountered an error while processing your request.");
                    notificationPane.setGraphic(Config.getBanIcon());
                    notificationPane.show();
                }
            }

        } catch (Exception r) {
            notificationPane.setText("We encountered an error while processing your request.");
            notificationPane.setGraphic(Config.getBanIcon());
            notificationPane.show();
        }

        return false;
    }

    /**
     * Unlike `post`, this does not save first. It reverses the voucher under whatever number the
     * label shows.
     */
    public boolean reverse() {
        String tVoucherNo = withdrawalNo.getText().trim();

        try {
            Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
            alert.setTitle("Confirm Post");
            alert.setHeaderText("Reversing withdrawal voucher results in a change in the financial position. ");
            alert.setContentText("Are you sure you want to reverse withdrawal voucher number " + tVoucherNo + "?");
            Optional<ButtonType> result = alert.showAndWait();
            if (result.get() != ButtonType.OK) {
                return false;
            } else {
                try {
                    Map<String, Object> params = new LinkedHashMap<>();
                    params.put("voucherNo", tVoucherNo);

                    String response = Config.loadDataFromPhp("masterpost?type=reversesavingswithdrawalvoucher", params, getUser());
                    JsonResponses jr = new Gson().fromJson(response, JsonResponses.class);
                    notificationPane.setText(jr.getMessage());
                    notificationPane.setGraphic(jr.getIconFromStatus());
                    notificationPane.show();

                    if (jr.isStatus()) {
                        // The post button's window is used to close the dialog, and it is the same
                        // stage as the reverse button's.
                        Stage stage = (Stage) post.getScene().getWindow();
                        stage.close();
                    }
                    return jr.isStatus();
                } catch (Exception r) {
                    notificationPane.setText("We encountered an error while processing your request.");
                    notificationPane.setGraphic(Config.getBanIcon());
                    notificationPane.show();
                }
            }

        } catch (Exception r) {
            notificationPane.setText("We encountered an error while processing your request.");
            notificationPane.setGraphic(Config.getBanIcon());
            notificationPane.show();
        }

        return false;
    }
}
