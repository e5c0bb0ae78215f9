/*
 * Holds one stock item read from the server as JSON. getAllItems fetches the whole item list for a
 * session user and parses it into a JavaFX list that shows each item by name.
 */
package classes;

import com.google.gson.Gson;

import java.util.LinkedHashMap;
import java.util.Map;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/**
 * A shop stock item with its default selling price. toString gives the name.
 */
public class ShopItem {
    private String code;
    private String name;
    /**
     * A double, so prices can carry small binary rounding errors in sums.
     */
    private double price;

    public ShopItem() {
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    @Override
    public String toString() {
        // Returns null when no name has been set.
        return this.name;
    }

    /**
     * Fetches all shop items with no filters. Any failure gives an empty list.
     */
    public ObservableList<ShopItem> getAllItems(User user) {
        // Starts empty so that a failed request or parse returns this list rather than null.
        ObservableList<ShopItem> allItems = FXCollections.observableArrayList();
        try {
            // The map stays empty, so the request carries no parameters to narrow the result.
            Map<String, Object> params = new LinkedHashMap<>();
            String response = Config.loadDataFromPhp("masterfetch?type=shopitems", params, user);
            // Replaces the empty list only when both the request and the parse succeed.
            allItems = FXCollections.observableArrayList(new Gson().fromJson(response, ShopItem[].class));
        } catch (Exception e) {
        }
        return allItems;
    }
}
