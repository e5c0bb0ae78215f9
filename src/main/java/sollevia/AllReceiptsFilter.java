/*
 * Controller for a receipts report filter with a member, a bank, a receipt date range and two
 * checkboxes for posted and reversed receipts. It loads the member and bank lists at
 * initialization and lets a separate member selection step fill the member combo. On generate each
 * field is read with a fallback: an empty string for the member and the dates, zero for the bank
 * code. The request therefore always carries the same keys, with the checkboxes sent as 1 or 0.
 * The window closes after the report call or after an error alert.
 */
package sollevia;

import classes.Bank;
import classes.Config;
import classes.Member;
import classes.User;

import java.net.URL;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.stage.Stage;

public class AllReceiptsFilter implements Initializable {

    /**
     * Session user used for the list lookups and passed to the report call.
     */
    private User user;

    @FXML
    private ComboBox<Member> member;
    @FXML
    private ComboBox<Bank> bank;
    @FXML
    private DatePicker receiptFrom;
    @FXML
    private DatePicker receiptTo;
    @FXML
    private Button generate;
    @FXML
    private Button chooseMember;
    @FXML
    private CheckBox postedReceipts;
    @FXML
    private CheckBox reversedReceipts;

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
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {

        chooseMember.setOnAction((e) -> {
            try {
                Member me = new Member().getMemberFromSelection(getUser());
                // Only a non-empty member number replaces the combo value; exceptions from the
                // selection step are ignored.
                if (me.getMemberNumber().length() > 0) {
                    member.setValue(me);
                }
            } catch (Exception ex) {
            }
        });

        member.setItems(new Member().getAllMembers(getUser()));

        bank.setItems(Bank.getAllBanks(getUser()));

        generate.setOnAction((e) -> {
            String tMember = "";
            try {
                tMember = ((Member) member.getValue()).getMemberNumber();
            } catch (Exception y) {
                tMember = "";
            }

            // Zero is the fallback sent when the bank combo is empty or reading its code fails.
            int bankCode = 0;
            try {
                bankCode = ((Bank) bank.getValue()).getCode();
            } catch (Exception y) {
                bankCode = 0;
            }

            String tReceiptFrom = "";
            try {
                tReceiptFrom = Config.localDateToString(receiptFrom.getValue());
            } catch (Exception y) {
                tReceiptFrom = "";
            }

            String tReceiptTo = "";

            try {
                tReceiptTo = Config.localDateToString(receiptTo.getValue());
            } catch (Exception y) {
                tReceiptTo = "";
            }
            try {

                Map<String, Object> params = new LinkedHashMap<>();
                // Fixed flag sent with every request, ahead of the filter values.
                params.put("issued", 1);

                params.put("memberNumber", tMember);
                params.put("bankCode", bankCode);
                params.put("receiptFrom", tReceiptFrom);
                params.put("tReceiptTo", tReceiptTo);
                // Each checkbox maps to 1 when ticked and 0 otherwise; for example, posted ticked
                // and reversed unticked sends posted=1 and reversed=0.
                params.put("posted", postedReceipts.isSelected() ? 1 : 0);
                params.put("reversed", reversedReceipts.isSelected() ? 1 : 0);

                Map<String, Object> parameters2 = new HashMap<>();
                parameters2.put("saccoName", Config.saccoName);

                new Config().getReport("All Receipts", "masterfetch?type=memberreceipts", params, "allreceipts.jasper", parameters2, getUser());

            } catch (Exception p) {
                p.printStackTrace();

                Alert alert = new Alert(Alert.AlertType.ERROR);
                alert.setTitle("An error occurred");
                alert.setHeaderText("An error occurred while loading your report. Please contact support");

                alert.showAndWait();
            }

            // Runs after success or after the error alert is closed, so the window always closes
            // once generate is handled.
            Stage stage = (Stage) generate.getScene().getWindow();
            stage.close();
        });
    }

}
