/*
 * Customer record that Gson fills from server JSON, including the nested posting group, region and
 * sales rep; the same code serializes it back to JSON for Jasper reports. The two getAllCustomers
 * overloads fetch the customer list through Config.loadDataFromPhp. The report methods hand that
 * list to allcustomers.jasper on the JavaFX application thread. deleteCustomer asks the server to
 * remove one customer by number and turns the reply into a JsonResponses.
 */
package classes;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

public class Customer {
    private String customerNumber;
    private String customerName;
    private String firstName;
    private String middleName;
    private String lastName;
    private String customerId;
    private String customerPhone;
    private String customerEmail;
    private double balance;
    /**
     * Only the setter writes this field; getBalanceString formats balance instead.
     */
    private String balanceString;
    private String kraPin;
    private String dateOfBirth;
    private PostingGroup customerPostingGroup;
    private String contactPersonName;
    private String contactPersonPhone;
    private String contactPersonJobPosition;
    private String contactPersonEmail;
    private String gender;
    private String image;
    private Region region;
    private Vendor salesRep;

    public Customer() {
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

    public PostingGroup getCustomerPostingGroup() {
        return customerPostingGroup;
    }

    public void setCustomerPostingGroup(PostingGroup customerPostingGroup) {
        this.customerPostingGroup = customerPostingGroup;
    }

    public Customer(String customerNumber) {
        this.customerNumber = customerNumber;
    }

    public String getCustomerNumber() {
        return customerNumber;
    }

    public void setCustomerNumber(String customerNumber) {
        this.customerNumber = customerNumber;
    }

    public String getCustomerName() {
        // The name is built from the first, middle and last names, not from the customerName
        // field. String concatenation turns a null part into the text "null", so first "A", a null
        // middle and last "B" give "A null B".
        return this.firstName + " " + this.middleName + " " + this.lastName;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    public String getCustomerId() {
        return customerId;
    }

    public void setCustomerId(String customerId) {
        this.customerId = customerId;
    }

    public String getCustomerPhone() {
        return customerPhone;
    }

    public void setCustomerPhone(String customerPhone) {
        this.customerPhone = customerPhone;
    }

    public String getCustomerEmail() {
        return customerEmail;
    }

    public void setCustomerEmail(String customerEmail) {
        this.customerEmail = customerEmail;
    }

    public double getBalance() {
        return balance;
    }

    public void setBalance(double balance) {
        this.balance = balance;
    }

    public String getBalanceString() {
        // Formats the balance field through Config.formatNumber on each call; the value given to
        // setBalanceString is not read here.
        return Config.formatNumber(balance);
    }

    public void setBalanceString(String balanceString) {
        this.balanceString = balanceString;
    }

    public String getContactPersonName() {
        return contactPersonName;
    }

    public void setContactPersonName(String contactPersonName) {
        this.contactPersonName = contactPersonName;
    }

    public String getContactPersonPhone() {
        return contactPersonPhone;
    }

    public void setContactPersonPhone(String contactPersonPhone) {
        this.contactPersonPhone = contactPersonPhone;
    }

    public String getContactPersonJobPosition() {
        return contactPersonJobPosition;
    }

    public void setContactPersonJobPosition(String contactPersonJobPosition) {
        this.contactPersonJobPosition = contactPersonJobPosition;
    }

    public String getContactPersonEmail() {
        return contactPersonEmail;
    }

    public void setContactPersonEmail(String contactPersonEmail) {
        this.contactPersonEmail = contactPersonEmail;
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

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public Region getRegion() {
        return region;
    }

    public void setRegion(Region region) {
        this.region = region;
    }

    public Vendor getSalesRep() {
        return salesRep;
    }

    public void setSalesRep(Vendor salesRep) {
        this.salesRep = salesRep;
    }

    /**
     * Sends an empty parameter map. Any exception from the fetch or the parse is swallowed and
     * leaves the empty list created above, so callers cannot tell a failure from having no
     * customers.
     */
    public ObservableList<Customer> getAllCustomers(User user) {
        ObservableList<Customer> allCustomers = FXCollections.observableArrayList();
        try {
            Map<String, Object> params = new LinkedHashMap<>();
            String response = Config.loadDataFromPhp("masterfetch?type=customer", params, user);
            Gson g = new Gson();
            Customer[] customers = g.fromJson(response, Customer[].class);
            allCustomers = FXCollections.observableArrayList(customers);
        } catch (Exception e) {

        }

        return allCustomers;
    }

    /**
     * Works like the one-argument form but forwards the caller's filter parameters unchanged. It
     * also returns an empty list on any exception.
     */
    public ObservableList<Customer> getAllCustomers(Map<String, Object> params, User user) {
        ObservableList<Customer> allCustomers = FXCollections.observableArrayList();
        try {
            String response = Config.loadDataFromPhp("masterfetch?type=customer", params, user);
            Gson g = new Gson();
            Customer[] customers = g.fromJson(response, Customer[].class);
            allCustomers = FXCollections.observableArrayList(customers);
        } catch (Exception e) {

        }
        return allCustomers;
    }

    @Override
    public String toString() {
        // Lists and reports show customers by the composed full name.
        return this.getCustomerName();
    }

    /**
     * The server's reply is parsed and returned as the result. If any exception is thrown on the
     * way, a JsonResponses with status false and a generic retry message is returned instead, so
     * callers check the status rather than catch exceptions.
     */
    public JsonResponses deleteCustomer(String customerNumber, User user) {
        try {
            Map<String, Object> params = new LinkedHashMap<>();
            params.put("customerNumber", customerNumber);

            String response = Config.loadDataFromPhp("masterdelete?type=customer", params, user);
            Gson g = new Gson();
            return g.fromJson(response, JsonResponses.class);
        } catch (Exception e) {
            JsonResponses jr = new JsonResponses();
            jr.setStatus(false);
            jr.setMessage("We encountered an error while processing your request. Please try again later");
            return jr;
        }
    }


    public void getAllCustomersReport(User user) {
        // The fetch, the serialization and the report call all run later on the JavaFX application
        // thread, so this method returns at once. Any exception there is dropped without a trace.
        Platform.runLater(() -> {
            try {
                Gson g = new Gson();
                String json = g.toJson(getAllCustomers(user));
                Map<String, Object> parameters = new HashMap<>();
                // saccoName and reportTitle go to the report as parameters, next to the JSON data
                // source.
                parameters.put("saccoName", Config.saccoName);
                parameters.put("reportTitle", "All Customers");

                new Config().getReportWithJson("All Customers List", json, "allcustomers.jasper", parameters);
            } catch (Exception t) {
            }
        });
    }

    public void getCustomersWithBalanceReport(User user) {
        Platform.runLater(() -> {
            try {
                Gson g = new Gson();
                Map<String, Object> params = new LinkedHashMap<>();
                // balance=1 is the only request parameter that differs from the all-customers
                // report. The same allcustomers.jasper layout is used under a different title.
                params.put("balance", 1);
                String json = g.toJson(getAllCustomers(params, user));
                Map<String, Object> parameters = new HashMap<>();
                parameters.put("saccoName", Config.saccoName);
                parameters.put("reportTitle", "Customers With Balances");

                new Config().getReportWithJson("Customers With Balances", json, "allcustomers.jasper", parameters);
            } catch (Exception t) {
            }
        });
    }
}
