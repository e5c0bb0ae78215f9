/*
 * Customer payment receipt as parsed from server JSON, with nested customer, payment method and
 * bank. Instance methods list receipts by posted state, delete or post one by receipt number, and
 * render a given receipt through customerreceipt.jasper for display or printing. The render
 * methods take the receipt as an argument, so they can be called on any instance, including a
 * fresh one.
 */
package classes;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

public class CustomerReceipt {
    private String receiptNo;
    private Customer customer;
    private String paymentDate;
    private PaymentMethod paymentMethod;
    private String receivedFrom;
    private double amount;
    private Bank bank;
    private String externalRef;
    private boolean posted;
    private String paymentDescription;
    private String createdOn;

    public CustomerReceipt() {
    }

    public String getReceiptNo() {
        return receiptNo;
    }

    public void setReceiptNo(String receiptNo) {
        this.receiptNo = receiptNo;
    }

    public Customer getCustomer() {
        return customer;
    }

    public void setCustomer(Customer customer) {
        this.customer = customer;
    }

    public String getPaymentDate() {
        return paymentDate;
    }

    public void setPaymentDate(String paymentDate) {
        this.paymentDate = paymentDate;
    }

    public PaymentMethod getPaymentMethod() {
        return paymentMethod;
    }

    public void setPaymentMethod(PaymentMethod paymentMethod) {
        this.paymentMethod = paymentMethod;
    }

    public String getReceivedFrom() {
        return receivedFrom;
    }

    public void setReceivedFrom(String receivedFrom) {
        this.receivedFrom = receivedFrom;
    }

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public Bank getBank() {
        return bank;
    }

    public void setBank(Bank bank) {
        this.bank = bank;
    }

    public boolean isPosted() {
        return posted;
    }

    public void setPosted(boolean posted) {
        this.posted = posted;
    }

    public String getExternalRef() {
        return externalRef;
    }

    public void setExternalRef(String externalRef) {
        this.externalRef = externalRef;
    }

    public String getPaymentDescription() {
        return paymentDescription;
    }

    public void setPaymentDescription(String paymentDescription) {
        this.paymentDescription = paymentDescription;
    }

    public String getCreatedOn() {
        return createdOn;
    }

    public void setCreatedOn(String createdOn) {
        this.createdOn = createdOn;
    }

    /**
     * Formats amount through Config.formatNumber for display; the stored double is unchanged.
     */
    public String getAmountString(){
        return Config.formatNumber(amount);
    }

    /**
     * Serializes the receipt that is passed in, not this object, including the nested customer,
     * payment method and bank. Any exception is passed on to the caller unchecked.
     */
    public void showReceipt(CustomerReceipt receipt){
        try {
            Gson g = new Gson();
            String json = g.toJson(receipt);
            Map<String, Object> parameters = new HashMap<>();
            // Only saccoName is passed as a report parameter; the receipt's own fields arrive in
            // the JSON.
            parameters.put("saccoName", Config.saccoName);

            new Config().getReportWithJson("Customer Receipt", json, "customerreceipt.jasper", parameters);
        } catch (Exception t) {
            // Runtime exceptions are rethrown as they are and checked ones are wrapped, so the
            // method needs no throws clause.
            throw t instanceof RuntimeException ? (RuntimeException) t : new RuntimeException(t);
        }
    }

    /**
     * Uses the same serialization and parameters as showReceipt but sends the report to
     * printReportWithJson. Errors are rethrown the same way.
     */
    public void printReceipt(CustomerReceipt receipt){
        try {
            Gson g = new Gson();
            String json = g.toJson(receipt);
            Map<String, Object> parameters = new HashMap<>();
            parameters.put("saccoName", Config.saccoName);

            new Config().printReportWithJson("Customer Receipt", json, "customerreceipt.jasper",
                    parameters);
        } catch (Exception t) {
            throw t instanceof RuntimeException ? (RuntimeException) t : new RuntimeException(t);
        }
    }


    /**
     * The posted flag is sent as 1 or 0, so true sends posted=1. There is no exception handling,
     * so fetch or parse failures reach the caller.
     */
    public ObservableList<CustomerReceipt> getAllReceipts(boolean posted, User user) {
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("posted", posted? 1: 0);
        String response = Config.loadDataFromPhp("masterfetch?type=customerreceipts", params,
                user);
        Gson g = new Gson();
        return FXCollections.observableArrayList(g.fromJson(response, CustomerReceipt[].class));
    }

    /**
     * The parsed reply is returned as is, and callers read its status to learn the outcome.
     * Failures of the fetch or the parse propagate.
     */
    public JsonResponses deleteReceipt(String receiptNo, User user) {
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("receiptNo", receiptNo);

        String response = Config.loadDataFromPhp("masterdelete?type=customerreceipt", params,
                user);

        Gson g = new Gson();
        JsonResponses jr = g.fromJson(response, JsonResponses.class);

        return jr;
    }

    /**
     * Sends the same request as deleteReceipt but to the post endpoint. The raw reply is also
     * printed to standard output.
     */
    public JsonResponses postReceipt(String receiptNo, User user) {
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("receiptNo", receiptNo);

        String response = Config.loadDataFromPhp("masterpost?type=customerreceipt",
                params, user);
        System.out.println(response);
        Gson g = new Gson();
        JsonResponses jr = g.fromJson(response, JsonResponses.class);

        return jr;
    }
}
