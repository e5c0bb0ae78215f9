/*
 * Dialog controller that asks for a month and a year and requests a master roll report through
 * Config, using a caretaker variant when the caretaker flag is set. setUser fills the year list,
 * while initialize fills the months and marks both boxes as required. On generate, each missing
 * selection adds a line to one error alert; otherwise the parameters and a period title go to
 * Config and the window closes.
 */
package sollevia;

import classes.Config;
import classes.Month;
import classes.User;
import classes.Year;

import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.stage.Stage;

import org.controlsfx.validation.ValidationSupport;
import org.controlsfx.validation.Validator;

public class MasterRollFilter implements Initializable {

    /**
     * Chooses both the jasper file and the caretaker value, 1 or 0, sent with the data parameters.
     */
    private boolean caretaker;    
    private User user;
    @FXML
    private ComboBox<Year> year;
    @FXML
    private Button generate;
    @FXML
    private ComboBox<Month> month;
    
    public boolean isCaretaker() {
        return caretaker;
    }
    
    public void setCaretaker(boolean caretaker) {
        this.caretaker = caretaker;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
        year.setItems(new Year().getAllYears(getUser()));
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        month.setItems(new Month().getAllMonths());
        // The validators only mark empty boxes in the interface; generate does not consult vs and
        // checks each value itself.
        ValidationSupport vs = new ValidationSupport();
        vs.registerValidator(month, Validator.createEmptyValidator("Required"));        
        vs.registerValidator(year, Validator.createEmptyValidator("Required"));
        
        generate.setOnAction(e -> {
            boolean error = false;
            String message = "";           
            
            int monthCode = 0;
            int yearCode = 0;
            
            try {
                // A null selection throws here, and the catch records the error so the year is
                // still checked.
                monthCode = month.getValue().getCode();                
            } catch (Exception y) {
                error = true;
                // A newline is added only when a message already exists, so with both boxes empty
                // the text is "Please select the month" then "Please select the year" on the next
                // line.
                message += (message.length() > 0 ? "\n" : "");
                message += "Please select the month";
            }
            try {
                yearCode = year.getValue().getYear();
            } catch (Exception y) {
                error = true;
                message += (message.length() > 0 ? "\n" : "");
                message += "Please select the year";
            }

            if (!error) {
                String reportName = "masterroll.jasper";
                // Caretaker mode swaps only the template; the data URL stays the same.
                if(isCaretaker()){
                    reportName = "caretaker_masterroll.jasper";
                }
                Map<String, Object> params = new LinkedHashMap<>();
                params.put("month", monthCode);
                params.put("year", yearCode);
                params.put("caretaker", isCaretaker() ? 1 : 0);
                Map<String, Object> reportVariables = new LinkedHashMap<>();
                reportVariables.put("saccoName", Config.saccoName);
                // The title is the fixed prefix followed by the month name, a space and the year.
                reportVariables.put("reportName", "Master Roll For The Period " + month.getValue().getMonthName() + " " + year.getValue().getYear());
                new Config().getReport("Master Roll", "masterfetch?type=masterroll", params, reportName, reportVariables, getUser());
                Stage stage = (Stage) generate.getScene().getWindow();
                stage.close();
            } else {
                new Alert(Alert.AlertType.ERROR, message).showAndWait();
            }
       });

    }

}
