/*
 * Represents a rental unit within a property, with a floor, a unit type, a monthly rent and a
 * size. getAllUnits sends one property code to the masterfetch endpoint, decodes the JSON array
 * with Gson and wraps it as an observable list. getMonthlyRentString gives the rent as text
 * through Config.formatNumber.
 */
package classes;

import com.google.gson.Gson;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

public class Units {
    private int unitId;
    private String unitCode;
    private String propertyCode;
    private Floor floor;
    private UnitTypes unitType;
    private double monthlyRent;
    /**
     * The size is kept as text, not as a number.
     */
    private String size;

    public int getUnitId() {
        return unitId;
    }

    public void setUnitId(int unitId) {
        this.unitId = unitId;
    }

    public String getUnitCode() {
        return unitCode;
    }

    public void setUnitCode(String unitCode) {
        this.unitCode = unitCode;
    }

    public String getPropertyCode() {
        return propertyCode;
    }

    public void setPropertyCode(String propertyCode) {
        this.propertyCode = propertyCode;
    }

    public Floor getFloor() {
        return floor;
    }

    public void setFloor(Floor floor) {
        this.floor = floor;
    }

    public UnitTypes getUnitType() {
        return unitType;
    }

    public void setUnitType(UnitTypes unitType) {
        this.unitType = unitType;
    }

    public double getMonthlyRent() {
        return monthlyRent;
    }

    public String getMonthlyRentString() {
        return Config.formatNumber(monthlyRent);
    }

    public void setMonthlyRent(double monthlyRent) {
        this.monthlyRent = monthlyRent;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public ObservableList<Units> getAllUnits(String propertyCode, User user) {
        Map<String, Object> params = new LinkedHashMap<String, Object>();
        params.put("propertyCode", propertyCode);

        // observableList over Arrays.asList keeps a fixed-size backing list, so adding or removing
        // items on the result throws UnsupportedOperationException; replacing an item in place
        // works.
        return FXCollections.observableList(Arrays.asList(new Gson().fromJson(Config.loadDataFromPhp("masterfetch?type=unit", params, user), Units[].class)));
    }

}
