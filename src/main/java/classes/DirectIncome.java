package classes;

/**
 * Direct income voucher: an amount received into a bank and credited to a G/L account. Filled by
 * Gson from the server's JSON; the create call sends voucherNo, incomeDate, description,
 * gLAccount, bankCode, amount and externalDocNumber.
 */
public class DirectIncome {

    private String voucherNo;
    private String voucherDate;
    private String description;
    private Account glAccount;
    private Bank bank;
    private double amount;
    private boolean posted;
    private boolean reversed;

    public DirectIncome() {
    }

    public String getVoucherNo() {
        return voucherNo;
    }

    public void setVoucherNo(String voucherNo) {
        this.voucherNo = voucherNo;
    }

    public String getVoucherDate() {
        return voucherDate;
    }

    public void setVoucherDate(String voucherDate) {
        this.voucherDate = voucherDate;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Account getGlAccount() {
        return glAccount;
    }

    public void setGlAccount(Account glAccount) {
        this.glAccount = glAccount;
    }

    public Bank getBank() {
        return bank;
    }

    public void setBank(Bank bank) {
        this.bank = bank;
    }

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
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
