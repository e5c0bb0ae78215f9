/*
 * Dialog controller that requests a monthly vehicle arrears report, filtered by month, year,
 * chosen brands and whether inactive or exited vehicles are included. setUser loads the month,
 * year and brand lists and sets their defaults. On generate, the checked brands become a
 * comma-separated id list for the data query and a readable caption for the report, and any
 * failure shows an error alert. The window closes after generate whether or not the report call
 * succeeded.
 */
package sollevia;

import classes.Config;
import classes.Month;
import classes.User;
import classes.VehicleBrands;
import classes.Year;

import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.stage.Stage;

import org.controlsfx.control.CheckComboBox;

public class VehicleMonthlyArrears implements Initializable {

    private User user;

    @FXML
    private ComboBox<Year> year;
    @FXML
    private Button generate;
    @FXML
    private ComboBox<Month> month;
    @FXML
    private CheckBox includeInactive;
    @FXML
    private CheckBox includeExited;

    public User getUser() {
        return user;
    }

    @FXML
    private CheckComboBox<VehicleBrands> brands;

    public void setUser(User user) {
        this.user = user;
        // Lists and default values are set here because they need the user. They default to the
        // current month and year, with every brand checked.
        month.setItems(new Month().getAllMonths());
        month.setValue(new Month().getCurrentMonth());
        year.setItems(new Year().getAllYears(getUser()));
        year.setValue(new Year().getCurrentYear());
        brands.getItems().addAll(new VehicleBrands().getAllBrands(getUser()));
        brands.getCheckModel().checkAll();
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        int count = brands.getItems().size();
        for (int a = 0; a < count; a++) {
            brands.getCheckModel().checkIndices(a);
        }
        generate.setOnAction((e) -> {
            try {
                String myBrands = "";
                String filterName = "";
                // Checked brands are walked in the order the check model returns them.
                ObservableList<VehicleBrands> selectedBrands = brands.getCheckModel().getCheckedItems();
                for (VehicleBrands brand : selectedBrands) {
                    // Separator logic traced: brands with ids 3 and 7 named A and B give myBrands
                    // "3,7" and filterName "Under A, B".
                    myBrands += myBrands.length() > 0 ? "," : "";
                    myBrands += brand.getBrandId() + "";
                    filterName += filterName.length() > 0 ? ", " : "Under ";
                    filterName += brand.getBrandName() + "";
                }
                // When every listed brand is checked, the caption drops the brand part and keeps
                // only the period text added below, while myBrands still lists all the ids.
                if (selectedBrands.size() == brands.getItems().size()) {
                    filterName = "";
                }
                // Example: with all brands checked, filterName becomes " for the Period " followed
                // by the month name and year, leading space included.
                filterName += " for the Period " + month.getValue().getMonthName() + " " + year.getValue().getYear();
                Map<String, Object> dataParams = new LinkedHashMap<>();
                dataParams.put("brand", myBrands);
                dataParams.put("year", year.getValue().getYear());
                dataParams.put("month", month.getValue().getCode());
                // Checkbox states are sent to the query as 1 or 0.
                dataParams.put("inactive", includeInactive.isSelected() ? 1 : 0);
                dataParams.put("exited", includeExited.isSelected() ? 1 : 0);
                Map<String, Object> reportParams = new LinkedHashMap<>();
                reportParams.put("saccoName", Config.saccoName);
                reportParams.put("filterName", filterName);
                reportParams.put("monthName", month.getValue().getMonthName());
                new Config().getReport("All Vehicles Monthly Arrears", "masterfetch?type=allvehiclesmonthly", dataParams, "allvehiclesmonthly.jasper", reportParams, getUser());
            } catch (Exception p) {
                p.printStackTrace();
                Alert alert = new Alert(Alert.AlertType.ERROR);
                alert.setTitle("An error occurred");
                alert.setHeaderText("An error occurred while loading your report. Please contact support");
                alert.showAndWait();

            }

            // This sits outside the try, so the dialog also closes once the error alert is
            // dismissed.
            Stage stage = (Stage) generate.getScene().getWindow();
            stage.close();
        });
    }

}
