/*
 * Shows an existing customer in a form, checks the user's edits and sends them to a remote
 * endpoint, or deletes the customer. setCustomer fills the controls and decodes the stored photo
 * into a temporary file so that imagePath points at it. initialize loads the posting groups later
 * on the FX thread, points imagePath at a default image, and wires the image context menu, the
 * field decorations and the save and delete buttons. Saving reads the controls and imagePath
 * rather than the stored Customer object, posts an ordered map through Config.loadDataFromPhp with
 * the current user, and closes the window when the response status is true.
 */
package controllers;

import classes.Config;
import classes.Customer;
import classes.JsonResponses;
import classes.PostingGroup;
import classes.User;

import com.google.gson.Gson;
import com.jfoenix.controls.JFXButton;

import java.awt.Desktop;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URL;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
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

public class EditCustomerController implements Initializable {

    /**
     * User passed to every remote call in this controller: the posting-group load, the save and
     * the delete.
     */
    private User user;

    /**
     * Only stored here; the save handler builds its request from the controls, not from this
     * object.
     */
    private Customer customer;

    @FXML
    private AnchorPane holder;

    @FXML
    private ImageView customerImage;

    @FXML
    private TextField customerName;

    /**
     * Its text is the key sent as customerNo on save and the number passed to deleteCustomer.
     */
    @FXML
    Label customerNumber;

    @FXML
    private TextField idNo;

    @FXML
    private TextField kraPin;

    /**
     * Items are filled asynchronously by the runnable queued in initialize.
     */
    @FXML
    ComboBox<PostingGroup> customerPostingGroup;

    @FXML
    private DatePicker dob;

    @FXML
    private TextField phoneNumber;

    @FXML
    private TextField email;

    @FXML
    private TextField contactName;

    @FXML
    private TextField contactJob;

    @FXML
    private TextField contactPhone;

    @FXML
    private TextField contactEmail;

    @FXML
    private JFXButton addCustomer;

    @FXML
    private JFXButton clear;

    @FXML
    private NotificationPane notificationPane;


    @FXML
    private JFXButton deleteCustomer;

    @FXML
    private JFXButton customerStatement;

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public Customer getCustomer() {
        return customer;
    }

    /**
     * Each control is filled in its own try block, so a failing getter or control leaves the rest
     * filled and the error is dropped. If customer is null, every block throws and the controls
     * keep their previous contents.
     */
    public void setCustomer(Customer customer) {
        this.customer = customer;
        try {
            customerName.setText(customer.getCustomerName());
        } catch (Exception t){

        }
        try {
            kraPin.setText(customer.getKraPin());
        } catch (Exception t){

        }
        try {
            idNo.setText(customer.getCustomerId());
        } catch (Exception t){

        }
        try {
            customerNumber.setText(customer.getCustomerNumber());
        } catch (Exception t){

        }
        try {
            phoneNumber.setText(customer.getCustomerPhone());
        } catch (Exception t){

        }
        try {
            contactName.setText(customer.getContactPersonName());
        } catch (Exception t){

        }
        try {
            contactPhone.setText(customer.getContactPersonPhone());
        } catch (Exception t){

        }
        try {
            contactEmail.setText(customer.getContactPersonEmail());
        } catch (Exception t){

        }
        try {
            contactJob.setText(customer.getContactPersonJobPosition());
        } catch (Exception t){

        }
        try {
            email.setText(customer.getCustomerEmail());
        } catch (Exception t){

        }
        try {
            customerPostingGroup.setValue(customer.getCustomerPostingGroup());
        } catch (Exception t){

        }

        //Date of birth
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");
        // The stored date must match yyyy-MM-dd, for example "1990-05-17" becomes LocalDate
        // 1990-05-17. A null or differently formatted value throws here and the picker keeps its
        // previous value.
        try{
            LocalDate localDate = LocalDate.parse(customer.getDateOfBirth(), formatter);
            dob.setValue(localDate);
        }catch(Exception t){


        }
        // The stored photo is shown and is what a save sends back unless another one is chosen.
        try{
            // The MIME decoder accepts line breaks inside the Base64 text. The temporary file is
            // removed when the JVM exits. If decoding or loading fails, imagePath keeps the
            // default set in initialize.
            File photo = File.createTempFile("customer", ".img");
            photo.deleteOnExit();
            java.nio.file.Files.write(photo.toPath(), java.util.Base64.getMimeDecoder().decode(customer.getImage()));
            customerImage.setImage(new Image(photo.toURI().toString()));
            imagePath = photo.getPath();
        }catch(Exception t){

        }
    }

    /**
     * Path of the image that is sent on save. initialize sets it to the default, setCustomer to a
     * copy of the stored photo, and openFile replaces it only after an image loads.
     */
    String imagePath = "";
    private Desktop desktop = Desktop.getDesktop();

    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        //set up customer posting groups
        Platform.runLater(() -> {
            // getUser() is read when this runnable runs, not when initialize runs, so setUser must
            // have been called before the FX thread reaches it.
            customerPostingGroup.setItems(
                    new PostingGroup().getAllPostingGroups(1, getUser()));
        });

        //set the default customer image
        String path = System.getProperty("user.dir");
        // Backslashes become forward slashes, so a working directory of C:\app gives the default
        // image path C:/app/holder.png.
        path = path.replace("\\", "/");
        imagePath = path + "/holder.png";
        // Final copy of the reassigned path, so the reset lambda below can capture it.
        final String myPath = path;

        ContextMenu imageOptions = new ContextMenu();
        MenuItem upload = new MenuItem("Upload");
        upload.setOnAction(e -> {
            FileChooser chooser = new FileChooser();
            chooser.setTitle("Select Item Picture");
            chooser.getExtensionFilters().addAll(
                    new FileChooser.ExtensionFilter("All Images", "*.jpg", "*.png"),
                    new FileChooser.ExtensionFilter("JPG", "*.jpg"),
                    new FileChooser.ExtensionFilter("PNG", "*.png")
            );
            // Returns null when the dialog is cancelled, and then the image and imagePath stay as
            // they were.
            File file = chooser.showOpenDialog(new Stage());
            if (file != null) {
                openFile(file);
            }
        });

        MenuItem reset = new MenuItem("Reset to Default");
        reset.setOnAction(e -> {
            // Reloads holder.png from the working directory through openFile. If that file is
            // missing, nothing changes.
            String fileLocation = myPath + "/holder.png";
            File imgFile = new File(fileLocation);
            openFile(imgFile);
        });

        imageOptions.getItems().addAll(upload, reset);

        //when the user is trying to set the customer image
        customerImage.setOnContextMenuRequested(new EventHandler<ContextMenuEvent>() {
            @Override
            public void handle(ContextMenuEvent event) {
                // Opens the menu at the screen position of the right-click.
                imageOptions.show(customerImage, event.getScreenX(), event.getScreenY());
            }
        });

        //set up validation

        ValidationSupport validationSupport = new ValidationSupport();
        // These registrations only decorate the fields. The save handler below applies its own,
        // stricter length checks and never consults validationSupport.
        validationSupport.registerValidator(
                customerName, Validator.createEmptyValidator("Customer name is required"));
        validationSupport.registerValidator(
                phoneNumber, Validator.createEmptyValidator("Phone Number is required"));
        validationSupport.registerValidator(
                idNo, Validator.createEmptyValidator("Id number/Company Reg is required"));

        //set up notifications
        notificationPane.setContent(holder);
        notificationPane.showFromTopProperty();
        notificationPane.getStyleClass().add(NotificationPane.STYLE_CLASS_DARK);
        notificationPane.setCloseButtonVisible(true);

        // All failed checks are collected into one message, one per line. For example, the name
        // "Bob" and the phone "07123" produce two lines and nothing is sent.
        addCustomer.setOnAction(e->{

            //get details
            String tCustName = customerName.getText().trim();
            String tIdNo = idNo.getText().trim();
            String tPhone = phoneNumber.getText().trim();

            boolean error = false;
            int postingGroupCode = 0;
            String message = "";

            // Lengths are counted after trimming: at least 4 for the name and the ID, and at least
            // 10 for the phone. Inner spaces count, so "0712 345 678" (12 characters) passes.
            if (tCustName.length() < 4) {
                error = true;
                message = "Please enter the customer name. It's a minimum of 4 characters";
            }

            // With no selection, pg is null and getCode throws. That lands in the same catch as a
            // code below 1.
            try {
                PostingGroup pg = customerPostingGroup.getValue();
                postingGroupCode = pg.getCode();
                if (postingGroupCode < 1) {
                    throw new Exception();
                }
            } catch (Exception t) {
                error = true;
                // A newline is added only when an earlier check has already written a message.
                message += message.length() > 0 ? "\n" : "";
                message += "Please select the customer posting group";
            }

            if (tIdNo.length() < 4) {
                error = true;
                message += message.length() > 0 ? "\n" : "";
                message += "Please enter a valid customer reg No/Id No";
            }

            if (tPhone.length() < 10) {
                error = true;
                message += message.length() > 0 ? "\n" : "";
                message += "Please enter a valid customer phone number";
            }


            if (error) {
                notificationPane.setText(message);
                notificationPane.setGraphic(Config.getTimesIcon());
                notificationPane.show();
            } else {

                //now we have everything. Try to save the customer
                Map<String, Object> params = new LinkedHashMap<>();
                // If the label text is null, trim throws and the customer number is sent as an
                // empty string.
                String tCustomerNumber = "";
                try{
                    tCustomerNumber = customerNumber.getText().trim();

                }catch(Exception t){

                }
                //convert image to byte array
                ByteArrayOutputStream ba = Config.convertFileToJson(imagePath);
                // convertFileToJson returns the image bytes for imagePath. They are Base64-encoded
                // in a single unchunked line and turned into a UTF-8 string.
                String photoJson = StringUtils.newStringUtf8(Base64.encodeBase64(ba.toByteArray()));

                //create customer model && try to create the customer
                params.put("customerNo", tCustomerNumber);
                params.put("customerName", tCustName);
                params.put("idNo", tIdNo);
                params.put("kraPin", kraPin.getText().trim());
                // Put as the LocalDate itself, or null when no date is picked, unlike the string
                // values around it.
                params.put("dateOfBirth", dob.getValue());
                params.put("phoneNo", tPhone);
                params.put("email", email.getText().trim());
                params.put("contactName", contactName.getText().trim());
                params.put("jobPosition", contactJob.getText().trim());
                params.put("contactPhone", contactPhone.getText().trim());
                params.put("contactEmail", contactEmail.getText().trim());
                // Always at least 1 here, because the posting-group check above rejects anything
                // lower.
                params.put("postingGroup", postingGroupCode);
                params.put("contactPhoto", photoJson);


                try {
                    String response = Config.loadDataFromPhp("mastercreate?type=customer",
                            params, getUser());

                    Gson g = new Gson();

                    // A null or non-JSON response leaves jr null or makes parsing throw. Either
                    // way the catch below shows the generic message with the ban icon.
                    JsonResponses jr = g.fromJson(response, JsonResponses.class);

                    if (jr.isStatus()) {

                        // The window is taken from the button's scene and closed only when the
                        // status is true.
                        Stage stage = (Stage) addCustomer.getScene().getWindow();
                        stage.close();
                    } else {
                        notificationPane.setText(jr.getMessage());
                        notificationPane.setGraphic(Config.getTimesIcon());
                        notificationPane.show();
                    }

                } catch (Exception t) {
                    notificationPane.setText("We experienced an error while adding the customer. Please try again later");
                    notificationPane.setGraphic(Config.getBanIcon());
                    notificationPane.show();
                }

            }
        });

        // Deletes by the number shown in the label, with no confirmation step. On failure, the
        // icon is chosen by the response's own status.
        deleteCustomer.setOnAction(e->{
            String tCustNo = customerNumber.getText().trim();
            JsonResponses jr = new Customer().deleteCustomer(tCustNo, getUser());
            if(jr.isStatus()){

                Stage stage = (Stage) deleteCustomer.getScene().getWindow();
                stage.close();

            } else {
                notificationPane.setText(jr.getMessage());
                notificationPane.setGraphic(jr.getIconFromStatus());
                notificationPane.show();
            }
        });





    }

    /**
     * Image(String) loads synchronously, so isError is already known here. The displayed image and
     * imagePath change together, and only after a successful load, so what is saved always matches
     * what is shown.
     */
    private void openFile(File file) {
        try {
            Image image = new Image(file.toURI().toString());
            if (image.isError()) {
                throw new Exception();
            }
            customerImage.setImage(image);
            imagePath = file.getPath();
        } catch (Exception t){

        }
    }
}
