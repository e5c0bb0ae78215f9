/*
 * Controller for a vehicles report filter built on a ControlsFX CheckComboBox of vehicle brands.
 * setUser loads the brands and checks them all, so by default every brand is selected. On view,
 * the checked brands are joined into a comma-separated id list for the data request and into a
 * readable Under caption for the report. The caption is cleared when every brand is checked. The
 * window closes after the report call or after an error alert.
 */
package sollevia;

import classes.Config;
import classes.User;
import classes.VehicleBrands;

import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.stage.Stage;

import org.controlsfx.control.CheckComboBox;

public class AllVehiclesReportFilter implements Initializable {

    private User user;

    @FXML
    private CheckComboBox<VehicleBrands> vehicleBrands;
    @FXML
    private Button viewreport;

    /**
     * @return the user
     */
    public User getUser() {
        return user;
    }

    /**
     * @param user the user to set
     */
    public void setUser(User user) {
        this.user = user;

        // Brands are appended to whatever items the combo already holds, then each index from 0 to
        // count-1 is checked.
        vehicleBrands.getItems().addAll(new VehicleBrands().getAllBrands(getUser()));

        int count = vehicleBrands.getItems().size();
        for (int a=0;a<count;a++) {
            vehicleBrands.getCheckModel().checkIndices(a);
        }
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // This checks every brand present when initialize runs. Brands added later by setUser are
        // checked there.
        int count = vehicleBrands.getItems().size();
        for (int a=0;a<count;a++) {
            vehicleBrands.getCheckModel().checkIndices(a);
        }
        
        viewreport.setOnAction((e) -> {
            try {
                String myBrands = "";
                String filterName = "";
                
                ObservableList<VehicleBrands> selectedBrands = vehicleBrands.getCheckModel().getCheckedItems();
                
                for (VehicleBrands brand : selectedBrands) {
                    // A comma goes before every id except the first; for example, ids 3 and 7 give
                    // 3,7.
                    myBrands += (myBrands.length() > 0 ? "," : "");
                    myBrands += brand.getBrandId() + "";
                    
                    // The first name gets the Under prefix and later names a comma and space; for
                    // example, brands A and B give Under A, B.
                    filterName += (filterName.length() > 0 ? ", " : "Under ");
                    filterName += brand.getBrandName() + "";
                            
                }
                
                // When the checked count equals the item count the caption is dropped; with
                // nothing checked both the id list and the caption stay empty.
                if (selectedBrands.size() == vehicleBrands.getItems().size()) {
                    filterName = "";
                }
                
                Map<String, Object> dataParams = new LinkedHashMap<>();
                dataParams.put("brand", myBrands);
                
                Map<String, Object> reportParams = new LinkedHashMap<>();
                reportParams.put("saccoName", Config.saccoName);
                reportParams.put("filterName", filterName);
                
                new Config().getReport("All Vehicles", "masterfetch?type=vehicles", dataParams, "allvehicles.jasper", reportParams, getUser());

            } catch (Exception p) {
                p.printStackTrace();
                
                Alert alert = new Alert(Alert.AlertType.ERROR);
                alert.setTitle("An error occurred");
                alert.setHeaderText("An error occurred while loading your report. Please contact support");

                alert.showAndWait();
            }

            // Reached after success or after the alert is dismissed, so the window closes either
            // way.
            Stage stage = (Stage) viewreport.getScene().getWindow();
            stage.close();
        });
    }

}
