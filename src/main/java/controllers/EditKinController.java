/*
 * Edits one existing next-of-kin record in a dialog. initialize loads the relationship choices
 * from the server and wires the update button. setKin then copies the chosen record into the form.
 * On click, the fields are validated and either the collected errors or the server's reply is
 * shown on NextOfKinController's shared notification pane. The dialog then closes in every case.
 */
package controllers;

import classes.Config;
import classes.JsonResponses;
import classes.NextofKin;
import classes.User;

import com.google.gson.Gson;

import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

public class EditKinController implements Initializable {

    private User user;
    private NextofKin kin;

    @FXML
    private VBox root;

    @FXML
    private TextField name;

    @FXML
    private TextField age;

    @FXML
    private TextField address;

    @FXML
    private ComboBox<String> relationship;

    @FXML
    private TextField percentage;

    @FXML
    private Button updateKin;


    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public NextofKin getKin() {
        return kin;
    }

    /**
     * Must be called after FXML loading has injected the fields, because it writes straight into
     * them. A null kin throws here. The id of the kin stored here is what the update sends back,
     * so this also chooses the record that gets changed.
     */
    public void setKin(NextofKin kin) {
        this.kin = kin;

        name.setText(kin.getName());
        age.setText(kin.getAge()+"");
        percentage.setText(kin.getPercentage()+"");
        address.setText(kin.getAddress());
        relationship.setValue(kin.getRelationship());

    }

    /**
     * Initializes the controller class.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {

        // The server answers with a JSON array of strings. Gson turns it into String[], and that
        // array becomes the combo box's items.
        String response = Config.loadDataFromPhp("masterfetch?type=nextofkinrelationships", new LinkedHashMap<>(), getUser());
        relationship.setItems(FXCollections.observableArrayList(new Gson().fromJson(response,String[].class)));

        updateKin.setOnAction((event) -> {
            try {

                String tName = name.getText().trim();
                String tAge = age.getText().trim();
                String tRelationship = relationship.getValue();
                String tAddress = address.getText().trim();
                String tPercentage = percentage.getText().trim();
                int tId = getKin().getId();

                // Age is optional and stays 0 when left blank, so a blank age is sent as 0.
                double nAge = 0, nAllocation = 0;


                // Each failed check appends its message on a new line, so several problems are
                // reported together. For example, a blank name and a blank percentage give two
                // lines.
                String message = "";

                boolean error = false;

                if(tName.length() < 1) {
                    error = true;
                    message = "Please enter the next of kin name";

                }

                // getValue() is null when nothing is selected, so length() throws. The catch
                // reports that case with the same message as an empty selection.
                try {
                    if(tRelationship.length() < 1) {
                        throw new Exception();
                    }
                } catch(Exception y) {
                    error = true;
                    message+=(message.length() > 0) ? "\n" : "";
                    message+="Please select the relationship";

                }

                // Age is only parsed when something was typed. For example, "4x" is reported as
                // invalid, while "" is skipped.
                if(tAge.length() > 0) {
                    try {
                        nAge = Double.parseDouble(tAge);
                    } catch(Exception y) {
                        error = true;
                        message+=(message.length() > 0) ? "\n" : "";
                        message+="Please enter a valid next of kin age";
                    }
                }

                // Percentage is required: parseDouble("") throws, so a blank field is reported.
                // "12.5" becomes 12.5.
                try {
                    nAllocation = Double.parseDouble(tPercentage);
                } catch(Exception y) {
                    error = true;
                    message+=(message.length() > 0) ? "\n" : "";
                    message+="Please enter a valid Percentage";
                }

                if(error) {
                    // The pane is a static on NextOfKinController, so messages appear on the
                    // parent view and not in this dialog.
                    NextOfKinController.publicNotificationPane.setText(message);
                    NextOfKinController.publicNotificationPane.setGraphic(Config.getTimesIcon());
                    NextOfKinController.publicNotificationPane.show();

                } else {
                    Map<String, Object> params = new LinkedHashMap<>();
                    params.put("name", tName);
                    params.put("age", nAge);
                    params.put("relationship", tRelationship);
                    params.put("address", tAddress);
                    params.put("percentage", nAllocation);
                    // The id tells the server which existing record to overwrite.
                    params.put("id", tId);

                    String response2 = Config.loadDataFromPhp("mastercreate?type=updatenextofkin", params, getUser());
                    System.out.println(response2);

                    // JsonResponses supplies both the message and an icon chosen from the reply's
                    // status.
                    JsonResponses jr = new Gson().fromJson(response2, JsonResponses.class);

                    NextOfKinController.publicNotificationPane.setText(jr.getMessage());
                    NextOfKinController.publicNotificationPane.setGraphic(jr.getIconFromStatus());
                    NextOfKinController.publicNotificationPane.show();

                }




            } catch (Exception r) {

                // Any failure in the handler, including a null kin or a reply Gson cannot parse,
                // ends here with a generic message.
                r.printStackTrace();
                NextOfKinController.publicNotificationPane.setText("We encountered an error while processing your request. Please try again");
                NextOfKinController.publicNotificationPane.setGraphic(Config.getBanIcon());
                NextOfKinController.publicNotificationPane.show();

            }

            // The window closes after every outcome, including validation errors. Feedback
            // therefore relies on the parent's pane and not on this form.
            Stage stage = (Stage)updateKin.getScene().getWindow();
            stage.close();


        });

    }

}
