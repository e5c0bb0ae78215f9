/*
 * Edits or deletes an investment. setInvestment copies its number, description and start date into
 * the form, and initialize wires cancel, delete and edit. Delete posts the number taken from the
 * stored Investment to a masterdelete endpoint. Edit posts the number, description and date read
 * from the controls to a masterupdate endpoint. Both calls pass a newly constructed User and
 * report through notificationPane with a green check, red cross or red ban icon. After a
 * successful delete the form is cleared and all four action buttons are disabled.
 */
package controllers;

import classes.Config;
import classes.Investment;
import classes.JsonResponses;
import classes.User;

import com.google.gson.Gson;
import com.jfoenix.controls.JFXButton;

import de.jensd.fx.glyphs.fontawesome.FontAwesomeIcon;
import de.jensd.fx.glyphs.fontawesome.FontAwesomeIconView;

import java.net.URL;
import java.time.LocalDate;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.DatePicker;
import javafx.scene.control.TextField;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Stage;

import org.controlsfx.control.NotificationPane;

public class EditInvestmentController implements Initializable {

    @FXML
    private AnchorPane root;

    @FXML
    private AnchorPane holder;

    @FXML
    private TextField investmentNumber;

    @FXML
    private TextField description;

    @FXML
    private DatePicker startDate;

    @FXML
    private JFXButton editInvestment;

    @FXML
    private JFXButton cancel;

    @FXML
    private NotificationPane notificationPane;

    @FXML
    private JFXButton deleteInvestmentTab;

    @FXML
    private FontAwesomeIconView deleteInvestmentIcon;

    @FXML
    private JFXButton investmentCard;

    @FXML
    private JFXButton investmentStatement;

    /**
     * Delete reads the investment number from here, while edit reads it from the text field.
     */
    private Investment investment;


    public Investment getInvestment() {
        return investment;
    }

    /**
     * The start date must be ISO yyyy-MM-dd, for example "2021-03-01". Another format throws
     * DateTimeParseException to the caller, after the number and description have already been
     * filled.
     */
    public void setInvestment(Investment iInvestment) {
        this.investment = iInvestment;

        investmentNumber.setText(iInvestment.getInvestmentNo());
        description.setText(iInvestment.getDescription());

        String date = iInvestment.getStartDate();
        LocalDate localDate = LocalDate.parse(date);

        this.startDate.setValue(localDate);
    }

    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {

        //display notification pane
        notificationPane.setContent(holder);
        notificationPane.showFromTopProperty();
        notificationPane.setCloseButtonVisible(true);
        notificationPane.getStyleClass().add(NotificationPane.STYLE_CLASS_DARK);

        //the cancel button closes the window
        cancel.setOnAction(e -> {
            // Any failure to find or close the window is ignored.
            try {
                Stage stage = (Stage) cancel.getScene().getWindow();
                stage.close();
            } catch (Exception t) {

            }
        });

        //the delete tab action
        deleteInvestmentTab.setOnAction(e -> {

            //set up data
            try {

                // If setInvestment was never called, getInvestment() is null and the catch shows
                // the ban-icon error.
                Map<String, Object> params = new LinkedHashMap<>();
                params.put("investmentNumber", getInvestment().getInvestmentNo());

                //send data to api
                String response2 = Config.loadDataFromPhp("masterdelete?type=deleteInvestment",
                        params, new User());

                Gson g = new Gson();
                JsonResponses myResponse = g.fromJson(response2, JsonResponses.class);
                if (myResponse.isStatus()) {
                    //display success message with green check
                    notificationPane.setText(myResponse.getMessage());

                    FontAwesomeIconView icon = new FontAwesomeIconView(FontAwesomeIcon.CHECK);
                    icon.setStyle("-fx-fill: #4CAF50;");
                    icon.setSize("24.0");
                    notificationPane.setGraphic(icon);
                    notificationPane.show();

                    //clear the form
                    clear();

                    //disable the actions for the deleted investment
                    editInvestment.setDisable(true);
                    // After a successful delete, every action except cancel is disabled, because
                    // the investment no longer exists.
                    deleteInvestmentTab.setDisable(true);
                    investmentCard.setDisable(true);
                    investmentStatement.setDisable(true);


                } else {
                    //display error message with red times icon
                    notificationPane.setText(myResponse.getMessage());

                    FontAwesomeIconView icon = new FontAwesomeIconView(FontAwesomeIcon.TIMES);
                    icon.setStyle("-fx-fill: #d32f2f;");
                    icon.setSize("24.0");
                    notificationPane.setGraphic(icon);
                    notificationPane.show();
                }
                // Edit is disabled after any response that parses, success or failure. Only the
                // exception path below enables it again.
                editInvestment.setDisable(true);

            } catch (Exception t) {
                t.printStackTrace();
                notificationPane.setText("We encountered an error while processing your request. Please try again later");
                //display error message with ban icon
                FontAwesomeIconView icon = new FontAwesomeIconView(FontAwesomeIcon.BAN);
                icon.setStyle("-fx-fill: #d32f2f;");
                icon.setSize("24.0");
                notificationPane.setGraphic(icon);
                notificationPane.show();
                editInvestment.setDisable(false);
            }
        });

        //the edit button action
        editInvestment.setOnAction(e -> {
            //disable the button
            editInvestment.setDisable(true);

            //setup data
            String invNo = investmentNumber.getText() == null ? "" : investmentNumber.getText().trim();
            // Null text is treated as empty, because clear sets the fields to null.
            String desc = description.getText() == null ? "" : description.getText().trim();
            LocalDate localDate = startDate.getValue();
            String date = "";
            // With no date picked, localDate is null and the empty string is sent.
            try {
                date = localDate.toString();
            } catch (NullPointerException t) {
                date = "";
            }

            boolean error = false;
            String message = "";

            //we now have the data, send it to api for processing

            try {
                Map<String, Object> params = new LinkedHashMap<>();
                params.put("invNo", invNo);
                params.put("desc", desc);
                params.put("startDate", date);

                //send data to api
                String response2 = Config.loadDataFromPhp("masterupdate?type=updateinvestments",
                        params, new User());

                // The values are sent without checks, so empty strings reach the endpoint as they
                // are.
                Gson g = new Gson();
                JsonResponses myResponse = g.fromJson(response2, JsonResponses.class);
                if (myResponse.isStatus()) {
                    //display success message with green check
                    notificationPane.setText(myResponse.getMessage());

                    FontAwesomeIconView icon = new FontAwesomeIconView(FontAwesomeIcon.CHECK);
                    icon.setStyle("-fx-fill: #4CAF50;");
                    icon.setSize("24.0");
                    notificationPane.setGraphic(icon);
                    notificationPane.show();

                    //clear the form
                    clear();


                } else {
                    //display error message with red times icon
                    notificationPane.setText(myResponse.getMessage());

                    FontAwesomeIconView icon = new FontAwesomeIconView(FontAwesomeIcon.TIMES);
                    icon.setStyle("-fx-fill: #d32f2f;");
                    icon.setSize("24.0");
                    notificationPane.setGraphic(icon);
                    notificationPane.show();
                }
                // Edit ends up enabled on both response paths and in the catch, so it is off only
                // while the request runs.
                editInvestment.setDisable(false);

            } catch (Exception t) {
                notificationPane.setText("We encountered an error while processing your request. Please try again later");
                //display error message with ban icon
                FontAwesomeIconView icon = new FontAwesomeIconView(FontAwesomeIcon.BAN);
                icon.setStyle("-fx-fill: #d32f2f;");
                icon.setSize("24.0");
                notificationPane.setGraphic(icon);
                notificationPane.show();
                editInvestment.setDisable(false);
            }
        });
    }

    /**
     * Sets null rather than "", which the edit handler's null checks turn into empty strings on
     * the next click.
     */
    public void clear() {
        investmentNumber.setText(null);
        description.setText(null);
        startDate.setValue(null);
    }
}
