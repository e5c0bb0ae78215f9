/*
 * Data holder for a member's exit record. It records who is leaving and when, who created and
 * posted the record, the paying bank and cheque, the charges and the refundable contributions. It
 * makes no server calls and has no logic beyond formatting the refundable amount.
 */
package classes;

public class MemberExit {
    private String exitNo;
    private String exitDate;
    /**
     * Holds the whole Member object rather than just a member number.
     */
    private Member member;
    private String createdOn;
    private String createdBy;
    /**
     * False until set; postedBy and postedOn are separate strings, set independently of this flag.
     */
    private boolean posted;
    private String postedBy;
    private String postedOn;
    private Bank payingBank;
    private String chequeNo;
    /**
     * These two are boxed Doubles, so they can be null when no charge was set, while
     * refundableContributions defaults to 0.0. Unboxing a null one into a double throws
     * NullPointerException.
     */
    private Double withdrawalCharge;
    private Double chequeCommission;
    private double refundableContributions;
    private String refundableContributionsString;

    public String getExitNo() {
        return exitNo;
    }

    public void setExitNo(String exitNo) {
        this.exitNo = exitNo;
    }

    public String getExitDate() {
        return exitDate;
    }

    public void setExitDate(String exitDate) {
        this.exitDate = exitDate;
    }

    public Member getMember() {
        return member;
    }

    public void setMember(Member member) {
        this.member = member;
    }

    public String getCreatedOn() {
        return createdOn;
    }

    public void setCreatedOn(String createdOn) {
        this.createdOn = createdOn;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    public boolean isPosted() {
        return posted;
    }

    public void setPosted(boolean posted) {
        this.posted = posted;
    }

    public String getPostedBy() {
        return postedBy;
    }

    public void setPostedBy(String postedBy) {
        this.postedBy = postedBy;
    }

    public String getPostedOn() {
        return postedOn;
    }

    public void setPostedOn(String postedOn) {
        this.postedOn = postedOn;
    }

    public Bank getPayingBank() {
        return payingBank;
    }

    public void setPayingBank(Bank payingBank) {
        this.payingBank = payingBank;
    }

    public String getChequeNo() {
        return chequeNo;
    }

    public void setChequeNo(String chequeNo) {
        this.chequeNo = chequeNo;
    }

    public Double getWithdrawalCharge() {
        return withdrawalCharge;
    }

    public void setWithdrawalCharge(Double withdrawalCharge) {
        this.withdrawalCharge = withdrawalCharge;
    }

    public Double getChequeCommission() {
        return chequeCommission;
    }

    public void setChequeCommission(Double chequeCommission) {
        this.chequeCommission = chequeCommission;
    }

    public double getRefundableContributions() {
        return refundableContributions;
    }

    public void setRefundableContributions(double refundableContributions) {
        this.refundableContributions = refundableContributions;
    }

    /**
     * Formats refundableContributions at each call, so the result follows the numeric field; after
     * setRefundableContributions(1500) it reflects 1500.
     */
    public String getRefundableContributionsString() {
        return Config.formatNumber(refundableContributions);
    }

    public void setRefundableContributionsString(String refundableContributionsString) {
        this.refundableContributionsString = refundableContributionsString;
    }
}
