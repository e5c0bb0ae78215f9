/*
 * Builds Month values from a number 1 to 12 and names each with its full English month name.
 * getAllMonths and getCurrentMonth both go through the private factory, so their results always
 * carry a code and a name.
 */
package classes;

import java.time.LocalDate;
import java.time.format.TextStyle;
import java.util.Locale;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/**
 * A calendar month: code 1-12 and its name. toString gives the name.
 */
public class Month {

    private int code;
    private String monthName;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMonthName() {
        return monthName;
    }

    public void setMonthName(String monthName) {
        this.monthName = monthName;
    }

    @Override
    public String toString() {
        return monthName;
    }

    /**
     * Throws DateTimeException for a code outside 1 to 12, because java.time.Month.of rejects it;
     * for example, 3 gives "March".
     */
    private static Month of(int code) {
        Month month = new Month();
        month.setCode(code);
        month.setMonthName(java.time.Month.of(code).getDisplayName(TextStyle.FULL, Locale.ENGLISH));
        return month;
    }

    public ObservableList<Month> getAllMonths() {
        ObservableList<Month> months = FXCollections.observableArrayList();
        // The list runs in calendar order, so index 0 is January and each code equals its index
        // plus one.
        for (int code = 1; code <= 12; code++) {
            months.add(of(code));
        }
        return months;
    }

    public Month getCurrentMonth() {
        // Reads the system clock in the default time zone, so the result switches at local
        // midnight on the month's last day.
        return of(LocalDate.now().getMonthValue());
    }
}
