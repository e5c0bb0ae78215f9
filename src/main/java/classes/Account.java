/*
 * Holds one general ledger account as parsed from JSON, and fetches the full list of such accounts
 * from the server. The static getAccounts call posts to the glaccounts fetch endpoint with the
 * given user. Gson maps each JSON object onto these fields by name, and the result is wrapped in
 * an observable list for JavaFX controls. The two String getters format the numeric fields on
 * every call, and toString supplies the account name as display text.
 */
package classes;

import com.google.gson.Gson;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/**
 *loads glaccounts
 */
public class Account {
    private String accountNumber;
    private String accountName;
    private double accountBalance;
    private int noOfGlEntries;
    private String lastTransactionDate;
    private boolean postingAllowed;
    /**
     * Only its setter or Gson writes this field; getAccountBalanceString formats accountBalance
     * instead of reading it.
     */
    private String accountBalanceString;
    private String noOfTransactionString;
    private boolean balanceSheetAccount;

    /**
     * Leaves the name null, so toString returns null for an account built this way.
     */
    public Account(String accountNumber) {
        this.accountNumber = accountNumber;
    }

    public Account(String accountNumber, String accountName) {
        this.accountNumber = accountNumber;
        this.accountName = accountName;
    }

    public String getAccountNumber() {
        return accountNumber;
    }

    public void setAccountNumber(String accountNumber) {
        this.accountNumber = accountNumber;
    }

    public String getAccountName() {
        return accountName;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public double getAccountBalance() {
        return accountBalance;
    }

    public void setAccountBalance(double accountBalance) {
        this.accountBalance = accountBalance;
    }

    public int getNoOfGlEntries() {
        return noOfGlEntries;
    }

    public void setNoOfGlEntries(int noOfGlEntries) {
        this.noOfGlEntries = noOfGlEntries;
    }

    public String getLastTransactionDate() {
        return lastTransactionDate;
    }

    public void setLastTransactionDate(String lastTransactionDate) {
        this.lastTransactionDate = lastTransactionDate;
    }

    public boolean isPostingAllowed() {
        return postingAllowed;
    }

    public void setPostingAllowed(boolean postingAllowed) {
        this.postingAllowed = postingAllowed;
    }

    public String getAccountBalanceString() {
        // Derived from accountBalance on every call, so it always matches the current balance,
        // whatever setAccountBalanceString stored.
        return Config.formatNumber(accountBalance);
    }

    public void setAccountBalanceString(String accountBalanceString) {
        this.accountBalanceString = accountBalanceString;
    }

    public String getNoOfTransactionString() {
        // Formats noOfGlEntries rather than the stored string, so a later setNoOfGlEntries shows
        // up here at once.
        return Config.formatNumber(noOfGlEntries);
    }

    public void setNoOfTransactionString(String noOfTransactionString) {
        this.noOfTransactionString = noOfTransactionString;
    }

    public boolean isBalanceSheetAccount() {
        return balanceSheetAccount;
    }

    public void setBalanceSheetAccount(boolean balanceSheetAccount) {
        this.balanceSheetAccount = balanceSheetAccount;
    }

    /**
     * Any failure in the fetch or in parsing is logged, and the caller then gets an empty list,
     * never null.
     */
    public static ObservableList<Account> getAccounts(User user) {
        ObservableList<Account> allAccounts = FXCollections.observableArrayList();
        try {
            // No parameters are sent; the endpoint type in the path selects the data.
            Map<String, Object> params = new LinkedHashMap<>();
            String response = Config.loadDataFromPhp("masterfetch?type=glaccounts", params, user);
            Gson g = new Gson();
            // Gson fills a field only when a JSON key matches its name here; it ignores unmatched
            // keys.
            Account[] accountFromJson = g.fromJson(response, Account[].class);
            allAccounts = FXCollections.observableArrayList(accountFromJson);
        } catch (Exception t) {
            Logger.getLogger(Account.class.getName()).log(Level.SEVERE, "Failed to load GL accounts", t);
        }
        return allAccounts;
    }

    @Override
    public String toString() {
        // JavaFX list and combo controls show this text by default, so items appear by name.
        return accountName;
    }
}
