package classes;

import com.google.gson.Gson;

import java.util.LinkedHashMap;
import java.util.Map;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/**
 * A floor of a rental property. floorId is the key units refer to; floorNo and floorName are what
 * the user typed when the floor was created. toString gives the name, or the number when the floor
 * has no name, for the floor combo boxes and the units' floor column.
 */
public class Floor {

    private int floorId;
    private String floorNo;
    private String floorName;

    public Floor() {
    }

    public int getFloorId() {
        return floorId;
    }

    public void setFloorId(int floorId) {
        this.floorId = floorId;
    }

    public String getFloorNo() {
        return floorNo;
    }

    public void setFloorNo(String floorNo) {
        this.floorNo = floorNo;
    }

    public String getFloorName() {
        return floorName;
    }

    public void setFloorName(String floorName) {
        this.floorName = floorName;
    }

    @Override
    public String toString() {
        if (floorName == null || floorName.trim().isEmpty()) {
            return this.floorNo;
        }
        return this.floorName;
    }

    /**
     * Fetches the floors of one property. Any failure of the fetch or the parse leaves the empty
     * list.
     */
    public ObservableList<Floor> getAllFloors(String propertyCode, User user) {
        ObservableList<Floor> floors = FXCollections.observableArrayList();
        try {
            Map<String, Object> params = new LinkedHashMap<>();
            params.put("property", propertyCode);
            String response = Config.loadDataFromPhp("masterfetch?type=floors", params, user);
            Floor[] myFloors = new Gson().fromJson(response, Floor[].class);
            floors = FXCollections.observableArrayList(myFloors);
        } catch (Exception e) {
        }
        return floors;
    }
}
