/*
 * Models one line of a loan statement and fetches a loan's lines from the server. Each line holds
 * its amounts, document references, date and type. getLoanLines sends the loan number to the
 * masterfetch loanstatement endpoint. It parses the reply with Gson as a Loan and wraps that
 * Loan's lines in an observable list for JavaFX. The formatted debit and credit getters are
 * computed from the numeric fields on each call.
 */
package classes;

import com.google.gson.Gson;

import java.util.LinkedHashMap;
import java.util.Map;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

public class LoanLines {
    /**
     * Gson fills fields by their declared names, so the JSON keys for these must match the
     * capitalised spellings such as Id, LoanNumber and Debit.
     */
    private int Id;
    private String LoanNumber;
    private String DocumentNumber;
    private String ExternalDocumentNumber;
    private String TransactionType;
    private String Description;
    private String TransactionDate;
    private double Debit;
    private double Credit;

    private String debitString;
    private String creditString;

    public int getId() {
        return Id;
    }

    public void setId(int id) {
        Id = id;
    }

    public String getLoanNumber() {
        return LoanNumber;
    }

    public void setLoanNumber(String loanNumber) {
        LoanNumber = loanNumber;
    }

    public String getDocumentNumber() {
        return DocumentNumber;
    }

    public void setDocumentNumber(String documentNumber) {
        DocumentNumber = documentNumber;
    }

    public String getExternalDocumentNumber() {
        return ExternalDocumentNumber;
    }

    public void setExternalDocumentNumber(String externalDocumentNumber) {
        ExternalDocumentNumber = externalDocumentNumber;
    }

    public String getTransactionType() {
        return TransactionType;
    }

    public void setTransactionType(String transactionType) {
        TransactionType = transactionType;
    }

    public String getDescription() {
        return Description;
    }

    public void setDescription(String description) {
        Description = description;
    }

    public String getTransactionDate() {
        return TransactionDate;
    }

    public void setTransactionDate(String transactionDate) {
        TransactionDate = transactionDate;
    }

    public double getDebit() {
        return Debit;
    }

    public void setDebit(double debit) {
        Debit = debit;
    }

    public double getCredit() {
        return Credit;
    }

    public void setCredit(double credit) {
        Credit = credit;
    }

    public String getDebitString() {
        return Config.formatNumber(getDebit());
    }

    public void setDebitString(String debitString) {
        this.debitString = debitString;
    }

    public String getCreditString() {
        return Config.formatNumber(getCredit());
    }

    public void setCreditString(String creditString) {
        this.creditString = creditString;
    }

    /**
     * Any exception is printed, and the empty list created first is returned, so callers get an
     * empty statement instead of an error. This covers the request, the parse, and a null Loan,
     * which Gson gives back for an empty reply.
     */
    public ObservableList<LoanLines> getLoanLines(String loanNo, User user) {
        ObservableList<LoanLines> allLines = FXCollections.observableArrayList();
        try {
            Map<String, Object> params = new LinkedHashMap<String, Object>();
            params.put("loanNumber", loanNo);

            String response = Config.loadDataFromPhp("masterfetch?type=loanstatement", params, user);
            Gson gson = new Gson();
            Loan loan = gson.fromJson(response, Loan.class);

            // Replaces the empty default only after the parse has succeeded.
            allLines = FXCollections.observableArrayList(loan.lines);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return allLines;
    }
}
