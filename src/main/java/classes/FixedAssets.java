/*
 * Describes a fixed asset and loads asset lists and photos from the server. getAllAssets requests
 * the whole fixedasset list through Config and lets Gson fill each object's fields, public and
 * private alike. getAssetPhoto asks for the images of this asset's number and returns the first
 * one. Neither method catches errors, so a failed request or an unparseable response reaches the
 * caller.
 */
package classes;

import com.google.gson.Gson;

import java.util.LinkedHashMap;
import java.util.Map;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

public class FixedAssets {
    public String assetNo;
    private String assetName;
    /**
     * Gson matches JSON keys against field names, so this capitalised name is the key that is
     * read. Renaming the field changes which key fills it.
     */
    public String Description;
    public String assetSerial;
    public String dateAcquired;
    public double bookValue;
    public Employee assignedTo;
    public String location;
    private Account account;

    public String getAssetNo() {
        return assetNo;
    }

    public void setAssetNo(String assetNo) {
        this.assetNo = assetNo;
    }

    public String getDescription() {
        return Description;
    }

    public void setDescription(String description) {
        Description = description;
    }

    public String getAssetSerial() {
        return assetSerial;
    }

    public void setAssetSerial(String assetSerial) {
        this.assetSerial = assetSerial;
    }

    public String getDateAcquired() {
        return dateAcquired;
    }

    public void setDateAcquired(String dateAcquired) {
        this.dateAcquired = dateAcquired;
    }

    public double getBookValue() {
        return bookValue;
    }

    public void setBookValue(double bookValue) {
        this.bookValue = bookValue;
    }

    public Employee getAssignedTo() {
        return assignedTo;
    }

    public void setAssignedTo(Employee assignedTo) {
        this.assignedTo = assignedTo;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getAssetName() {
        return assetName;
    }

    public void setAssetName(String assetName) {
        this.assetName = assetName;
    }

    public Account getAccount() {
        return account;
    }

    public void setAccount(Account account) {
        this.account = account;
    }

    /**
     * Book value formatted for display. For example, a bookValue of 1500.0 goes through
     * Config.formatNumber.
     */
    public String getBookValueString() {
        return Config.formatNumber(bookValue);
    }

    /**
     * Expects a JSON array of strings and returns only the first entry. An empty array throws
     * ArrayIndexOutOfBoundsException.
     */
    public String getAssetPhoto(User user){
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("faNo", getAssetNo());
        String response = Config.loadDataFromPhp("masterfetch?type=assetimage", params, user);
        String[] myImage = new Gson().fromJson(response, String[].class);
        return myImage[0];
    }

    /**
     * Sends an empty parameter map, so every asset the endpoint returns is listed. The initial
     * empty list is replaced by the parsed array.
     */
    public ObservableList<FixedAssets> getAllAssets(User user){
        ObservableList<FixedAssets> allAssets = FXCollections.observableArrayList();
        Map<String, Object> params = new LinkedHashMap<>();
        String response = Config.loadDataFromPhp("masterfetch?type=fixedasset", params, user);
        Gson g = new Gson();
        FixedAssets[] fixedAssets = g.fromJson(response, FixedAssets[].class);
        allAssets = FXCollections.observableArrayList(fixedAssets);
        return  allAssets;
    }

    /**
     * Returns assetName, so any control that shows the object as text shows the asset's name.
     */
    @Override
    public String toString() {
        return assetName;
    }
}
