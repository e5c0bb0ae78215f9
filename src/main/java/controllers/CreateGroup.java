/*
 * Runs a form that creates a contact group on the server and adds contacts to it as members,
 * listing them in a table. The group id is held in labelId: while it is empty the group is
 * unsaved, save() fills it after the first successful save, and addToGroup saves first when it is
 * empty. setUser must run before any action, because it fills the contact list and every server
 * call passes its user. setGroup loads an existing group into the form, and each server reply is
 * shown in the notification pane.
 */
package controllers;

import classes.Config;
import classes.Contact;
import classes.ContactsGroup;
import classes.GroupMember;
import classes.JsonResponses;
import classes.NumberSeries;
import classes.User;

import com.google.gson.Gson;

import java.net.URL;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.ResourceBundle;

import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;
import javafx.util.Callback;

import org.controlsfx.control.NotificationPane;
import org.controlsfx.validation.ValidationSupport;
import org.controlsfx.validation.Validator;

public class CreateGroup implements Initializable {

	private User user;
    public User getUser() {
        return user;
    }
    /**
     * Stores the user, then loads that user's contacts into cbContact, so it has to be called
     * after the FXML fields are injected.
     */
    public void setUser(User user) {
        this.user = user;
        cbContact.setItems(new Contact().getAllContacts(getUser()));
    }
    @FXML
    private VBox vbCreateGroup;

    @FXML
    private VBox vbHolder;

    @FXML
    private Label labelId;

    @FXML
    private TextField tfName;

    @FXML
    private ComboBox<Object> cbContact;

    @FXML
    private Button btnAdd;

    @FXML
    private TableView<GroupMember> tvMembers;
    /**
     * Assigned in initialize, so it points at the table of whichever form was initialized last.
     */
    public static TableView<GroupMember> publicTable;

    @FXML
    private TableColumn<?, ?> tcId;

    @FXML
    private TableColumn<?, ?> tcName;

    @FXML
    private TableColumn<?, ?> tcPhone;

    @FXML
    private TableColumn<?, ?> tcRemove;

    @FXML
    private Button btnSave;

    @FXML
    private Button btnCancel;

    @FXML
    private NotificationPane notificationPane;


    private ContactsGroup group;
    /**
     * Holds the member list last loaded from the server, and itemsToTable shows it.
     */
    private ObservableList<GroupMember> members;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        publicTable = tvMembers;
        // The configured pane is returned and replaces the injected field, so later calls use that
        // returned pane.
        notificationPane = new Config().setUpNotificationPane(notificationPane, vbHolder);
        // Each column reads the named property from its GroupMember row; the raw Callback casts
        // are needed because the columns are declared with wildcard types.
        tcId.setCellValueFactory((Callback) new PropertyValueFactory("id"));
        tcName.setCellValueFactory((Callback) new PropertyValueFactory("name"));
        tcPhone.setCellValueFactory((Callback) new PropertyValueFactory("phone"));
        tcRemove.setCellValueFactory((Callback) new PropertyValueFactory("remove"));

        // Form validation
        ValidationSupport vs = new ValidationSupport();
        // Only marks an empty name on screen; save() does its own check before sending.
        vs.registerValidator(tfName, Validator.createEmptyValidator("Name is required"));

    }

    @FXML
    void addToGroup(ActionEvent event) {
        String id = labelId.getText().trim();
        // A member needs a group id, so an unsaved group is saved first; if that fails nothing is
        // added, otherwise the id that save() wrote to the label is read back.
        if (id.length() < 1) {
            if (!save()) return;
            id = labelId.getText().trim();
        }

        Contact contact = (Contact) cbContact.getValue();
        if (contact == null) {
            notificationPane.setGraphic(Config.getTimesIcon());
            notificationPane.setText("Select contact to add to this group");
            notificationPane.show();
        } else {
            // LinkedHashMap keeps the parameters in insertion order: group, then contact.
            HashMap<String, Object> params = new LinkedHashMap<>();
            params.put("group", id);
            params.put("contact", contact.getId());
            String response = Config.loadDataFromPhp("mastercreate?type=groupmember", params, getUser());
            JsonResponses jr = new Gson().fromJson(response, JsonResponses.class);

            if (jr.isStatus()) {
                // The whole member list is fetched again from the server, not just the new member
                // appended locally.
                members = (ObservableList<GroupMember>) new GroupMember().getAllMembers(id, getUser());
                itemsToTable();
            }
            // The server's message is shown on both success and failure.
            notificationPane.setGraphic(jr.getIconFromStatus());
            notificationPane.setText(jr.getMessage());
            notificationPane.show();
        }
    }

    @FXML
    void cancel(ActionEvent event) {
        Stage stage = ((Stage) vbCreateGroup.getScene().getWindow());
        // Firing a close request, not calling close(), lets any close handlers on the stage run.
        stage.fireEvent(new Event(WindowEvent.WINDOW_CLOSE_REQUEST));
    }

    @FXML
    void saveGroup(ActionEvent event) {
        // The boolean result is not needed here, because save() reports its outcome through the
        // notification pane itself.
        save();
    }

    private boolean save() {
        boolean error = false;
        String errorMessage = "";
        String id;
        String name = "";
        NumberSeries ns = new NumberSeries(44, getUser());
        // An id already in the label is reused, so saving an existing group sends its own id, e.g.
        // "12" for a label of " 12 "; only a new group takes the series' next number.
        id = (labelId.getText().trim().length() > 0) ? labelId.getText().trim() : ns.getNextNumber();

        try {
            name = tfName.getText().trim();
            // An empty name is sent to the error branch by throwing, so no request is made.
            if (name.length() < 1) throw new Exception();
        } catch (Exception e) {
            error = true;
            errorMessage = "Enter a valid name for contact group";
        }
        if (error) {
            notificationPane.setGraphic(Config.getBanIcon());
            notificationPane.setText(errorMessage);
            notificationPane.show();
        } else {
            HashMap<String, Object> params = new LinkedHashMap<>();
            params.put("id", id);
            params.put("name", name);
            String response = Config.loadDataFromPhp("mastercreate?type=contactgroup", params, getUser());
            JsonResponses jr = new Gson().fromJson(response, JsonResponses.class);
            notificationPane.setGraphic(jr.getIconFromStatus());
            notificationPane.setText(jr.getMessage());
            notificationPane.show();
            if (jr.isStatus()) {
                // Only a new group gets the id written to its label and the series advanced, and
                // only on success, so a failed save uses no number.
                if (labelId.getText().trim().length() < 1) {
                    labelId.setText(id);
                    ns.updateLastUsed(id);
                }
                return true;
            }
        }
        return false;
    }

    public void setGroup(ContactsGroup contactsGroup) {
        this.group = contactsGroup;
        // Uses getUser, so setUser must be called before this.
        members = new GroupMember().getAllMembers(contactsGroup.getId(), getUser());
        tvMembers.setItems((ObservableList<GroupMember>) members);
        tfName.setText(contactsGroup.getName());
        labelId.setText(contactsGroup.getId());
    }

    public void itemsToTable() {
        tvMembers.setItems((ObservableList<GroupMember>) members);
    }

}
