package classes;

import com.google.gson.Gson;

import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.stage.Stage;

import sollevia.AllMembersMonthlyFilter;

/**
 * SACCO member, parsed by Gson from the server's member lists and member details. The name is
 * built from its parts, so a member made locally with only names set still shows in combo boxes.
 */
public class Member {
    private String memberNumber;
    private String firstName;
    private String middleName;
    private String lastName;
    private String fullName;
    private int idNumber;
    private String phoneNumber;
    private String email;
    private String dateOfBirth;
    private String pin;
    private String photoBlob;
    private double shareCapital;
    private double shareDeposit;
    private double savings;
    private double freeShares;

    public Member() {
    }

    public String getMemberNumber() {
        return memberNumber;
    }

    public void setMemberNumber(String memberNumber) {
        this.memberNumber = memberNumber;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getMiddleName() {
        return middleName;
    }

    public void setMiddleName(String middleName) {
        this.middleName = middleName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    /**
     * The non-empty name parts joined by single spaces, for example "Jane Wanjiru Doe". When no
     * part is set, the server's fullName is returned, or "" if that is missing too.
     */
    public String getFullName() {
        StringBuilder name = new StringBuilder();
        for (String part : new String[]{firstName, middleName, lastName}) {
            if (part != null && part.trim().length() > 0) {
                name.append(name.length() > 0 ? " " : "").append(part.trim());
            }
        }
        if (name.length() == 0 && fullName != null) {
            return fullName;
        }
        return name.toString();
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public int getIdNumber() {
        return idNumber;
    }

    public void setIdNumber(int idNumber) {
        this.idNumber = idNumber;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getDateOfBirth() {
        return dateOfBirth;
    }

    public void setDateOfBirth(String dateOfBirth) {
        this.dateOfBirth = dateOfBirth;
    }

    public String getPin() {
        return pin;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }

    /**
     * The profile photo as Base64 text.
     */
    public String getPhotoBlob() {
        return photoBlob;
    }

    public void setPhotoBlob(String photoBlob) {
        this.photoBlob = photoBlob;
    }

    public double getShareCapital() {
        return shareCapital;
    }

    public void setShareCapital(double shareCapital) {
        this.shareCapital = shareCapital;
    }

    public String getShareCapitalString() {
        return Config.formatNumber(shareCapital);
    }

    /**
     * Share deposits are the member's contributions.
     */
    public double getShareDeposit() {
        return shareDeposit;
    }

    public void setShareDeposit(double shareDeposit) {
        this.shareDeposit = shareDeposit;
    }

    public String getContributionsString() {
        return Config.formatNumber(shareDeposit);
    }

    public double getSavings() {
        return savings;
    }

    public void setSavings(double savings) {
        this.savings = savings;
    }

    public String getSavingsString() {
        return Config.formatNumber(savings);
    }

    /**
     * Shares not yet committed to guaranteeing loans.
     */
    public double getFreeShares() {
        return freeShares;
    }

    public void setFreeShares(double freeShares) {
        this.freeShares = freeShares;
    }

    /**
     * The full name, or the member number when the member carries no name.
     */
    @Override
    public String toString() {
        String name = getFullName();
        return name.length() > 0 ? name : memberNumber;
    }

    /**
     * Fetches all members with no filters. Any failure gives an empty list.
     */
    public ObservableList<Member> getAllMembers(User user) {
        return getAllMembers(new LinkedHashMap<>(), user);
    }

    /**
     * Same as the overload above, except the caller's params are sent as the request filter.
     */
    public ObservableList<Member> getAllMembers(Map<String, Object> params, User user) {
        ObservableList<Member> allMembers = FXCollections.observableArrayList();
        try {
            String response = Config.loadDataFromPhp("masterfetch?type=members", params, user);
            allMembers = FXCollections.observableArrayList(new Gson().fromJson(response, Member[].class));
        } catch (Exception e) {
        }
        return allMembers;
    }

    /**
     * Lets the user pick a member from the selection list. Returns null when nothing was chosen,
     * so callers reading the member number get a NullPointerException in that case.
     */
    public Member getMemberFromSelection(User user) {
        String response = new Config().getObjectFromSelection("member", user);
        return new Gson().fromJson(response, Member.class);
    }

    /**
     * Opens the statement of this member's transactions, fetched by member number.
     */
    public void getMemberStatement(User user) {
        try {
            Map<String, Object> dataVariables = new LinkedHashMap<>();
            dataVariables.put("memberNo", memberNumber);

            Map<String, Object> reportVariables = new LinkedHashMap<>();
            reportVariables.put("saccoName", Config.saccoName);
            reportVariables.put("memberNumber", memberNumber);
            reportVariables.put("memberName", getFullName());

            new Config().getReport("Member Statement", "masterfetch?type=memberentries", dataVariables, "memberstatement.jasper", reportVariables, user);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the monthly statement filter with this member chosen.
     */
    public void getMemberMonthlyStatement(User user) {
        showMonthlyFilter(this, "Member monthly statement", user);
    }

    /**
     * Opens the monthly statement filter with no member chosen, which reports on all members.
     */
    public void getAllMembersMonthlyStatement(User user) {
        showMonthlyFilter(null, "All members monthly report", user);
    }

    /**
     * Load failures are only printed. Escape closes the filter window.
     */
    private void showMonthlyFilter(Member member, String title, User user) {
        try {
            FXMLLoader loader = new FXMLLoader();
            Parent itemPane;
            try (InputStream in = getClass().getResource("/filtersfxml/allmembersmonthlyfilter.fxml").openStream()) {
                itemPane = loader.load(in);
            }

            AllMembersMonthlyFilter controller = loader.getController();
            controller.setUser(user);
            if (member != null) {
                controller.setmMember(member);
            }
            Scene scene = new Scene(itemPane);
            Stage stage = new Stage();

            scene.setOnKeyPressed(new EventHandler<KeyEvent>() {
                @Override
                public void handle(KeyEvent t) {
                    if (t.getCode() == KeyCode.ESCAPE) {
                        stage.close();
                    }
                }
            });

            stage.setScene(scene);
            stage.setTitle(title);
            stage.setResizable(false);
            stage.show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
