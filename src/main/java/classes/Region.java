/*
 * Holds one region's id, name and RSM manager, and loads every region by requesting the region
 * master list through Config.loadDataFromPhp and parsing the JSON reply with Gson into an
 * observable list.
 */
package classes;

import com.google.gson.Gson;

import java.util.LinkedHashMap;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

public class Region {

    private int id;
    private String name;
    private Vendor rsmManager;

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

    public Vendor getRsmManager() {
        return rsmManager;
    }

    public void setRsmManager(Vendor rsmManager) {
        this.rsmManager = rsmManager;
    }

    /**
     * Returns only the name, so JavaFX lists and combo boxes that show a Region display its name.
     */
    @Override
    public String toString() {
        return this.name;
    }

    /**
     * Uses no instance state; if the request or parsing throws, it prints the error and returns an
     * empty list.
     */
    public ObservableList<Region> getAllRegions(User user) {
        ObservableList<Region> allRegions = FXCollections.observableArrayList();
        try {
            String response = Config.loadDataFromPhp("masterfetch?type=region", new LinkedHashMap<>(), user);
            // Gson fills id, name and rsmManager by matching JSON keys to these field names.
            allRegions = FXCollections.observableArrayList(new Gson().fromJson(response, Region[].class));
        } catch (Exception r) {
            r.printStackTrace();
        }
        return allRegions;
    }
}
