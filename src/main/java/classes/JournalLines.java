/*
 * Represents one journal line and builds the per-row delete button for the journal card screen.
 * loadLines fetches the lines of one journal by number, parses them with Gson and stamps each with
 * the calling user, because the delete handler reuses that user for its requests. Credit and debit
 * texts are derived from the signed amount. Deleting a line reloads the whole journal and writes
 * the new list and total into static fields of JournalCardController.
 */
package classes;

import com.google.gson.Gson;

import controllers.JournalCardController;

import de.jensd.fx.glyphs.fontawesome.FontAwesomeIcon;
import de.jensd.fx.glyphs.fontawesome.FontAwesomeIconView;

import java.util.LinkedHashMap;
import java.util.Map;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.Button;

public class JournalLines {

    /**
     * Set on each line by loadLines so that getRemove has a user to pass to its delete and reload
     * requests.
     */
    private User user;
    private int lineNo;
    private String journalNo;
    private String accountType;
    private TransactionTypes transactionType;
    private String accountNo;
    private String accountName;
    private String externalDocNo;
    private String description;
    /**
     * Signed amount: a positive value shows as a debit, a negative one as a credit, and zero as
     * neither.
     */
    private double amount;
    private String credit;
    private String debit;

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public int getLineNo() {
        return lineNo;
    }

    public void setLineNo(int lineNo) {
        this.lineNo = lineNo;
    }

    public String getJournalNo() {
        return journalNo;
    }

    public void setJournalNo(String journalNo) {
        this.journalNo = journalNo;
    }

    public String getAccountType() {
        return accountType;
    }

    public void setAccountType(String accountType) {
        this.accountType = accountType;
    }

    public TransactionTypes getTransactionType() {
        return transactionType;
    }

    public void setTransactionType(TransactionTypes transactionType) {
        this.transactionType = transactionType;
    }

    public String getAccountNo() {
        return accountNo;
    }

    public void setAccountNo(String accountNo) {
        this.accountNo = accountNo;
    }

    public String getAccountName() {
        return accountName;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public String getExternalDocNo() {
        return externalDocNo;
    }

    public void setExternalDocNo(String externalDocNo) {
        this.externalDocNo = externalDocNo;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    /**
     * Derived from amount, ignoring the credit field: an amount of -250 gives
     * Config.formatNumber(250), and any amount of 0 or more gives an empty string.
     */
    public String getCredit() {
        return amount < 0 ? Config.formatNumber(amount * -1) : "";
    }

    public void setCredit(String credit) {
        this.credit = credit;
    }

    /**
     * Mirrors getCredit: 250 gives Config.formatNumber(250), while 0 or a negative amount gives an
     * empty string, so each line fills at most one column.
     */
    public String getDebit() {
        return amount > 0 ? Config.formatNumber(amount) : "";
    }

    public void setDebit(String debit) {
        this.debit = debit;
    }

    /**
     * There is no try block here, so a Gson parse error or another runtime failure propagates to
     * the caller; getRemove catches such errors.
     */
    public ObservableList<JournalLines> loadLines(String journalNo, User user) {

        ObservableList<JournalLines> myLines
                = FXCollections.observableArrayList();
        ObservableList<JournalLines> toReturn
                = FXCollections.observableArrayList();
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("journalNo", journalNo);

        String response = Config.loadDataFromPhp(
                "masterfetch?type=journallines",
                params, user);

        myLines
                = FXCollections.observableArrayList(
                        new Gson().fromJson(
                                response,
                                JournalLines[].class
                        )
                );
        // Sets the user on each line before adding it, so every returned line can later issue its
        // own delete.
        for (JournalLines myLine : myLines) {
            myLine.setUser(user);
            toReturn.add(
                    myLine
            );
        }

        return toReturn;
    }

    /**
     * Builds a new trash-icon button on each call; on click it sends this line's lineNo with its
     * user.
     */
    public Button getRemove() {
        FontAwesomeIconView icon = new FontAwesomeIconView(FontAwesomeIcon.TRASH);
        icon.setStyle("-fx-fill: #d32f2f;");
        icon.setSize("16.0");
        Button deleteButton = new Button();
        deleteButton.setGraphic(icon);

        deleteButton.setOnAction(e -> {

            try {
                Map<String, Object> params = new LinkedHashMap<>();
                params.put("lineNo", getLineNo());

                String response = Config.loadDataFromPhp(
                        "masterdelete?type=journalline",
                        params, getUser());
                Gson g = new Gson();
                JsonResponses jr = g.fromJson(response, JsonResponses.class);
                // The server message and status icon are shown whether or not the delete
                // succeeded; only a true status triggers the reload.
                JournalCardController.publicNotificationPane.setText(jr.getMessage());
                JournalCardController.publicNotificationPane.setGraphic(jr.getIconFromStatus());
                JournalCardController.publicNotificationPane.show();
                if (jr.isStatus()) {
                    // Reloads from the server instead of removing the row locally. The total is
                    // the plain sum of the signed amounts: lines of 500 and -500 give 0.
                    ObservableList<JournalLines> allLines = new JournalLines().loadLines(getJournalNo(), getUser());
                    double tTotalAmount = 0;
                    for (JournalLines line : allLines) {
                        tTotalAmount = tTotalAmount + line.getAmount();
                    }
                    JournalCardController.publicLines.setItems(allLines);
                    JournalCardController.totalAmountPublic.setText(Config.formatNumber(tTotalAmount));
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        });
        return deleteButton;
    }

}
