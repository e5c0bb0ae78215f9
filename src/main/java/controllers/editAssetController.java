/*
 * Edits an existing fixed asset's details and photo in a JavaFX form. setUser must be called
 * before setAsset, because setAsset loads the employee list with the stored user and selects the
 * employee whose number matches the asset's assignee. The update button sends the edited fields
 * and the asset number to the update endpoint, shows a loading graphic until the answer arrives,
 * and hides the server's answer after two seconds. A context menu on the photo lets the user
 * upload an image file or revert to a default image. Both choices go through openFile, which
 * Base64-encodes the file and sends it to the photo endpoint.
 */
package controllers;

import classes.Config;
import classes.Employee;
import classes.FixedAssets;
import classes.JsonResponses;
import classes.User;

import com.google.gson.Gson;
import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXComboBox;

import de.jensd.fx.glyphs.fontawesome.FontAwesomeIcon;
import de.jensd.fx.glyphs.fontawesome.FontAwesomeIconView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URL;
import java.time.LocalDate;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.animation.PauseTransition;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.DatePicker;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.util.Duration;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.StringUtils;
import org.controlsfx.control.NotificationPane;

/**
 * FXML Controller class
 *
 */
@SuppressWarnings("FieldMayBeFinal")
public class editAssetController implements Initializable {

    /**
     * Passed to the employee lookup and to every server request; set through setUser.
     */
    private User user;
    @FXML
    private AnchorPane root;
    @FXML
    private VBox holdervbox;
    @FXML
    private AnchorPane holder;
    @FXML
    private TextField assetSerialNumber;
    @FXML
    private DatePicker dateAcquired;
    @FXML
    private JFXComboBox<Employee> assignedTo;
    @FXML
    private TextArea assetDescription;
    @FXML
    private ImageView assetImage;
    @FXML
    private JFXButton addAsset;
    @FXML
    private JFXButton reset;
    @FXML
    private TextField location;
    @FXML
    private NotificationPane notificationPane;
    @FXML
    private JFXButton deleteMember;
    @FXML
    private JFXButton assetStatement;

    /**
     * The asset being edited; its asset number identifies the record in both update requests.
     */
    private FixedAssets fixedAssets;

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public FixedAssets getFixedAssets() {
        return fixedAssets;
    }

    /**
     * Requires dateAcquired in ISO local-date form, otherwise LocalDate.parse throws and the
     * remaining fields are never filled.
     */
    public void setAsset(FixedAssets ifixedAssets) {
        this.fixedAssets = ifixedAssets;
        assetSerialNumber.setText(ifixedAssets.getAssetSerial());

        String date = ifixedAssets.getDateAcquired();

        LocalDate localDate = LocalDate.parse(date);

        dateAcquired.setValue(localDate);

        Employee asst = ifixedAssets.getAssignedTo();

        assignedTo.setItems(new Employee().getAllEmployees(getUser()));

        // Matches employee numbers ignoring case; a null number or a missing assignee throws
        // inside the loop and is swallowed, leaving no selection.
        for (Employee emp : assignedTo.getItems()) {
            try {
                if (emp.getEmployeeNumber().equalsIgnoreCase(asst.getEmployeeNumber())) {

                    assignedTo.getSelectionModel().select(emp);

                }
            } catch (Exception e) {
            }
        }

        location.setText(ifixedAssets.getLocation());
        assetDescription.setText(ifixedAssets.getDescription());

    }

    @Override
    public void initialize(URL url, ResourceBundle resources) {

        // The pane wraps holder so that its messages appear over the form.
        notificationPane.setContent(holder);
        notificationPane.showFromTopProperty();
        notificationPane.setCloseButtonVisible(true);

        // Closes the window without saving; any failure to find the window is ignored.
        this.reset.setOnAction(e -> {

            try {
                Stage stage = (Stage) this.reset.getScene().getWindow();
                stage.close();
            } catch (Exception e1) {
            }
        });

        // Update asset details
        addAsset.setOnAction(e -> {

            try {

                // The loading graphic is read from loading.gif in the process's working directory,
                // with backslashes turned into forward slashes for the file path.
                String path = System.getProperty("user.dir");
                path = path.replace("\\", "/");
                String fileLocation = path + "/loading.gif";

                File file = new File(fileLocation);
                Image preview = new Image(file.toURI().toString());

                ImageView loader = new ImageView(preview);
                loader.setFitHeight(30);
                loader.setFitWidth(30);

                notificationPane.setGraphic(loader);

                // The "dark" style class is added on every update, so repeated clicks add it again
                // to the list.
                notificationPane.getStyleClass().add("dark");
                notificationPane.setText("Updating Asset details. Please wait...");
                notificationPane.show();

                String assetSerial = assetSerialNumber.getText();
                String Description = assetDescription.getText();
                LocalDate assetdateAcquired = dateAcquired.getValue();

                String assetlocation = location.getText();
                // With no employee selected this throws, and the catch shows a failure message
                // in place of the wait message.
                String assetAssignedTo = assignedTo.getValue().getEmployeeNumber();

                getFixedAssets().getAssetNo();

                Map<String, Object> params = new LinkedHashMap<>();
                params.put("Description", Description);
                params.put("assetSerial", assetSerial);
                params.put("dateAcquired", assetdateAcquired);
                params.put("location", assetlocation);
                params.put("assignedTo", assetAssignedTo);
                params.put("assetNo", getFixedAssets().getAssetNo());
                Gson g = new Gson();
                String response = Config.loadDataFromPhp("masterupdate?type=fixedasset", params, getUser());
                JsonResponses myResponse = g.fromJson(response, JsonResponses.class);

                // Both outcomes show the server's message and hide it after two seconds; only the
                // icon differs.
                if (myResponse.isStatus()) {

                    notificationPane.setText(myResponse.getMessage());
                    notificationPane.setGraphic(Config.getCheckIcon());
                    notificationPane.show();
                    removenotif();
                } else {

                    notificationPane.setText(myResponse.getMessage());
                    notificationPane.setGraphic(Config.getTimesIcon());
                    notificationPane.show();
                    removenotif();
                }

            } catch (Exception ex) {
                // This path does not call removenotif, so the error message stays until the user
                // closes it.
                ex.printStackTrace();
                notificationPane.setText("We encountered an error while processing your request. Please try again later");
                notificationPane.setGraphic(Config.getTimesIcon());
                notificationPane.show();
            }

        });

        // Context menu
        ContextMenu imageOptions = new ContextMenu();
        // Upload offers jpg and png files, either together or by type.
        MenuItem upload = new MenuItem("Upload");
        upload.setOnAction(e -> {

            FileChooser chooser = new FileChooser();

            chooser.setTitle("Select Item Picture");
            chooser.getExtensionFilters().addAll(
                    new FileChooser.ExtensionFilter("All Images", "*.jpg", "*.png"),
                    new FileChooser.ExtensionFilter("JPG", "*.jpg"),
                    new FileChooser.ExtensionFilter("PNG", "*.png"));

            File file = chooser.showOpenDialog(new Stage());

            // A null file means the dialog was cancelled, and nothing changes.
            if (file != null) {

                openFile(file);
            }
        });

        MenuItem reset = new MenuItem("Reset to Default");
        reset.setOnAction(e -> {

            String path = System.getProperty("user.dir");
            path = path.replace("\\", "/");
            // The default picture, holder.png in the working directory, is uploaded like any
            // chosen file, so resetting also replaces the server's copy.
            String fileLocation = path + "/holder.png";

            File imgFile = new File(fileLocation);

            openFile(imgFile);
        });

        imageOptions.getItems().addAll(upload, reset);

        // The menu opens at the cursor's screen position when the photo is right-clicked.
        assetImage.setOnContextMenuRequested(new EventHandler<ContextMenuEvent>() {

            @Override
            public void handle(ContextMenuEvent event) {

                imageOptions.show(assetImage, event.getScreenX(), event.getScreenY());
            }
        });

    }

    /**
     * Uploads the file as the asset photo, Base64-encoded, and shows it in assetImage once the
     * server has accepted it.
     */
    private void openFile(File file) {

        try {

            // The image is loaded before the upload but shown only after success, so a rejected
            // upload keeps the old picture.
            Image image = new Image(file.toURI().toString());

            try {

                // The loading graphic here is the chosen picture itself, shrunk to 30 by 30.
                Image preview = new Image(file.toURI().toString());

                ImageView loader = new ImageView(preview);
                loader.setFitHeight(30);
                loader.setFitWidth(30);

                notificationPane.setGraphic(loader);

                notificationPane.getStyleClass().add("dark");
                notificationPane.setText("Updating asset photo. Please wait...");
                notificationPane.show();

                // The bytes Config returns for the file are Base64-encoded and turned into a UTF-8
                // string for the photo parameter.
                ByteArrayOutputStream ba = Config.convertFileToJson(file.getPath());

                String photoJson = StringUtils.newStringUtf8(Base64.encodeBase64(ba.toByteArray()));

                Map<String, Object> params = new LinkedHashMap<>();
                params.put("assetNo", getFixedAssets().getAssetNo());
                params.put("photo", photoJson);
                Gson g = new Gson();

                String response = Config.loadDataFromPhp("masterupdate?type=assetphoto", params, getUser());
                JsonResponses myResponse = g.fromJson(response, JsonResponses.class);

                if (myResponse.isStatus()) {
                    
                    notificationPane.setText(myResponse.getMessage());
                    
                    FontAwesomeIconView icon = new FontAwesomeIconView(FontAwesomeIcon.CHECK);
                    icon.setStyle("-fx-fill: #4CAF50;");
                    icon.setSize("24.0");
                    
                    notificationPane.setGraphic(icon);
                    assetImage.setImage(image);
                } else {

                    // On rejection the previous image stays in assetImage.
                    notificationPane.setText(myResponse.getMessage());

                    FontAwesomeIconView icon = new FontAwesomeIconView(FontAwesomeIcon.TIMES);
                    icon.setStyle("-fx-fill: #d32f2f;");
                    icon.setSize("24.0");

                    notificationPane.setGraphic(icon);
                }

                // Runs after either server answer.
                addAsset.setDisable(false);

            } catch (Exception t) {

                // A failed request gets a ban icon, unlike the check and times icons used for
                // server answers, and the message is not hidden automatically.
                t.printStackTrace();

                notificationPane.setText("We encountered an error while processing your request. Please try again later");
                FontAwesomeIconView icon = new FontAwesomeIconView(FontAwesomeIcon.BAN);
                icon.setStyle("-fx-fill: #d32f2f;");
                icon.setSize("24.0");

                notificationPane.setGraphic(icon);
                addAsset.setDisable(false);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Hides the notification pane two seconds after the call without blocking the FX thread; a
     * different message shown within that time is hidden too.
     */
    public void removenotif() {
        PauseTransition pauseTransition = new PauseTransition(Duration.seconds(2));
        pauseTransition.setOnFinished(e -> notificationPane.hide());
        pauseTransition.play();
    }

}
