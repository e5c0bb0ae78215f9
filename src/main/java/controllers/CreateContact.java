/*
 * Form for creating or editing a contact with a name and a phone number. setContact fills the form
 * for an existing contact. If the id label is still empty, saveContact takes an id from a number
 * series. saveContact checks both fields, posts them to the server on the calling thread and shows
 * the server's reply in the notification pane. After a successful create it records the id as used
 * and writes it to the label, so a second save sends that same id.
 */
package controllers;

import classes.Config;
import classes.Contact;
import classes.JsonResponses;
import classes.NumberSeries;
import classes.User;

import com.google.gson.Gson;

import java.net.URL;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import org.controlsfx.control.NotificationPane;
import org.controlsfx.validation.ValidationSupport;
import org.controlsfx.validation.Validator;

public class CreateContact implements Initializable {

    private User user;

    @FXML
    private VBox vbCreateContact;

    @FXML
    private VBox vbHolder;

    @FXML
    private Label labelId;

    @FXML
    private TextField tfName;

    @FXML
    private TextField tfNumber;

    @FXML
    private Button btnSave;

    @FXML
    private Button btnCancel;

    @FXML
    private NotificationPane notificationPane;

    private Contact contact;

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {

        // The field takes whatever pane setUpNotificationPane returns for vbHolder, replacing the
        // injected one.
        notificationPane = new Config().setUpNotificationPane(notificationPane, vbHolder);
        ValidationSupport vs = new ValidationSupport();

        // These validators only mark empty fields; saveContact repeats its own checks before
        // sending.
        vs.registerValidator(tfName, Validator.createEmptyValidator("Name is required"));
        vs.registerValidator(tfNumber, Validator.createEmptyValidator("Phone Number is required"));
        // only digits are accepted in the phone number field
        tfNumber.textProperty().addListener((observable, oldValue, newValue) -> {
            // Any edit that leaves a non-digit reverts to the previous text, e.g. typing "07a"
            // after "07" restores "07"; a null old value clears the field.
            if (!newValue.matches("\\d*")) {
                if (oldValue != null) {
                    tfNumber.setText(oldValue);
                } else {
                    tfNumber.setText("");
                }
            }
        });

    }

    @FXML
    void cancel(ActionEvent event) {
        // Fires a close request at the stage instead of calling close, so close-request handlers
        // on that window receive it.
        Stage stage = (Stage) vbCreateContact.getScene().getWindow();
        stage.fireEvent(new Event(WindowEvent.WINDOW_CLOSE_REQUEST));
    }

    @FXML
    void saveContact(ActionEvent event) {
        //saveContact
        String name = null, number = null;
        boolean error = false;
        String errorMessage = "";
        //.get next number series
        NumberSeries ns = new NumberSeries(43, getUser());

        // If the trimmed label is not empty it is kept as the existing id, e.g.
        // "C12". An empty label takes the next number from the series.
        String id = labelId.getText().trim().length() > 0 ? labelId.getText().trim() : ns.getNextNumber();

        // A null or blank name after trimming counts as missing; the null case throws inside the
        // try and takes the same path.
        try {
            name = tfName.getText().trim();
            if (name.length() < 1) {
                throw new Exception();
            }
        } catch (Exception e) {
            error = true;
            errorMessage += "Enter a valid name";
        }
        //check number

        try {
            number = tfNumber.getText().trim();
            // Only the length is checked, since the listener already keeps out non-digits:
            // "0712345678" (10 characters) passes, "071234567" (9) fails.
            if (number.length() < 10) {
                throw new Exception();
            }
        } catch (Exception e) {
            error = true;
            // A newline separates this from an earlier name error, so both messages show together.
            errorMessage += (errorMessage.length() > 1 ? "\nEnter a valid number. Must be 10 digits" : "Enter a valid number. Must be 10 digits");
        }
        if (error) {
            notificationPane.setText(errorMessage);
            notificationPane.show();
        } else {
            //build param map
            HashMap<String, Object> params = new LinkedHashMap<>();
            params.put("id", id);
            params.put("name", name);
            params.put("phoneNumber", number);
            //invoke post action
            String response = Config.loadDataFromPhp("mastercreate?type=contact", params, getUser());
            System.out.println(response);
            //check status - true, update prompt
            JsonResponses jr = new Gson().fromJson(response, JsonResponses.class);
            if (jr.isStatus()) {
                // The label is checked again so that only a newly numbered contact marks its id as
                // used; an id loaded by setContact does not touch the series.
                if (labelId.getText().trim().length() < 1) {
                    //newly created get the next id
                    ns.updateLastUsed(id);
                    // Writing the id back makes the next save of this form send the same id
                    // instead of taking a new number.
                    labelId.setText(id);
                }
                notificationPane.setText(jr.getMessage());
                notificationPane.show();

            } else {
                //set Error Message
                notificationPane.setText(jr.getMessage());
                notificationPane.show();
            }

        }

    }

    public void setContact(Contact contact) {
        this.contact = contact;
        // Must be called after FXML loading; the non-empty id label then makes saveContact keep
        // this id.
        labelId.setText(contact.getId());
        tfName.setText(contact.getName());
        tfNumber.setText(contact.getPhoneNumber());
    }

}
