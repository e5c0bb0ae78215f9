package classes;

import com.google.gson.Gson;

import java.util.LinkedHashMap;
import java.util.Map;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/**
 * A vehicle standard fee setting: code 1 joining fee, 2 daily fee, 3 monthly fee, 4 no objection
 * fee.
 */
public class VehicleFees {
    private int code;
    private String name;
    private double amount;

    public VehicleFees() {
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    /**
     * Fetches all vehicle standard fees. Any failure gives an empty list.
     */
    public ObservableList<VehicleFees> getAllStandardFees(User user) {
        ObservableList<VehicleFees> allFees = FXCollections.observableArrayList();
        try {
            Map<String, Object> params = new LinkedHashMap<>();
            String response = Config.loadDataFromPhp("masterfetch?type=vehiclefees", params, user);
            allFees = FXCollections.observableArrayList(new Gson().fromJson(response, VehicleFees[].class));
        } catch (Exception e) {
        }
        return allFees;
    }
}
