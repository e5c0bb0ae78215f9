/*
 * Holds one vehicle record and fetches vehicle lists and owner names from the server. Each fetch
 * puts its filters in an ordered map, calls Config.loadDataFromPhp with the "masterfetch" type and
 * the caller's User, and Gson-decodes the JSON reply into Vehicle objects or strings. Gson fills
 * the fields by name, including the nested Member, make, model and brand objects. getRegNo
 * reshapes the stored registration, and toString returns it, so list and combo controls show the
 * spaced form.
 */
package classes;

import com.google.gson.Gson;

import java.util.LinkedHashMap;
import java.util.Map;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

public class Vehicle {

    private String regNo;
    private String fleetNumber;
    private String name;
    private Member owner;
    private VehicleMakes make;
    private VehicleModels model;
    private String photoBlob;
    /**
     * Raw amount; getServiceArrearsString formats this value through Config.formatNumber.
     */
    private double serviceArrears;
    private String serviceArrearsString;
    private VehicleBrands brand;
    private boolean active;

    public String getPhotoBlob() {
        return photoBlob;
    }

    public void setPhotoBlob(String photoBlob) {
        this.photoBlob = photoBlob;
    }

    public Vehicle(String regNo, String fleetNumber, String name, Member owner, VehicleMakes make, VehicleModels model) {
        this.regNo = regNo;
        this.fleetNumber = fleetNumber;
        this.name = name;
        this.owner = owner;
        this.make = make;
        this.model = model;
    }

    /**
     * "KAA123B" gives "KAA 123 B", and anything past seven characters is dropped ("KAA123BX" also
     * gives "KAA 123 B"). Under seven characters, or a null value, throws inside the try, so the
     * raw value (or null) comes back. The stored value stays unspaced: setting "KAA 123 B" and
     * reading it back gives "KAA  12 3".
     */
    public String getRegNo() {
        try {
            // Formats the registration as "ABC 123 D"; falls back to the raw value
            return regNo.substring(0, 3) + " " +
                    regNo.substring(3, 6) + " " +
                    regNo.substring(6, 7);

        } catch (Exception t) {
            return regNo;
        }
    }

    public void setRegNo(String regNo) {
        this.regNo = regNo;
    }

    public String getFleetNumber() {
        return fleetNumber;
    }

    public void setFleetNumber(String fleetNumber) {
        this.fleetNumber = fleetNumber;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Member getOwner() {
        return owner;
    }

    public void setOwner(Member owner) {
        this.owner = owner;
    }

    public VehicleMakes getMake() {
        return make;
    }

    public void setMake(VehicleMakes make) {
        this.make = make;
    }

    public VehicleModels getModel() {
        return model;
    }

    public void setModel(VehicleModels model) {
        this.model = model;
    }

    public double getServiceArrears() {
        return serviceArrears;
    }

    public void setServiceArrears(double serviceArrears) {
        this.serviceArrears = serviceArrears;
    }

    public String getServiceArrearsString() {
        return Config.formatNumber(serviceArrears);
    }

    public void setServiceArrearsString(String serviceArrearsString) {
        this.serviceArrearsString = serviceArrearsString;
    }

    /**
     * Gives an empty instance; the fetch methods read no fields, so any instance can call them.
     */
    public Vehicle() {
    }


    /**
     * Sends active=1 and leaves any filtering to the server. A network, server or JSON failure is
     * printed and gives the empty list made on the first line.
     */
    public ObservableList<Vehicle> getAllVehicles(User user) {
        ObservableList<Vehicle> allVehicles = FXCollections.observableArrayList();
        try {
            Map<String, Object> params = new LinkedHashMap<>();
            params.put("active", 1);
            String response2 = Config.loadDataFromPhp("masterfetch?type=vehicles", params, user);
            Gson g = new Gson();
            Vehicle[] vehiclesFromJson = g.fromJson(response2, Vehicle[].class);
            allVehicles = FXCollections.observableArrayList(vehiclesFromJson);

        } catch (Exception t) {
            t.printStackTrace();

        }

        return allVehicles;
    }

    public VehicleBrands getBrand() {
        return brand;
    }

    public void setBrand(VehicleBrands brand) {
        this.brand = brand;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    /**
     * Same endpoint as getAllVehicles, but the filter is memberNo and no active flag is sent.
     */
    public ObservableList<Vehicle> getMemberVehicles(String memberNo, User user) {
        ObservableList<Vehicle> allVehicles = FXCollections.observableArrayList();
        try {
            Map<String, Object> params = new LinkedHashMap<>();
            params.put("memberNo", memberNo);
            String response2 = Config.loadDataFromPhp("masterfetch?type=vehicles", params, user);
            Gson g = new Gson();
            Vehicle[] vehiclesFromJson = g.fromJson(response2, Vehicle[].class);
            allVehicles = FXCollections.observableArrayList(vehiclesFromJson);

        } catch (Exception t) {
            t.printStackTrace();

        }

        return allVehicles;
    }

    /**
     * Expects a JSON array of strings and returns its first element. An empty array throws on
     * index 0, and that error, like any other failure, returns "". Callers cannot tell a vehicle
     * with no owner from a failed request.
     */
    public String getVehicleOwnerName(String vehicleReg, User user) {
        try {
            Map<String, Object> params = new LinkedHashMap<>();
            params.put("vehicleReg", vehicleReg);

            String response = Config.loadDataFromPhp("masterfetch?type=vehicleownername", params, user);
            Gson g = new Gson();

            String[] owner = g.fromJson(response, String[].class);

            return owner[0];

        } catch (Exception u) {
            return "";
        }
    }

    @Override
    public String toString() {
        return getRegNo();
    }
}
