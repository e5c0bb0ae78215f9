package classes;

import com.google.gson.Gson;

import java.util.LinkedHashMap;
import java.util.Map;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/**
 * A kind of leave (annual, sick, ...) with its minimum and maximum days, the gender it applies to
 * and whether weekends and public holidays count as leave days. The field names match the keys
 * sent on create (no, description, gender, annual, includePublicHolidays, includeWeekends,
 * minDays, maxDays). toString gives the description for the leave type combo box.
 */
public class LeaveType {

    private int no;
    private String description;
    private String gender;
    private boolean annual;
    private boolean includePublicHolidays;
    private boolean includeWeekends;
    private int minDays;
    private int maxDays;

    public LeaveType() {
    }

    public int getNo() {
        return no;
    }

    public void setNo(int no) {
        this.no = no;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public boolean isAnnual() {
        return annual;
    }

    public void setAnnual(boolean annual) {
        this.annual = annual;
    }

    public boolean isIncludePublicHolidays() {
        return includePublicHolidays;
    }

    public void setIncludePublicHolidays(boolean includePublicHolidays) {
        this.includePublicHolidays = includePublicHolidays;
    }

    public boolean isIncludeWeekends() {
        return includeWeekends;
    }

    public void setIncludeWeekends(boolean includeWeekends) {
        this.includeWeekends = includeWeekends;
    }

    public int getMinDays() {
        return minDays;
    }

    public void setMinDays(int minDays) {
        this.minDays = minDays;
    }

    public int getMaxDays() {
        return maxDays;
    }

    public void setMaxDays(int maxDays) {
        this.maxDays = maxDays;
    }

    @Override
    public String toString() {
        return this.description;
    }

    /**
     * Fetches every leave type. Any failure of the fetch or the parse leaves the empty list.
     */
    public static ObservableList<LeaveType> getAllTypes(User user) {
        ObservableList<LeaveType> types = FXCollections.observableArrayList();
        try {
            Map<String, Object> params = new LinkedHashMap<>();
            String response = Config.loadDataFromPhp("masterfetch?type=leavetypes", params, user);
            LeaveType[] myTypes = new Gson().fromJson(response, LeaveType[].class);
            types = FXCollections.observableArrayList(myTypes);
        } catch (Exception e) {
        }
        return types;
    }
}
