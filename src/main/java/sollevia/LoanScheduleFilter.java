/*
 * Dialog controller that collects an optional member and a year and asks Config to build a loan
 * schedule report, then closes its window. A member can be picked in the combo box, pushed in
 * through setmMember, or chosen with the chooseMember button, and the year starts at the current
 * calendar year. When generate fires, a non-empty member number switches the report title to a
 * member statement and adds memberNo to the data parameters, while the year goes into both maps.
 */
package sollevia;

import classes.Config;
import classes.Member;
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

public class LoanScheduleFilter implements Initializable {

    private User user;
    private Member mMember;
    @FXML
    private ComboBox<Member> member;
    @FXML
    private ComboBox<Year> year;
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

    public Member getmMember() {
        return mMember;
    }

    public void setmMember(Member mMember) {
        this.mMember = mMember;
        // Also puts the member into the combo box, because the generate handler reads the choice
        // from there and not from mMember.
        member.setValue(mMember);
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        chooseMember.setOnAction((e) -> {
            try {
                Member me = new Member().getMemberFromSelection(getUser());
                // A selection that comes back with an empty member number leaves the current
                // choice unchanged.
                if (me.getMemberNumber().length() > 0) {
                    member.setValue(me);
                }
            } catch (Exception s) {

            }
        });

        member.setItems(new Member().getAllMembers(getUser()));
        year.setItems(new Year().getAllYears(getUser()));
        try {
            // Builds a Year carrying the current calendar year as the default selection.
            Year currentYear = new Year();
            currentYear.setYear(LocalDate.now().getYear());
            year.setValue(currentYear);
        } catch (Exception ey) {

        }

        generate.setOnAction((e) -> {
            Map<String, Object> dataParams = new LinkedHashMap<>();
            Map<String, Object> reportParams = new LinkedHashMap<>();
            String memberNumber = "";
            try {
                // With no member chosen getValue() is null and this throws, so the catch resets
                // memberNumber to empty and the all-members report is produced.
                memberNumber = member.getValue().getMemberNumber();
                if (memberNumber.length() > 0) {
                    dataParams.put("memberNo", memberNumber);
                }
            } catch (Exception u) {
                memberNumber = "";
            }
            try {
                // If no year is selected, the exception skips both puts and neither map gets a
                // year key.
                int myYear = year.getValue().getYear();
                dataParams.put("year", myYear);
                reportParams.put("year", myYear);
            } catch (Exception el) {

            }
            reportParams.put("saccoName", Config.saccoName);
            // Title choice traced: member number "M01" gives "Member Loan Statement", and an empty
            // number gives "All Members Loan Schedule"; both use the same data path and jasper
            // file.
            new Config().getReport(memberNumber.length() > 0 ? "Member Loan Statement" : "All Members Loan Schedule", "masterfetch?type=loanschedule", dataParams, "loanschedule.jasper", reportParams, getUser());
            // The window closes after the report request returns.
            Stage stage = (Stage) generate.getScene().getWindow();
            stage.close();
        });
    }

}
