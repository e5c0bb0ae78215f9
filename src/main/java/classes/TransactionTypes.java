/*
 * Models a transaction type tied to a general ledger account and fetches lists of types from the
 * server. Both fetch methods post to the same masterfetch endpoint and decode the JSON array with
 * Gson. They differ only in the filter they send: an integer type or an account type string.
 * accountName holds a copy of the account's name for display, filled either from the JSON or by
 * setGlAccount.
 */
package classes;

import com.google.gson.Gson;

import java.util.LinkedHashMap;
import java.util.Map;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

public class TransactionTypes {
    private String transactionTypeCode;
    private String transactionTypeDescription;
    private Account glAccount;
    private String addedOn;
    private String addedBy;
    /**
     * The number of transactions of this type as supplied by the server; no method here computes
     * it.
     */
    private int noOfTransactions;
    private boolean enabled;
    /**
     * Gson fills fields directly and does not call setters, so after a fetch this value comes from
     * the JSON, not from glAccount.
     */
    private String accountName;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Builds an instance with only the code set; every other field keeps its default.
     */
    public TransactionTypes(String transactionTypeCode) {
        this.transactionTypeCode = transactionTypeCode;
    }

    public String getAccountName() {
        return this.accountName;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public TransactionTypes(String transactionTypeCode, String transactionTypeDescription, Account glAccount, String addedOn, String addedBy, boolean enabled) {
        this.transactionTypeCode = transactionTypeCode;
        this.transactionTypeDescription = transactionTypeDescription;
        this.glAccount = glAccount;
        this.addedOn = addedOn;
        this.addedBy = addedBy;
        this.enabled = enabled;
    }

    public String getTransactionTypeCode() {
        return transactionTypeCode;
    }

    public void setTransactionTypeCode(String transactionTypeCode) {
        this.transactionTypeCode = transactionTypeCode;
    }

    public String getTransactionTypeDescription() {
        return transactionTypeDescription;
    }

    public void setTransactionTypeDescription(String transactionTypeDescription) {
        this.transactionTypeDescription = transactionTypeDescription;
    }

    public Account getGlAccount() {
        return glAccount;
    }

    public void setGlAccount(Account glAccount) {
        this.glAccount = glAccount;
        // Copies the name at this moment only, so later changes to the account's name do not reach
        // accountName; a null account throws NullPointerException here.
        this.accountName = glAccount.getAccountName();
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

    public int getNoOfTransactions() {
        return noOfTransactions;
    }

    public void setNoOfTransactions(int noOfTransactions) {
        this.noOfTransactions = noOfTransactions;
    }

    /**
     * Gson can use this no-argument constructor when decoding, and callers can use it to reach the
     * fetch methods.
     */
    public TransactionTypes() {
    }

    public ObservableList<TransactionTypes> getTransactionTypes(int type, User user) {
        ObservableList<TransactionTypes> allTransactionTypes = FXCollections.observableArrayList();

        Map<String, Object> params = new LinkedHashMap<String, Object>();
        // The filter goes as a request parameter named "type", alongside the URL's own
        // type=transactiontypes query; for example, type 2 adds type=2 to the parameters.
        params.put("type", type);

        // Get response
        String response = Config.loadDataFromPhp("masterfetch?type=transactiontypes", params, user);

        Gson g = new Gson();
        TransactionTypes[] response2 = g.fromJson(response, TransactionTypes[].class);
        allTransactionTypes = FXCollections.observableArrayList(response2);

        return allTransactionTypes;
    }

    public ObservableList<TransactionTypes> getTransactionTypesPerAccountType(String accountType, User user) {
        ObservableList<TransactionTypes> allTransactionTypes = FXCollections.observableArrayList();

        Map<String, Object> params = new LinkedHashMap<String, Object>();
        params.put("accountType", accountType);

        // Get response
        String response = Config.loadDataFromPhp("masterfetch?type=transactiontypes", params, user);
        // Prints the raw server reply to standard output before it is decoded.
        System.out.println(response);

        Gson g = new Gson();
        TransactionTypes[] response2 = g.fromJson(response, TransactionTypes[].class);
        allTransactionTypes = FXCollections.observableArrayList(response2);

        return allTransactionTypes;
    }

    @Override
    public String toString() {
        // Returns null if the description was never set.
        return this.getTransactionTypeDescription();
    }

}
