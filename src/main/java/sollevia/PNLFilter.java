/*
 * Dialog controller that sends a profit and loss statement request for one ProfitNLoss entry over
 * an optional date range. setPnl must be called before generate is pressed, because the handler
 * reads the entry's code and name. A failed date conversion becomes an empty string instead of
 * stopping the request, while any other failure in the handler is printed and leaves the window
 * open.
 */
package sollevia;

import classes.Config;
import classes.ProfitNLoss;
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

public class PNLFilter implements Initializable {

    private User user;
    private ProfitNLoss pnl;

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }
    @FXML
    private DatePicker from;
    @FXML
    private DatePicker to;
    @FXML
    private Button generate;

    public ProfitNLoss getPnl() {
        return pnl;
    }

    public void setPnl(ProfitNLoss pnl) {
        this.pnl = pnl;
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {

        generate.setOnAction((e) -> {
            try {
                String dateFrom = "";
                String dateTo = "";
                try {
                     // If converting the picker value throws, dateFrom falls back to an empty
                     // string and the request still goes out.
                     dateFrom = Config.localDateToString(from.getValue());
                }catch(Exception t){
                    dateFrom = "";
                }
                try {
                     // Same fallback as dateFrom, so either end of the range can be sent empty on
                     // its own.
                     dateTo = Config.localDateToString(to.getValue());
                }catch(Exception t){
                    dateTo = "";
                }
                Map<String, Object> dataParams = new LinkedHashMap<>();
                dataParams.put("code", getPnl().getCode());
                dataParams.put("dateFrom", dateFrom);
                dataParams.put("dateTo", dateTo);
                Map<String, Object> reportParams = new LinkedHashMap<>();
                reportParams.put("saccoName", Config.saccoName);
                // trim() strips surrounding spaces from the name before it is passed as
                // profitNLossName.
                reportParams.put("profitNLossName", getPnl().getName().trim());
                new Config().getReport("Profit n Loss Statement", "masterfetch?type=profitnlossstatement", dataParams, "profitandloss.jasper", reportParams, getUser());
                // Reached only when the report call returns without throwing; otherwise the outer
                // catch prints the trace and the dialog stays open.
                Stage stage = (Stage) generate.getScene().getWindow();
                stage.close();
            } catch (Exception y) {
                y.printStackTrace();
            }
        });

    }

}
