/*
 * Controller for a balance sheet report filter with a single date. The caller supplies the balance
 * sheet through setBalanceSheet. Its code goes into the data request with the date, and its name
 * goes into the report header. The window closes only when the report call returns normally; any
 * exception is printed and the window stays open.
 */
package sollevia;

import classes.BalanceSheet;
import classes.Config;
import classes.User;

import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.DatePicker;
import javafx.stage.Stage;

public class BSFilter implements Initializable {

    private User user;

    /**
     * Must be set before generate is pressed, because the handler reads its code and name without
     * a null check and a missing value lands in the catch.
     */
    private BalanceSheet balanceSheet;

    @FXML
    private DatePicker date;
    @FXML
    private Button generate;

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
    }

    /**
     * @return the balanceSheet
     */
    public BalanceSheet getBalanceSheet() {
        return balanceSheet;
    }

    /**
     * @param balanceSheet the balanceSheet to set
     */
    public void setBalanceSheet(BalanceSheet balanceSheet) {
        this.balanceSheet = balanceSheet;
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        generate.setOnAction((e) -> {
            try {
                String dateFrom = "";

                try {
                    dateFrom = Config.localDateToString(date.getValue());
                } catch (Exception t) {
                    // An empty or unreadable date is sent as an empty string.
                    dateFrom = "";
                }

                Map<String, Object> data2 = new LinkedHashMap<>();
                data2.put("saccoName", Config.saccoName);
                data2.put("bsName", balanceSheet.getName());

                Map<String, Object> params = new LinkedHashMap<>();
                params.put("bsCode", balanceSheet.getCode());
                params.put("date", dateFrom);

                new Config().getReport("Balance Sheet", "masterfetch?type=balancesheetstatement", params, "balancesheet.jasper", data2, getUser());

                // Inside the try, so the window stays open if building the parameters or the
                // report call throws.
                Stage stage = (Stage) generate.getScene().getWindow();
                stage.close();
            } catch (Exception y) {
                y.printStackTrace();
            }
        });
    }

}
