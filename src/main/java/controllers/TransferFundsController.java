/*
 * Drives a dialog that moves an amount from one member's account to another member's account and
 * can post it. initialize sets today's date, loads members and transfer accounts on a background
 * task into the combo boxes for both sides, and wires the buttons; the background load and every
 * server call read the user set through setUser. setTransferFunds fills the form from an existing
 * transfer. save checks the inputs, draws a new transfer number from a number series when the form
 * has none, and sends the transfer. post runs save first and then asks the server to post by
 * transfer number. When posting succeeds, the message is passed to GeneralListController's shared
 * notification pane and the window closes. getBalance shows the sending member's balance for the
 * chosen from account.
 */
package controllers;

import classes.Config;
import classes.JsonResponses;
import classes.Member;
import classes.NumberSeries;
import classes.TransferAccounts;
import classes.TransferFunds;
import classes.User;

import com.google.gson.Gson;

import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.controlsfx.control.NotificationPane;
import org.controlsfx.validation.ValidationSupport;
import org.controlsfx.validation.Validator;

public class TransferFundsController implements Initializable {

    private User user;

    /**
     * Holds the transfer loaded for editing; nothing else in this class assigns it, so it stays
     * null for a new transfer.
     */
    private TransferFunds transferFunds;

    @FXML
    private NotificationPane notificationPane;

    @FXML
    private VBox notificationHolder;

    /**
     * Shows the transfer number. When it is empty, save draws a fresh number from the series, and
     * post reads it back after save to know which transfer to post.
     */
    @FXML
    private Label transferNo;

    @FXML
    private DatePicker transferDate;

    @FXML
    private ComboBox<Member> transferFrom;

    @FXML
    private Button chooseTransferFrom;

    @FXML
    private ComboBox<TransferAccounts> fromAccount;

    @FXML
    private Label currentBalance;

    @FXML
    private ComboBox<Member> transferTo;

    @FXML
    private Button chooseTransferTo;

    @FXML
    private ComboBox<TransferAccounts> toAccount;

    @FXML
    private TextField transferAmount;

    @FXML
    private Button cancel;

    @FXML
    private Button save;

    @FXML
    private Button post;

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
    }

    /**
     * @return the transferFunds
     */
    public TransferFunds getTransferFunds() {
        return transferFunds;
    }

    /**
     * @param transferFunds the transferFunds to set
     */
    public void setTransferFunds(TransferFunds transferFunds) {
        this.transferFunds = transferFunds;
        // Each field is copied inside its own try, so a missing or unparsable part leaves only
        // that control unset while the other controls still fill in.
        try {
            transferNo.setText(transferFunds.getTransferNo());
        } catch (Exception e) {
        }
        try {
            transferDate.setValue(Config.stringToLocalDate(transferFunds.getTransferDate()));
        } catch (Exception e) {
        }
        try {
            transferFrom.setValue(transferFunds.getTransferFrom());
        } catch (Exception e) {
        }
        try {
            fromAccount.setValue(transferFunds.getFromAccount());
            // The balance is refreshed right after the from account is set; the member was set
            // just before, so both keys are available for the lookup.
            getBalance();
        } catch (Exception e) {
        }
        try {
            transferTo.setValue(transferFunds.getTransferTo());
        } catch (Exception e) {
        }
        try {
            toAccount.setValue(transferFunds.getToAccount());
        } catch (Exception e) {
        }
        try {
            transferAmount.setText(transferFunds.getTransferAmount() + "");
        } catch (Exception e) {
        }

        // A posted transfer can no longer be saved or posted again, while cancel stays enabled.
        if (transferFunds.isPosted()) {
            save.setDisable(true);
            post.setDisable(true);
        }
    }

    /**
     * Initializes the controller class.
     */
    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // Default date for a new transfer; setTransferFunds overwrites it when an existing
        // transfer is edited.
        transferDate.setValue(Config.getCurrentLocaldate());

        Task task1;
        // Both fetches run on the background thread, and every change to a control goes through
        // Platform.runLater because JavaFX controls may only be touched on the FX thread.
        task1 = new Task<Void>() {

            @Override
            public Void call() {

                Platform.runLater(() -> {
                    notificationPane.setText("Loading values. Please wait....");
                    notificationPane.setGraphic(new ProgressIndicator());
                    notificationPane.show();

                });

                ObservableList<Member> allMembers = new Member().getAllMembers(getUser());

                Platform.runLater(() -> {
                    // Both sides share the same list, so any member can be picked as sender or
                    // receiver; the accounts list below is shared the same way.
                    transferFrom.setItems(allMembers);
                    transferTo.setItems(allMembers);
                });

                ObservableList<TransferAccounts> allAccounts = new TransferAccounts().getTransferAccount(getUser());

                Platform.runLater(() -> {
                    fromAccount.setItems(allAccounts);
                    toAccount.setItems(allAccounts);
                });

                Platform.runLater(() -> notificationPane.hide());
                return null;
            }
        };

        // Runs as a daemon thread so that a pending load does not keep the application alive after
        // the window closes.
        Thread backgroundThread = new Thread(task1);
        backgroundThread.setDaemon(true);
        backgroundThread.start();

        Thread thread1 = new Thread(task1);
        thread1.setDaemon(true);
        thread1.start();

        // Changing either the sending member or the from account refreshes the balance; the
        // destination controls have no such handler because the balance shown is the sender's.
        transferFrom.setOnAction((e) -> {
            getBalance();
        });

        fromAccount.setOnAction((e) -> {
            getBalance();
        });

        save.setOnAction((e) -> {
            save();
        });

        // The dialog's last message and icon are copied to the list screen's shared pane before
        // the stage closes, so the user still sees the result of the post.
        post.setOnAction(e -> {

            if (post()) {
                GeneralListController.publicNotificationPane.setText(notificationPane.getText());
                GeneralListController.publicNotificationPane.setGraphic(notificationPane.getGraphic());
                GeneralListController.publicNotificationPane.show();

                Stage stage = (Stage) post.getScene().getWindow();
                stage.close();
            }
        });

        notificationPane.setContent(notificationHolder);
        notificationPane.showFromTopProperty();

        notificationPane.setCloseButtonVisible(true);
        notificationPane.getStyleClass().add("dark");

        // These validators mark empty controls for the user. save() runs its own checks and does
        // not consult vs.
        ValidationSupport vs = new ValidationSupport();
        vs.registerValidator(transferFrom, Validator.createEmptyValidator("Transfer from is required"));
        vs.registerValidator(transferTo, Validator.createEmptyValidator("Transfer To is required"));
        vs.registerValidator(fromAccount, Validator.createEmptyValidator("Transfer from Account is required"));
        vs.registerValidator(toAccount, Validator.createEmptyValidator("Transfer to Account is required"));
        vs.registerValidator(transferAmount, Validator.createEmptyValidator("Transfer Amount is required"));
        vs.registerValidator(transferDate, Validator.createEmptyValidator("Transfer Date is required"));

        // The picker's result replaces the combo value only when it has a non-empty member number.
        // If the picker returns null, the NullPointerException is swallowed and the current choice
        // stays.
        chooseTransferFrom.setOnAction(e -> {
            try {
                Member m = new Member().getMemberFromSelection(getUser());
                String mNo = m.getMemberNumber();

                if (!mNo.equals("") && !mNo.equals(null)) {
                    transferFrom.setValue(m);
                }
            } catch (Exception e1) {
            }

        });

        chooseTransferTo.setOnAction(e -> {
            try {
                Member m = new Member().getMemberFromSelection(getUser());
                String mNo = m.getMemberNumber();

                if (!mNo.equals("") && !mNo.equals(null)) {
                    transferTo.setValue(m);
                }
            } catch (Exception e1) {
            }

        });

        cancel.setOnAction(e -> {
            Stage stage = (Stage) cancel.getScene().getWindow();
            stage.close();
        });
    }

    /**
     * A missing member or account becomes an empty key through the caught exception. The server is
     * asked only when both keys are non-empty; otherwise the label keeps its previous text.
     */
    public void getBalance() {
        String memberNo = "", transcationType = "";
        try {
            memberNo = transferFrom.getValue().getMemberNumber();
        } catch (Exception t) {
            memberNo = "";
        }
        try {
            transcationType = fromAccount.getValue().getTransferCode();
        } catch (Exception t) {
            transcationType = "";
        }

        if (!memberNo.equals(null) && !memberNo.equals("") && !transcationType.equals(null) && !transcationType.equals("")) {
            try {
                Map<String, Object> params = new LinkedHashMap<>();
                params.put("memberNo", memberNo);
                params.put("transactionType", transcationType);

                String response = Config.loadDataFromPhp("masterfetch?type=memberaccountbalance", params, getUser());
                // The response is read as a JSON array of numbers and only the first element is
                // shown; for example, [1500.5] displays 1500.5 formatted by Config.formatNumber. A
                // null parse result reaches the NullPointerException branch and clears the label,
                // while other failures, such as bad JSON or an empty array, show an error in the
                // notification pane.
                Double[] myValues = new Gson().fromJson(response, Double[].class);

                currentBalance.setText(Config.formatNumber(myValues[0]));

            } catch (NullPointerException e) {
                currentBalance.setText("");
            } catch (Exception t) {
                notificationPane.setText("We could not be able to compute the member balance");
                notificationPane.setGraphic(Config.getTimesIcon());
                notificationPane.show();
            }
        }
    }

    /**
     * Collects every field and appends one line per invalid input to message, so all problems are
     * shown together; for example, a missing date and a missing amount give two lines joined by a
     * newline.
     */
    public boolean save() {
        String tTransferNo = "";
        String tTransferDate = "";
        String tTransferFrom = "";
        String tFromAccount = "";
        String tTransferTo = "";
        String tToAccount = "";
        double tAmount = 0;

        String message = "";
        boolean error = false;
        boolean newVoucher = false;

        // The series is created every time, but it is used only when the label holds no number.
        NumberSeries ns = new NumberSeries(16, getUser());

        try {
            tTransferNo = transferNo.getText().trim();

            // A blank label means a new transfer: the thrown exception jumps to the catch, which
            // takes the next number from the series and marks the transfer as new.
            if (tTransferNo.equals(null) || tTransferNo.equals("") || tTransferNo.length() < 1) {
                throw new Exception();
            }
        } catch (Exception t) {
            tTransferNo = ns.getNextNumber();
            newVoucher = true;
        }
        try {
            tTransferDate = Config.localDateToString(transferDate.getValue());
        } catch (Exception t) {
            error = true;
            message += (message.length() > 0 ? "\n" : "") + "Please select a valid date";
        }
        try {
            tTransferFrom = transferFrom.getValue().getMemberNumber();
        } catch (Exception t) {
            error = true;
            message += (message.length() > 0 ? "\n" : "") + "Please select the member to transfer from";
        }
        try {
            tFromAccount = fromAccount.getValue().getTransferCode();
        } catch (Exception t) {
            error = true;
            message += (message.length() > 0 ? "\n" : "") + "Please select the account to transfer from";
        }
        try {
            tTransferTo = transferTo.getValue().getMemberNumber();
        } catch (Exception t) {
            error = true;
            message += (message.length() > 0 ? "\n" : "") + "Please select the member to transfer to";
        }
        try {
            tToAccount = toAccount.getValue().getTransferCode();
        } catch (Exception t) {
            error = true;
            message += (message.length() > 0 ? "\n" : "") + "Please select the account to transfer to";
        }
        try {
            tAmount = Double.parseDouble(transferAmount.getText().trim());
        } catch (Exception t) {
            error = true;
            message += (message.length() > 0 ? "\n" : "") + "Please enter a valid amount";
        }

        if (!error) {
            try {
                Map<String, Object> params = new LinkedHashMap<>();
                params.put("transferNo", tTransferNo);
                params.put("transferDate", tTransferDate);
                params.put("transferFrom", tTransferFrom);
                params.put("fromAccount", tFromAccount);
                params.put("transferTo", tTransferTo);
                params.put("toAccount", tToAccount);
                // The amount is sent as a double; all other parameters are strings.
                params.put("amount", tAmount);

                String response = Config.loadDataFromPhp("mastercreate?type=transferfunds", params, getUser());
                JsonResponses jr = new Gson().fromJson(response, JsonResponses.class);

                notificationPane.setText(jr.getMessage());
                notificationPane.setGraphic(jr.getIconFromStatus());
                notificationPane.show();

                // A rejected save returns here, before the number is recorded, so a new number is
                // written to the label and marked as used in the series only after the server
                // accepts the transfer.
                if (!jr.isStatus()) {
                    return false;
                }
                if (newVoucher) {
                    transferNo.setText(tTransferNo);
                    ns.updateLastUsed(tTransferNo);
                }

                return true;

            } catch (Exception t) {
                notificationPane.setText("We experienced an error while processing your request");
                notificationPane.setGraphic(Config.getBanIcon());
                notificationPane.show();
            }
        } else {
            notificationPane.setText(message);
            notificationPane.setGraphic(Config.getTimesIcon());
            notificationPane.show();
        }

        return false;
    }

    /**
     * Posting always saves first, so edits on screen are stored and a new transfer gets its number
     * before posting; if save fails, nothing is posted.
     */
    public boolean post() {

        if (save()) {
            try {
                // Reads the number back from the label, which save has just filled when the
                // transfer was new.
                String tTransferNo = transferNo.getText().trim();

                Map<String, Object> params = new LinkedHashMap<>();
                params.put("transferNo", tTransferNo);

                String response = Config.loadDataFromPhp("masterpost?type=transferfunds", params, getUser());
                JsonResponses jr = new Gson().fromJson(response, JsonResponses.class);

                notificationPane.setText(jr.getMessage());
                notificationPane.setGraphic(jr.getIconFromStatus());
                notificationPane.show();

                // The caller closes the window only when this returns true, and the message shown
                // here is what it copies to the list screen.
                return jr.isStatus();
            } catch (Exception t) {
                notificationPane.setText("We encountered an error while processing your request.");
                notificationPane.setGraphic(Config.getBanIcon());
                notificationPane.show();
            }
        }

        return false;
    }

}
