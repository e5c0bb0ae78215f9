/*
 * Runs a form for writing an SMS to a single contact, a typed number or a whole group, and either
 * storing it as a draft or sending it through the server. The type box drives which recipients are
 * listed and whether the number can be edited; picking a contact fills the number, and the number
 * field accepts only digits. saveDraft and sendMesage validate the same way and post the same
 * parameters, differing in status "saved" or "sent", and close the window when the server reports
 * success. setSms loads an existing message, and a sent one becomes read-only.
 */
package controllers;

import classes.Config;
import classes.Contact;
import classes.ContactsGroup;
import classes.JsonResponses;
import classes.Sms;
import classes.User;

import com.google.gson.Gson;

import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import org.controlsfx.control.NotificationPane;
import org.controlsfx.validation.ValidationSupport;
import org.controlsfx.validation.Validator;

public class CreateMessage implements Initializable {

	private User user;
    public User getUser() {
        return user;
    }
    public void setUser(User user) {
        this.user = user;
    }
    @FXML
    private VBox vbCreateMessage;

    @FXML
    private NotificationPane notificationPane;

    @FXML
    private VBox vbHolder;

    @FXML
    private ComboBox<String> cbType;

    @FXML
    private ComboBox<Object> cbRecipient;

    @FXML
    private Label labelMessage;

    @FXML
    private Label labelId;

    @FXML
    private TextArea taMessage;

    @FXML
    private TextField tfNumber;

    @FXML
    private Button btnSaveDraft;

    @FXML
    private Button btnCancel;

    @FXML
    private Button btnSend;

    private Sms sms;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        notificationPane = new Config().setUpNotificationPane(notificationPane, vbHolder);
        cbType.setItems(FXCollections.observableArrayList(Arrays.asList("Group", "Individual")));
        // Both branches load lists inside Platform.runLater, so getUser is read when that runnable
        // runs, not while initialize is executing.
        cbType.getSelectionModel().selectedItemProperty().addListener(((observable, oldValue, newValue) -> {
            // A group has no single number, so the number field is locked and drafts are disabled.
            if (newValue.equals("Group")) {
                Platform.runLater(() -> {
                    btnSaveDraft.setDisable(true);
                    cbRecipient.setItems(new ContactsGroup().getAllGroups(getUser()));
                    tfNumber.setEditable(false);
                });
            } else if (newValue.equals("Individual")) {
                Platform.runLater(() -> {
                    cbRecipient.setItems(new Contact().getAllContacts(getUser()));
                    btnSaveDraft.setDisable(false);
                    tfNumber.setEditable(true);
                });
            }
        }));
        // Only a chosen Contact fills the number, so a group or an empty selection leaves it as it
        // is.
        cbRecipient.getSelectionModel().selectedItemProperty().addListener(((observable, oldValue, newValue) -> {
            // Guards against a recipient change before any type has been chosen.
            if (cbType.getValue() != null) {
                if (cbType.getValue().equals("Individual") && newValue instanceof Contact) {
                    tfNumber.setText(((Contact) newValue).getPhoneNumber());
                }
            }
        }));

        tfNumber.textProperty().addListener(((observable1, oldValue1, newValue1) -> {
            // Any edit that leaves a non-digit is reverted, e.g. "0712" followed by typing "a"
            // returns to "0712"; the reverting setText fires this listener again with digits only,
            // so it stops there.
            if (!newValue1.matches("\\d*")) {
                if (oldValue1 != null) {
                    tfNumber.setText(oldValue1);
                } else {
                    tfNumber.setText("");
                }
            }
        }));
        // Done after the listeners are registered, so the Individual branch runs and loads the
        // contacts.
        cbType.getSelectionModel().select("Individual");

        // Form validation
        ValidationSupport vs = new ValidationSupport();
        // These validators only decorate the controls; both send handlers repeat the checks
        // themselves.
        vs.registerValidator(taMessage, Validator.createEmptyValidator("Name is required"));
        vs.registerValidator(cbRecipient, Validator.createEmptyValidator("Name is required"));
    }

    @FXML
    void cancel(ActionEvent event) {
        Stage stage = ((Stage) vbCreateMessage.getScene().getWindow());
        stage.fireEvent(new Event(WindowEvent.WINDOW_CLOSE_REQUEST));
    }

    @FXML
    void saveDraft(ActionEvent event) {
        String type = cbType.getValue();
        String recipient = null;
        String recipientNo = null;
        String message = null;
        String recipientType = null;

        boolean error = false;
        String errorMessage = "";

        try {
            // With no selection or a non-Contact value the cast or getId throws, leaving recipient
            // as "" and recipientType as null.
            Contact contact = (Contact) cbRecipient.getValue();
            recipient = contact.getId();
            recipientNo = contact.getPhoneNumber();
            recipientType = "individual";
        } catch (Exception e) {
            recipient = "";
        }
        try {
            // The trimmed field text replaces the contact's number; if it differs from the
            // contact's phone the contact id is cleared, so the draft goes to a bare number, and
            // fewer than 10 characters is rejected, e.g. a 9-digit "071234567".
            recipientNo = tfNumber.getText().trim();
            Contact contact = (Contact) cbRecipient.getValue();
            if (contact != null && !recipientNo.equals(contact.getPhoneNumber())) recipient = "";
            if (recipientNo.length() < 10) throw new Exception();
        } catch (Exception e) {
            error = true;
            errorMessage = "Invalid phone number";
        }

        try {
            message = taMessage.getText().trim();
            if (message.equals("") || message.length() < 1) throw new Exception();
        } catch (Exception e) {
            error = true;
            // Errors build up: after a number error the message error is added on a new line,
            // otherwise it stands alone with "Please".
            errorMessage += (errorMessage.length() > 1) ? "\nEnter a valid message" : "Please Enter a valid message";
        }
        if (error) {
            notificationPane.setText(errorMessage);
            notificationPane.show();
        } else {
            HashMap<String, Object> params = new LinkedHashMap<>();
            // An id is sent only when labelId is filled, as setSms does for an existing message; a
            // new message sends no id.
            if (labelId.getText().trim().length() > 0) params.put("id", labelId.getText().trim());
            params.put("recipientType", recipientType);
            params.put("recipient", recipient);
            params.put("recipientNo", recipientNo);
            params.put("message", message);
            params.put("status", "saved");
            String response = Config.loadDataFromPhp("mastercreate?type=sms", params, getUser());
            System.out.println(response);
            JsonResponses jr = new Gson().fromJson(response, JsonResponses.class);
            notificationPane.setText(jr.getMessage());
            notificationPane.show();
            // The window closes only on success; on failure it stays open with the server's
            // message shown.
            if (jr.isStatus()) {
                Stage stage = ((Stage) vbCreateMessage.getScene().getWindow());
                stage.fireEvent(new Event(WindowEvent.WINDOW_CLOSE_REQUEST));
            }
        }
    }

    @FXML
    void sendMesage(ActionEvent event) {
        String type = cbType.getValue();
        String recipient = null;
        String recipientNo = null;
        String message = null;
        String recipientType = null;

        boolean error = false;
        String errorMessage = "";

        try {
            // checking recipient
            if (type.equals("Group")) {
                // A null group throws on getId and lands in the error branch; recipientNo stays
                // null for groups.
                ContactsGroup group = (ContactsGroup) cbRecipient.getValue();
                recipient = group.getId();
                recipientType = "group";
            } else if (type.equals("Individual")) {
                // The typed number is taken as it is, with or without a selected contact.
                Contact contact = (Contact) cbRecipient.getValue();
                // The typed number is used as it is, without trimming, with or without a contact.
                if (contact == null) {
                    recipient = "";
                    recipientNo = tfNumber.getText();
                } else {
                    recipient = contact.getId();
                    recipientNo = tfNumber.getText();
                }
                // The length check comes before the contact comparison, so a short number is
                // rejected even when it matches the contact.
                if (recipientNo.length() < 10) throw new Exception();
                if (contact != null && !recipientNo.equals(contact.getPhoneNumber())) recipient = "";
                recipientType = "individual";
            }
        } catch (Exception e) {
            error = true;
            // The explicit throws carry no message, so only the fixed text is shown for them.
            errorMessage = "Invalid recipient(s)/ number" + (e.getMessage() != null ? e.getMessage() : "");
            e.printStackTrace();
        }

        try {
            message = taMessage.getText().trim();
            if (message.equals("") || message.length() < 1) throw new Exception();
        } catch (Exception e) {
            error = true;
            errorMessage += (errorMessage.length() > 1) ? "\nEnter a valid message" : "Please Enter a valid message";
        }
        if (error) {
            notificationPane.setText(errorMessage);
            notificationPane.setGraphic(Config.getTimesIcon());
            notificationPane.show();
        } else {
            HashMap<String, Object> params = new LinkedHashMap<>();
            if (labelId.getText().trim().length() > 0) params.put("id", labelId.getText().trim());
            params.put("recipientType", recipientType);
            params.put("recipient", recipient);
            params.put("recipientNo", recipientNo);
            params.put("message", message);
            // Same parameters as saveDraft apart from status "sent".
            params.put("status", "sent");
            String response = Config.loadDataFromPhp("mastercreate?type=sms", params, getUser());
            System.out.println(response);
            JsonResponses jr = new Gson().fromJson(response, JsonResponses.class);
            notificationPane.setText(jr.getMessage());
            notificationPane.show();
            if (jr.isStatus()) {
                Stage stage = ((Stage) vbCreateMessage.getScene().getWindow());
                stage.fireEvent(new Event(WindowEvent.WINDOW_CLOSE_REQUEST));
            }
        }
    }

    public void setSms(Sms sms) {
        this.sms = sms;
        labelId.setText(sms.getId());

        tfNumber.setText(sms.getNumber());
        // The matching contact is found by id among a freshly loaded list of the user's contacts,
        // so setUser must come first.
        for (Object c : new Contact().getAllContacts(getUser())) {
            Contact cn = (Contact) c;
            if (cn.getId().equals(sms.getContact().getId())) {
                cbRecipient.getSelectionModel().select(cn);
            }
        }
        taMessage.setText(sms.getMessage());
        // The type is locked for a loaded message, and a sent one also has every input and both
        // send buttons disabled, while a draft stays editable.
        cbType.setDisable(true);
        if (sms.getStatus().equals("sent")) {
            btnSaveDraft.setDisable(true);
            btnSend.setDisable(true);

            cbRecipient.setDisable(true);
            taMessage.setEditable(false);
            tfNumber.setEditable(false);
        }

    }
}
