/*
 * A plain data holder for one funds transfer with getters and setters only. Each side is a pair of
 * a member and one of that member's account kinds, so a transfer reads as from-member plus
 * from-account to to-member plus to-account. A new object has null references, a zero amount and
 * posted false.
 */
package classes;

/**
 * Transfer of an amount from one member's account to another's, for example from savings to
 * share deposits.
 */
public class TransferFunds {
    private String transferNo;
    private String transferDate;
    /**
     * This member goes with fromAccount below; the two together name the source.
     */
    private Member transferFrom;
    private TransferAccounts fromAccount;
    /**
     * This member goes with toAccount below; the two together name the destination.
     */
    private Member transferTo;
    private TransferAccounts toAccount;
    /**
     * A double, so sums over many transfers can show small rounding errors; no sign or balance
     * check is made here.
     */
    private double transferAmount;
    /**
     * False until set, so a newly built transfer counts as not yet posted.
     */
    private boolean posted;

    public TransferFunds() {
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

    public Member getTransferFrom() {
        return transferFrom;
    }

    public void setTransferFrom(Member transferFrom) {
        this.transferFrom = transferFrom;
    }

    public TransferAccounts getFromAccount() {
        return fromAccount;
    }

    public void setFromAccount(TransferAccounts fromAccount) {
        this.fromAccount = fromAccount;
    }

    public Member getTransferTo() {
        return transferTo;
    }

    public void setTransferTo(Member transferTo) {
        this.transferTo = transferTo;
    }

    public TransferAccounts getToAccount() {
        return toAccount;
    }

    public void setToAccount(TransferAccounts toAccount) {
        this.toAccount = toAccount;
    }

    public double getTransferAmount() {
        return transferAmount;
    }

    public void setTransferAmount(double transferAmount) {
        this.transferAmount = transferAmount;
    }

    public boolean isPosted() {
        return posted;
    }

    public void setPosted(boolean posted) {
        this.posted = posted;
    }
}
