/*
 * Holds the figures for recovering a member's outstanding loan: the outstanding amount, balancing
 * charge, total, the part taken from contributions and the guarantor recoveries. It only carries
 * data. It has no server calls and checks nothing. Some display getters compute their text instead
 * of returning the stored string. getTotalAmountString formats totalAmount. getLoanNumber and
 * getAmountIssued read from the nested loan, so they need loan to be set.
 */
package classes;

import javafx.collections.ObservableList;

public class RecoverLoan {
	private String recoveryNo;
	private String recoveryDate;
	private Loan loan;
	private Member member;
	private double outstandingAmount;
	private double balancingCharge;
	private double totalAmount;
	private double amountFromContributions;
	private String totalAmountString;
	private String loanNumber;
	private String amountIssued;
	private boolean posted;
	private boolean reversed;
	/**
	 * Each entry describes one guarantor's share of the recovery. The list is stored as given,
	 * without copying.
	 */
	private ObservableList<RecoverFromGuarantors> recoverFromGuarantors;
	
	
	public void setPosted(boolean posted) {
		this.posted = posted;
	}
	public void setReversed(boolean reversed) {
		this.reversed = reversed;
	}
	public boolean isPosted() {
		return posted;
	}
	public boolean isReversed() {
		return reversed;
	}
	public String getRecoveryNo() {
		return recoveryNo;
	}
	public void setRecoveryNo(String recoveryNo) {
		this.recoveryNo = recoveryNo;
	}
	public String getRecoveryDate() {
		return recoveryDate;
	}
	public void setRecoveryDate(String recoveryDate) {
		this.recoveryDate = recoveryDate;
	}
	public Loan getLoan() {
		return loan;
	}
	public void setLoan(Loan loan) {
		this.loan = loan;
	}
	public Member getMember() {
		return member;
	}
	public void setMember(Member member) {
		this.member = member;
	}
	public double getOutstandingAmount() {
		return outstandingAmount;
	}
	public void setOutstandingAmount(double outstandingAmount) {
		this.outstandingAmount = outstandingAmount;
	}
	public double getBalancingCharge() {
		return balancingCharge;
	}
	public void setBalancingCharge(double balancingCharge) {
		this.balancingCharge = balancingCharge;
	}
	public double getTotalAmount() {
		return totalAmount;
	}
	public void setTotalAmount(double totalAmount) {
		this.totalAmount = totalAmount;
	}
	public double getAmountFromContributions() {
		return amountFromContributions;
	}
	public void setAmountFromContributions(double amountFromContributions) {
		this.amountFromContributions = amountFromContributions;
	}
	public ObservableList<RecoverFromGuarantors> getRecoverFromGuarantors() {
		return recoverFromGuarantors;
	}
	public void setRecoverFromGuarantors(ObservableList<RecoverFromGuarantors> recoverFromGuarantors) {
		this.recoverFromGuarantors = recoverFromGuarantors;
	}
	/**
	 * Formats totalAmount on each call, so the text always follows the numeric total.
	 * setTotalAmountString does not change this result.
	 */
	public String getTotalAmountString() {
		return Config.formatNumber(totalAmount);
	}
	public void setTotalAmountString(String totalAmountString) {
		this.totalAmountString = totalAmountString;
	}
	
	/**
	 * Reads through loan, not the loanNumber field. It throws a NullPointerException if loan is
	 * null.
	 */
	public String getLoanNumber() {
		return loan.getLoanNumber();
	}
	public void setLoanNumber(String loanNumber) {
		this.loanNumber = loanNumber;
	}
	/**
	 * Formats the nested loan's loan amount on each call, so it needs a non-null loan.
	 * setAmountIssued does not affect the result.
	 */
	public String getAmountIssued() {
		return Config.formatNumber(loan.getLoanAmount());
	}
	public void setAmountIssued(String amountIssued) {
		this.amountIssued = amountIssued;
	}
	
	

}
