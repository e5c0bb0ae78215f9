/*
 * Holds a vehicle make as a numeric code plus a description. getAllMakes loads all makes from the
 * server through Config and Gson, and toString returns the description, so the makes show by name
 * in list controls.
 */
package classes;

import com.google.gson.Gson;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

public class VehicleMakes {
    private int code;
    private String description;

    /**
     * Builds a make by hand. The empty constructor below serves Gson and calls to getAllMakes.
     */
    public VehicleMakes(int code, String description) {
        this.code = code;
        this.description = description;
    }

    public VehicleMakes() {

    }

    public int getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Failures are logged and give an empty list.
     */
    public ObservableList<VehicleMakes> getAllMakes(User user){
        // The list is replaced only after a successful decode. Failures go to java.util.logging
        // under this class's name at WARNING, not to stderr like the Vehicle fetchers.
        ObservableList<VehicleMakes> allMakes = FXCollections.observableArrayList();
        try {
            Map<String, Object> params = new LinkedHashMap<>();
            String response = Config.loadDataFromPhp("masterfetch?type=vehiclemakes", params, user);
            Gson g = new Gson();
            VehicleMakes[] makesFromJson = g.fromJson(response, VehicleMakes[].class);
            allMakes = FXCollections.observableArrayList(makesFromJson);

        } catch (Exception e) {
            Logger.getLogger(VehicleMakes.class.getName()).log(Level.WARNING, "Could not load vehicle makes", e);

        }
        return allMakes;
    }

    /**
     * Returns null when description is unset.
     */
    @Override
    public String toString() {
        return description;
    }
}
