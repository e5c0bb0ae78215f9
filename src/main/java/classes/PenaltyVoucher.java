/*
 * A monthly penalty voucher as returned by the backend: its month and year, creator and poster,
 * total penalty, loan count and posted state. getAllVouchers fetches vouchers filtered by a posted
 * flag and parses the JSON array with Gson. Two display values, the formatted total and the period
 * text, are computed from other fields whenever they are read.
 */
package classes;

import com.google.gson.Gson;

import java.util.LinkedHashMap;
import java.util.Map;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

public class PenaltyVoucher {
    
    private String voucherNo;
    private Month month;
    private Year year;
    private String createdBy;
    private String createdOn;
    private double totalPenalty;
    private int noOfLoans;
    private boolean posted;
    private String postedBy;
    private String postedOn;
    /**
     * getTotalPenaltyString and getPeriod compute their values instead of returning these two
     * fields, so calling the setters does not change what those getters report.
     */
    private String totalPenaltyString;
    private String period;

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

    public String getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    public String getCreatedOn() {
        return createdOn;
    }

    public void setCreatedOn(String createdOn) {
        this.createdOn = createdOn;
    }

    public double getTotalPenalty() {
        return totalPenalty;
    }

    public void setTotalPenalty(double totalPenalty) {
        this.totalPenalty = totalPenalty;
    }

    public int getNoOfLoans() {
        return noOfLoans;
    }

    public void setNoOfLoans(int noOfLoans) {
        this.noOfLoans = noOfLoans;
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

    public String getTotalPenaltyString() {
        return Config.formatNumber(getTotalPenalty());
    }

    public void setTotalPenaltyString(String totalPenaltyString) {
        this.totalPenaltyString = totalPenaltyString;
    }

    /**
     * Joins the month name and the year with one space: if getMonthName gives "March" and getYear
     * gives 2024, the result is "March 2024". A null month or year throws NullPointerException.
     */
    public String getPeriod() {
        return getMonth().getMonthName() + " " +  getYear().getYear();
    }

    public void setPeriod(String period) {
        this.period = period;
    }
    
    /**
     * posted is sent as 1 or 0 under the key posted. Exceptions from the call or from Gson
     * propagate to the caller.
     */
    public ObservableList<PenaltyVoucher> getAllVouchers(boolean posted, User user){
        ObservableList<PenaltyVoucher> allVouchers = FXCollections.observableArrayList();
        
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("posted", posted ? 1 : 0);
        
        String response = Config.loadDataFromPhp("masterfetch?type=penaltyvouchers", params, user);
        Gson g = new Gson();
        
        allVouchers = FXCollections.observableArrayList(g.fromJson(response, PenaltyVoucher[].class));
        
        return allVouchers;
    }
    
}
