package classes;

import com.google.gson.Gson;

import java.util.LinkedHashMap;
import java.util.Map;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/**
 * A rental unit type, such as a bedsitter or a shop. toString gives the name.
 */
public class UnitTypes {
    private int id;
    private String name;

    public UnitTypes() {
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
     * Fetches all unit types with no filters. Any failure gives an empty list.
     */
    public static ObservableList<UnitTypes> getAllUnitType(User user) {
        ObservableList<UnitTypes> allTypes = FXCollections.observableArrayList();
        try {
            Map<String, Object> params = new LinkedHashMap<>();
            String response = Config.loadDataFromPhp("masterfetch?type=unittype", params, user);
            allTypes = FXCollections.observableArrayList(new Gson().fromJson(response, UnitTypes[].class));
        } catch (Exception e) {
        }
        return allTypes;
    }
}
