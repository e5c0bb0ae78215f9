package classes;

/**
 * General journal header, filled by Gson from the server's JSON. Its lines are fetched separately
 * by journal number (JournalCardController).
 */
public class Journal {

    private String journalNo;
    private String transactionDate;
    private boolean posted;
    private boolean reversed;

    public Journal() {
    }

    public String getJournalNo() {
        return journalNo;
    }

    public void setJournalNo(String journalNo) {
        this.journalNo = journalNo;
    }

    public String getTransactionDate() {
        return transactionDate;
    }

    public void setTransactionDate(String transactionDate) {
        this.transactionDate = transactionDate;
    }

    public boolean isPosted() {
        return posted;
    }

    public void setPosted(boolean posted) {
        this.posted = posted;
    }

    public boolean isReversed() {
        return reversed;
    }

    public void setReversed(boolean reversed) {
        this.reversed = reversed;
    }
}
