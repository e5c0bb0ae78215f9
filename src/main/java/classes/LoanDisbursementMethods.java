/*
 * Describes one way a loan can be paid out and loads the available methods from the loan setup
 * data on the server.
 */
package classes;

import com.google.gson.Gson;

import java.util.LinkedHashMap;
import java.util.Map;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

public class LoanDisbursementMethods {

    private int id;
    private String disbursementMethod;

    public LoanDisbursementMethods() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getDisbursementMethod() {
        return disbursementMethod;
    }

    public LoanDisbursementMethods(String mode) {
        disbursementMethod = mode;
    }

    public void setDisbursementMethod(String disbursementMethod) {
        this.disbursementMethod = disbursementMethod;
    }

    public LoanDisbursementMethods(int id, String disbursementMethod) {
        this.id = id;
        this.disbursementMethod = disbursementMethod;
    }

    /**
     * Fetches the loan setups reply, parses it as a LoanSetups object and copies its disbursement
     * method list into the returned list; if the request or the parse throws, the trace is printed
     * and the list is returned empty.
     */
    public ObservableList<LoanDisbursementMethods> getAllLoanDisbursementMethods(User user) {
        ObservableList<LoanDisbursementMethods> methods
                = FXCollections.observableArrayList();
        try {
            Map<String, Object> params = new LinkedHashMap<>();
            Gson g = new Gson();

            String response2 = Config.loadDataFromPhp("masterfetch?type=loansetups", params, user);
            LoanSetups ls = g.fromJson(response2, LoanSetups.class);
            methods.addAll(FXCollections.observableArrayList(ls.getDisbursementMethods()));
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return methods;
    }

    /**
     * Returns the method text as the display label, which is null for an object made with the
     * no-argument constructor until setDisbursementMethod is called.
     */
    public String toString() {
        return disbursementMethod;
    }

}
