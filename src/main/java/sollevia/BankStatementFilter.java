/*
 * Controller for a bank statement filter with a bank, a cheque number and a date range. setUser
 * loads the bank list, and setMyBank can preselect a bank. On generate the selected bank's code
 * goes into the data request with the cheque number and dates, while its name, branch and account
 * number go to the report header. Any failure shows an error alert and returns early, so only a
 * normal report call reaches the close.
 */
package sollevia;

import classes.Bank;
import classes.Config;
import classes.User;

import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

public class BankStatementFilter implements Initializable {

    private User user;

    /**
     * Bank preset by the caller; the generate handler reads the combo value rather than this
     * field.
     */
    Bank myBank;

    @FXML
    private ComboBox<Bank> bank;
    @FXML
    private TextField chequeNumber;
    @FXML
    private DatePicker from;
    @FXML
    private DatePicker to;
    @FXML
    private Button generate;

    /**
     * @return the user
     */
    public User getUser() {
        return user;
    }

    /**
     * @param user the user to set
     */
    public void setUser(User user) {
        this.user = user;
        // The bank list loads here rather than in initialize, so the combo stays empty until
        // setUser is called.
        bank.setItems(Bank.getAllBanks(getUser()));
    }

    /**
     * @return the myBank
     */
    public Bank getMyBank() {
        return myBank;
    }

    /**
     * @param myBank the myBank to set
     */
    public void setMyBank(Bank myBank) {
        this.myBank = myBank;
        bank.setValue(myBank);
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {

        generate.setOnAction((e) -> {
            try {
                // Local variable that shadows the myBank field; it holds the combo's current
                // value, which may differ from the preset bank.
                Bank myBank = null;
                try {
                    myBank = ((Bank) bank.getValue());
                } catch (Exception j) {
                }

                String tChequeNumber = "";

                String tFrom = "";
                String tTo = "";

                try {
                    // Surrounding spaces are trimmed; a null text makes trim throw, and the catch
                    // falls back to an empty string.
                    tChequeNumber = chequeNumber.getText().trim();
                } catch (Exception u) {
                    tChequeNumber = "";
                }

                try {
                    tFrom = Config.localDateToString(from.getValue());
                } catch (Exception u) {
                    tFrom = "";
                }

                try {
                    tTo = Config.localDateToString(to.getValue());
                } catch (Exception u) {
                    tTo = "";
                }

                Map<String, Object> data = new LinkedHashMap<>();

                // With no bank selected this throws. The catch shows an error and keeps the
                // window open.
                data.put("bankCode", myBank.getCode());
                data.put("chequeNumber", tChequeNumber);
                data.put("from", tFrom);
                data.put("to", tTo);

                Map<String, Object> parameters1 = new LinkedHashMap<>();

                parameters1.put("saccoName", Config.saccoName);
                parameters1.put("bankName", myBank.getBankName());
                parameters1.put("bankBranch", myBank.getBankBranch());
                parameters1.put("bankAccount", myBank.getBankAccount());

                new Config().getReport("Bank Statement", "masterfetch?type=bankstatement", data, "bankstatement.jasper", parameters1, getUser());
            } catch (Exception j) {
                new Alert(Alert.AlertType.ERROR, "Could not generate the bank statement. Check the selected bank and try again.").showAndWait();
                // Returning here skips the close below, leaving the filter open for another try.
                return;
            }

            Stage stage = (Stage) generate.getScene().getWindow();
            stage.close();
        });

    }

}
