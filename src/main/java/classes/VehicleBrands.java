/*
 * Holds a vehicle brand with its monthly and daily service fees, creator details and vehicle
 * count, all filled by Gson from the server's JSON. getAllBrands loads every brand, the String
 * getters format the fees with Config.formatNumber for display, and toString gives the brand name
 * that list controls show.
 */
package classes;

import com.google.gson.Gson;

import java.util.LinkedHashMap;
import java.util.Map;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

public class VehicleBrands {
    private int brandId;
    private String brandName;
    private double monthlyServiceFee;
    private double dailyServiceFee;
    private String createdOn;
    private String createdBy;
    private int noOfVehicles;

    public int getBrandId() {
        return brandId;
    }

    public void setBrandId(int brandId) {
        this.brandId = brandId;
    }

    public String getBrandName() {
        return brandName;
    }

    public void setBrandName(String brandName) {
        this.brandName = brandName;
    }

    public double getMonthlyServiceFee() {
        return monthlyServiceFee;
    }

    public String getMonthlyServiceFeeString() {
        return Config.formatNumber(monthlyServiceFee);
    }

    public void setMonthlyServiceFee(double monthlyServiceFee) {
        this.monthlyServiceFee = monthlyServiceFee;
    }

    public double getDailyServiceFee() {
        return dailyServiceFee;
    }

    public String getDailyServiceFeeString() {
        return Config.formatNumber(dailyServiceFee);
    }

    public void setDailyServiceFee(double dailyServiceFee) {
        this.dailyServiceFee = dailyServiceFee;
    }

    public String getCreatedOn() {
        return createdOn;
    }

    public void setCreatedOn(String createdOn) {
        this.createdOn = createdOn;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    public int getNoOfVehicles() {
        return noOfVehicles;
    }

    public void setNoOfVehicles(int noOfVehicles) {
        this.noOfVehicles = noOfVehicles;
    }

    /**
     * Sends an empty parameter map, so every brand the server returns is listed. There is no
     * try/catch: unlike the Vehicle fetchers, a decode error here reaches the caller instead of
     * giving an empty list.
     */
    public ObservableList<VehicleBrands> getAllBrands(User user) {
        Map<String, Object> params = new LinkedHashMap<>();
        String response = Config.loadDataFromPhp("masterfetch?type=vehiclebrands", params, user);
        return FXCollections.observableArrayList(new Gson().fromJson(response, VehicleBrands[].class));
    }

    /**
     * Returns null when brandName was never set.
     */
    @Override
    public String toString() {
        return brandName;
    }
}
