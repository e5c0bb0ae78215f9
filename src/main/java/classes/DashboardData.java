/*
 * Holds four dashboard totals and fills them from one server fetch. getDashboardData builds a
 * fresh instance, asks Config for the dashboard payload, prints the raw response and lets Gson map
 * the JSON onto fields of the same names.
 */
package classes;

import com.google.gson.Gson;

import java.util.LinkedHashMap;
import java.util.Map;

public class DashboardData 
{
    private double totalEmployees;
    private double totalLeave;
    private double totalLoans;
    private double totalAdvances;

    public double getTotalEmployees() {
        return totalEmployees;
    }

    public void setTotalEmployees(double totalEmployees) {
        this.totalEmployees = totalEmployees;
    }

    public double getTotalLeave() {
        return totalLeave;
    }

    public void setTotalLeave(double totalLeave) {
        this.totalLeave = totalLeave;
    }

    public double getTotalLoans() {
        return totalLoans;
    }

    public void setTotalLoans(double totalLoans) {
        this.totalLoans = totalLoans;
    }

    public double getTotalAdvances() {
        return totalAdvances;
    }

    public void setTotalAdvances(double totalAdvances) {
        this.totalAdvances = totalAdvances;
    }
    
    
    /**
     * Works on a new object, not on this one, so the caller must use the return value. If the
     * fetch or parsing throws, the exception is swallowed and the untouched instance, with every
     * total at 0.0, is returned.
     */
    public DashboardData getDashboardData(User user)
    {
        DashboardData data = new DashboardData();
        try {
            Map<String,Object> params = new LinkedHashMap<>();
            String response = Config.loadDataFromPhp("masterfetch?type=dashboard",params,user);
            System.out.println(response);
            Gson g = new Gson();
            data = g.fromJson(response,DashboardData.class);
            return data;
        } catch (Exception e) {
        }
        return data;
    }
}
