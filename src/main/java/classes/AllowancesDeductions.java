/*
 * Holds one payroll allowance or deduction definition, with its code, vendor or GL account, and
 * flags. It also loads the full list of either kind from the server. getAllAllowances and
 * getAllDeductions differ only in the endpoint type they request, and both parse the reply with
 * Gson into this class. The getter for vendorGlAccount and the two checkbox getters compute
 * table-cell values from the parsed fields on each call.
 */
package classes;

import com.google.gson.Gson;

import java.util.LinkedHashMap;
import java.util.Map;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.CheckBox;

/**
 * loads payrollallowances
 */
public class AllowancesDeductions {
    private String code;
    private String name;
    private Vendor vendor;
    private Account glAccount;
    private boolean taxable;
    private boolean disabled;
    private String type;
    private boolean loanAdvance;
    private boolean statutory;
    private String addedOn;
    private String addedBy;
    /**
     * Only its setter or Gson stores this field; getVendorGlAccount builds its result from
     * glAccount or vendor instead.
     */
    private String vendorGlAccount;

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

    public Vendor getVendor() {
        return vendor;
    }

    public void setVendor(Vendor vendor) {
        this.vendor = vendor;
    }

    public Account getGlAccount() {
        return glAccount;
    }

    public void setGlAccount(Account glAccount) {
        this.glAccount = glAccount;
    }

    public boolean isTaxable() {
        return taxable;
    }

    public void setTaxable(boolean taxable) {
        this.taxable = taxable;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean isStatutory() {
        return statutory;
    }

    public void setStatutory(boolean statutory) {
        this.statutory = statutory;
    }

    public String getAddedOn() {
        return addedOn;
    }

    public void setAddedOn(String addedOn) {
        this.addedOn = addedOn;
    }

    public String getAddedBy() {
        return addedBy;
    }

    public void setAddedBy(String addedBy) {
        this.addedBy = addedBy;
    }

    public boolean isLoanAdvance() {
        return loanAdvance;
    }

    public void setLoanAdvance(boolean loanAdvance) {
        this.loanAdvance = loanAdvance;
    }

    public String getVendorGlAccount() {
        // Loans or advances show the GL account name and all others the vendor's full name. So
        // glAccount must be non-null when loanAdvance is true, and vendor must be non-null
        // otherwise.
        if (isLoanAdvance()) {
            return getGlAccount().getAccountName();
        } else {
            return getVendor().getFullName();
        }
    }

    public void setVendorGlAccount(String vendorGlAccount) {
        this.vendorGlAccount = vendorGlAccount;
    }

    public CheckBox getTaxableCheckbox() {
        CheckBox checkbox = new CheckBox();
        checkbox.setSelected(isTaxable());
        // Disabled so the checkbox only displays the flag and cannot be toggled in the table.
        checkbox.setDisable(true);
        return checkbox;
    }

    public CheckBox getDisabledCheckbox() {
        CheckBox checkbox = new CheckBox();
        checkbox.setSelected(isDisabled());
        checkbox.setDisable(true);
        return checkbox;
    }

    public ObservableList<AllowancesDeductions> getAllAllowances(User user) {
        ObservableList<AllowancesDeductions> allEntries = FXCollections.observableArrayList();
        Map<String, Object> params = new LinkedHashMap<>();
        // Sends no parameters; with no try block here, any exception from the fetch or from
        // parsing reaches the caller.
        String response = Config.loadDataFromPhp("masterfetch?type=payrollallowance", params, user);
        // Replaces the empty list built above, so that initial list is never returned.
        allEntries = FXCollections.observableArrayList(new Gson().fromJson(response, AllowancesDeductions[].class));
        return allEntries;
    }

    public ObservableList<AllowancesDeductions> getAllDeductions(User user) {
        ObservableList<AllowancesDeductions> allEntries = FXCollections.observableArrayList();
        Map<String, Object> params = new LinkedHashMap<>();
        // Same flow as getAllAllowances; only the endpoint type differs.
        String response = Config.loadDataFromPhp("masterfetch?type=payrolldeduction", params, user);
        allEntries = FXCollections.observableArrayList(new Gson().fromJson(response, AllowancesDeductions[].class));
        return allEntries;
    }

    @Override
    public String toString() {
        // The name is shown when the object is displayed as text, such as in a combo box.
        return name;
    }
}
