/*
 * Controller for a general ledger account statement filter with an account and an optional date
 * range. setUser loads the account list, and setAccount can preselect an account. On generate the
 * account number and dates go into the data request. A period caption built from whichever dates
 * are set goes to the report header along with the account name. Failures show an alert and return
 * before the window close.
 */
package sollevia;

import classes.Account;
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
import javafx.stage.Stage;

public class GLAccountFilter implements Initializable {

    private User user;

    /**
     * Preset account; the generate handler reads the combo value, not this field.
     */
    Account account;

    @FXML
    private ComboBox<Account> glAccount;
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

        // The account list loads here, so the combo stays empty until setUser is called.
        glAccount.setItems(Account.getAccounts(getUser()));
    }

    /**
     * @return the account
     */
    public Account getAccount() {
        return account;
    }

    /**
     * @param account the account to set
     */
    public void setAccount(Account account) {
        this.account = account;
        this.account = account;

        glAccount.setValue(account);
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {

        generate.setOnAction((e) -> {

            try {

                Account myAccount = null;
                try {
                    myAccount = ((Account) glAccount.getValue());
                } catch (Exception j) {
                }

                String tFrom = "";
                String tTo = "";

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

                // A null selection throws here. The catch below reports it and keeps the window
                // open.
                data.put("accountNumber", ((Account) glAccount.getValue()).getAccountNumber());
                data.put("from", tFrom);
                data.put("to", tTo);

                // With dates F and T the caption reads For the Period F to T. With only F it ends
                // at the current date from Config.getCurrentLocaldate. With only T it reads For
                // the Period to T. With neither it is empty.
                String period = tFrom.length() > 0 ? (" For the Period " + tFrom) : "";
                if (period.length() > 0) {
                    period += (tTo.length() > 0 ? (" to " + tTo) : (" to " + Config.localDateToString(Config.getCurrentLocaldate())));
                } else {
                    period += (tTo.length() > 0 ? (" For the Period to " + tTo) : "");
                }

                Map<String, Object> parameters1 = new LinkedHashMap<>();

                parameters1.put("saccoName", Config.saccoName);
                parameters1.put("glAccount", ((Account) glAccount.getValue()).getAccountName());
                parameters1.put("period", period);

                new Config().getReport("G/L Account Statement", "masterfetch?type=glentries", data, "accountstatement.jasper", parameters1, getUser());
            } catch (Exception j) {
                new Alert(Alert.AlertType.ERROR, "Unable to generate the statement. Please select a G/L account and try again.").showAndWait();
                // Returning skips the close, so the user can pick an account and retry.
                return;
            }

            Stage stage = (Stage) generate.getScene().getWindow();
            stage.close();
        });
    }

}
