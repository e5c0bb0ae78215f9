/*
 * Header of an interest voucher: the Month and Year it covers, the total interest and loan count,
 * and who created and posted it and when. getAllVouchers fetches either the posted or the unposted
 * vouchers from the server, and Gson fills their fields. The total-interest text and the period
 * text are derived on each call rather than read from their stored fields.
 */
package classes;

import com.google.gson.Gson;

import java.util.LinkedHashMap;
import java.util.Map;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

public class InterestVoucher {
    private String voucherNo;
    private Month month;
    private Year year;
    private String createdBy;
    private String createdOn;
    private double totalInterest;
    private int noOfLoans;
    private boolean posted;
    private String postedBy;
    private String postedOn;
    /**
     * Can be set through setTotalInterestString or by Gson, but is never read.
     * getTotalInterestString formats totalInterest instead.
     */
    private String totalInterestString;
    /**
     * Likewise ignored by getPeriod, which builds its text from month and year.
     */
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

    public double getTotalInterest() {
        return totalInterest;
    }

    public void setTotalInterest(double totalInterest) {
        this.totalInterest = totalInterest;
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
    
    public String getTotalInterestString(){
        return Config.formatNumber(getTotalInterest());
    }

    public void setTotalInterestString(String totalInterestString) {
        this.totalInterestString = totalInterestString;
    }

    /**
     * Joins the month name and the year with one space. Throws NullPointerException when month or
     * year is unset.
     */
    public String getPeriod() {
        return getMonth().getMonthName()+" "+ getYear().getYear();
    }

    public void setPeriod(String period) {
        this.period = period;
    }

    public ObservableList<InterestVoucher> getAllVouchers(boolean posted, User user){
        ObservableList<InterestVoucher> allVouchers = FXCollections.observableArrayList();
        Map<String, Object> params = new LinkedHashMap<>();
        // The flag is sent as 1 or 0 (true becomes 1), so each call asks for only one of the two
        // sets.
        params.put("posted", posted?1:0);
        String response = Config.loadDataFromPhp("masterfetch?type=interestvouchers", params, user);
        Gson g = new Gson();
        // There is no error handling, so a failed request or bad JSON propagates to the caller.
        InterestVoucher[] vouchers = g.fromJson(response, InterestVoucher[].class);
        allVouchers = FXCollections.observableArrayList(vouchers);
        return allVouchers;
    }

}
