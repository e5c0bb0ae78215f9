/*
 * Holds one service fee voucher record and fetches lists of vouchers from the server.
 * getAllVouchers posts a posted flag to the masterfetch endpoint through Config.loadDataFromPhp.
 * Gson decodes the JSON reply into a ServiceFeeVoucher array, which is wrapped as an observable
 * list. The period and amount getters then supply display text for each record.
 */
package classes;

import com.google.gson.Gson;

import java.util.LinkedHashMap;
import java.util.Map;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

public class ServiceFeeVoucher {
    private int id;
    private Month month;
    private Year year;
    private String createdOn;
    private boolean posted;
    /**
     * Sum already posted, stored separately from totalAmount; nothing in this class derives either
     * one from the other.
     */
    private double totalPosted;
    private double totalAmount;
    private int noOfVehicles;

    // Getters and Setters
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public Month getMonth() {
        return this.month;
    }

    public void setMonth(Month month) {
        this.month = month;
    }

    public Year getYear() {
        return this.year;
    }

    public void setYear(Year year) {
        this.year = year;
    }
    
    public String getCreatedOn() {
        return this.createdOn;
    }

    public void setCreatedOn(String createdOn) {
        this.createdOn = createdOn;
    }

    public boolean isPosted() {
        return this.posted;
    }

    public void setPosted(boolean posted) {
        this.posted = posted;
    }

    public double getTotalPosted() {
        return this.totalPosted;
    }

    public void setTotalPosted(double totaltotalPosted) {
        this.totalPosted = totaltotalPosted;
    }

    public double getTotalAmount() {
        return this.totalAmount;
    }

    public void setTotalAmount(double totalAmount) {
        this.totalAmount = totalAmount;
    }

    public int getNoOfVehicles() {
        return this.noOfVehicles;
    }

    public void setNoOfVehicles(int noOfVehicles) {
        this.noOfVehicles = noOfVehicles;
    }

    // Special getters
    public String getPeriod() {
        // Joins the two toString results with one space; month and year must both be set, or this
        // throws NullPointerException.
        return getMonth().toString() + " " + getYear().toString();
    }

    public String getAmountString() {
        return Config.formatNumber(this.totalAmount);
    }

    /**
     * An instance method that never reads this object's fields, so any instance, even an empty
     * one, can make the call.
     */
    public ObservableList<ServiceFeeVoucher> getAllVouchers(boolean posted, User user) {
        ObservableList<ServiceFeeVoucher> allVouchers = FXCollections.observableArrayList();
        Gson g = new Gson();

        // Form parameters
        Map<String, Object> params = new LinkedHashMap<String, Object>();
        // The flag is sent as the integer 1 or 0; for example, true sends posted=1.
        params.put("posted", (posted) ? 1 : 0);

        // Get response
        String response = Config.loadDataFromPhp("masterfetch?type=servicefeevouchers", params, user);
        // Gson fills the fields reflectively from matching JSON keys, so the reply's keys must
        // match these field names.
        allVouchers = FXCollections.observableArrayList(g.fromJson(response, ServiceFeeVoucher[].class));
        
        return allVouchers;
    }
}
