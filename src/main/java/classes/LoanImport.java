/*
 * Holds one spreadsheet row of a loan import as plain fields: loan and member numbers, member
 * name, two dates, and the principal, interest, penalty and paid amounts. Nothing is checked or
 * computed here. amountPaid, principalPaid and interestPaid are stored separately, so nothing ties
 * amountPaid to the sum of the other two. Every double starts at 0 when its setter is never
 * called.
 */
package classes;

/**
 * One row of a loans spreadsheet import, built by LoansRegister from the sheet's cells and shown
 * by ConfirmLoanImport before it is sent. Amounts are plain doubles; the dates are text.
 */
public class LoanImport {

    private String loanNo;
    private String memberNo;
    private String memberName;
    /**
     * Two dates are kept, date and issuedOn, both as text with no parsing here.
     */
    private String date;
    /**
     * Held as a binary double, so sums drift slightly: 0.1 plus 0.2 gives 0.30000000000000004.
     */
    private double principal;
    private double amountPaid;
    private double interest;
    private double penalty;
    private double principalPaid;
    private double interestPaid;
    private String issuedOn;

    public LoanImport() {
    }

    public String getLoanNo() {
        return loanNo;
    }

    public void setLoanNo(String loanNo) {
        this.loanNo = loanNo;
    }

    public String getMemberNo() {
        return memberNo;
    }

    public void setMemberNo(String memberNo) {
        this.memberNo = memberNo;
    }

    public String getMemberName() {
        return memberName;
    }

    public void setMemberName(String memberName) {
        this.memberName = memberName;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public double getPrincipal() {
        return principal;
    }

    public void setPrincipal(double principal) {
        this.principal = principal;
    }

    public double getAmountPaid() {
        return amountPaid;
    }

    public void setAmountPaid(double amountPaid) {
        this.amountPaid = amountPaid;
    }

    public double getInterest() {
        return interest;
    }

    public void setInterest(double interest) {
        this.interest = interest;
    }

    public double getPenalty() {
        return penalty;
    }

    public void setPenalty(double penalty) {
        this.penalty = penalty;
    }

    public double getPrincipalPaid() {
        return principalPaid;
    }

    public void setPrincipalPaid(double principalPaid) {
        this.principalPaid = principalPaid;
    }

    public double getInterestPaid() {
        return interestPaid;
    }

    public void setInterestPaid(double interestPaid) {
        this.interestPaid = interestPaid;
    }

    public String getIssuedOn() {
        return issuedOn;
    }

    public void setIssuedOn(String issuedOn) {
        this.issuedOn = issuedOn;
    }
}
