/*
 * Holds a contact group's id, name and virtual flag, and fetches the groups from the masterfetch
 * endpoint as a list typed as Object.
 */
package classes;

import com.google.gson.Gson;

import java.util.Arrays;
import java.util.LinkedHashMap;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

public class ContactsGroup {
    private String id;
    private String name;
    private boolean virtualGroup;

    public ContactsGroup() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isVirtualGroup() {
        return virtualGroup;
    }

    public void setVirtualGroup(boolean virtualGroup) {
        this.virtualGroup = virtualGroup;
    }

    /**
     * Gson fills a ContactsGroup array from the reply, and Arrays.asList wraps it in a fixed-size
     * list. Adding to or removing from the returned list therefore throws
     * UnsupportedOperationException.
     */
    public ObservableList<Object> getAllGroups(User user) {
        Gson gson = new Gson();
        new Config();
        return FXCollections.observableList(
                Arrays.asList((Object[]) gson.fromJson(Config.loadDataFromPhp("masterfetch?type=contactgroup",
                        new LinkedHashMap<>(), user), ContactsGroup[].class)));
    }

    @Override
    public String toString() {
        // Controls that show items by toString list groups by their name.
        return this.name;
    }
}
