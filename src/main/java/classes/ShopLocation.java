package classes;

import com.google.gson.Gson;

import java.util.LinkedHashMap;
import java.util.Map;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/**
 * A shop or store location that holds stock. toString gives the name.
 */
public class ShopLocation {
    private int id;
    private String name;

    public ShopLocation() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return this.name;
    }

    /**
     * Fetches all shop locations with no filters. Any failure gives an empty list.
     */
    public ObservableList<ShopLocation> getAllLocations(User user) {
        ObservableList<ShopLocation> allLocations = FXCollections.observableArrayList();
        try {
            Map<String, Object> params = new LinkedHashMap<>();
            String response = Config.loadDataFromPhp("masterfetch?type=shoplocation", params, user);
            allLocations = FXCollections.observableArrayList(new Gson().fromJson(response, ShopLocation[].class));
        } catch (Exception e) {
        }
        return allLocations;
    }
}
