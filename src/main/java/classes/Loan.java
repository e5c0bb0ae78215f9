/*
 * Holds one loan application with its member, product, disbursement and charge details, and
 * provides the screens and server calls that work on loans. Both getAllLoans overloads send the
 * same loans request through Config.loadDataFromPhp, parse the JSON array with Gson and set the
 * calling user on every loan, since getLoanLink later passes that user to the loan card
 * controller. getLoanLink and generateAllLoansStatement each load an FXML layout, hand the user
 * (and, for the link, this loan) to its controller, and open the layout in a new Stage.
 */
package classes;

import com.google.gson.Gson;

import controllers.LoanCardController;

import sollevia.AllLoansStatement;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Hyperlink;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Stage;

public class Loan {

    private User user;
    private String loanNumber;
    private Member member;
    private LoanProduct loanProduct;
    private double loanAmount;
    private int loanInstallments;
    private LoanDisbursementMethods loanDisbursementMode;
    private Bank payingBank;
    private String checkNumber;
    private boolean issued;
    private String issuedOn;
    private String status;
    private String lastPaymentDate;
    private String phoneNumber;
    /**
     * The field name starts with a capital letter, so Gson expects that exact key in the JSON.
     */
    private String ApplicationDate;
    /**
     * loanAmountString and loanBalanceString can be set, but their getters format loanAmount and
     * loanBalance instead of returning these fields.
     */
    private String loanAmountString;
    private double loanBalance;
    private String loanBalanceString;
    private double crbCharge;
    private double chequeCommission;
    private double insurance;
    private double loanForm;
    private Bank chargesReceivingBank;
    private String chargesExternalDocNo;
    private double monthlyRepayment;
    private boolean loanTopUp;
    private String loanTopUpNo;
    /**
     * Package-private list that Gson fills when the JSON carries it; it stays null when the key is
     * absent.
     */
    ArrayList<LoanLines> lines;

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public ArrayList<LoanLines> getLines() {
        return lines;
    }

    public void setLines(ArrayList<LoanLines> lines) {
        this.lines = lines;
    }

    public double getLoanBalance() {
        return loanBalance;
    }

    public void setLoanBalance(double loanBalance) {
        this.loanBalance = loanBalance;
    }

    public String getLoanBalanceString() {
        return Config.formatNumber(loanBalance);
    }

    public void setLoanBalanceString(String loanBalanceString) {
        this.loanBalanceString = loanBalanceString;
    }

    public String getLoanAmountString() {
        return Config.formatNumber(loanAmount);
    }

    public void setLoanAmountString(String loanAmountString) {
        this.loanAmountString = loanAmountString;
    }

    public String getApplicationDate() {
        return ApplicationDate;
    }

    public void setApplicationDate(String applicationDate) {
        ApplicationDate = applicationDate;
    }

    /**
     * Reads the phone number from the linked member, not from the phoneNumber field, so
     * setPhoneNumber does not change what this returns, and a loan with no member throws
     * NullPointerException here.
     */
    public String getPhoneNumber() {
        return member.getPhoneNumber();
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    /**
     * Sets the application fields only; balance, charges, monthly repayment, top-up data, user and
     * lines keep their defaults of 0, false or null.
     */
    public Loan(String loanNumber, Member member, LoanProduct loanProduct, double loanAmount, int loanInstallments, LoanDisbursementMethods loanDisbursementMode, Bank payingBank, String checkNumber, boolean issued, String issuedOn, String status, String lastPaymentDate, String ApplicationDate) {
        this.loanNumber = loanNumber;
        this.member = member;
        this.loanProduct = loanProduct;
        this.loanAmount = loanAmount;
        this.loanInstallments = loanInstallments;
        this.loanDisbursementMode = loanDisbursementMode;
        this.payingBank = payingBank;
        this.checkNumber = checkNumber;
        this.issued = issued;
        this.issuedOn = issuedOn;
        this.status = status;
        this.lastPaymentDate = lastPaymentDate;
        this.ApplicationDate = ApplicationDate;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getLastPaymentDate() {
        return lastPaymentDate;
    }

    public void setLastPaymentDate(String lastPaymentDate) {
        this.lastPaymentDate = lastPaymentDate;
    }

    /**
     * No-argument constructor, which Gson uses when it creates loans from JSON.
     */
    public Loan() {
    }

    public String getLoanNumber() {
        return loanNumber;
    }

    public void setLoanNumber(String loanNumber) {
        this.loanNumber = loanNumber;
    }

    public Member getMember() {
        return member;
    }

    public void setMember(Member member) {
        this.member = member;
    }

    public LoanProduct getLoanProduct() {
        return loanProduct;
    }

    public void setLoanProduct(LoanProduct loanProduct) {
        this.loanProduct = loanProduct;
    }

    public double getLoanAmount() {
        return loanAmount;
    }

    public void setLoanAmount(double loanAmount) {
        this.loanAmount = loanAmount;
    }

    public int getLoanInstallments() {
        return loanInstallments;
    }

    public void setLoanInstallments(int loanInstallments) {
        this.loanInstallments = loanInstallments;
    }

    public LoanDisbursementMethods getLoanDisbursementMode() {
        return loanDisbursementMode;
    }

    public void setLoanDisbursementMode(LoanDisbursementMethods loanDisbursementMode) {
        this.loanDisbursementMode = loanDisbursementMode;
    }

    public Bank getPayingBank() {
        return payingBank;
    }

    public void setPayingBank(Bank payingBank) {
        this.payingBank = payingBank;
    }

    public String getCheckNumber() {
        return checkNumber;
    }

    public void setCheckNumber(String checkNumber) {
        this.checkNumber = checkNumber;
    }

    public boolean isIssued() {
        return issued;
    }

    public void setIssued(boolean issued) {
        this.issued = issued;
    }

    public String getIssuedOn() {
        return issuedOn;
    }

    public void setIssuedOn(String issuedOn) {
        this.issuedOn = issuedOn;
    }

    public double getCrbCharge() {
        return crbCharge;
    }

    public void setCrbCharge(double crbCharge) {
        this.crbCharge = crbCharge;
    }

    public double getChequeCommission() {
        return chequeCommission;
    }

    public void setChequeCommission(double chequeCommission) {
        this.chequeCommission = chequeCommission;
    }

    public double getInsurance() {
        return insurance;
    }

    public void setInsurance(double insurance) {
        this.insurance = insurance;
    }

    public double getLoanForm() {
        return loanForm;
    }

    public void setLoanForm(double loanForm) {
        this.loanForm = loanForm;
    }

    public Bank getChargesReceivingBank() {
        return chargesReceivingBank;
    }

    public void setChargesReceivingBank(Bank chargesReceivingBank) {
        this.chargesReceivingBank = chargesReceivingBank;
    }

    public String getChargesExternalDocNo() {
        return chargesExternalDocNo;
    }

    public void setChargesExternalDocNo(String chargesExternalDocNo) {
        this.chargesExternalDocNo = chargesExternalDocNo;
    }

    public double getMonthlyRepayment() {
        return monthlyRepayment;
    }

    public void setMonthlyRepayment(double monthlyRepayment) {
        this.monthlyRepayment = monthlyRepayment;
    }

    public boolean isLoanTopUp() {
        return loanTopUp;
    }

    public void setLoanTopUp(boolean loanTopUp) {
        this.loanTopUp = loanTopUp;
    }

    public String getLoanTopUpNo() {
        return loanTopUpNo;
    }

    public void setLoanTopUpNo(String loanTopUpNo) {
        this.loanTopUpNo = loanTopUpNo;
    }

    /**
     * Passes the caller's params map straight into the request, so the caller chooses the filters;
     * any exception is printed and an empty list is returned.
     */
    public ObservableList<Loan> getAllLoans(Map<String, Object> params, User user) {
        ObservableList<Loan> allLoans = FXCollections.observableArrayList();
        ObservableList<Loan> toReturn = FXCollections.observableArrayList();
        try {

            String response2 = Config.loadDataFromPhp("masterfetch?type=loans", params, user);

            Gson g = new Gson();
            Loan[] memberFromJson = g.fromJson(response2,
                    Loan[].class
            );
            allLoans = FXCollections.observableArrayList(memberFromJson);
            // Each loan gets the user so that its link can later pass the same user to the loan
            // card.
            for (Loan loan : allLoans) {
                loan.setUser(user);
                toReturn.add(loan);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return toReturn;
    }

    /**
     * Puts isIssued and then memberNumber into an ordered map and sends the same loans request as
     * the other overload. The returned allLoans holds the same Loan objects that received the user
     * in the loop.
     */
    public ObservableList<Loan> getAllLoans(boolean isIssued, String memberNumber, User user) {
        ObservableList<Loan> allLoans = FXCollections.observableArrayList();
        ObservableList<Loan> toReturn = FXCollections.observableArrayList();
        try {

            Map<String, Object> params = new LinkedHashMap<>();
            params.put("issued", isIssued);
            params.put("memberNumber", memberNumber);

            String response = Config.loadDataFromPhp("masterfetch?type=loans", params, user);

            Gson g = new Gson();
            Loan[] loansFromJson = g.fromJson(response,
                    Loan[].class
            );
            allLoans = FXCollections.observableArrayList(loansFromJson);
            for (Loan loan : allLoans) {
                loan.setUser(user);
                toReturn.add(loan);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return allLoans;
    }

    /**
     * Creates a new hyperlink labelled with the loan number on each call; clicking it opens the
     * loan card for this loan.
     */
    public Hyperlink getLoanLink() {
        Hyperlink link = new Hyperlink(getLoanNumber());
        link.setOnAction(e -> {
            try {
                FXMLLoader loader = new FXMLLoader();
                AnchorPane itemPane;
                try (InputStream in = getClass()
                                .getResource("/fxml/loancard.fxml")
                                .openStream()) {
                    // Try-with-resources closes the stream once load returns, before the
                    // controller is read.
                    itemPane = (AnchorPane) loader.load(in);
                }

                LoanCardController controller
                        = (LoanCardController) loader.getController();

                // Hands the controller this loan and the user stored on it by getAllLoans; a loan
                // built by hand has a null user unless setUser was called.
                controller.setUser(getUser());
                controller.setLoan(this);

                Scene addItemScene = new Scene(itemPane, 912, 508);
                Stage stage = new Stage();
                stage.setScene(addItemScene);
                stage.setTitle("Edit loan application");
                stage.setResizable(false);
                // showAndWait blocks the click handler until the edit window closes.
                stage.showAndWait();

            } catch (Exception p) {
                Alert alert = new Alert(Alert.AlertType.ERROR);
                alert.setTitle("An error occurred");
                alert.setHeaderText("An error occurred while loading your edit loan screen. Please contact support");
                p.printStackTrace();
                alert.showAndWait();
            }
        });
        return link;
    }

    /**
     * Label joins the loan number and the formatted amount with " - ", for example the loan number
     * followed by Config.formatNumber(5000) for an amount of 5000.
     */
    public String toString() {
        return loanNumber + " - " + Config.formatNumber(loanAmount);
    }

    /**
     * Opens the all-loans statement for the given user; no field of this loan is read, so any Loan
     * instance can call it.
     */
    public void generateAllLoansStatement(User user) {
        try {
            FXMLLoader loader = new FXMLLoader();
            AnchorPane itemPane;
            try (InputStream in = getClass().getResource("/filtersfxml/allloansstatement.fxml").openStream()) {
                itemPane = (AnchorPane) loader.load(in);
            }

            AllLoansStatement controller = (AllLoansStatement) loader.getController();

            controller.setUser(user);
            Scene editMember = new Scene(itemPane);
            Stage stage = new Stage();

            // Pressing Escape anywhere in the scene closes the window; the stage is created first
            // so that the handler can capture it.
            editMember.setOnKeyPressed(new EventHandler<KeyEvent>() {
                @Override
                public void handle(KeyEvent t) {
                    KeyCode key = t.getCode();
                    if (key == KeyCode.ESCAPE) {
                        stage.close();
                    }
                }
            });

            stage.setScene(editMember);
            stage.setTitle("All loans statement");
            stage.setResizable(false);
            // show returns at once, unlike the showAndWait in getLoanLink, so the caller carries
            // on while the statement stays open.
            stage.show();
        } catch (Exception ex) {
            // Errors here are only printed, and no alert is shown.
            ex.printStackTrace();
        }
    }

}
