/*
 * Runs the add-tenant dialog: it validates the tenant's name, id, phone and posting group, then
 * sends them with a photo to the "mastercreate?type=customer" endpoint. imagePath holds the photo
 * to send; it starts as holder.png in the working directory and changes each time openFile loads
 * an image. That happens through the image's context menu (upload or reset). The posting groups
 * load in a deferred task that reads getUser(), so setUser must be called before that task runs.
 * On success the window closes; otherwise the reason appears in notificationPane.
 */
package controllers;

import classes.Config;
import classes.Customer;
import classes.Floor;
import classes.JsonResponses;
import classes.PostingGroup;
import classes.Property;
import classes.Tenant;
import classes.Units;
import classes.User;

import com.google.gson.Gson;
import com.jfoenix.controls.JFXButton;

import java.awt.Desktop;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.StringUtils;
import org.controlsfx.control.NotificationPane;
import org.controlsfx.validation.ValidationSupport;
import org.controlsfx.validation.Validator;

public class TenantController implements Initializable {

    private User user;

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    private Customer customer;
    private Tenant tenant;

    public Customer getCustomer() {
        return customer;
    }

    public void setCustomer(Customer customer) {
    }

    public Tenant getTenant() {
        return tenant;
    }

    public void setTenant(Tenant tenant) {
        this.tenant = tenant;
    }

    @FXML
    private NotificationPane notificationPane;

    @FXML
    private VBox holder;

    @FXML
    private Label tenantNumber;

    @FXML
    private ComboBox<Property> property;

    @FXML
    private ComboBox<Floor> floor;

    @FXML
    private ComboBox<Units> unit;

    @FXML
    private TextField tenantName;

    @FXML
    private ImageView tenantImage;

    @FXML
    private TextField phoneNumber;

    @FXML
    private TextField tenantId;

    @FXML
    private TextField postalAddress;

    @FXML
    private TextField tenantEmail;

    @FXML
    private TextField placeOfWork;

    @FXML
    private TextField workTelephone;

    @FXML
    private TextField kinName;

    @FXML
    private ComboBox<String> kinRelationship;

    @FXML
    private TextField kinTelephone;

    @FXML
    private TextField landlordName;

    @FXML
    private TextField landlordPhone;

    @FXML
    private ComboBox<PostingGroup> tenantPostingGroup;

    @FXML
    private JFXButton cancel;

    @FXML
    private JFXButton addTenant;

    /**
     * Path of the image file that gets Base64-encoded into the request. openFile updates it.
     */
    String imagePath = "";

    @Override
    public void initialize(URL location, ResourceBundle resources) {

        // Deferred so getUser() returns the user set by the caller after the FXML loads, not null.
        Platform.runLater(() -> {
            tenantPostingGroup.setItems(new PostingGroup().getAllPostingGroups(1, getUser()));
        });

        // Uses the working directory with backslashes turned into slashes; for example, "C:\app"
        // becomes "C:/app/holder.png".
        String path = System.getProperty("user.dir");
        path = path.replace("\\", "/");

        imagePath = path + "/holder.png";

        final ContextMenu imageOptions = new ContextMenu();
        MenuItem upload = new MenuItem("Upload");

        upload.setOnAction(e -> {
            FileChooser chooser = new FileChooser();
            chooser.setTitle("Select Item Picture");
            chooser.getExtensionFilters().addAll(
                    new FileChooser.ExtensionFilter("All Images", "*.jpg", "*.png"),
                    new FileChooser.ExtensionFilter("JPG", "*.jpg"),
                    new FileChooser.ExtensionFilter("PNG", "*.png"));
            // showOpenDialog returns null when the user cancels, and then the current image and
            // path stay as they are.
            File file = chooser.showOpenDialog(new Stage());
            if (file != null) {
                openFile(file);
            }
        });

        MenuItem reset = new MenuItem("Reset to Default");
        String myPath = path;
        reset.setOnAction(e -> {
            // Goes through openFile, so both the displayed image and imagePath return to the
            // default placeholder.
            String fileLocation = myPath + "/holder.png";
            File imgFile = new File(fileLocation);
            openFile(imgFile);
        });

        imageOptions.getItems().addAll(upload, reset);

        // Opens the Upload/Reset menu at the mouse's screen position when the picture is
        // right-clicked.
        tenantImage.setOnContextMenuRequested(new EventHandler<ContextMenuEvent>() {
            @Override
            public void handle(ContextMenuEvent event) {
                imageOptions.show(tenantImage, event.getScreenX(), event.getScreenY());
            }
        });

        // The validators only mark empty fields. The add handler below applies its own, stricter
        // length rules.
        ValidationSupport validationSupport = new ValidationSupport();

        validationSupport.registerValidator(tenantName, Validator.createEmptyValidator("Tenant name is required"));
        validationSupport.registerValidator(phoneNumber, Validator.createEmptyValidator("Phone Number is required"));
        validationSupport.registerValidator(tenantId, Validator.createEmptyValidator("Id number/Passport No is required"));

        notificationPane.setContent(holder);
        notificationPane.showFromTopProperty();
        notificationPane.getStyleClass().add("dark");
        notificationPane.setCloseButtonVisible(true);

        addTenant.setOnAction(e -> {
            String tTenantName = tenantName.getText().trim();
            String tIdNo = tenantId.getText().trim();
            String tPhone = phoneNumber.getText().trim();
            boolean error = false;
            int postingGroupCode = 0;
            String message = "";

            // Only lengths are checked. The name needs at least 4 characters, the id at least 4,
            // and the phone at least 10; the phone's contents are not checked, so "0712 345" (8
            // characters) is rejected.
            if (tTenantName.length() < 4) {
                error = true;
                message = "Please enter the tenant name. It's a minimum of 4 characters";
            }

            try {
                // With no group chosen, pg is null and getCode() throws. That lands in the same
                // catch and message as a code below 1.
                PostingGroup pg = tenantPostingGroup.getValue();
                postingGroupCode = pg.getCode();

                if (postingGroupCode < 1) {
                    throw new Exception();
                }
            } catch (Exception t) {
                error = true;
                // Inserts a newline only when a message already exists, so the first error has no
                // leading blank line.
                message += message.length() > 0 ? "\n" : "";
                message += "Please select the tenant posting group";
            }

            if (tIdNo.length() < 4) {
                error = true;
                message += message.length() > 0 ? "\n" : "";
                message += "Please enter a valid tenant Id No";
            }

            if (tPhone.length() < 10) {
                error = true;
                message += message.length() > 0 ? "\n" : "";
                message += "Please enter a valid tenant phone number";
            }

            if (error) {
                notificationPane.setText(message);
                notificationPane.setGraphic(Config.getTimesIcon());
                notificationPane.show();
            } else {

                Map<String, Object> params = new LinkedHashMap<String, Object>();
                String tTenantNumber = "";
                try {
                    // Empty for a new tenant. The server receives "" as the tenant number.
                    tTenantNumber = tenantNumber.getText().trim();
                } catch (Exception p) {
                }

                // Reads whatever file imagePath points to at click time and sends its bytes as a
                // Base64 string decoded as UTF-8 text.
                ByteArrayOutputStream ba = Config.convertFileToJson(imagePath);
                String photoJson = StringUtils.newStringUtf8(Base64.encodeBase64(ba.toByteArray()));

                params.put("tenantNo", tTenantNumber);
                params.put("tenantName", tTenantName);
                params.put("idNo", tIdNo);
                params.put("phoneNo", tPhone);
                params.put("postingGroup", postingGroupCode);
                params.put("contactPhoto", photoJson);

                try {
                    String response = Config.loadDataFromPhp("mastercreate?type=customer", params, getUser());
                    Gson g = new Gson();
                    JsonResponses jr = g.fromJson(response, JsonResponses.class);

                    // A successful add closes the dialog without showing a message. Failures keep
                    // it open with the server's reason.
                    if (jr.isStatus()) {
                        Stage stage = (Stage) addTenant.getScene().getWindow();
                        stage.close();
                    } else {
                        notificationPane.setText(jr.getMessage());
                        notificationPane.setGraphic(Config.getTimesIcon());
                        notificationPane.show();
                    }

                } catch (Exception p) {
                    notificationPane.setText("We experienced an error while adding the customer. Please try again later");
                    notificationPane.setGraphic(Config.getBanIcon());
                    notificationPane.show();
                }
            }
        });

    }

    private Desktop desktop = Desktop.getDesktop();

    /**
     * Builds the image from the file's URI and updates imagePath only if that does not throw. On
     * an exception the previous picture and path stay.
     */
    private void openFile(File file) {
        try {
            Image image = new Image(file.toURI().toString());
            tenantImage.setImage(image);
            imagePath = file.getPath();
        } catch (Exception s) {
        }

    }

}
