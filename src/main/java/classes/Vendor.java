/*
 * Holds one vendor as parsed from the server's JSON, with personal, tax, bank, posting group,
 * region and balance fields, and fetches vendor lists. All display names go through getFullName,
 * which prefers the stored vendorName and otherwise joins the first, middle and last names, so
 * getVendorName, toString and table columns agree. Both list fetches share fetchVendors and differ
 * only in whether a vendorType filter is sent; neither throws, and a failure leaves the list
 * empty.
 */
package classes;

import com.google.gson.Gson;

import java.util.LinkedHashMap;
import java.util.Map;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/**
 * Vendor record parsed by Gson from the server's JSON. Vendors of every vendorType share this
 * class: suppliers, counties and sales reps alike. toString gives the full name.
 */
public class Vendor {
    private String vendorNumber;
    /**
     * Raw name from the server; only getFullName reads it, because getVendorName does not return
     * it.
     */
    private String vendorName;
    private String firstName;
    private String middleName;
    private String lastName;
    private String vendorId;
    private String vendorPhone;
    private String vendorEmail;
    private String kraPin;
    private String dateOfBirth;
    private String gender;
    private String bankName;
    private String bankBranch;
    private String branchCode;
    private String bankAccountNo;
    private PostingGroup vendorPostingGroup;
    private Region region;
    private String vendorImage;
    private double balance;

    public Vendor() {
    }

    public String getVendorNumber() {
        return vendorNumber;
    }

    public void setVendorNumber(String vendorNumber) {
        this.vendorNumber = vendorNumber;
    }

    /**
     * Same as getFullName, so the name reads the same in every column.
     */
    public String getVendorName() {
        return getFullName();
    }

    public void setVendorName(String vendorName) {
        this.vendorName = vendorName;
    }

    /**
     * The server's vendorName when it has one, else the non-empty name parts joined by single
     * spaces, for example "Jane Wanjiru Doe".
     */
    public String getFullName() {
        // A name made only of spaces counts as missing, so a vendorName of "  " falls through to
        // the name parts.
        if (vendorName != null && vendorName.trim().length() > 0) {
            return vendorName;
        }
        StringBuilder name = new StringBuilder();
        // Parts are taken in first, middle, last order; null and blank parts are skipped, and the
        // rest are trimmed.
        for (String part : new String[]{firstName, middleName, lastName}) {
            if (part != null && part.trim().length() > 0) {
                // A space is added only once something has been appended, so there is never a
                // leading, trailing or doubled space: first " Jane ", middle null and last "Doe"
                // give "Jane Doe".
                name.append(name.length() > 0 ? " " : "").append(part.trim());
            }
        }
        // When every part is missing the result is an empty string, never null.
        return name.toString();
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getMiddleName() {
        return middleName;
    }

    public void setMiddleName(String middleName) {
        this.middleName = middleName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    /**
     * ID number, or registration number for a company.
     */
    public String getVendorId() {
        return vendorId;
    }

    public void setVendorId(String vendorId) {
        this.vendorId = vendorId;
    }

    public String getVendorPhone() {
        return vendorPhone;
    }

    public void setVendorPhone(String vendorPhone) {
        this.vendorPhone = vendorPhone;
    }

    public String getVendorEmail() {
        return vendorEmail;
    }

    public void setVendorEmail(String vendorEmail) {
        this.vendorEmail = vendorEmail;
    }

    public String getKraPin() {
        return kraPin;
    }

    public void setKraPin(String kraPin) {
        this.kraPin = kraPin;
    }

    public String getDateOfBirth() {
        return dateOfBirth;
    }

    public void setDateOfBirth(String dateOfBirth) {
        this.dateOfBirth = dateOfBirth;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getBankName() {
        return bankName;
    }

    public void setBankName(String bankName) {
        this.bankName = bankName;
    }

    public String getBankBranch() {
        return bankBranch;
    }

    public void setBankBranch(String bankBranch) {
        this.bankBranch = bankBranch;
    }

    public String getBranchCode() {
        return branchCode;
    }

    public void setBranchCode(String branchCode) {
        this.branchCode = branchCode;
    }

    public String getBankAccountNo() {
        return bankAccountNo;
    }

    public void setBankAccountNo(String bankAccountNo) {
        this.bankAccountNo = bankAccountNo;
    }

    public PostingGroup getVendorPostingGroup() {
        return vendorPostingGroup;
    }

    public void setVendorPostingGroup(PostingGroup vendorPostingGroup) {
        this.vendorPostingGroup = vendorPostingGroup;
    }

    public Region getRegion() {
        return region;
    }

    public void setRegion(Region region) {
        this.region = region;
    }

    /**
     * The profile photo as Base64 text.
     */
    public String getVendorImage() {
        return vendorImage;
    }

    public void setVendorImage(String vendorImage) {
        this.vendorImage = vendorImage;
    }

    public double getBalance() {
        return balance;
    }

    public void setBalance(double balance) {
        this.balance = balance;
    }

    /**
     * Text form of the balance for display, formatted by Config.formatNumber; the stored double is
     * unchanged.
     */
    public String getBalanceString() {
        return Config.formatNumber(balance);
    }

    @Override
    public String toString() {
        // Never null, because getFullName returns either a non-blank vendorName or a built string.
        return getFullName();
    }

    /**
     * Fetches all vendors of every type. Any failure gives an empty list.
     */
    public ObservableList<Vendor> getAllVendors(User user) {
        // An empty parameter map sends no vendorType filter, so vendors of every type come back.
        return fetchVendors(new LinkedHashMap<>(), user);
    }

    /**
     * Fetches the vendors of one vendorType, for example "Sales Rep". Any failure gives an empty
     * list.
     */
    public ObservableList<Vendor> getAllVendors(String vendorType, User user) {
        // vendorType is passed as given; a null goes into the map unchanged.
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("vendorType", vendorType);
        return fetchVendors(params, user);
    }

    private ObservableList<Vendor> fetchVendors(Map<String, Object> params, User user) {
        // This empty list is the result whenever the call or the parse throws.
        ObservableList<Vendor> allVendors = FXCollections.observableArrayList();
        try {
            String response = Config.loadDataFromPhp("masterfetch?type=vendor", params, user);
            // The list is replaced only once Gson has parsed the whole reply into a Vendor array.
            allVendors = FXCollections.observableArrayList(new Gson().fromJson(response, Vendor[].class));
        } catch (Exception e) {
        }
        return allVendors;
    }
}
