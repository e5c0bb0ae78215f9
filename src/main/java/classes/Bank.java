package classes;

import com.google.gson.Gson;

import sollevia.BankStatementFilter;

import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Stage;

/**
 * A bank account (cash book). Filled by Gson, so the field names are the JSON keys; it is also
 * nested in many vouchers (payingBank, bank, ...). toString gives the bank name, so combo boxes
 * and object columns show it directly.
 */
public class Bank {

    private int code;
    private String bankName;
    private String bankBranch;
    private String bankAccount;
    private double balance;
    private String lastTransactionDate;
    private boolean enabled;

    public Bank() {
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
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

    public String getBankAccount() {
        return bankAccount;
    }

    public void setBankAccount(String bankAccount) {
        this.bankAccount = bankAccount;
    }

    public double getBalance() {
        return balance;
    }

    public void setBalance(double balance) {
        this.balance = balance;
    }

    public String getLastTransactionDate() {
        return lastTransactionDate;
    }

    public void setLastTransactionDate(String lastTransactionDate) {
        this.lastTransactionDate = lastTransactionDate;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getBalanceString() {
        return Config.formatNumber(balance);
    }

    @Override
    public String toString() {
        return this.bankName;
    }

    /**
     * Fetches every bank with no filters. Any failure of the fetch or the parse leaves the empty
     * list.
     */
    public static ObservableList<Bank> getAllBanks(User user) {
        ObservableList<Bank> allBanks = FXCollections.observableArrayList();
        try {
            Map<String, Object> params = new LinkedHashMap<>();
            String response = Config.loadDataFromPhp("masterfetch?type=banks", params, user);
            Bank[] banks = new Gson().fromJson(response, Bank[].class);
            allBanks = FXCollections.observableArrayList(banks);
        } catch (Exception e) {
        }
        return allBanks;
    }

    /**
     * Opens the bank statement filter with this bank preselected. The filter asks for the cheque
     * number and date range and runs the bankstatement report itself.
     */
    public void generateStatement(User user) {
        try {
            FXMLLoader loader = new FXMLLoader();
            AnchorPane itemPane;
            try (InputStream in = getClass().getResource("/filtersfxml/bankstatement.fxml").openStream()) {
                itemPane = (AnchorPane) loader.load(in);
            }

            BankStatementFilter controller = (BankStatementFilter) loader.getController();
            // setUser fills the bank list, so it must come before the bank is preselected.
            controller.setUser(user);
            controller.setMyBank(this);

            Scene scene = new Scene(itemPane);
            Stage stage = new Stage();

            // Escape closes the statement window.
            scene.setOnKeyPressed(new EventHandler<KeyEvent>() {
                @Override
                public void handle(KeyEvent t) {
                    if (t.getCode() == KeyCode.ESCAPE) {
                        stage.close();
                    }
                }
            });

            stage.setScene(scene);
            stage.setTitle("Bank statement");
            stage.setResizable(false);
            stage.show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
