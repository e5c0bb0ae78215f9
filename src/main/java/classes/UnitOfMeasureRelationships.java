package classes;

import com.google.gson.Gson;

import java.util.LinkedHashMap;
import java.util.Map;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/**
 * A unit of measure a shop item is sold in, with the selling price for that unit. toString gives
 * the unit's name.
 */
public class UnitOfMeasureRelationships {
    private int id;
    private UnitOfMeasure unitOfMeasure;
    private double sellingPrice;

    public UnitOfMeasureRelationships() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public UnitOfMeasure getUnitOfMeasure() {
        return unitOfMeasure;
    }

    public void setUnitOfMeasure(UnitOfMeasure unitOfMeasure) {
        this.unitOfMeasure = unitOfMeasure;
    }

    public double getSellingPrice() {
        return sellingPrice;
    }

    public void setSellingPrice(double sellingPrice) {
        this.sellingPrice = sellingPrice;
    }

    @Override
    public String toString() {
        return unitOfMeasure == null ? null : unitOfMeasure.getName();
    }

    /**
     * Fetches the units of measure of one item, by item code. Any failure gives an empty list.
     */
    public ObservableList<UnitOfMeasureRelationships> getProductRelationships(String itemCode, User user) {
        ObservableList<UnitOfMeasureRelationships> allRelationships = FXCollections.observableArrayList();
        try {
            Map<String, Object> params = new LinkedHashMap<>();
            params.put("itemCode", itemCode);
            String response = Config.loadDataFromPhp("masterfetch?type=unitofmeasurerelationships", params, user);
            allRelationships = FXCollections.observableArrayList(new Gson().fromJson(response, UnitOfMeasureRelationships[].class));
        } catch (Exception e) {
        }
        return allRelationships;
    }
}
