/*
 * Draws a Vehicle in a ListView as an HBox row loaded from an FXML file. The cell itself is the
 * FXML controller, so the loader injects vehicleRow into this object.
 */
package classes;

import java.io.IOException;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.ListCell;
import javafx.scene.layout.HBox;

public class VehicleCell extends ListCell<Vehicle> {
    private FXMLLoader mLLoader;

    @FXML
    private HBox vehicleRow;

@Override
    protected void updateItem(Vehicle vehicle, boolean empty) {
        super.updateItem(vehicle,empty);
        if (empty || vehicle==null){
            setText(null);
            setGraphic(null);
        }else{
            // The loader is built and run once per cell, and the same row is reused on later
            // updates. If loading fails, vehicleRow stays null and the cell shows nothing.
            if (mLLoader==null){
                mLLoader = new FXMLLoader(getClass().getResource("/fxml/vehicleCell.fxml"));
                mLLoader.setController(this);
            try{
                mLLoader.load();
            }catch (IOException e){
                e.printStackTrace();
            }
            }

            setText(null);
            setGraphic(vehicleRow);
        }
    }

}
