/*
 * Holds one member savings withdrawal voucher, with its bank, member, amount, fee, cheque details
 * and posting and reversal state, and loads vouchers from the server. getAllVouchers sends the
 * posted and reversed flags as request parameters and parses the reply with Gson into this class.
 * The amount and member-number getters derive table values from the parsed fields.
 */
package classes;

import com.google.gson.Gson;

import java.util.LinkedHashMap;
import java.util.Map;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/**
 * loads savingswithdrawal
 *
 */
public class CashWithdrawal {
    private String voucherNo;
    private String withdrawalDate;
    private Bank bank;
    private Member member;
    private double amount;
    /**
     * createdBy and postedBy hold User objects, so the JSON must carry nested objects for them.
     */
    private User createdBy;
    private String createdOn;
    private boolean posted;
    private boolean reversed;
    private String postedOn;
    private User postedBy;
    private double withdrawalFee;
    private String withdrwalPurpose;
    private String withdrawalDescription;
    private String chequeNo;

    public String getVoucherNo() {
        return voucherNo;
    }

    public void setVoucherNo(String voucherNo) {
        this.voucherNo = voucherNo;
    }

    public String getWithdrawalDate() {
        return withdrawalDate;
    }

    public void setWithdrawalDate(String withdrawalDate) {
        this.withdrawalDate = withdrawalDate;
    }

    public Bank getBank() {
        return bank;
    }

    public void setBank(Bank bank) {
        this.bank = bank;
    }

    public Member getMember() {
        return member;
    }

    public void setMember(Member member) {
        this.member = member;
    }

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public User getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(User createdBy) {
        this.createdBy = createdBy;
    }

    public String getCreatedOn() {
        return createdOn;
    }

    public void setCreatedOn(String createdOn) {
        this.createdOn = createdOn;
    }

    public boolean isPosted() {
        return posted;
    }

    public void setPosted(boolean posted) {
        this.posted = posted;
    }

    public String getPostedOn() {
        return postedOn;
    }

    public void setPostedOn(String postedOn) {
        this.postedOn = postedOn;
    }

    public User getPostedBy() {
        return postedBy;
    }

    public double getWithdrawalFee() {
        return withdrawalFee;
    }

    public void setWithdrawalFee(double withdrawalFee) {
        this.withdrawalFee = withdrawalFee;
    }

    public String getWithdrwalPurpose() {
        return withdrwalPurpose;
    }

    public void setWithdrwalPurpose(String withdrwalPurpose) {
        this.withdrwalPurpose = withdrwalPurpose;
    }

    public String getWithdrawalDescription() {
        return withdrawalDescription;
    }

    public void setWithdrawalDescription(String withdrawalDescription) {
        this.withdrawalDescription = withdrawalDescription;
    }

    public String getChequeNo() {
        return chequeNo;
    }

    public void setChequeNo(String chequeNo) {
        this.chequeNo = chequeNo;
    }

    public void setPostedBy(User postedBy) {
        this.postedBy = postedBy;
    }

    public String getAmountString() {
        // Formats the withdrawal amount on each call; the fee is not added.
        return Config.formatNumber(amount);
    }

    public String getMemberNo() {
        // Reads through member, so member must be non-null or this throws NullPointerException.
        return getMember().getMemberNumber();
    }

    public boolean isReversed() {
        return reversed;
    }

    public void setReversed(boolean reversed) {
        this.reversed = reversed;
    }

    /**
     * Example: posted true with reversed false sends posted=1 and reversed=0.
     */
    public ObservableList<CashWithdrawal> getAllVouchers(boolean posted, boolean reversed, User user) {
        ObservableList<CashWithdrawal> allWithdrawals = FXCollections.observableArrayList();
        Map<String, Object> params = new LinkedHashMap<>();
        // The flags go to the server as 1 or 0. No filtering happens here, so the list holds
        // whatever entries the endpoint returns.
        params.put("posted", posted ? 1 : 0);
        params.put("reversed", reversed ? 1 : 0);
        String response = Config.loadDataFromPhp("masterfetch?type=savingswithdrawal", params, user);
        // Replaces the empty list above; with no try block, fetch or parse errors reach the
        // caller.
        allWithdrawals = FXCollections.observableArrayList(new Gson().fromJson(response, CashWithdrawal[].class));
        return allWithdrawals;
    }
}
