/*
 * Backs the form that adds or edits a public holiday, made up of a name, a date and an annual
 * flag. save() checks the name and date, sends them with the user to the server's holiday
 * endpoint, and fires a close request when the JSON reply reports success. setPublicHoliday fills
 * the form from an existing holiday and puts its id in labelId, which save() then includes in the
 * request. With an empty label, no id is sent.
 */
package controllers;

import classes.Config;
import classes.JsonResponses;
import classes.PublicHoliday;
import classes.User;

import com.google.gson.Gson;

import java.net.URL;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import org.controlsfx.control.NotificationPane;
import org.controlsfx.validation.ValidationSupport;
import org.controlsfx.validation.Validator;

public class AddHoliday implements Initializable {

    private User user;

    public User getUser() {

        return user;
    }

    public void setUser(User user) {

        this.user = user;
    }

    @FXML private VBox vbAddHoliday;

    @FXML private VBox vbHolder;

    @FXML private Label labelId;

    @FXML private TextField tfName;

    @FXML private CheckBox cbAnnual;

    @FXML private DatePicker dpDate;

    @FXML private Button btnSave;

    @FXML private Button btnCancel;

    @FXML private NotificationPane notificationPane;

    private PublicHoliday publicHoliday;

    @Override
    public void initialize(URL location, ResourceBundle resources) {

        // Deferred to the FX thread until after initialize returns. The validator only marks an
        // empty name field; save() makes its own check.
        Platform.runLater(() -> {

            notificationPane =  new Config().setUpNotificationPane(notificationPane, vbHolder);

            ValidationSupport vs = new ValidationSupport();

            vs.registerValidator(tfName, Validator.createEmptyValidator("Name is required"));

        });
    }

    @FXML
    void cancel(ActionEvent event) {

        Stage stage = (Stage) vbAddHoliday.getScene().getWindow();
        stage.fireEvent(new Event(WindowEvent.WINDOW_CLOSE_REQUEST));
    }

    @FXML
    void save(ActionEvent event) {

        String name = tfName.getText().trim();

        String date = "";

        boolean error = false;

        String errorMessage = "";

        // The name is trimmed first, so a name made only of spaces is rejected.
        if (name.length() == 0 || name.equals("")) {

            notificationPane.setText("Enter a valid name");
            notificationPane.show();

            return;
        }

        // Any exception from this conversion is reported as an invalid date and stops the save
        // before anything is sent.
        try {

            date = new Config().localDateToString(dpDate.getValue());

        } catch (Exception e) {

            notificationPane.setText("Select a valid date");
            notificationPane.show();

            return;
        }

        boolean annual = cbAnnual.isSelected();

        HashMap <String, Object> params = new LinkedHashMap<>();

        if (!labelId.getText().trim().equals("")) {

            params.put("id", labelId.getText().trim());
        }

        params.put("name", name);
        params.put("date", date);
        // The checkbox is sent as 1 when ticked and 0 otherwise.
        params.put("annual", annual ? 1 : 0);

        String response = new Config().loadDataFromPhp("mastercreate?type=holiday", params, getUser());

        System.out.println(response);

        JsonResponses jr = new Gson().fromJson(response, JsonResponses.class);

        // The server's message is shown whatever the status; on success, a close request follows.
        notificationPane.setText(jr.getMessage());
        notificationPane.show();

        if (jr.isStatus()) {

            Stage stage = (Stage) vbHolder.getScene().getWindow();
            stage.fireEvent(new Event(WindowEvent.WINDOW_CLOSE_REQUEST));

        }

    }

    public void setPublicHoliday(PublicHoliday publicHoliday) {

        this.publicHoliday = publicHoliday;

        // The id is stored as label text, and save() sends it back as that trimmed text.
        labelId.setText(publicHoliday.getId() + "");

        tfName.setText(publicHoliday.getName());

        cbAnnual.setSelected(publicHoliday.isAnnual());

        dpDate.setValue(new Config().stringToLocalDate(publicHoliday.getDate()));
    }

}
