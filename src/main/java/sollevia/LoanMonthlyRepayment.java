/*
 * Controller for a monthly loan repayment report filter by year and month. At initialization it
 * loads both lists and defaults them to today's year and month. On generate the month code and
 * year go into the data request. The month name and year go to the report header alongside the
 * sacco name, and the window then closes.
 */
package sollevia;

import classes.Config;
import classes.Month;
import classes.User;
import classes.Year;

import java.net.URL;
import java.time.LocalDate;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.stage.Stage;

public class LoanMonthlyRepayment implements Initializable {

    private User user;
    @FXML
    private ComboBox<Year> year;
    @FXML
    private Button generate;
    @FXML
    private ComboBox<Month> month;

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

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        year.setItems(new Year().getAllYears(getUser()));
        month.setItems(new Month().getAllMonths());

        LocalDate today = LocalDate.now();
        // A new Year for the current year is set as the value rather than an item taken from the
        // loaded list.
        Year current = new Year();
        current.setYear(today.getYear());

        year.setValue(current);

        // Picks the month whose code equals today's month number, for example code 3 during March;
        // with no match the month stays unset.
        for (Month myMonth : month.getItems()) {
            if (myMonth.getCode() == today.getMonthValue()) {
                month.setValue(myMonth);
            }
        }

        generate.setOnAction((e) -> {
            Map<String, Object> data = new LinkedHashMap<>();
            Map<String, Object> data2 = new LinkedHashMap<>();

            int monthCode = 0;
            String monthName = "";
            int yearCode = 0;

            try {
                monthCode = ((Month) month.getValue()).getCode();

                monthName = ((Month) month.getValue()).getMonthName();
            } catch (Exception u) {
                // On any failure the code falls back to 0, even if reading the code itself
                // succeeded; an unread name stays empty, and both are still sent below.
                monthCode = 0;
            }

            data.put("month", monthCode);

            data2.put("month", monthName);

            // Without a readable year the year key is left out of both maps.
            try {
                int myYear = ((Year) year.getValue()).getYear();

                data.put("year", myYear);
                data2.put("year", myYear);
            } catch (Exception u) {

            }

            data2.put("saccoName", Config.saccoName);

            // Not wrapped in a try, so an exception here ends the handler before the window close.
            new Config().getReport("Monthly Loan Repayment", "masterfetch?type=loanrepaymentperperiod", data, "loanmonthlyrepayment.jasper", data2, getUser());

            Stage stage = (Stage) generate.getScene().getWindow();
            stage.close();

        });
    }

}
