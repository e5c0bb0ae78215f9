/*
 * Represents a town with its county vendor and two parking fees, loads towns from the server, and
 * supplies one checkbox per town for a selection table. Ticking a checkbox updates this town's
 * selected flag. It then sums the sacco parking fees of all selected towns in
 * ParkingFeeController's static publicTowns table and writes the total to the static publicAmount
 * field. Those static controls must be set up before any click arrives.
 */
package classes;

import com.google.gson.Gson;

import controllers.ParkingFeeController;

import java.util.LinkedHashMap;
import java.util.Map;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.CheckBox;

public class Town {
    private int townId;
    private String townName;
    private Vendor county;
    private double countyParkingFee;
    private double saccoParkingFee;
    /**
     * Holds the selection state in the object itself, so a newly built checkbox shows the same
     * tick.
     */
    private boolean selected;

    public int getTownId() {
        return townId;
    }

    public void setTownId(int townId) {
        this.townId = townId;
    }

    public String getTownName() {
        return townName;
    }

    public void setTownName(String townName) {
        this.townName = townName;
    }

    public Vendor getCounty() {
        return this.county;
    }

    public void setCounty(Vendor county) {
        this.county = county;
    }

    public double getCountyParkingFee() {
        return countyParkingFee;
    }

    public String getCountyParkingFeeString() {
        return Config.formatNumber(this.countyParkingFee);
    }

    public void setCountyParkingFee(double countyParkingFee) {
        this.countyParkingFee = countyParkingFee;
    }

    public double getSaccoParkingFee() {
        return saccoParkingFee;
    }

    public String getSaccoParkingFeeString() {
        return Config.formatNumber(this.saccoParkingFee);
    }

    public void setSaccoParkingFee(double saccoParkingFee) {
        this.saccoParkingFee = saccoParkingFee;
    }

    public boolean isSelected() {
        return this.selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public String toString() {
        return this.getTownName();
    }

    public ObservableList<Town> getAllTowns(User user) {
        ObservableList<Town> allTowns = FXCollections.observableArrayList();

        Map<String, Object> params = new LinkedHashMap<String, Object>();

        // Get response
        String response = Config.loadDataFromPhp("masterfetch?type=towns", params, user);

        Gson g = new Gson();
        allTowns = FXCollections.observableArrayList(g.fromJson(response, Town[].class));

        return allTowns;
    }

    public CheckBox getCheckbox() {
        // Creates a new CheckBox on each call, seeded from the selected flag.
        CheckBox checkbox = new CheckBox();

        checkbox.setSelected(this.isSelected());
        checkbox.setOnAction(event -> {
            // Updates this town first, so the loop below counts it in its new state.
            setSelected(checkbox.isSelected());
            
            try {
                ObservableList<Town> myTowns = ParkingFeeController.publicTowns.getItems();

                double total = 0.0;
                // Only the sacco fee is summed and the county fee is ignored; for example, two
                // ticked towns at 50 and 100 give 150, which is passed through
                // Config.formatNumber.
                for (Town town : myTowns) {
                    if (town.isSelected()) {
                            total += town.getSaccoParkingFee();
                    }
                }

                ParkingFeeController.publicAmount.setText(Config.formatNumber(total));
            } catch (Exception y) {
                // Any failure, such as the shared table not being set, is printed, and the amount
                // text stays unchanged.
                y.printStackTrace();
            }
        });

        return checkbox;
    }
}
