/*
 * A plain data holder for one payroll voucher header. Besides the getters and setters, it gives a
 * display string of the net pay total. A new voucher has null references, a zero total and posted
 * false.
 */
package classes;

/**
 * Payroll voucher of one month. Its lines are the employees' pay.
 */
public class SalaryVoucher {
    private String voucherNo;
    private Month month;
    private Year year;
    /**
     * A stored figure; this class does not add it up from any lines.
     */
    private double totalNetPay;
    private Bank payingBank;
    private String disbursementDate;
    private boolean posted;

    public SalaryVoucher() {
    }

    public String getVoucherNo() {
        return voucherNo;
    }

    public void setVoucherNo(String voucherNo) {
        this.voucherNo = voucherNo;
    }

    public Month getMonth() {
        return month;
    }

    public void setMonth(Month month) {
        this.month = month;
    }

    public Year getYear() {
        return year;
    }

    public void setYear(Year year) {
        this.year = year;
    }

    public double getTotalNetPay() {
        return totalNetPay;
    }

    public void setTotalNetPay(double totalNetPay) {
        this.totalNetPay = totalNetPay;
    }

    /**
     * Returns the total as text made by Config.formatNumber, for display; the stored double itself
     * is unchanged.
     */
    public String getTotalNetPayString() {
        return Config.formatNumber(totalNetPay);
    }

    public Bank getPayingBank() {
        return payingBank;
    }

    public void setPayingBank(Bank payingBank) {
        this.payingBank = payingBank;
    }

    public String getDisbursementDate() {
        return disbursementDate;
    }

    public void setDisbursementDate(String disbursementDate) {
        this.disbursementDate = disbursementDate;
    }

    public boolean isPosted() {
        return posted;
    }

    public void setPosted(boolean posted) {
        this.posted = posted;
    }
}
