/*
 * Manages a chosen member's next of kin. A member is picked from a combo box or a search dialog,
 * that member's kin are listed, and a new kin is added after its fields are checked. `setUser`
 * synchronously fills the member list and the relationship options from the server. `setMember` or
 * choosing a member loads that member's kin into the table in the background. The table and
 * notification pane are also published through static fields, so other code can reach the most
 * recently initialized controller's controls.
 */
package controllers;

import classes.Config;
import classes.JsonResponses;
import classes.Member;
import classes.NextofKin;
import classes.User;

import com.google.gson.Gson;

import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import org.controlsfx.control.MaskerPane;
import org.controlsfx.control.NotificationPane;
import org.controlsfx.validation.ValidationSupport;
import org.controlsfx.validation.Validator;

public class NextOfKinController implements Initializable {
    private User user;
    private Member member;
    @FXML
    private StackPane stackpane;
    @FXML
    private VBox root;
    @FXML
    private ComboBox<Member> selectMember;
    @FXML
    private Button searchMember;
    @FXML
    private NotificationPane notificationPane;
    @FXML
    private TableView<NextofKin> allNextofKin;
    @FXML
    private TableColumn colName;
    @FXML
    private TableColumn colAge;
    @FXML
    private TableColumn colRelationship;
    @FXML
    private TableColumn colAddress;
    @FXML
    private TableColumn colPercentage;
    @FXML
    private TableColumn colEdit;
    @FXML
    private TableColumn colDelete;
    @FXML
    private MaskerPane maskerPane;
    @FXML
    private TextField name;
    @FXML
    private TextField age;
    @FXML
    private ComboBox<String> relationship;
    @FXML
    private TextField address;
    @FXML
    private TextField percentage;
    @FXML
    private Button addKin;

    /**
     * Both static fields start as detached placeholders and are replaced by this instance's FXML
     * controls in `initialize`. Each new controller overwrites them.
     */
    public static NotificationPane publicNotificationPane = new NotificationPane();
    public static TableView<NextofKin> publicKinTable = new TableView<>();

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
        // Both fetches run on the calling thread and block it until the server replies.
        selectMember.setItems(new Member().getAllMembers(getUser()));

        String response = Config.loadDataFromPhp("masterfetch?type=nextofkinrelationships", new LinkedHashMap<>(), getUser());
        // The reply is parsed as a JSON array of strings, and each string becomes one relationship
        // option.
        relationship.setItems(FXCollections.observableArrayList(new Gson().fromJson(response, String[].class)));
    }

    public Member getMember() {
        return member;
    }

    public void setMember(Member member) {
        this.member = member;
        selectMember.setValue(member);
        // Loads the kin for the member just placed in the combo box.
        loadNextOfKin();
    }

    public void initialize(URL location, ResourceBundle resources) {
        publicKinTable  = allNextofKin;
        // This captures the FXML pane before `setUpNotificationPane` reassigns the field on the
        // next line, so the static field keeps whatever the FXML injected.
        publicNotificationPane = notificationPane;

        notificationPane = new Config().setUpNotificationPane(notificationPane, stackpane);

        allNextofKin.setPlaceholder(new Label("No Next of Kin added for this member"));

        searchMember.setOnAction(event -> {
            try {
                Member member = new Member().getMemberFromSelection(getUser());
                // fails when no member was picked, so the selection stays unchanged
                member.getMemberNumber();
                selectMember.setValue(member);
            } catch (Exception e) {

            }
        });

        // These validators only decorate empty fields. They do not stop the add button, which
        // repeats its own checks below.
        ValidationSupport vs = new ValidationSupport();
        vs.registerValidator(name, Validator.createEmptyValidator("Required"));
        vs.registerValidator(relationship, Validator.createEmptyValidator("Required"));
        vs.registerValidator(percentage, Validator.createEmptyValidator("Required"));

        age = new Config().setDoubleTextField(age);
        percentage = new Config().setDoubleTextField(percentage);

        // Each new choice in the combo box reloads the kin table for that member.
        selectMember.setOnAction(event -> {
           loadNextOfKin();
        });

        colName.setCellValueFactory(new PropertyValueFactory<NextofKin, String>("name"));
        colAge.setCellValueFactory(new PropertyValueFactory<NextofKin, String>("age"));
        colRelationship.setCellValueFactory(new PropertyValueFactory<NextofKin, String>("relationship"));
        colAddress.setCellValueFactory(new PropertyValueFactory<NextofKin, String>("address"));
        colPercentage.setCellValueFactory(new PropertyValueFactory<NextofKin, String>("percentage"));
        // The edit and delete columns take their cell values from `NextofKin` properties named
        // `edit` and `delete`.
        colEdit.setCellValueFactory(new PropertyValueFactory<NextofKin, String>("edit"));
        colDelete.setCellValueFactory(new PropertyValueFactory<NextofKin, String>("delete"));

        addKin.setOnAction(event -> {
            try {
                String tName = name.getText().trim();
                String tAge = age.getText().trim();
                String tRelationship = relationship.getValue();
                String tAddress = address.getText().trim();
                String tPercentage = percentage.getText().trim();
                // With no member chosen, this throws and falls to the outer catch, which shows the
                // generic error message.
                String tMemberNo = selectMember.getValue().getMemberNumber();

                // Age is optional. If it is left blank, 0 is sent.
                double nAge = 0;
                double nAllocation = 0;

                String message = "";
                boolean error = false;

                // Every failed check is gathered into one message, one line per problem. For
                // example, a blank name plus percentage "abc" shows two lines.
                if (tName.length() < 1) {
                    error = true;
                    message = "Please enter the next of kin name";
                }

                try {
                    // When no relationship is picked, the value is null and `length` throws. That
                    // exception is caught here the same way as an empty string.
                    if (tRelationship.length() < 1) {
                        throw new Exception();
                    }
                } catch (Exception e) {
                    error = true;
                    message += message.length() > 0 ? "\n" : "";
                    message += "Please select the relationship";
                }

                if (tAge.length() > 0) {
                    try {
                        nAge = Double.parseDouble(tAge);
                    } catch (Exception e) {
                        error = true;
                        message += message.length() > 0 ? "\n" : "";
                        message += "Please enter a valid next of kin age";
                    }
                }

                try {
                    // A blank percentage also fails here, because `parseDouble("")` throws, so the
                    // percentage is effectively required.
                    nAllocation = Double.parseDouble(tPercentage);
                } catch (Exception e) {
                    error = true;
                    message += message.length() > 0 ? "\n" : "";
                    message += "Please enter a valid Percentage";
                }

                if (error) {
                    notificationPane.setText(message);
                    notificationPane.setGraphic(Config.getTimesIcon());
                    notificationPane.show();
                } else {
                    // `LinkedHashMap` keeps the parameters in insertion order when they are sent.
                    Map<String, Object> params = new LinkedHashMap<>();
                    params.put("name", tName);
                    params.put("age", nAge);
                    params.put("relationship", tRelationship);
                    params.put("address", tAddress);
                    params.put("percentage", nAllocation);
                    params.put("memberNo", tMemberNo);

                    String response = Config.loadDataFromPhp("mastercreate?type=nextofkin", params, getUser());
                    JsonResponses jr = new Gson().fromJson(response, JsonResponses.class);
                    // Only on success are the fields cleared, the relationship reset to the first
                    // option, and the table reloaded. The reply message is shown either way.
                    if (jr.isStatus()) {
                        name.setText("");
                        age.setText("");
                        address.setText("");
                        percentage.setText("");
                        relationship.getSelectionModel().select(0);
                        loadNextOfKin();
                    }
                    notificationPane.setText(jr.getMessage());
                    notificationPane.setGraphic(jr.getIconFromStatus());
                    notificationPane.show();
                }
            } catch (Exception e) {
                e.printStackTrace();
                notificationPane.setText("We encountered an error while processing your request. Please try again");
                notificationPane.setGraphic(Config.getBanIcon());
                notificationPane.show();
            }
        });
    }

    /**
     * Reads the member later on the FX thread and fetches in the background; a null member throws
     * there, outside any catch in this class.
     */
    public void loadNextOfKin() {
        Platform.runLater(() -> {
            maskerPane.setVisible(true);
            // The member number is read on the FX thread when the runnable runs, not when the load
            // is requested.
            String memberNo = selectMember.getValue().getMemberNumber();
            User currentUser = getUser();
            Thread loader = new Thread(() -> {
                // The fetch runs in a daemon background thread. Only the table update and hiding
                // the masker return to the FX thread.
                ObservableList<NextofKin> kin = new NextofKin().getKin(memberNo, currentUser);
                Platform.runLater(() -> {
                    allNextofKin.setItems(kin);
                    maskerPane.setVisible(false);
                });
            });
            loader.setDaemon(true);
            loader.start();
        });
    }


}
