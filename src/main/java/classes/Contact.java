package classes;

import com.google.gson.Gson;

import java.util.Arrays;
import java.util.LinkedHashMap;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/**
 * An SMS contact. The id is a String (CreateMessage compares ids with equals). toString gives the
 * name, so the contact combo boxes show it directly.
 */
public class Contact {

    private String id;
    private String name;
    private String phoneNumber;

    public Contact() {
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

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    @Override
    public String toString() {
        return this.name;
    }

    /**
     * Fetches every contact. The list is typed Object because the callers' combo boxes also hold
     * contact groups. Any failure of the fetch or the parse leaves the empty list.
     */
    public ObservableList<Object> getAllContacts(User user) {
        ObservableList<Object> contacts = FXCollections.observableArrayList();
        try {
            String response = Config.loadDataFromPhp("masterfetch?type=contacts", new LinkedHashMap<>(), user);
            Contact[] myContacts = new Gson().fromJson(response, Contact[].class);
            contacts = FXCollections.observableArrayList(Arrays.asList((Object[]) myContacts));
        } catch (Exception e) {
        }
        return contacts;
    }
}
