/*
 * Holds one capital entry: an amount invested from a bank into an investment, with its posting
 * state. It also loads all such entries from the server. getAllCapital fetches the full list with
 * Gson and can narrow it to posted or unposted entries on the client side.
 */
package classes;

import com.google.gson.Gson;

import java.util.LinkedHashMap;
import java.util.Map;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/**
 * loads capital
 */
public class Capital {
    private int entryNo;
    /**
     * Holds a whole Bank object, parsed from a nested JSON object.
     */
    private Bank bankName;
    private Investment investment;
    private double amount;
    private boolean posted;
    private String investmentDate;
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

    public String getAmountString() {
        // Formats amount on each call, so it reflects the latest setAmount.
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

    public String getInvestmentDate() {
        return investmentDate;
    }

    public void setInvestmentDate(String investmentDate) {
        this.investmentDate = investmentDate;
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
     * The request carries no parameters; a non-null posted filters the fetched list. Errors are
     * printed and an empty list is returned, never null.
     */
    public ObservableList<Capital> getAllCapital(Boolean posted, User user) {
        ObservableList<Capital> allcapital = FXCollections.observableArrayList();
        try {
            Map<String, Object> params = new LinkedHashMap<>();
            // All entries are fetched; the server is not asked to filter.
            String response = Config.loadDataFromPhp("masterfetch?type=allcapital", params, user);
            Gson g = new Gson();
            Capital[] capitalFromJson = g.fromJson(response, Capital[].class);
            // Reassigned only after parsing succeeds, so a failure leaves the empty list built
            // above.
            allcapital = FXCollections.observableArrayList(capitalFromJson);
            if (posted != null) {
                // Example: posted true drops every entry whose posted is false, leaving only
                // posted ones; false keeps only unposted ones.
                allcapital.removeIf(c -> c.isPosted() != posted);
            }
        } catch (Exception t) {
            // Printed rather than rethrown, so to the caller a failure looks the same as an empty
            // result.
            t.printStackTrace();
        }
        return allcapital;
    }
}
