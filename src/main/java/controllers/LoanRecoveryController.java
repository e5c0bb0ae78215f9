/*
 * Drives a JavaFX form that records the recovery of a member's loan from that member's
 * contributions. initialize fills the defaults, and setRecoverLoan or setMyLoan can then prefill
 * the form from an existing recovery or from a loan. Choosing a member loads that member's loans
 * and contributions balance into myContributions. Choosing a loan fetches its balance and proposes
 * a recovery amount from myContributions, the balance and the balancing charge field. Save sends
 * the form under a recovery number, post saves and then posts, and reverse undoes a recovery; on
 * success, post and reverse copy their message to GeneralListController's shared notification pane
 * and close the window.
 */
package controllers;

import classes.Config;
import classes.Guarantor;
import classes.JsonResponses;
import classes.Loan;
import classes.LoanSetups;
import classes.Member;
import classes.NumberSeries;
import classes.RecoverLoan;
import classes.User;

import com.google.gson.Gson;

import java.net.URL;
import java.time.LocalDate;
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
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.stage.Stage;

import org.controlsfx.control.NotificationPane;
import org.controlsfx.validation.ValidationSupport;
import org.controlsfx.validation.Validator;

public class LoanRecoveryController implements Initializable {

    /**
     * Session user handed to every backend call through getUser().
     */
    private User user;
    private RecoverLoan recoverLoan;
    private Loan myLoan;
    /**
     * Contributions balance last fetched for the selected member, which getLoanBalance uses to cap
     * the proposed recovery; it stays 0 until a fetch succeeds, so the proposal is 0 until then.
     */
    private double myContributions = 0;

    @FXML
    private NotificationPane notificationPane;
    @FXML
    private HBox notificationHolder;
    @FXML
    private Label recoveryNo;
    @FXML
    private DatePicker recoveryDate;
    @FXML
    private ComboBox<Member> member;
    @FXML
    private Button chooseMember;
    @FXML
    private ComboBox<Loan> loan;
    @FXML
    private Label oustandingAmount;
    @FXML
    private TextField balancingCharge;
    @FXML
    private Label totalAmount;
    @FXML
    private Label totalContributions;
    @FXML
    private TextField contributionsToRecover;
    @FXML
    private TableView<Guarantor> allGuarantors;
    @FXML
    private TableColumn memberNo;
    @FXML
    private TableColumn memberName;
    @FXML
    private TableColumn guaranteeingAmount;
    @FXML
    private TableColumn amountToRecover;
    @FXML
    private Button cancel;
    @FXML
    private Button reverse;
    @FXML
    private Button save;
    @FXML
    private Button post;


    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public RecoverLoan getRecoverLoan() {
        return recoverLoan;
    }

    /**
     * Fills the form from an existing recovery, with each field in its own try so one failing
     * field leaves the others filled. The member and its loans are set before the loan because
     * getLoanBalance reads the myContributions value that getMemberContributionsBalance stores.
     */
    public void setRecoverLoan(RecoverLoan recoverLoan) {
        this.recoverLoan = recoverLoan;
        try {
            recoveryNo.setText(recoverLoan.getRecoveryNo());
        } catch (Exception e) {

        }
        try {
            member.setValue(recoverLoan.getMember());
            Member myMember = (Member) member.getValue();
            ObservableList<Loan> myLoans = new Loan().getAllLoans(true, myMember.getMemberNumber(), getUser());
            loan.setItems(myLoans);
            getMemberContributionsBalance();
        } catch (Exception e) {

        }
        try {
            recoveryDate.setValue(Config.stringToLocalDate(recoverLoan.getRecoveryDate()));
        } catch (Exception e) {

        }
        try {
            loan.setValue(recoverLoan.getLoan());
            getLoanBalance();
        } catch (Exception e) {

        }
        try {
            balancingCharge.setText(recoverLoan.getBalancingCharge() + "");
        } catch (Exception e) {

        }
        try {
            contributionsToRecover.setText(recoverLoan.getAmountFromContributions() + "");
        } catch (Exception e) {

        }

        // A posted recovery can only be reversed; the reversed check comes second, so a record
        // flagged both ways ends with save, post and reverse all disabled.
        if (recoverLoan.isPosted()) {
            save.setDisable(true);
            post.setDisable(true);
            reverse.setDisable(false);
        }
        if (recoverLoan.isReversed()) {
            save.setDisable(true);
            post.setDisable(true);
            reverse.setDisable(true);
        }

    }

    public Loan getMyLoan() {
        return myLoan;
    }

    /**
     * Prefills from a loan by selecting its member, loading that member's loans and contributions,
     * then selecting the loan and computing its balance; the recovery number and date are left as
     * they are.
     */
    public void setMyLoan(Loan myLoan) {
        this.myLoan = myLoan;
        try {
            member.setValue(myLoan.getMember());
            Member myMember = (Member) member.getValue();
            ObservableList<Loan> myLoans = new Loan().getAllLoans(true, myMember.getMemberNumber(), getUser());
            loan.setItems(myLoans);
            getMemberContributionsBalance();
        } catch (Exception e) {

        }
        try {
            loan.setValue(myLoan);
            getLoanBalance();
        } catch (Exception e) {

        }
    }

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Defaults the date to today; setRecoverLoan may overwrite it later with the stored
        // recovery date.
        recoveryDate.setValue(Config.getCurrentLocaldate());
        // Loads the member list off the UI thread, and every change to controls inside call() goes
        // through Platform.runLater because call() runs on a background thread.
        Task task1 = new Task<Void>() {
            @Override
            public Void call() {
                Platform.runLater(() -> {
                    notificationPane.setText("Loading values. Please wait....");
                    notificationPane.setGraphic(new ProgressIndicator());
                    notificationPane.show();
                });

                ObservableList<Member> allMembers = new Member().getAllMembers(getUser());
                Platform.runLater(() -> {
                    member.setItems(allMembers);
                });

                Platform.runLater(() -> {
                    notificationPane.hide();
                });

                return null;
            }
        };
        Thread backgroundThread = new Thread(task1);
        // A daemon thread does not keep the JVM alive after the window closes.
        backgroundThread.setDaemon(true);
        backgroundThread.start();

        Thread thread1 = new Thread(task1);
        thread1.setDaemon(true);
        thread1.start();

        //get the balancing charge
        double tBalancingCharge = new LoanSetups().populate(getUser()).getBalancingCharge();
        balancingCharge.setText(tBalancingCharge + "");

        // Picking a member reloads that member's loans and contribution balance, then clears the
        // chosen loan, since it belongs to the previous member.
        member.setOnAction((event) -> {
            Member myMember = (Member) member.getValue();
            ObservableList<Loan> myLoans = new Loan().getAllLoans(true, myMember.getMemberNumber(), getUser());
            loan.setItems(myLoans);
            getMemberContributionsBalance();
            loan.setValue(null);
        });
        // Choosing a loan recomputes the outstanding balance, the total and the proposed recovery.
        loan.setOnAction((event) -> {
            getLoanBalance();
        });
        save.setOnAction((event) -> {
            save();
        });
        // Only on success is the message handed to the list screen's shared pane and the window
        // closed; on failure the window stays open and shows the reply.
        post.setOnAction((event) -> {
            if (post()) {
                GeneralListController.publicNotificationPane.setText(notificationPane.getText());
                GeneralListController.publicNotificationPane.setGraphic(notificationPane.getGraphic());
                GeneralListController.publicNotificationPane.show();
                Stage stage = (Stage) post.getScene().getWindow();
                stage.close();
            }
        });
        reverse.setOnAction((event) -> {
            if (reverse()) {
                GeneralListController.publicNotificationPane.setText(notificationPane.getText());
                GeneralListController.publicNotificationPane.setGraphic(notificationPane.getGraphic());
                GeneralListController.publicNotificationPane.show();
                Stage stage = (Stage) post.getScene().getWindow();
                stage.close();
            }
        });

        // Wraps the form content so messages slide in over it.
        notificationPane.setContent(notificationHolder);
        notificationPane.showFromTopProperty();
        notificationPane.setCloseButtonVisible(true);
        notificationPane.getStyleClass().add(NotificationPane.STYLE_CLASS_DARK);
        // The validators only mark the member and loan boxes as required on screen; save does its
        // own checks before anything is sent.
        ValidationSupport vs = new ValidationSupport();
        vs.registerValidator(member, Validator.createEmptyValidator("Member is required"));
        vs.registerValidator(loan, Validator.createEmptyValidator("Loan is required"));

        //choose member
        chooseMember.setOnAction((event) -> {
            try {
                Member m = new Member().getMemberFromSelection(getUser());
                String mNo = m.getMemberNumber();
                if (mNo.equals("") || mNo.equals(null)) {
                } else {
                    member.setValue(m);
                }
            } catch (Exception e1) {

            }
        });

        //Cancel
        cancel.setOnAction((event) -> {
            Stage stage = (Stage) cancel.getScene().getWindow();
            stage.close();
        });
    }

    /**
     * Fetches the selected loan's outstanding balance and adds the balancing charge to get the
     * total. The proposed recovery is the smaller of the member's contributions and that total.
     * Example: balance 10,000 plus charge 500 gives 10,500; contributions of 8,000 give 8,000, and
     * contributions of 12,000 give 10,500. A NullPointerException is caught, so having no loan
     * selected returns quietly.
     */
    public void getLoanBalance() {
        try {
            Map<String, Object> params = new LinkedHashMap<>();
            String tLoanNo = ((Loan) loan.getValue()).getLoanNumber();
            params.put("loanNo", tLoanNo);
            String response = Config.loadDataFromPhp("masterfetch?type=loansbalance", params, getUser());
            // The reply is a JSON number array; only its first element, the loan balance, is used.
            Double[] myValues = new Gson().fromJson(response, Double[].class);
            //Get the balance
            double balance = myValues[0];
            oustandingAmount.setText(Config.formatNumber(balance));
            //compute the total balance
            String tBalancingCharge = balancingCharge.getText().trim();
            Double mBalancingCharge = Double.parseDouble(tBalancingCharge);
            double myTotalAmount = balance + mBalancingCharge;
            totalAmount.setText(Config.formatNumber(myTotalAmount));
            if (myContributions > myTotalAmount) {
                contributionsToRecover.setText(myTotalAmount + "");
            } else {
                contributionsToRecover.setText(myContributions + "");
            }

        } catch (NullPointerException e) {

        } catch (NumberFormatException e) {
            totalAmount.setText("");
            contributionsToRecover.setText("");
            notificationPane.setText("Please enter a valid amount for balancing charge");
            notificationPane.setGraphic(Config.getTimesIcon());
            notificationPane.show();
        }

    }

    /**
     * Fetches the member's balance for transaction type 202, shows it and stores it in
     * myContributions. With no member selected, nothing is fetched and myContributions keeps its
     * last value, which getLoanBalance still uses.
     */
    public void getMemberContributionsBalance() {
        String memberNo = "";
        try {
            memberNo = ((Member) member.getValue()).getMemberNumber();
        } catch (Exception t) {
            memberNo = "";
        }
        if (!memberNo.equals(null) && !memberNo.equals("")) {
            try {
                Map<String, Object> params = new LinkedHashMap<>();
                params.put("memberNo", memberNo);
                params.put("transactionType", "202");
                String response = Config.loadDataFromPhp("masterfetch?type=memberaccountbalance", params, getUser());
                Double[] myValues = new Gson().fromJson(response, Double[].class);
                double tBalance = myValues[0];
                totalContributions.setText(Config.formatNumber(tBalance));
                myContributions = tBalance;
            } catch (NullPointerException e) {

            } catch (Exception t) {
                notificationPane.setText("We could not be able to compute the member balance");
                notificationPane.setGraphic(Config.getTimesIcon());
                notificationPane.show();
            }
        }
    }

    /**
     * Checks every field and gathers all problems into one message instead of stopping at the
     * first. An empty number label means a new recovery: the next number of series 21 is used, and
     * it is written to the label and marked as used only after the backend accepts the save, so a
     * rejected save takes no number. Returns true only when the backend reports success.
     */
    public boolean save() {
        String tRecoveryNo = "";
        String tMemberNo = "";
        String tLoanNo = "";
        String tRecoveryDate = "";
        double tBalancingCharge = 0;
        double tContributionsToRecover = 0;

        String message = "";
        boolean error = false;
        boolean newVoucher = false;
        NumberSeries ns = new NumberSeries(21, getUser());

        try {
            tRecoveryNo = recoveryNo.getText().trim();
            if (tRecoveryNo.equals(null) || tRecoveryNo.equals("") || tRecoveryNo.length() < 1) {
                throw new Exception();
            }
        } catch (Exception t) {
            tRecoveryNo = ns.getNextNumber();
            newVoucher = true;
        }

        try {
            tRecoveryDate = Config.localDateToString((LocalDate) recoveryDate.getValue());
        } catch (Exception t) {
            error = true;
            // Puts a line break only between messages; a missing member and loan give "Please
            // select the member " and "Please select the loan to recover" on two lines.
            message += message.length() > 0 ? "\n" : "";
            message += "Please select a valid recovery date";
        }

        try {
            tMemberNo = ((Member) member.getValue()).getMemberNumber();
        } catch (Exception t) {
            error = true;
            message += message.length() > 0 ? "\n" : "";
            message += "Please select the member ";
        }

        try {
            tLoanNo = ((Loan) loan.getValue()).getLoanNumber();
        } catch (Exception t) {
            error = true;
            message += message.length() > 0 ? "\n" : "";
            message += "Please select the loan to recover";
        }

        try {
            tBalancingCharge = Double.parseDouble(balancingCharge.getText().trim());
        } catch (Exception t) {
            error = true;
            message += message.length() > 0 ? "\n" : "";
            message += "Please enter a valid amount for balancing charge";
        }

        try {
            tContributionsToRecover = Double.parseDouble(contributionsToRecover.getText().trim());
        } catch (Exception t) {
            error = true;
            message += message.length() > 0 ? "\n" : "";
            message += "Please enter a valid amount for contributions to recover";
        }

        if (!error) {
            try {
                Map<String, Object> params = new LinkedHashMap<>();
                params.put("recoverNo", tRecoveryNo);
                params.put("memberNo", tMemberNo);
                params.put("loanNo", tLoanNo);
                params.put("recoveryDate", tRecoveryDate);
                params.put("balancingCharge", tBalancingCharge);
                params.put("contributionsToRecover", tContributionsToRecover);
                String response = Config.loadDataFromPhp("mastercreate?type=loanrecovery", params, getUser());
                JsonResponses jr = new Gson().fromJson(response, JsonResponses.class);

                notificationPane.setText(jr.getMessage());
                notificationPane.setGraphic(jr.getIconFromStatus());
                notificationPane.show();

                if (!jr.isStatus()) {
                    return false;
                }

                if (newVoucher) {
                    // Once the label holds the number, a later save or post of the same form
                    // reuses it instead of drawing a new one.
                    recoveryNo.setText(tRecoveryNo);
                    ns.updateLastUsed(tRecoveryNo);
                }

                return true;
            } catch (Exception t) {
                notificationPane.setText("We experienced an error while processing your request");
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
     * Saves first, so the backend posts what is on screen, and then posts the number now in the
     * label, which save fills for a new record. If the save fails, post returns false without
     * posting.
     */
    public boolean post() {
        if (save()) {
            try {
                String tRecoveryNo = recoveryNo.getText().trim();
                Map<String, Object> params = new LinkedHashMap<>();
                params.put("recoveryNo", tRecoveryNo);
                String response = Config.loadDataFromPhp("masterpost?type=recoverloan", params, getUser());
                JsonResponses jr = new Gson().fromJson(response, JsonResponses.class);
                notificationPane.setText(jr.getMessage());
                notificationPane.setGraphic(jr.getIconFromStatus());
                notificationPane.show();
                return jr.isStatus();
            } catch (Exception t) {
                notificationPane.setText("We encountered an error while processing your request.");
                notificationPane.setGraphic(Config.getBanIcon());
                notificationPane.show();
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Sends only the recovery number currently in the label, without saving first; the backend
     * reply decides the result.
     */
    public boolean reverse() {
        try {
            String tRecoveryNo = recoveryNo.getText().trim();
            Map<String, Object> params = new LinkedHashMap<>();
            params.put("recoveryNo", tRecoveryNo);
            String response = Config.loadDataFromPhp("masterpost?type=reverserecoverloan", params, getUser());
            JsonResponses jr = new Gson().fromJson(response, JsonResponses.class);
            notificationPane.setText(jr.getMessage());
            notificationPane.setGraphic(jr.getIconFromStatus());
            notificationPane.show();
            return jr.isStatus();
        } catch (Exception t) {
            notificationPane.setText("We encountered an error while processing your request.");
            notificationPane.setGraphic(Config.getBanIcon());
            notificationPane.show();
            return false;
        }
    }

}
