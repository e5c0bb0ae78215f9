/*
 * Shows one loan's detail card: its ledger lines, guarantors and collateral, plus buttons that
 * open a statement, a monthly statement or a repayment schedule. setLoan does all its work inside
 * Platform.runLater. It fetches the ledger, stores the loan, fills the fields and writes the loan
 * number into a hyperlink, then loads collateral and guarantors, which read that hyperlink text as
 * their request key. The user must be set before that deferred block runs, and getLoan returns
 * null until the block has run. Errors appear in a notification bar that wraps the tab pane.
 */
package controllers;

import classes.Bank;
import classes.Config;
import classes.Guarantor;
import classes.Loan;
import classes.LoanCollateral;
import classes.LoanDisbursementMethods;
import classes.LoanLines;
import classes.LoanProduct;
import classes.Member;
import classes.User;

import com.google.gson.Gson;
import com.jfoenix.controls.JFXButton;

import de.jensd.fx.glyphs.fontawesome.FontAwesomeIcon;
import de.jensd.fx.glyphs.fontawesome.FontAwesomeIconView;

import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Stage;

import org.controlsfx.control.NotificationPane;

public class LoanCardController implements Initializable {

    /**
     * Sent with every server request and report, and null until setUser is called.
     */
    private User user;

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    @FXML
    TabPane tab2;

    @FXML
    TitledPane generalDetails;

    @FXML
    ScrollPane holder;

    @FXML
    private JFXButton recoverFromShares;
    @FXML
    private JFXButton recoverFromGuarantors;
    @FXML
    private JFXButton recoverFromCollateral;

    @FXML
    TabPane tab;

    @FXML
    private JFXButton loanStatement;

    @FXML
    private JFXButton loanMonthlyStatement;

    @FXML
    private JFXButton loanSchedule;

    @Override
    @SuppressWarnings("unchecked")
    public void initialize(URL location, ResourceBundle resources) {

        // The three tables bind to LoanLines, Guarantor and LoanCollateral getters by property
        // name. A name that matches no getter gives blank cells rather than an error.
        description.setCellValueFactory(new PropertyValueFactory<LoanLines, String>("Description"));
        credit.setCellValueFactory(new PropertyValueFactory<LoanLines, String>("creditString"));
        debit.setCellValueFactory(new PropertyValueFactory<LoanLines, String>("debitString"));
        transactionDate.setCellValueFactory(new PropertyValueFactory<LoanLines, String>("TransactionDate"));

        colMemberName.setCellValueFactory(new PropertyValueFactory<Guarantor, String>("fullName"));
        colFreeShares.setCellValueFactory(new PropertyValueFactory<Guarantor, String>("freeShares"));
        colMemberNumber.setCellValueFactory(new PropertyValueFactory<Guarantor, String>("memberNumber"));
        colAmountToGuarantee.setCellValueFactory(new PropertyValueFactory<Guarantor, String>("amountString"));
        colPercentage.setCellValueFactory(new PropertyValueFactory<Guarantor, String>("percentage"));
        // set up the columns
        colVehicleNumber1.setCellValueFactory(
                new PropertyValueFactory<LoanCollateral, String>("regNumber"));
        colLogbookReceived1.setCellValueFactory(
                new PropertyValueFactory<LoanCollateral, String>("LogReceived"));
        colVehicleValue1.setCellValueFactory(
                new PropertyValueFactory<LoanCollateral, String>("vehicleValueString"));

        // Each recovery button calls recoverLoan with its own code: 1 for shares, 2 for guarantors
        // and 3 for collateral.
        recoverFromShares.setOnAction(event-> {
            recoverLoan(1);
        });

        recoverFromGuarantors.setOnAction(event->{
            recoverLoan(2);
        });

        recoverFromCollateral.setOnAction(event->{
            recoverLoan(3);
        });
        
        // Hands the stored loan to a new LoansRegister instance. That loan is null until setLoan's
        // deferred block has run.
        loanStatement.setOnAction(event -> {
            LoansRegister controller = new LoansRegister();
            controller.loadStatement(loan);

        });
        loanMonthlyStatement.setOnAction(event -> {

            try {
                // If no loan is set yet, or any nested value below is null, a NullPointerException
                // is thrown. The catch shows an error and no report opens.
                Loan loan = getLoan();
                // The report's data query is keyed only by loan number, while the header values
                // come from the loan object held here.
                Map<String, Object> dataParams = new LinkedHashMap<>();
                dataParams.put("loanNo", loan.getLoanNumber());

                Map<String, Object> reportParams = new LinkedHashMap<>();
                reportParams.put("saccoName", Config.saccoName);
                reportParams.put("saccoName", Config.saccoName);
                // The amount goes through Config.formatNumber, the same formatting used for the
                // loan amount field on the card.
                reportParams.put("amountGranted", Config.formatNumber(loan.getLoanAmount()));
                reportParams.put("applicationDate", loan.getApplicationDate());
                reportParams.put("chequeNumber", loan.getCheckNumber());
                reportParams.put("disbursementMode", loan.getLoanDisbursementMode().getDisbursementMethod());
                reportParams.put("loanType", loan.getLoanProduct().getLoanProductName());
                reportParams.put("memberName", loan.getMember().getFullName());
                reportParams.put("memberNumber", loan.getMember().getMemberNumber());
                reportParams.put("loanNo", loan.getLoanNumber());

                new Config().getReport("Loan Monthly Statement", "masterfetch?type=monthlyloanstatement", dataParams,
                        "loanmonthlystatement.jasper", reportParams, getUser());

            } catch (NullPointerException e1) {
                e1.printStackTrace();
                notificationPane.show("We encountered an error while processing your request. Please try again later");
            } catch (Exception e1) {
                e1.printStackTrace();
                notificationPane.show("We encountered an error while processing your request. Please try again later");
            }

        });
        // The schedule uses the same header values as the monthly statement but a different query
        // and template. A missing loan or nested value ends in the same catch and shows the same
        // error text.
        loanSchedule.setOnAction(event -> {
            try {
                Loan loan = getLoan();
                Map<String, Object> dataParams = new LinkedHashMap<>();
                dataParams.put("loanNo", loan.getLoanNumber());

                Map<String, Object> reportParams = new LinkedHashMap<>();
                reportParams.put("saccoName", Config.saccoName);
                reportParams.put("amountGranted", Config.formatNumber(loan.getLoanAmount()));
                reportParams.put("applicationDate", loan.getApplicationDate());
                reportParams.put("chequeNumber", loan.getCheckNumber());
                reportParams.put("disbursementMode", loan.getLoanDisbursementMode().getDisbursementMethod());
                reportParams.put("loanType", loan.getLoanProduct().getLoanProductName());
                reportParams.put("memberName", loan.getMember().getFullName());
                reportParams.put("memberNumber", loan.getMember().getMemberNumber());
                reportParams.put("loanNo", loan.getLoanNumber());

                new Config().getReport("Loan Repayment Schedule", "masterfetch?type=loanrepaymentschedule",
                        dataParams, "loanrepaymentschedule.jasper", reportParams, getUser());
            } catch (NullPointerException e1) {
                e1.printStackTrace();
                notificationPane.show("We encountered an error while processing your request. Please try again later");
            } catch (Exception e1) {
                e1.printStackTrace();
                notificationPane.show("We encountered an error while processing your request. Please try again later");
            }
        });

        // The notification bar wraps the tab pane so messages slide in over the card, and its
        // close button lets the user dismiss them.
        notificationPane.setContent(tab2);
        notificationPane.showFromTopProperty();
        notificationPane.getStyleClass().add("dark");
        notificationPane.setCloseButtonVisible(true);

        // Closes whichever window holds this card.
        cancel.setOnAction(event -> {
            Stage stage = (Stage) cancel.getScene().getWindow();
            stage.close();
        });

    }

    @FXML
    private TitledPane quarantors;
    @FXML
    private TableView<Guarantor> guarantors;
    @FXML
    private TableColumn colMemberNumber;
    @FXML
    private TableColumn colMemberName;
    @FXML
    private TableColumn colFreeShares;
    @FXML
    private TableColumn colAmountToGuarantee;
    @FXML
    private TableColumn colPercentage;

    @FXML
    private TitledPane collateral;
    @FXML
    private TableView<LoanCollateral> vehicles1;
    @FXML
    private TableColumn colVehicleNumber1;
    @FXML
    private TableColumn colVehicleValue1;
    @FXML
    private TableColumn colLogbookReceived1;

    @FXML
    private TableView<LoanLines> allLedgerEntries;

    @FXML
    private TableColumn transactionDate;
    @FXML
    private TableColumn description;
    @FXML
    private TableColumn debit;
    @FXML
    private TableColumn credit;

    /**
     * Assigned inside setLoan's deferred block, not at the moment setLoan is called.
     */
    private Loan loan;

    public Loan getLoan() {
        return loan;
    }

    /**
     * Every step runs later on the FX thread, in this order: ledger fetch, storing the loan,
     * filling the fields, then collateral and guarantors. The loan number must be in the hyperlink
     * before those last two calls, because they read it from there.
     */
    public void setLoan(Loan loan) {
        Platform.runLater(() -> {

            // The ledger is fetched before the loan is stored. If this fetch throws, no field is
            // filled and getLoan still returns its earlier value.
            ObservableList<LoanLines> allLines = new LoanLines().getLoanLines(loan.getLoanNumber(), getUser());
            allLedgerEntries.setItems(allLines);

            this.loan = loan;
            loanNumber.setText(loan.getLoanNumber());
            loanAmount.setText(Config.formatNumber(loan.getLoanAmount()));
            installments.setText(loan.getLoanInstallments() + "");
            chequeNumber.setText(loan.getCheckNumber());

            member.setValue(loan.getMember());
            loanProduct.setValue(loan.getLoanProduct());
            payingBank.setValue(loan.getPayingBank());

            // A failure while setting the disbursement mode is ignored so the remaining fields
            // still fill.
            try {
                disbursementMode.setValue(loan.getLoanDisbursementMode());
            } catch (Exception e) {

            }

            // The hyperlink named for the qualifying amount shows the loan balance, formatted the
            // same way as the amount.
            qualifyingAmount.setText(Config.formatNumber(loan.getLoanBalance()));
            // get collateral
            loadCollateral(getUser());
            // load guarantors
            loadGuarantors(getUser());
        });

    }

    @FXML
    private NotificationPane notificationPane;

    @FXML
    private AnchorPane notificationRoot;

    @FXML
    private Hyperlink loanNumber;

    @FXML
    private TextField loanAmount;

    @FXML
    private TextField installments;

    @FXML
    private TextField chequeNumber;

    @FXML
    private Hyperlink qualifyingAmount;

    @FXML
    private ComboBox<Member> member;

    @FXML
    private ComboBox<LoanProduct> loanProduct;

    @FXML
    private ComboBox<Bank> payingBank;

    @FXML
    private ComboBox<LoanDisbursementMethods> disbursementMode;

    @FXML
    private Button cancel;

    /**
     * Loads guarantors for the loan number shown in the hyperlink. Any failure leaves the list
     * empty and puts an error text and icon on the notification bar, and shows it.
     */
    public void loadGuarantors(User user) {
        // Starts empty, so on any failure the table is cleared instead of keeping the previous
        // loan's guarantors.
        ObservableList<Guarantor> allGuarantors = FXCollections.observableArrayList();

        try {
            Map<String, Object> params = new LinkedHashMap<String, Object>();
            // Read from the hyperlink that setLoan fills. Calling this before setLoan sends
            // whatever text the hyperlink starts with.
            params.put("loanNumber", loanNumber.getText().trim());

            String response2 = Config.loadDataFromPhp("masterfetch?type=loanguarantors", params, user);

            Gson g = new Gson();

            // Gson maps each JSON object in the array to a Guarantor, matching keys to field
            // names.
            Guarantor[] myGuarantors = g.fromJson(response2, Guarantor[].class);
            allGuarantors.addAll(FXCollections.observableArrayList(myGuarantors));

        } catch (Exception t) {
            t.printStackTrace();
            notificationPane.setText("We encountered an error while processing your request. Please try again later");
            FontAwesomeIconView icon = new FontAwesomeIconView(FontAwesomeIcon.BAN);
            icon.setStyle("-fx-fill: #d32f2f;");
            icon.setSize("24.0");
            notificationPane.setGraphic(icon);
            notificationPane.show();
        }

        // Runs after the try or the catch alike, so the table always shows the result of this
        // request, empty on failure.
        guarantors.setItems(allGuarantors);

    }

    /**
     * Loads collateral for the loan number shown in the hyperlink. On failure it clears the table
     * and sets and shows the same error notification.
     */
    public void loadCollateral(User user) {
        // Follows the same flow as loadGuarantors against the collateral endpoint, and ends by
        // setting the table on success or failure.
        ObservableList<LoanCollateral> allCollateral = FXCollections.observableArrayList();

        try {
            Map<String, Object> params = new LinkedHashMap<String, Object>();
            // Uses the same loan-number source as loadGuarantors, so it also depends on setLoan
            // having written the hyperlink first.
            params.put("loanNumber", loanNumber.getText().trim());

            String response2 = Config.loadDataFromPhp("masterfetch?type=loancollateral", params, user);

            Gson g = new Gson();
            // Each JSON object in the array becomes a LoanCollateral, matched by field name.
            LoanCollateral[] myCollateral = g.fromJson(response2, LoanCollateral[].class);
            allCollateral.addAll(FXCollections.observableArrayList(myCollateral));

        } catch (Exception t) {
            t.printStackTrace();
            notificationPane.setText("We encountered an error while processing your request. Please try again later");
            FontAwesomeIconView icon = new FontAwesomeIconView(FontAwesomeIcon.BAN);
            icon.setStyle("-fx-fill: #d32f2f;");
            icon.setSize("24.0");
            notificationPane.setGraphic(icon);
            notificationPane.show();
        }
        vehicles1.setItems(allCollateral);

    }

    public void recoverLoan(int method) {
    }
}
