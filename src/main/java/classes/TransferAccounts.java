/*
 * Holds a transfer account code and name, and fetches the list of transfer accounts from the
 * server, decoded by Gson. toString returns the name for display in list controls.
 */
package classes;

import com.google.gson.Gson;

import java.util.LinkedHashMap;
import java.util.Map;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

public class TransferAccounts {
    private String transferCode;
    private String transferName;

    public String getTransferCode() {
        return transferCode;
    }

    public void setTransferCode(String transferCode) {
        this.transferCode = transferCode;
    }

    public String getTransferName() {
        return transferName;
    }

    public void setTransferName(String transferName) {
        this.transferName = transferName;
    }

    @Override
    public String toString() {
        return this.transferName;
    }

    public ObservableList<TransferAccounts> getTransferAccount(User user) {
        ObservableList<TransferAccounts> myAccounts = FXCollections.observableArrayList();

        // Any exception from the request or from decoding is caught and dropped, so the caller
        // gets the empty list created above instead of an error.
        try {
            Map<String, Object> params = new LinkedHashMap<String, Object>();

            // Get response
            String response = Config.loadDataFromPhp("masterfetch?type=transferaccounts", params, user);

            myAccounts = FXCollections.observableArrayList(new Gson().fromJson(response, TransferAccounts[].class));
        } catch (Exception e) {
        }
        return myAccounts;
    }
}
