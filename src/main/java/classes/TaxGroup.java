/*
 * Represents a tax group with a code, a name and a percentage, and fetches all groups from the
 * masterfetch endpoint as a list decoded by Gson. toString returns the name for display in list
 * controls.
 */
package classes;

import com.google.gson.Gson;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

public class TaxGroup {
    private String code;
    private String name;
    private double percentage;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Returns the raw double as text without formatting; for example, 16 becomes "16.0".
     */
    public String getPercentage() {
        return String.valueOf(this.percentage);
    }

    public void setPercentage(double percentage) {
        this.percentage = percentage;
    }

    public List<TaxGroup> getAllTaxGroups(User user) {
        Config c = new Config();

        // Form parameters
        LinkedHashMap<String, Object> params = new LinkedHashMap<String, Object>();

        // Get response
        String response = Config.loadDataFromPhp("masterfetch?type=taxgroup", params, user);
        TaxGroup[] taxGroups = new Gson().fromJson(response, TaxGroup[].class);
        // Arrays.asList wraps the array at a fixed size, so add or remove on the result throws
        // UnsupportedOperationException.
        List<TaxGroup> allTaxGroups = Arrays.asList(taxGroups);
        
        return allTaxGroups;
    }

    @Override
    public String toString(){
        return this.name;
    }

}
