/*
 * Holds one commission or capital entry linked to a bank and an investment, and loads the full
 * list of such entries from the server. getAllCapital sends a request through
 * Config.loadDataFromPhp, and Gson fills the objects from the JSON array, including the nested
 * Bank and Investment objects, by field name.
 */
package classes;

import com.google.gson.Gson;

import java.util.LinkedHashMap;
import java.util.Map;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

public class InvestmentCommissions {

    private int entryNo;
    /**
     * Holds a whole Bank object, filled by Gson from a nested JSON object, not a text value.
     */
    private Bank bankName;
    private Investment investment;
    private double amount;
    private boolean posted;
    private String paymentDate;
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
     * Formats amount on each call, so there is no stored string copy to keep in step with
     * setAmount.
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

    public String getPaymentDate() {
        return paymentDate;
    }

    public void setPaymentDate(String paymentDate) {
        this.paymentDate = paymentDate;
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

    public ObservableList<InvestmentCommissions> getAllCapital(Boolean posted, User user) {
        ObservableList<InvestmentCommissions> allcapital = FXCollections.observableArrayList();
        try {

            Map<String, Object> params = new LinkedHashMap<>();

            // The request carries the user and an empty ordered parameter map; the type query
            // value selects the capital list.
            String response2 = Config.loadDataFromPhp("masterfetch?type=allcapital", params, user);

            Gson g = new Gson();
            InvestmentCommissions[] capitalFromJson = g.fromJson(response2,
                    InvestmentCommissions[].class
            );
            // On any exception from the fetch or the parse, the stack trace is printed and the
            // initial empty list is returned, so callers get a list and never null.
            allcapital = FXCollections.observableArrayList(capitalFromJson);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return allcapital;
    }
}
