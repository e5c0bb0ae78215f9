package classes;

/**
 * Transfer of an amount from one bank to another, filled by Gson from the server's JSON. The
 * create call sends transferNo, transferDate, transferFrom, transferTo, transferAmount,
 * description and externalRefNo; the record read back carries the banks as objects.
 */
public class BankTransfer {

    private String transferNo;
    private String transferDate;
    private Bank fromBank;
    private Bank toBank;
    private String description;
    private double amount;
    private String externalRefNo;
    private boolean posted;
    private boolean reversed;

    public BankTransfer() {
    }

    public String getTransferNo() {
        return transferNo;
    }

    public void setTransferNo(String transferNo) {
        this.transferNo = transferNo;
    }

    public String getTransferDate() {
        return transferDate;
    }

    public void setTransferDate(String transferDate) {
        this.transferDate = transferDate;
    }

    public Bank getFromBank() {
        return fromBank;
    }

    public void setFromBank(Bank fromBank) {
        this.fromBank = fromBank;
    }

    public Bank getToBank() {
        return toBank;
    }

    public void setToBank(Bank toBank) {
        this.toBank = toBank;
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

    public String getExternalRefNo() {
        return externalRefNo;
    }

    public void setExternalRefNo(String externalRefNo) {
        this.externalRefNo = externalRefNo;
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
