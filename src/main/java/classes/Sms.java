/*
 * Models one SMS with its contact and the user acting on it, and supplies what a table row needs:
 * a masked message preview and a send button. getAllSms fetches every SMS from the server and sets
 * the given user on each one. The send button later passes that user to Config.loadDataFromPhp
 * when it posts the message back with status "sent". It reports the server's reply through
 * GeneralListController's shared notification pane.
 */
package classes;

import com.google.gson.Gson;

import controllers.GeneralListController;

import de.jensd.fx.glyphs.fontawesome.FontAwesomeIcon;
import de.jensd.fx.glyphs.fontawesome.FontAwesomeIconView;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.Button;

public class Sms {
    /**
     * Not filled from the server reply; getAllSms sets it so the send action can pass it to
     * Config.loadDataFromPhp.
     */
    private User user;
    private String id;
    private String message;
    private String enteredOn;
    private String status;
    private String sentOn;
    private Contact contact;

    public User getUser() {
        return this.user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public String getId() {
        return this.id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Contact getContact() {
        return this.contact;
    }

    public void setContact(Contact contact) {
        this.contact = contact;
    }

    public String getMessage(){
        return this.message;
    }

    /**
     * Keeps the first four and last four characters and replaces each character between them with
     * a dot; for example, the 11-character "HelloWorld!" gives "Hell...rld!". Messages of eight
     * characters or fewer come back unchanged, and message must not be null.
     */
    public String getMaskifiedMessage(){
        int length = message.length();
        String output = "";

        for (int pos = 0; pos < length; pos++) {
            if (pos < 4) {
                output = output.concat(String.valueOf(message.charAt(pos)));
            } else if (pos + 4 >= length) {
                output = output.concat(String.valueOf(message.charAt(pos)));
            } else {
                output = output.concat(".");
            }
        }
        return output;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getEnteredOn() {
        return this.enteredOn;
    }

    public void setEnteredOn(String enteredOn) {
        this.enteredOn = enteredOn;
    }

    public String getStatus(){
        return this.status;
    }

    public void setStatus(String status){
        this.status = status;
    }

    public String getSentOn() {
        return this.sentOn;
    }

    public void setSentOn(String sentOn) {
        this.sentOn = sentOn;
    }

    /**
     * Both delegate to the contact, which must be set, or these throw NullPointerException.
     */
    public String getName(){
        return this.contact.getName();
    }

    public String getNumber(){
        return this.contact.getPhoneNumber();
    }

    /**
     * Builds a new button on every call, so each table cell gets its own. Clicking it posts this
     * SMS with status "sent" and shows the server's message in the list; once the server accepts,
     * the SMS is marked sent and the button disabled.
     */
    public Button getSend() {
        Button sendBtn = new Button();
        FontAwesomeIconView icon = new FontAwesomeIconView(FontAwesomeIcon.PLAY_CIRCLE_ALT);
        icon.setStyle("-fx-fill: #d32f2f;");
        icon.setSize("16.0");

        sendBtn.setGraphic(icon);
        
        // Send the SMS
        sendBtn.setOnAction(event -> {
            // Form parameters
            HashMap<String, Object> params = new LinkedHashMap<String, Object>();
            params.put("id", getId());
            params.put("recipientType", "Individual");
            params.put("recipient", contact.getId());
            params.put("recipientNo", contact.getPhoneNumber());
            params.put("message", message);
            params.put("status", "sent");

            // Get response
            String response = Config.loadDataFromPhp("mastercreate?type=sms", params, getUser());

            // Map to object
            JsonResponses jr = new Gson().fromJson(response, JsonResponses.class);
            // The pane shows the reply whether the server accepts or refuses; only acceptance
            // changes the status and disables the button.
            GeneralListController.publicNotificationPane.setText(jr.getMessage());
            GeneralListController.publicNotificationPane.setGraphic(jr.getIconFromStatus());
            GeneralListController.publicNotificationPane.show();
            if (jr.isStatus()) {
                setStatus("sent");
                sendBtn.setDisable(true);
            }
        });

        // Disable button if below condition is met
        if (status.equals("sent")) {
            sendBtn.setDisable(true);
        }

        return sendBtn;
    }

    public ObservableList<Sms> getAllSms(User user) {
        Gson gson = new Gson();
        Config c = new Config();

        // Form parameters
        LinkedHashMap<String, Object> params = new LinkedHashMap<String, Object>();

        // Get response
        String response = Config.loadDataFromPhp("masterfetch?type=sms", params, user);

        // Map to object
        ObservableList<Sms> allSMs = FXCollections.observableList(Arrays.asList(gson.fromJson(response, Sms[].class)));

        ObservableList<Sms> toReturn = FXCollections.observableArrayList();

        // Loop through SMSs and provide user information
        for (Sms mySms : allSMs) {
            // Each SMS gets the caller's user so that its send button can post with it.
            mySms.setUser(user);
            toReturn.add(mySms);
        }

        return toReturn;
    }
}
