/*
 * Holds one module read from the server as JSON. getAllModules asks the masterfetch modules
 * endpoint for every module and parses the array into a JavaFX list, which shows each entry by its
 * description.
 */
package classes;

import com.google.gson.Gson;
import java.util.LinkedHashMap;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/**
 * A program module (a menu section) that groups submodules and data rights.
 */
public class Module {

    private int id;
    private String description;

    public int getId() {
        return id;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public String toString() {
        return description;
    }

    public ObservableList<Module> getAllModules(User user) {
        try {
            String response = Config.loadDataFromPhp("masterfetch?type=modules", new LinkedHashMap<>(), user);
            return FXCollections.observableArrayList(new Gson().fromJson(response, Module[].class));
        } catch (Exception e) {
            // Any exception from the request or the parse yields an empty list, never null.
            return FXCollections.observableArrayList();
        }
    }
}
