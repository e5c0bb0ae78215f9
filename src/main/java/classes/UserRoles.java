/*
 * Holds one role as parsed from the server and fetches the full role list; toString returns the
 * name, so a role shows as that name wherever it is rendered as text.
 */
package classes;

import com.google.gson.Gson;
import java.util.LinkedHashMap;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/**
 * A user role. toString gives the name for the role combos.
 */
public class UserRoles {

    private int id;
    private String name;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * Sends no filters; any exception yields an empty list.
     */
    public ObservableList<UserRoles> getAllRoles(User user) {
        try {
            String response = Config.loadDataFromPhp("masterfetch?type=userroles", new LinkedHashMap<>(), user);
            return FXCollections.observableArrayList(new Gson().fromJson(response, UserRoles[].class));
        } catch (Exception e) {
            return FXCollections.observableArrayList();
        }
    }
}
