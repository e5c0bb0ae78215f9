/*
 * Controller for a loan statement filter window. It fills the member and loan product pickers and
 * lets the user fill the member combo through a separate selection step. On generate it gathers
 * the chosen member, product and issue date range into request parameters for a report. Each unset
 * or unreadable field is sent as an empty string, so the request always carries the same five
 * keys. After the report call, or after the error alert is dismissed, the window closes.
 */
package sollevia;

import classes.Config;
import classes.LoanProduct;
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
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.stage.Stage;

public class AllLoansStatement implements Initializable {

    /**
     * Session user, read through getUser both for the list loads in initialize and for the report
     * call.
     */
    private User user;
    @FXML
    private ComboBox<Member> member;
    @FXML
    private ComboBox<LoanProduct> loanProduct;
    @FXML
    private DatePicker issuedFrom;
    @FXML
    private DatePicker issuedTo;
    @FXML
    private Button generate;
    @FXML
    private Button chooseMember;

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        chooseMember.setOnAction((e) -> {
            try {
                Member me = new Member().getMemberFromSelection(getUser());
                // An empty member number counts as no selection and leaves the current combo value
                // unchanged; any exception from the selection step is ignored the same way.
                if (me.getMemberNumber().length() > 0) {
                    member.setValue(me);
                }
            } catch (Exception ex) {
            }
        });
        member.setItems(new Member().getAllMembers(getUser()));
        loanProduct.setItems(new LoanProduct().getAllLoanProducts(getUser()));

        generate.setOnAction((e) -> {
            String tMember = "";
            try {
                // A null combo value makes the cast and call throw, and the catch turns that into
                // an empty member number; the product and both dates below follow the same
                // pattern.
                tMember = ((Member) member.getValue()).getMemberNumber();
            } catch (Exception y) {
                tMember = "";
            }

            String tProductCode = "";
            try {
                tProductCode = ((LoanProduct) loanProduct.getValue()).getLoanProductCode();
            } catch (Exception y) {
                tProductCode = "";
            }

            String tIssuedFrom = "";

            try {
                tIssuedFrom = Config.localDateToString(issuedFrom.getValue());
            } catch (Exception y) {
                tIssuedFrom = "";
            }

            String tIssuedTo = "";

            try {
                tIssuedTo = Config.localDateToString(issuedTo.getValue());
            } catch (Exception y) {
                tIssuedTo = "";
            }
            try {
                Map<String, Object> params = new LinkedHashMap<>();
                // Fixed flag sent with every request; LinkedHashMap keeps the keys in insertion
                // order.
                params.put("issued", 1);

                params.put("memberNumber", tMember);
                params.put("productCode", tProductCode);
                params.put("issuedFrom", tIssuedFrom);
                params.put("issuedTo", tIssuedTo);

                Map<String, Object> parameters2 = new HashMap<>();
                // These values go to the report template itself, kept apart from the data fetch
                // parameters in params.
                parameters2.put("saccoName", Config.saccoName);

                new Config().getReport("Loan Statement", "masterfetch?type=loans", params, "allloans.jasper", parameters2, getUser());

            } catch (Exception p) {
                p.printStackTrace();

                Alert alert = new Alert(Alert.AlertType.ERROR);
                alert.setTitle("An error occurred");
                alert.setHeaderText("An error occurred while loading your report. Please contact support");

                alert.showAndWait();
            }

            // Reached both after a successful report and after the error alert is dismissed, so
            // the filter window closes either way.
            Stage stage = (Stage) generate.getScene().getWindow();
            stage.close();
        });
    }

}
