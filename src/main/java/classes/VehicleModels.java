/*
 * Holds one vehicle model as parsed from the server, linked to its make, with a passenger capacity
 * and a daily fee, and fetches the full model list. toString returns the description, so a model
 * shows as its description in any control that renders it as text.
 */
package classes;

import com.google.gson.Gson;

import java.util.LinkedHashMap;
import java.util.Map;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/**
 * A vehicle model under a make, with its passenger capacity and daily fee. The description doubles
 * as display text.
 */
public class VehicleModels {
    private int code;
    private String description;
    private VehicleMakes make;
    private int capacity;
    private double dailyFee;

    /**
     * Sets every field at once; the values are stored without checks.
     */
    public VehicleModels(int code, String description, VehicleMakes make, int capacity, double dailyFee) {
        this.code = code;
        this.description = description;
        this.make = make;
        this.capacity = capacity;
        this.dailyFee = dailyFee;
    }

    /**
     * Gson uses this no-argument constructor when it builds models from the reply.
     */
    public VehicleModels() {

    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public VehicleMakes getMake() {
        return make;
    }

    public void setMake(VehicleMakes make) {
        this.make = make;
    }

    public int getCapacity() {
        return capacity;
    }

    public void setCapacity(int capacity) {
        this.capacity = capacity;
    }

    public double getDailyFee() {
        return dailyFee;
    }

    public void setDailyFee(double dailyFee) {
        this.dailyFee = dailyFee;
    }

    /**
     * Fetches all models of every make. Any failure gives an empty list.
     */
    public ObservableList<VehicleModels> getAllModels(User user) {
        // The list replaced after the parse is the only other possible result; an exception
        // anywhere in the try skips that replacement, so this empty list is returned.
        ObservableList<VehicleModels> allModels = FXCollections.observableArrayList();
        try {
            Map<String, Object> params = new LinkedHashMap<>();
            String response = Config.loadDataFromPhp("masterfetch?type=vehiclemodels", params, user);
            allModels = FXCollections.observableArrayList(new Gson().fromJson(response, VehicleModels[].class));
        } catch (Exception e) {
        }
        return allModels;
    }

    @Override
    public String toString() {
        // Null when no description has been set.
        return description;
    }
}
