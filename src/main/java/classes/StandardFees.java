package classes;

import com.google.gson.Gson;

import java.util.LinkedHashMap;
import java.util.Map;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/**
 * A member standard fee setting: code 1 joining fee, 2 daily membership fee, 3 monthly membership
 * fee, 4 savings withdrawal charge.
 */
public class StandardFees {
    private int code;
    private String name;
    private double amount;

    public StandardFees() {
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
     * Fetches all member standard fees. Any failure gives an empty list.
     */
    public ObservableList<StandardFees> getAllStandardFees(User user) {
        ObservableList<StandardFees> allFees = FXCollections.observableArrayList();
        try {
            Map<String, Object> params = new LinkedHashMap<>();
            String response = Config.loadDataFromPhp("masterfetch?type=standardfees", params, user);
            allFees = FXCollections.observableArrayList(new Gson().fromJson(response, StandardFees[].class));
        } catch (Exception e) {
        }
        return allFees;
    }
}
