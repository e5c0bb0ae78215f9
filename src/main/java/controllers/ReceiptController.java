/*
 * Drives a JavaFX form for creating and editing a member receipt: a header (member, bank, payment
 * method, date, reference, payer) plus a table of lines, each posted to the server as form
 * parameters, with JSON replies read by Gson. A caller must call setUser first, because it fills
 * the lookup combo boxes, and then setReceipt to load an existing receipt, which relies on those
 * lists to select its member. Adding a line, and posting, both call save first, so the header is
 * stored and has a number before anything depends on it. Posting, reversing or deleting closes the
 * window once the server reports success.
 */
package controllers;

import classes.Bank;
import classes.Config;
import classes.JsonResponses;
import classes.Loan;
import classes.Member;
import classes.NumberSeries;
import classes.PaymentMethod;
import classes.Receipt;
import classes.ReceiptLine;
import classes.TransactionTypes;
import classes.User;
import classes.Vehicle;

import com.google.gson.Gson;
import com.jfoenix.controls.JFXButton;

import java.net.URL;
import java.sql.Date;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Stage;

import org.controlsfx.control.NotificationPane;
import org.controlsfx.validation.ValidationSupport;
import org.controlsfx.validation.Validator;

public class ReceiptController implements Initializable {

    /**
     * Session user passed to every lookup and server call; stays null until setUser runs.
     */
    private User user;
    /**
     * Receipt last loaded by setReceipt; save reads the form controls, not this object.
     */
    private Receipt receipt;
    @FXML
    AnchorPane holder;
    @FXML
    NotificationPane notificationPane;
    @FXML
    private TableView<ReceiptLine> receiptLine;
    @FXML
    private TextField lineAmount;
    @FXML
    private Button addLine;
    @FXML
    private TableColumn columnTransactionType;
    @FXML
    private TableColumn columnDelete;
    @FXML
    private ComboBox<TransactionTypes> transactionType;
    @FXML
    private TableColumn columnloanNo;
    @FXML
    private TableColumn columnVehicle;
    @FXML
    private TableColumn columnAmount;
    @FXML
    private Label receiptNumber;
    @FXML
    private ComboBox<Bank> bank;
    @FXML
    private Hyperlink userName;
    @FXML
    private Hyperlink amount;
    @FXML
    private DatePicker paymentDate;
    @FXML
    private TextField externalRefNo;
    @FXML
    private Button save;
    @FXML
    private JFXButton postReceipt;
    @FXML
    private JFXButton reverse;
    @FXML
    private JFXButton deleteReceipt;
    @FXML
    private JFXButton refresh;
    @FXML
    private ComboBox<Member> myMember;
    @FXML
    private ComboBox<Loan> loan;
    @FXML
    private ComboBox<PaymentMethod> paymentMethod;
    @FXML
    private ComboBox<Vehicle> vehicle;
    @FXML
    Button chooseMember;

    @FXML
    private TextField receivedFrom;

    /**
     * Static handles that initialize points at this form's table and total link; each newly loaded
     * form replaces them, so they refer to the latest instance.
     */
    public static TableView<ReceiptLine> myLines = new TableView<>();

    public static Hyperlink myAmount = new Hyperlink();

    public User getUser() {
        return user;
    }

    /**
     * Loads banks, members, payment methods and transaction types (category 1) for the user, then
     * loads lines for whatever number the label holds.
     */
    public void setUser(User user) {
        this.user = user;
        userName.setText(user.getUserName());
        ObservableList<Bank> allbanks = Bank.getAllBanks(getUser());
        bank.setItems(allbanks);
        myMember.setItems(new Member().getAllMembers(getUser()));

        ObservableList<PaymentMethod> allPaymentmethods = new PaymentMethod().getAllPaymentMethods(getUser());
        paymentMethod.setItems(allPaymentmethods);

        ObservableList<TransactionTypes> allTransactionTypes = new TransactionTypes().getTransactionTypes(1, getUser());
        transactionType.setItems(allTransactionTypes);

        loadLines();
    }

    public Receipt getReceipt() {
        return receipt;
    }

    /**
     * The date is parsed as an ISO yyyy-MM-dd string; if parsing throws, the picker keeps its
     * previous value.
     */
    public void setReceipt(Receipt receipt) {
        receiptNumber.setText(receipt.getReceiptNo());
        bank.setValue(receipt.getBank());
        amount.setText(receipt.getAmount() + "");
        try {
            LocalDate localDate = LocalDate.parse(receipt.getPaymentDate());
            paymentDate.setValue(localDate);
        } catch (Exception e) {

        }
        externalRefNo.setText(receipt.getExternalRefNo());
        receivedFrom.setText(receipt.getReceivedFrom());

        this.receipt = receipt;
        // Selects the member whose number matches the receipt's; if none matches, the selection
        // stays as it was.
        ObservableList<Member> allMembers = myMember.getItems();
        for (int i = 0; i < allMembers.size(); i++) {
            if (allMembers.get(i).getMemberNumber().equals(receipt.getMember().getMemberNumber())) {
                myMember.getSelectionModel().select(i);
            }
        }

        // With no member selected, getValue returns null and the call throws; the exception is
        // swallowed and the vehicle and loan lists are left unchanged.
        try {
            vehicle.setItems(new Vehicle().getMemberVehicles(myMember.getValue().getMemberNumber(), getUser()));
        } catch (Exception e) {

        }
        try {
            loan.setItems((new Loan()).getAllLoans(true, myMember.getValue().getMemberNumber(), getUser()));
        } catch (Exception e) {

        }
        paymentMethod.setValue(receipt.getPaymentMethod());
        loadLines();

        // A posted receipt can only be reversed. The reversed check comes second, so a receipt
        // flagged both ways ends with all four buttons disabled.
        if (receipt.isPosted()) {
            postReceipt.setDisable(true);
            save.setDisable(true);
            deleteReceipt.setDisable(true);
            reverse.setDisable(false);
        }
        if (receipt.isReversed()) {
            postReceipt.setDisable(true);
            save.setDisable(true);
            deleteReceipt.setDisable(true);
            reverse.setDisable(true);
        }

    }

    /**
     * Initializes the controller class.
     */
    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // Publishes this instance's table and total link through the static fields.
        myLines = receiptLine;
        myAmount = amount;
        notificationPane.setContent(holder);
        notificationPane.showFromTopProperty();
        notificationPane.setCloseButtonVisible(true);
        notificationPane.getStyleClass().add("dark");

        // The boolean result of save is ignored here; save already shows its own notification.
        save.setOnAction((ActionEvent event) -> {
            save();
        });

        // Changing the member reloads that member's vehicles and loans and refreshes the line
        // table.
        myMember.setOnAction((ActionEvent event) -> {
            vehicle.setItems(new Vehicle().getMemberVehicles(myMember.getValue().getMemberNumber(), getUser()));
            loan.setItems((new Loan()).getAllLoans(true, myMember.getValue().getMemberNumber(), getUser()));
            loadLines();
        });

        // These validators only decorate the controls; the add-line handler performs its own
        // checks below.
        ValidationSupport validationSupport = new ValidationSupport();
        validationSupport.registerValidator(transactionType, Validator.createEmptyValidator("Transaction Type is required"));
        validationSupport.registerValidator(lineAmount, Validator.createEmptyValidator("Line amount is required"));

        // Both inputs are checked before anything is sent, so one click can report two problems,
        // e.g. no type and an amount of "abc" give "Please select a transaction type" and "Please
        // enter a valid line amount" on separate lines.
        addLine.setOnAction((ActionEvent event) -> {
            notificationPane.hide();
            boolean error = false;
            String message = "";
            try {
                // When no type is selected, tt is null and the method call throws, which the catch
                // turns into the type error.
                TransactionTypes tt = transactionType.getValue();
                if (tt.getTransactionTypeCode().equals(null)) {
                    throw new Exception();
                }
            } catch (Exception y) {
                error = true;
                message = "Please select a transaction type";
            }
            try {
                String lAmount = lineAmount.getText().trim();
                double myAmount = Double.parseDouble(lAmount);
            } catch (Exception t) {
                error = true;
                message = message + (message.length() > 0 ? "\n" : "");
                message = message + "Please enter a valid line amount";
            }

            if (error) {
                notificationPane.setText(message);
                notificationPane.setGraphic(Config.getBanIcon());
                notificationPane.show();
            } else {

                // The header is saved first so the receipt exists under a number before its line
                // is sent; if saving fails, no line is added.
                if (save()) {
                    String lAmount = lineAmount.getText().trim();
                    double myAmount = Double.parseDouble(lAmount);
                    TransactionTypes tt = transactionType.getValue();
                    String tCode = tt.getTransactionTypeCode();
                    String tLoanNo = "";
                    // Loan and vehicle are optional; a missing selection throws inside the try and
                    // falls back to an empty string. Lines carry the vehicle's registration
                    // number, while save sends its fleet number.
                    try {
                        tLoanNo = loan.getValue().getLoanNumber();
                        if (tLoanNo.equals("") || tLoanNo.equals(null)) {
                            tLoanNo = "";
                        }
                    } catch (Exception t) {
                        tLoanNo = "";
                    }
                    String tVehicle = "";
                    try {
                        tVehicle = vehicle.getValue().getRegNo();
                        if (tVehicle.equals("") || tVehicle.equals(null)) {
                            tVehicle = "";
                        }
                    } catch (Exception t) {
                        tVehicle = "";
                    }
                    addLine(tCode, tLoanNo, myAmount, tVehicle);
                }

            }
        });

        // Selects in the combo box the member whose number matches the one getMemberFromSelection
        // returns; any exception is swallowed, leaving the current selection in place.
        chooseMember.setOnAction((ActionEvent event) -> {
            try {
                Member mMember = new Member().getMemberFromSelection(getUser());
                ObservableList<Member> sMembers = myMember.getItems();
                for (int i = 0; i < sMembers.size(); i++) {
                    if (sMembers.get(i).getMemberNumber().equals(mMember.getMemberNumber())) {
                        myMember.getSelectionModel().select(i);
                    }
                }
            } catch (Exception y) {

            }
        });
        // The total starts at zero until loadLines replaces it with the formatted sum.
        amount.setText("0");

        // PropertyValueFactory reads each ReceiptLine by property name, so "formattedAmount"
        // resolves to a formattedAmountProperty() or getFormattedAmount() method.
        columnTransactionType.setCellValueFactory(new PropertyValueFactory("transactionType"));
        columnAmount.setCellValueFactory(new PropertyValueFactory("formattedAmount"));
        columnVehicle.setCellValueFactory(new PropertyValueFactory("vehicle"));
        columnloanNo.setCellValueFactory(new PropertyValueFactory("loan"));
        columnDelete.setCellValueFactory(new PropertyValueFactory("delete"));

        // Saves first so the latest header edits are stored before posting. The window closes only
        // on a successful post; a failure reply shows the server's message.
        postReceipt.setOnAction((ActionEvent event) -> {
            if (save()) {
                try {
                    Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
                    alert.setTitle("Confirm Post");
                    alert.setHeaderText("Posting the receipt results in a change in the financial position. ");
                    alert.setContentText("Are you sure you want to post receipt number " + receiptNumber.getText() + "?");

                    Optional<ButtonType> result = alert.showAndWait();
                    // Closing the dialog any other way yields a result other than OK, so nothing
                    // is posted.
                    if (result.get() == ButtonType.OK) {
                        try {
                            JsonResponses jr = new Receipt().postReceipt(receiptNumber.getText(), getUser());
                            if (jr.isStatus()) {

                                Stage stage = (Stage) deleteReceipt.getScene().getWindow();
                                stage.close();
                            } else {
                                notificationPane.setText(jr.getMessage());
                                notificationPane.setGraphic(Config.getTimesIcon());
                                notificationPane.show();
                            }
                        } catch (NullPointerException e) {
                            notificationPane.setText("We encountered an error while posting the receipt. Please try again later");
                            notificationPane.setGraphic(Config.getBanIcon());
                            notificationPane.show();
                        }

                    }
                } catch (Exception e) {

                }

            }

        });

        // Reversal does not save the header first; it acts on the number shown in the label and
        // closes the window on success.
        reverse.setOnAction((ActionEvent event) -> {
            try {
                Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
                alert.setTitle("Confirm Receipt Reversal");
                alert.setHeaderText("Reversing  receipt results in a change in the financial position. ");
                alert.setContentText("Are you sure you want to reverse receipt number " + receiptNumber.getText() + "?");

                Optional<ButtonType> result = alert.showAndWait();
                if (result.get() == ButtonType.OK) {
                    try {
                        JsonResponses jr = new Receipt().reverseReceipt(receiptNumber.getText(), getUser());
                        if (jr.isStatus()) {
                            Stage stage = (Stage) reverse.getScene().getWindow();
                            stage.close();
                        } else {
                            notificationPane.setText(jr.getMessage());
                            notificationPane.setGraphic(Config.getTimesIcon());
                            notificationPane.show();
                        }
                    } catch (NullPointerException e) {

                    }

                }
            } catch (Exception e) {

            }
        });

        deleteReceipt.setOnAction((ActionEvent event) -> {
            try {
                Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
                alert.setTitle("Confirm Delete");
                alert.setHeaderText("Deleting the item will result to loss of data. ");
                alert.setContentText("Are you sure you want to delete receipt number " + receiptNumber.getText() + "?");

                Optional<ButtonType> result = alert.showAndWait();
                if (result.get() == ButtonType.OK) {
                    // The trimmed number is sent; when the server reports failure, the window
                    // stays open and no message is shown.
                    if (new Receipt().deleteReceipt(receiptNumber.getText().trim(), getUser())) {
                        try {
                            Stage stage = (Stage) deleteReceipt.getScene().getWindow();
                            stage.close();
                        } catch (Exception e) {

                        }
                    }
                }
            } catch (Exception e) {

            }
        });

    }

    /**
     * Returns true only when the server accepts the header. A blank number label draws the next
     * number from series 3, but the series is only advanced after the server accepts the receipt.
     * The same request is sent whether the receipt is new or already exists.
     */
    public boolean save() {
        boolean newReceipt = false;
        NumberSeries ns = new NumberSeries(3, getUser());
        if (receiptNumber.getText().equals("") || receiptNumber.getText().equals(null)) {
            String lastNo = ns.getNextNumber();

            receiptNumber.setText(lastNo);
            newReceipt = true;
        }

        String tReceiptNumber = receiptNumber.getText();
        Member tMember = myMember.getValue();

        // Each combo box with no selection throws inside its try; the catch maps it to "" for text
        // values and 0 for codes.
        String mMemberNo = "";
        try {
            mMemberNo = tMember.equals(null) ? "" : tMember.getMemberNumber();
        } catch (NullPointerException y) {
            mMemberNo = "";
        }

        Vehicle tVehicle = vehicle.getValue();
        String tVehicleNumber = "";
        try {
            tVehicleNumber = tVehicle.equals(null) ? "" : tVehicle.getFleetNumber();
        } catch (NullPointerException y) {
            tVehicleNumber = "";
        }

        Bank tBank = bank.getValue();
        int bankCode = 0;
        try {
            bankCode = tBank.equals(null) ? 0 : tBank.getCode();
        } catch (NullPointerException t) {
            bankCode = 0;
        }

        PaymentMethod pMethod = paymentMethod.getValue();
        int myPayMethod = 0;
        try {
            myPayMethod = pMethod.equals(null) ? 0 : pMethod.getCode();
        } catch (NullPointerException u) {
            myPayMethod = 0;
        }
        // The picked date becomes midnight in the system time zone, converted to java.sql.Date
        // milliseconds. With no date picked, localDate is null, the conversion throws, and null is
        // sent.
        java.sql.Date tPaymentDate = null;
        String tExternalRefNo = externalRefNo.getText().trim();
        try {
            LocalDate localDate = paymentDate.getValue();
            Instant instant = Instant.from(localDate.atStartOfDay(ZoneId.systemDefault()));
            tPaymentDate = new java.sql.Date(java.util.Date.from(instant).getTime());
        } catch (NullPointerException e) {

        }
        String tReceivedFrom = receivedFrom.getText().trim();

        // LinkedHashMap keeps the parameters in insertion order for the request.
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("memberNo", mMemberNo);
        params.put("bankCode", bankCode);
        params.put("payMethod", myPayMethod);
        params.put("externalRef", tExternalRefNo);
        params.put("paymentDate", tPaymentDate);
        params.put("receivedFrom", tReceivedFrom);
        params.put("receiptNumber", tReceiptNumber);

        String url = "mastercreate?type=receipt";
        String response = Config.loadDataFromPhp(url, params, getUser());
        Gson g = new Gson();
        JsonResponses jr = g.fromJson(response, JsonResponses.class);
        if (jr.isStatus()) {
            // The new number is recorded as used only after success, so a rejected save does not
            // consume it.
            if (newReceipt) {
                ns.updateLastUsed(tReceiptNumber);
            }

            notificationPane.setText(jr.getMessage());
            notificationPane.setGraphic(Config.getCheckIcon());
            notificationPane.show();
            return true;
        } else {
            // Clearing a freshly drawn number makes the next save draw one again instead of
            // reusing a number the server never stored.
            if (newReceipt) {
                receiptNumber.setText("");
            }
            notificationPane.setText(jr.getMessage());
            notificationPane.setGraphic(Config.getTimesIcon());
            notificationPane.show();
        }

        return false;
    }

    /**
     * Fetches the lines for the number in the label and sums their amounts for the total link,
     * e.g. lines of 1500 and 250.5 display Config.formatNumber(1750.5).
     */
    public void loadLines() {
        ObservableList<ReceiptLine> allLines = new ReceiptLine().getAllReceiptLines(receiptNumber.getText(), getUser());
        double total = 0;
        for (int i = 0; i < allLines.size(); i++) {
            total += allLines.get(i).getAmount();
        }
        amount.setText(Config.formatNumber(total));
        receiptLine.setItems(allLines);
    }

    /**
     * Sends one line for the current receipt. On success it clears the line inputs and reloads the
     * table so the total reflects the new line.
     */
    public void addLine(String myTransactionType, String loanNo, double lAmount, String vRegNo) {
        try {
            String rNo = receiptNumber.getText();
            Map<String, Object> params = new LinkedHashMap<>();
            params.put("receiptNo", rNo);
            params.put("transactionType", myTransactionType);
            params.put("loanNo", loanNo);
            params.put("amount", lAmount);
            params.put("vehicle", vRegNo);

            String url = "mastercreate?type=receiptline";
            String response = Config.loadDataFromPhp(url, params, getUser());

            Gson g = new Gson();
            JsonResponses jr = g.fromJson(response, JsonResponses.class);
            if (jr.isStatus()) {
                notificationPane.setText(jr.getMessage());
                notificationPane.setGraphic(Config.getCheckIcon());
                notificationPane.show();
                loan.setValue(null);
                transactionType.setValue(null);
                lineAmount.setText("");
                vehicle.setValue(null);
                loadLines();
            } else {
                notificationPane.setText(jr.getMessage());
                notificationPane.setGraphic(Config.getTimesIcon());
                notificationPane.show();
            }
        } catch (Exception e) {
            notificationPane.setText("We encountered an error while adding the receipt line. Please try again later");
            notificationPane.setGraphic(Config.getBanIcon());
            notificationPane.show();
        }
    }

}
