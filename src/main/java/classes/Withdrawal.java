/*
 * Holds one withdrawal: its amount, posted state, dates, creator and payment reference. It links
 * to a Bank and an Investment object, and Gson fills it from server JSON by field name.
 * getAllWithdrawals loads the records through Config.loadDataFromPhp, and getAmountString formats
 * the amount for display.
 */
package classes;

import com.google.gson.Gson;

import java.util.LinkedHashMap;
import java.util.Map;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

public class Withdrawal {
    private int entryNo;
    /**
     * Despite its name, this field holds a Bank object, so the JSON key "bankName" must carry an
     * object, not a plain string.
     */
    private Bank bankName;
    private Investment investment;
    private double amount;
    private boolean posted;
    private String withdrawalDate;
    private String createdBy;
    private String postedOn;
    private String paymentRef;

    public Bank getBankName() {
        return bankName;
    }

    public void setBankName(Bank bankName) {
        this.bankName = bankName;
    }

    public Investment getInvestment() {
        return investment;
    }

    public void setInvestment(Investment investment) {
        this.investment = investment;
    }

    public double getAmount() {
        return amount;
    }
    /**
     * Display form of amount through Config.formatNumber.
     */
    public String getAmountString(){
        return Config.formatNumber(amount);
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

    public String getWithdrawalDate() {
        return withdrawalDate;
    }

    public void setWithdrawalDate(String withdrawalDate) {

        this.withdrawalDate = withdrawalDate;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    public String getPostedOn() {
        return postedOn;
    }

    public void setPostedOn(String postedOn) {
        this.postedOn = postedOn;
    }

    public String getPaymentRef() {
        return paymentRef;
    }

    public void setPaymentRef(String paymentRef) {
        this.paymentRef = paymentRef;
    }

    public int getEntryNo() {
        return entryNo;
    }

    public void setEntryNo(int entryNo) {
        this.entryNo = entryNo;
    }

    /**
     * Calls the "allwithdrawal" type with an empty parameter map, so the server's reply alone
     * decides which withdrawals return. Any failure is printed and gives the empty list.
     */
    public ObservableList<Withdrawal> getAllWithdrawals(Boolean posted, User user) {
        ObservableList<Withdrawal> allcapital = FXCollections.observableArrayList();
        try {
            Map<String, Object> params = new LinkedHashMap<>();

            String response2 = Config.loadDataFromPhp("masterfetch?type=allwithdrawal", params, user);
            Gson g = new Gson();
            Withdrawal[] capitalFromJson = g.fromJson(response2, Withdrawal[].class);

            allcapital = FXCollections.observableArrayList(capitalFromJson);

        } catch (Exception t) {
            t.printStackTrace();

        }

        return allcapital;
    }
}
