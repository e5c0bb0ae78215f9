/*
 * Runs the member registration form. initialize sets a default photo path, adds a context menu to
 * the photo for choosing an image or restoring the default, registers validators, styles the
 * notification pane and attaches the add handler. That handler reads the fields, takes a member
 * number from a NumberSeries, Base64-encodes the photo and posts everything to the member
 * mastercreate request. imagePath is the state shared between photo selection and saving: openFile
 * writes it and the add handler reads it. A successful save calls updateLastUsed with the number
 * and then clears the form.
 */
package controllers;

import classes.Config;
import classes.JsonResponses;
import classes.NumberSeries;
import classes.User;

import com.google.gson.Gson;
import com.jfoenix.controls.JFXButton;

import de.jensd.fx.glyphs.fontawesome.FontAwesomeIcon;
import de.jensd.fx.glyphs.fontawesome.FontAwesomeIconView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URL;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.DatePicker;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.layout.AnchorPane;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.StringUtils;
import org.controlsfx.control.NotificationPane;
import org.controlsfx.validation.ValidationSupport;
import org.controlsfx.validation.Validator;

public class AddMemberController implements Initializable {

    private User user;
    /**
     * Path of the photo file sent on save; it starts empty, is set in initialize to the default
     * holder image, and is then changed by openFile.
     */
    String imagePath = "";
    @FXML
    private TextField firstName;
    @FXML
    private TextField middleName;
    @FXML
    private TextField lastName;
    @FXML
    private ImageView profilePhoto;
    @FXML
    private TextField idNumber;
    @FXML
    private TextField phoneNumber;
    @FXML
    private TextField emailAddress;
    @FXML
    private DatePicker dateOfBirth;
    @FXML
    private TextField kraPin;
    @FXML
    AnchorPane holder;
    @FXML
    private JFXButton addMember;
    @FXML
    NotificationPane notificationPane;
    @FXML
    private JFXButton reset;

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        //setting default profile photo if no image is selected
        String path = System.getProperty("user.dir");
        // Backslashes become forward slashes, so a working directory of C:\app gives the default
        // path C:/app/holder.png.
        path = path.replace("\\", "/");
        imagePath = path + "/holder.png";

        reset.setOnAction(event -> {
            clear();
        });

        //context menu for image options
        ContextMenu imageOptions = new ContextMenu();
        MenuItem upload = new MenuItem("Upload");
        upload.setOnAction(event -> {
            FileChooser chooser = new FileChooser();
            chooser.setTitle("Select Item Picture");
            chooser.getExtensionFilters()
                    .addAll(new FileChooser.ExtensionFilter("All Images", "*.jpg", "*.png"),
                            new FileChooser.ExtensionFilter("JPG", "*.jpg"),
                            new FileChooser.ExtensionFilter("PNG", "*.png"));

            // A null file means the chooser was cancelled, so the current photo stays.
            File file = chooser.showOpenDialog(new Stage());
            if (file != null) {
                openFile(file);
            }

        });

        // This menu item is a local variable that shadows the reset button field; it restores
        // holder.png from the working directory through openFile.
        MenuItem reset = new MenuItem("Reset to Default");
        // Holds a copy of path for the lambdas below, because path is reassigned above and so
        // cannot be captured directly.
        String myPath = path;
        reset.setOnAction(event -> {
            //setting to default picture
            String fileLocation = myPath + "/holder.png";
            File imgFile = new File(fileLocation);
            openFile(imgFile);
        });
        imageOptions.getItems().addAll(upload, reset);

        //show the image options when a context menu is requested on the photo
        profilePhoto.setOnContextMenuRequested(new EventHandler<ContextMenuEvent>() {

            @Override
            public void handle(ContextMenuEvent event) {
                imageOptions.show(profilePhoto, event.getScreenX(), event.getScreenY());
            }
        });

        //setup form validation
        ValidationSupport validationSupport = new ValidationSupport();
        validationSupport.registerValidator(firstName, Validator.createEmptyValidator("First name is required"));
        validationSupport.registerValidator(lastName, Validator.createEmptyValidator("Last name is required"));
        validationSupport.registerValidator(idNumber, Validator.createEmptyValidator("Id number is required"));
        validationSupport.registerValidator(phoneNumber, Validator.createEmptyValidator("Phone number is required"));

        //setup notification pane
        notificationPane.setContent(holder);
        notificationPane.showFromTopProperty();
        notificationPane.getStyleClass().add("dark");
        notificationPane.setCloseButtonVisible(true);

        //spinner visible when loading
        addMember.setOnAction(event -> {
            //showing progress icon
            addMember.setDisable(true);
            String fileLocation = myPath + "/loading.gif";
            File file = new File(fileLocation);

            String fName = firstName.getText().trim();
            String mName = middleName.getText().trim();
            String lName = lastName.getText().trim();
            String idNo = idNumber.getText().trim();
            String phoneNo = phoneNumber.getText().trim();
            String email = emailAddress.getText().trim();
            String pin = kraPin.getText().trim();
            LocalDate dob = dateOfBirth.getValue();
            // With no date picked, dob is null, atStartOfDay throws a NullPointerException, and
            // the current date is used instead.
            Date date;
            try {
                date = Date.from(dob.atStartOfDay(ZoneId.systemDefault()).toInstant());
            } catch (NullPointerException t) {
                date = new Date();
            }

            boolean error = false;
            String message = "";

            try {
                // The loading GIF from the working directory is shown in the notification pane as
                // a 30 by 30 graphic while the request is made.
                Image image2 = new Image(file.toURI().toString());
                ImageView image = new ImageView(image2);
                image.setFitHeight(30.0);
                image.setFitWidth(30.0);
                notificationPane.setGraphic(image);
                notificationPane.setText("Adding member. Please wait...");
                notificationPane.show();

                // updateLastUsed is called with this number only after the server reports success.
                NumberSeries nb = new NumberSeries(1, getUser());
                String memberNumber = nb.getNextNumber();

                // Config.convertFileToJson returns the bytes for the file at imagePath, which are
                // Base64-encoded and turned into a UTF-8 string for the photo parameter.
                ByteArrayOutputStream ba = Config.convertFileToJson(imagePath);
                String photoJson = StringUtils.newStringUtf8(Base64.encodeBase64(ba.toByteArray()));

                Map<String, Object> params = new LinkedHashMap<>();
                params.put("memberNumber", memberNumber);
                params.put("fName", fName);
                params.put("mName", mName);
                params.put("lName", lName);
                params.put("idNo", idNo);
                params.put("phoneNo", phoneNo);
                params.put("email", email);
                params.put("pin", pin);
                // The Date is converted back to a LocalDate in the system zone before formatting,
                // so a picked date comes out as picked and a missing one comes out as today.
                params.put("dob", Config.localDateToString(date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate()));
                params.put("photo", photoJson);

                Gson g = new Gson();
                String response = Config.loadDataFromPhp("mastercreate?type=member", params, getUser());
                JsonResponses myResponse = g.fromJson(response, JsonResponses.class);

                if (myResponse.isStatus()) {
                    notificationPane.setText(myResponse.getMessage());
                    notificationPane.setGraphic(Config.getCheckIcon());
                    nb.updateLastUsed(memberNumber);
                    // clear resets the text fields and the date but not profilePhoto or imagePath,
                    // so the next entry is sent with the same photo unless it is changed.
                    clear();//clearing fields for the next entry
                } else {
                    notificationPane.setText(myResponse.getMessage());
                    FontAwesomeIconView icon = new FontAwesomeIconView(FontAwesomeIcon.TIMES);
                    icon.setStyle("-fx-fill: #d32f2f;");
                    icon.setSize("24.0");
                    notificationPane.setGraphic(icon);
                }
                // The button is enabled again on both response branches, and the catch below does
                // the same.
                addMember.setDisable(false);
            } catch (Exception t) {
                notificationPane.setText("We encountered an error while processing your request. "
                        + "Please try again later");
                FontAwesomeIconView icon = new FontAwesomeIconView(FontAwesomeIcon.BAN);
                icon.setStyle("-fx-fill: #d32f2f;");
                icon.setSize("24.0");
                notificationPane.setGraphic(icon);

                addMember.setDisable(false);
            }
        });

    }

    //function for clearing fields..........................
    public void clear() {
        firstName.setText("");
        middleName.setText("");
        lastName.setText("");
        idNumber.setText("");
        phoneNumber.setText("");
        emailAddress.setText("");
        dateOfBirth.setValue(null);
        kraPin.setText("");
    }

    //function for setting selected photo to profilePhoto ImageView......................
    private void openFile(File file) {
        // imagePath changes only after the Image is built and shown, so if building it throws,
        // both the displayed photo and the path keep their previous values.
        try {
            Image image = new Image(file.toURI().toString());
            profilePhoto.setImage(image);
            imagePath = file.getPath();
        } catch (Exception e) {
            //keep the current photo if the image cannot be loaded
        }
    }
}
