package classes;

/**
 * One general-ledger entry of a G/L account, built by Gson from masterfetch?type=glentries. As in
 * LoanLines, the field names are the server's capitalised column names and Gson matches them
 * exactly, capitals included; the table reads them through PropertyValueFactory ("TransactionId"
 * reads getTransactionId). The lower-case *String getters give the formatted amounts.
 */
public class GLEntry {

    private int TransactionId;
    private String DocumentNumber;
    private String ExternalDocumentNumber;
    private String TransactionDateTime;
    private String Description;
    private double Debit;
    private double Credit;
    private double Balance;
    private String PostedBy;

    public GLEntry() {
    }

    public int getTransactionId() {
        return TransactionId;
    }

    public void setTransactionId(int transactionId) {
        TransactionId = transactionId;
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

    public String getTransactionDateTime() {
        return TransactionDateTime;
    }

    public void setTransactionDateTime(String transactionDateTime) {
        TransactionDateTime = transactionDateTime;
    }

    public String getDescription() {
        return Description;
    }

    public void setDescription(String description) {
        Description = description;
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

    public double getBalance() {
        return Balance;
    }

    public void setBalance(double balance) {
        Balance = balance;
    }

    public String getPostedBy() {
        return PostedBy;
    }

    public void setPostedBy(String postedBy) {
        PostedBy = postedBy;
    }

    public String getDebitString() {
        return Config.formatNumber(Debit);
    }

    public String getCreditString() {
        return Config.formatNumber(Credit);
    }

    /**
     * The running balance of the account after this entry, as sent by the server.
     */
    public String getBalanceString() {
        return Config.formatNumber(Balance);
    }
}
