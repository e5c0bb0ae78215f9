/*
 * Wraps a year number for list controls. getAllYears loads the years from the server, and
 * getCurrentYear builds one from the local clock.
 */
package classes;

import com.google.gson.Gson;

import java.time.LocalDate;
import java.util.LinkedHashMap;
import java.util.Map;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

public class Year {
    private int year;

    public int getYear() {
        return year;
    }

    public void setYear(int year) {
        this.year = year;
    }

    /**
     * Shows the bare number, such as "2024", in list controls.
     */
    @Override
    public String toString() {
        return getYear() + "";
    }

    /**
     * No try/catch, so request or JSON errors reach the caller.
     */
    public ObservableList<Year> getAllYears(User user) {
        ObservableList<Year> allYears = FXCollections.observableArrayList();
        Map<String, Object> params = new LinkedHashMap<>();

        Gson g = new Gson();
        String response = Config.loadDataFromPhp("masterfetch?type=years", params, user);
        allYears = FXCollections.observableArrayList(g.fromJson(response, Year[].class));
        return allYears;
    }

    /**
     * Ignores this instance and reads today's date in the system default time zone.
     */
    public Year getCurrentYear() {
        Year thisYear = new Year();
        LocalDate today = LocalDate.now();
        thisYear.setYear(today.getYear());
        return thisYear;
    }
}
