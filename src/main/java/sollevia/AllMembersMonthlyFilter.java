/*
 * Controller for a monthly report filter that covers one member or all members, for a chosen year
 * and transaction type. It preloads the member, year and transaction type lists, then defaults the
 * year to the current calendar year and the transaction type to the first list entry. A key is
 * added to the data map only when its value could be read. With no member selected, memberNo is
 * left out and the report title switches to the all-members version.
 */
package sollevia;

import classes.Config;
import classes.Member;
import classes.TransferAccounts;
import classes.User;
import classes.Year;

import java.net.URL;
import java.time.LocalDate;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.stage.Stage;

public class AllMembersMonthlyFilter implements Initializable {

    private User user;

    /**
     * Member preset by the caller; setting it also pushes it into the member combo, so it needs
     * the injected combo to exist first.
     */
    private Member mMember;

    @FXML
    private ComboBox<Member> member;
    @FXML
    private ComboBox<TransferAccounts> transactionType;
    @FXML
    private ComboBox<Year> year;

    @FXML
    private Button generate;
    @FXML
    private Button chooseMember;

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

    /**
     * @return the mMember
     */
    public Member getmMember() {
        return mMember;
    }

    /**
     * @param mMember the mMember to set
     */
    public void setmMember(Member mMember) {
        this.mMember = mMember;

        member.setValue(mMember);
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {

        chooseMember.setOnAction((e) -> {
            try {
                Member me = new Member().getMemberFromSelection(getUser());
                if (me.getMemberNumber().length() > 0) {
                    member.setValue(me);
                }
            } catch (Exception ex) {
            }
        });

        member.setItems(new Member().getAllMembers(getUser()));

        year.setItems(new Year().getAllYears(getUser()));
        try {
            // The combo value is a new Year built from today's date, not an item taken from the
            // loaded list; any failure is ignored and leaves the year unset.
            Year cYear = new Year();
            cYear.setYear(LocalDate.now().getYear());
            year.setValue(cYear);
        } catch (Exception u) {
        }

        transactionType.setItems(new TransferAccounts().getTransferAccount(getUser()));

        try {
            // get(0) throws on an empty list, which the catch absorbs, leaving no transaction type
            // selected.
            TransferAccounts acc = transactionType.getItems().get(0);

            transactionType.setValue(acc);
        } catch (Exception u) {

        }

        generate.setOnAction((e) -> {

            Map<String, Object> data = new LinkedHashMap<>();

            String memberNo = "";
            try {
                memberNo = ((Member) member.getValue()).getMemberNumber();

                // Only a non-empty member number is added, while memberNo keeps whatever was read
                // and drives the title choice at the report call.
                if (memberNo.length() > 0) {
                    data.put("memberNo", memberNo);
                }

            } catch (Exception u) {
                memberNo = "";
            }

            try {
                int myYear = ((Year) year.getValue()).getYear();

                // With no year selected the key is simply left out of the request.
                data.put("year", myYear);
            } catch (Exception u) {

            }

            try {
                String transactionTypeCode = ((TransferAccounts) transactionType.getValue()).getTransferCode();

                data.put("transactionType", transactionTypeCode);
            } catch (Exception u) {

            }
            Map<String, Object> parameters1 = new LinkedHashMap<>();

            parameters1.put("saccoName", Config.saccoName);

            // This call is not wrapped in a try, so an exception from it ends the handler before
            // the window close below.
            new Config().getReport((memberNo.length() > 0 ? "Member Monthly Statement" : "All Members Monthly Report"), "masterfetch?type=membermonthlyreport", data, "membermonthly.jasper", parameters1, getUser());

            Stage stage = (Stage) generate.getScene().getWindow();
            stage.close();
        });
    }

}
