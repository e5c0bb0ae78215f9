package classes;

import com.google.gson.Gson;

import java.util.LinkedHashMap;
import java.util.Map;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/**
 * A chargeable item (an income or expense line) linked to a G/L account. Items are grouped by an
 * int category: 1 customer invoices and property charges, 2 vendor invoices, 3 petty cash.
 * toString gives the name, so combo boxes and object columns show it directly.
 */
public class ChargeItem {

    private int code;
    private int category;
    private String name;
    private Account account;
    private boolean taxable;
    private double taxRate;

    public ChargeItem() {
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public int getCategory() {
        return category;
    }

    public void setCategory(int category) {
        this.category = category;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Account getAccount() {
        return account;
    }

    public void setAccount(Account account) {
        this.account = account;
    }

    public boolean isTaxable() {
        return taxable;
    }

    public void setTaxable(boolean taxable) {
        this.taxable = taxable;
    }

    public double getTaxRate() {
        return taxRate;
    }

    public void setTaxRate(double taxRate) {
        this.taxRate = taxRate;
    }

    /**
     * "Yes" or "No", for the taxable column.
     */
    public String getTaxableString() {
        return taxable ? "Yes" : "No";
    }

    @Override
    public String toString() {
        return this.name;
    }

    /**
     * Fetches the items of one category. Any failure of the fetch or the parse leaves the empty
     * list.
     */
    public ObservableList<ChargeItem> getChargeItems(int category, User user) {
        ObservableList<ChargeItem> items = FXCollections.observableArrayList();
        try {
            Map<String, Object> params = new LinkedHashMap<>();
            params.put("category", category);
            String response = Config.loadDataFromPhp("masterfetch?type=chargeitems", params, user);
            ChargeItem[] myItems = new Gson().fromJson(response, ChargeItem[].class);
            items = FXCollections.observableArrayList(myItems);
        } catch (Exception e) {
        }
        return items;
    }
}
