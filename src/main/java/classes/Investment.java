/*
 * Holds one investment record as plain fields and loads the full investment list from the server.
 * getAllInvestments sends a request through Config.loadDataFromPhp, and Gson turns the JSON array
 * reply into Investment objects by matching keys to field names, so the setters are not called
 * during loading. Display code reads the formatted value through getValueString, and toString
 * supplies the investment name as the label.
 */
package classes;

import com.google.gson.Gson;

import java.util.LinkedHashMap;
import java.util.Map;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

public class Investment {

    private String investmentNo;
    private String investmentName;
    private String description;
    private String startDate;
    private String investmentDate;
    private String withdrawalDate;
    /**
     * value and amount are primitives, so a JSON reply without these keys leaves them at 0.0.
     */
    private double value;
    private double amount;
    private boolean posted;
    private String createdBy;
    private String postedOn;
    private String postedBy;
    private Account glAccount;

    public Investment() {
    }

    public String getInvestmentNo() {
        return investmentNo;
    }

    public void setInvestmentNo(String investmentNo) {
        this.investmentNo = investmentNo;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public String getInvestmentDate() {
        return investmentDate;
    }

    public void setInvestmentDate(String investmentDate) {
        this.investmentDate = investmentDate;
    }

    public String getWithdrawalDate() {
        return withdrawalDate;
    }

    public void setWithdrawalDate(String withdrawalDate) {
        this.withdrawalDate = withdrawalDate;
    }

    public double getValue() {
        return value;
    }

    /**
     * Takes a boxed Double and unboxes it into the primitive field, so passing null throws
     * NullPointerException; the same holds for setAmount and for the value and amount arguments of
     * the full constructor.
     */
    public void setValue(Double value) {
        this.value = value;
    }

    public boolean isPosted() {
        return posted;
    }

    public void setPosted(boolean posted) {
        this.posted = posted;
    }

    public double getAmount() {
        return amount;
    }

    public void setAmount(Double amount) {
        this.amount = amount;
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

    public String getPostedBy() {
        return postedBy;
    }

    public void setPostedBy(String postedBy) {
        this.postedBy = postedBy;
    }

    public String getInvestmentName() {
        return investmentName;
    }

    public void setInvestmentName(String investmentName) {
        this.investmentName = investmentName;
    }

    public Account getGlAccount() {
        return glAccount;
    }

    public void setGlAccount(Account glAccount) {
        this.glAccount = glAccount;
    }

    /**
     * Fills every field except investmentName, posted and glAccount, which keep null, false and
     * null, so toString returns null until setInvestmentName is called.
     */
    public Investment(String investmentNo, String description, String startDate, String investmentDate, String withdrawalDate, Double value, Double amount, String createdBy, String postedOn, String postedBy) {
        this.investmentNo = investmentNo;
        this.description = description;
        this.startDate = startDate;
        this.investmentDate = investmentDate;
        this.withdrawalDate = withdrawalDate;
        this.value = value;
        this.amount = amount;
        this.createdBy = createdBy;
        this.postedOn = postedOn;
        this.postedBy = postedBy;
    }
    
    /**
     * Formats the current value on each call, so the text follows any later setValue.
     */
    public String getValueString(){
        return Config.formatNumber(value);
    }
    
    /**
     * Any failure, whether network or parse, is printed and yields an empty list, never null.
     */
    public ObservableList<Investment> getAllInvestments(User user) {
        ObservableList<Investment> allInvestments = FXCollections.observableArrayList();
        try {
            Map<String, Object> params = new LinkedHashMap<>();
            
            // Sends the user and an empty ordered parameter map; the type query value selects the
            // investment list.
            String response2 = Config.loadDataFromPhp("masterfetch?type=allinvestments", params, user);
            Gson g = new Gson();
            // Keys that match no field are ignored, and a nested glAccount object is parsed as an
            // Account.
            Investment[] investmentFromJson = g.fromJson(response2,
                    Investment[].class
            );
            allInvestments = FXCollections.observableArrayList(investmentFromJson);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return allInvestments;
    }

    public String toString() {
        return investmentName;
    }
}
