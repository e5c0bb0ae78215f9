/*
 * Drives a customer card form that creates a new customer or edits an existing one through
 * Config.loadDataFromPhp requests. setUser fills the gender, posting group, region and sales rep
 * lists and stores the user that the save and photo requests run as, so it has to be called before
 * either is used. setCustomer copies an existing customer into the fields, and initialize wires
 * the reset button, the photo context menu, the field validators and the save handler. Each save
 * checks whether the customer number label is empty: if it is, the customer is new and gets the
 * next number in the series; if not, the existing record is updated. Photos go two ways: a new
 * customer's photo path is kept in imagePath and sent with the create, while an existing
 * customer's photo is uploaded as soon as it is chosen.
 */
package controllers;

import classes.Config;
import classes.Customer;
import classes.JsonResponses;
import classes.NumberSeries;
import classes.PostingGroup;
import classes.Region;
import classes.User;
import classes.Vendor;

import com.google.gson.Gson;
import com.jfoenix.controls.JFXButton;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URL;
import java.time.LocalDate;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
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


public class CustomerCardController implements Initializable {

    /**
     * Set only by setCustomer; the save handler never reads it and decides create versus update
     * from the customerNo label instead.
     */
    private Customer customer;
    /**
     * Passed to every lookup, number series and server call, so it must be set before the user
     * saves or changes the photo.
     */
    private User user;
    /**
     * Path of the photo file that gets encoded into a create request; initialize sets it to
     * holder.png in the working directory, and openFile replaces it when a new customer picks a
     * file.
     */
    String imagePath = "";
    @FXML
    private VBox root;
    @FXML
    private NotificationPane notificationPane;
    @FXML
    private TabPane holder;
    @FXML
    private Label customerNoLabel;
    @FXML
    private Label customerNo;
    @FXML
    private TextField firstName;
    @FXML
    private TextField middleName;
    @FXML
    private TextField lastName;
    @FXML
    private TextField idNumber;
    @FXML
    private TextField phoneNumber;
    @FXML
    private TextField emailAddress;
    @FXML
    private ComboBox<String> gender;
    @FXML
    private ComboBox<PostingGroup> postingGroup;
    @FXML
    private TextField kraPin;
    @FXML
    private DatePicker dateOfBirth;
    @FXML
    private ImageView profilePhoto;
    @FXML
    private JFXButton addCustomer;
    @FXML
    private JFXButton reset;
    @FXML
    private Tab generalDetailsTab;
    @FXML
    private ComboBox<Region> region;
    @FXML
    private ComboBox<Vendor> salesRep;

    /**
     * @return the customer
     */
    public Customer getCustomer() {
        return customer;
    }

    /**
     * @param customer the customer to set
     */
    public void setCustomer(Customer customer) {
        // The FXML fields must already be injected, because this writes straight into the
        // controls.
        this.customer = customer;
        this.customerNo.setText(customer.getCustomerNumber());
        this.firstName.setText(customer.getFirstName());
        this.middleName.setText(customer.getMiddleName());
        this.lastName.setText(customer.getLastName());
        this.idNumber.setText(customer.getCustomerId());
        this.phoneNumber.setText(customer.getCustomerPhone());
        this.emailAddress.setText(customer.getCustomerEmail());
        this.kraPin.setText(customer.getKraPin());
        this.postingGroup.setValue(customer.getCustomerPostingGroup());
        this.gender.setValue(customer.getGender());
        // Each optional value is set in its own try block, so a failure in one, such as an
        // unparseable date, leaves only that control unchanged and the rest still load.
        try {
            this.region.setValue(customer.getRegion());
        } catch (Exception t) {

        }
        try {
            this.salesRep.setValue(customer.getSalesRep());
        } catch (Exception t) {

        }
        try {
            this.dateOfBirth.setValue(Config.stringToLocalDate(customer.getDateOfBirth()));
        } catch (Exception t) {

        }
        // The MIME decoder accepts Base64 with or without line breaks; if the stored image is
        // missing or cannot be decoded, the photo currently shown stays in place.
        try {
            java.util.Base64.Decoder decoder = java.util.Base64.getMimeDecoder();
            byte[] imageByte = decoder.decode(customer.getImage());
            ByteArrayInputStream bis = new ByteArrayInputStream(imageByte);
            Image image = new Image(bis);
            this.profilePhoto.setImage(image);
            bis.close();
        } catch (Exception t) {

        }
        // Only changes the button text; the save handler picks create or update from the
        // customerNo label, which was filled above.
        this.addCustomer.setText("Save Changes");

    }

    /**
     * @return the user
     */
    public User getUser() {
        return user;
    }

    /**
     * @param user the user to set
     */
    public void setUser(User user) {
        this.user = user;
        // Each call replaces the whole item list, so calling setUser again reloads the lists from
        // the new user's data.
        this.gender.setItems(new Config().getEnumText("customers", "gender", user));
        this.postingGroup.setItems(new PostingGroup().getAllPostingGroups(1, user));
        this.region.setItems(new Region().getAllRegions(user));
        this.salesRep.setItems(new Vendor().getAllVendors("Sales Rep", user));
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // Backslashes become forward slashes, so a working directory like C:\app gives the default
        // photo path C:/app/holder.png.
        String path = System.getProperty("user.dir");
        path = path.replace("\\", "/");
        imagePath = path + "/" + "holder.png";
        // Here reset is still the button field; the local MenuItem named reset declared below
        // hides the field for the rest of this method.
        reset.setOnAction(event -> {
            clear();
        });
        ContextMenu imageOptions = new ContextMenu();
        MenuItem upload = new MenuItem("Upload");
        upload.setOnAction(event -> {
            FileChooser chooser = new FileChooser();
            chooser.setTitle("Select Item Picture");
            chooser.getExtensionFilters().addAll(
                    new FileChooser.ExtensionFilter("All Images", "*.jpg", "*.png"),
                    new FileChooser.ExtensionFilter("JPG", "*.jpg"),
                    new FileChooser.ExtensionFilter("PNG", "*.png")
            );
            // Returns null when the dialog is cancelled, so nothing changes in that case.
            File file = chooser.showOpenDialog(new Stage());
            if (file != null) {
                openFile(file);
            }
        });
        MenuItem reset = new MenuItem("Reset to Default");
        // The lambda needs an effectively final copy because path is reassigned above.
        String myPath = path;
        // Runs holder.png through the same openFile path as an upload, so for an existing customer
        // the placeholder is sent to the server right away.
        reset.setOnAction(event -> {
            String fileLocation = myPath + "/holder.png";
            File imgFile = new File(fileLocation);
            openFile(imgFile);
        });
        imageOptions.getItems().addAll(upload, reset);
        profilePhoto.setOnContextMenuRequested(new EventHandler<ContextMenuEvent>() {
            @Override
            public void handle(ContextMenuEvent event) {
                // Shows the menu at the screen position of the right-click on the photo.
                imageOptions.show(profilePhoto, event.getScreenX(), event.getScreenY());
            }
        });
        // These validators only mark empty fields in the UI; the save handler runs its own check
        // through checkRequiredFields.
        ValidationSupport validationSupport = new ValidationSupport();
        validationSupport.registerValidator(firstName, Validator.createEmptyValidator("First name is required"));
        validationSupport.registerValidator(lastName, Validator.createEmptyValidator("Last name is required"));
        validationSupport.registerValidator(idNumber, Validator.createEmptyValidator("Id number is required"));
        validationSupport.registerValidator(phoneNumber, Validator.createEmptyValidator("Phone number is required"));
        validationSupport.registerValidator(kraPin, Validator.createEmptyValidator("KRA PIN is required"));
        // Later code uses the pane that setUpNotificationPane returns, not the one FXML injected.
        notificationPane = new Config().setUpNotificationPane(notificationPane, holder);
        addCustomer.setOnAction(event -> {
            // Disabled to stop a second submit while the request runs; every branch below turns it
            // back on.
            addCustomer.setDisable(true);
            int regionCode = 0;
            String fName, mName, lName, idNo, phoneNo, email, pin, date, tGender, tPostingGroup, tSalesRep;
            // clear() sets the text to null, so getText().trim() throws there; each read falls
            // back to an empty string, or to 0 for the region.
            try {
                fName = firstName.getText().trim();
            } catch (Exception u) {
                fName = "";
            }
            try {
                mName = middleName.getText().trim();
            } catch (Exception y) {
                mName = "";
            }
            try {
                lName = lastName.getText().trim();
            } catch (Exception y) {
                lName = "";
            }
            try {
                idNo = idNumber.getText().trim();
            } catch (Exception y) {
                idNo = "";
            }
            try {
                phoneNo = phoneNumber.getText().trim();
            } catch (Exception y) {
                phoneNo = "";
            }
            try {
                email = emailAddress.getText().trim();
            } catch (Exception y) {
                email = "";
            }
            try {
                pin = kraPin.getText().trim();
            } catch (Exception y) {
                pin = "";
            }
            try {
                tGender = gender.getValue().trim();
            } catch (Exception y) {
                tGender = "";
            }
            try {
                // Adding "" turns the posting group code into a string; when nothing is selected
                // the value is "", which the required-field check catches.
                tPostingGroup = postingGroup.getValue().getCode() + "";
            } catch (Exception y) {
                tPostingGroup = "";
            }
            try {
                tSalesRep = salesRep.getValue().getVendorNumber();
            } catch (Exception y) {
                tSalesRep = "";
            }
            try {
                regionCode = region.getValue().getId();
            } catch (Exception y) {
                regionCode = 0;
            }
            try {
                LocalDate dob = dateOfBirth.getValue();;
                date = Config.localDateToString(dob);
            } catch (Exception t) {
                date = "";
            }

            // These three lists match by position: field i, header i and lengths[i] describe the
            // same input, so any change to one must be made in all three in the same order.
            ObservableList<String> requiredFields = FXCollections.observableArrayList(
                    fName, lName, idNo, phoneNo, pin, tPostingGroup
            );
            ObservableList<String> requiredHeaders = FXCollections.observableArrayList(
                    "First Name", "Last Name", "Id No", "Phone No", "KRA PIN", "Customer Posting Group"
            );
            int[] lengths = {4, 4, 0, 0, 0, 1};

            JsonResponses jr = new Config().checkRequiredFields(requiredFields, requiredHeaders, lengths);
            // A true status here means the check found a problem, so the save goes ahead only when
            // it is false; otherwise the check's message is shown with the times icon.
            if (!jr.isStatus()) {
                try {
                    notificationPane.setGraphic(new ProgressIndicator());
                    notificationPane.setText("Adding Customer. Please wait...");
                    notificationPane.show();
                    String customerNumber = "";
                    boolean newCustomer = false;
                    // A number is drawn from the series only for a new customer, and
                    // updateLastUsed runs only after a successful create, so a failed create does
                    // not use up a number.
                    NumberSeries nb = new NumberSeries(6, getUser());
                    // an empty customer number means a new customer taking the next number in the series
                    try {
                        // For example, an empty label throws, which sets newCustomer and takes
                        // nb.getNextNumber(); a label that already shows a number reuses it and
                        // leads to masterupdate.
                        if (customerNo.getText().trim().length() < 1) {
                            throw new Exception();
                        }
                        customerNumber = customerNo.getText().trim();
                    } catch (Exception u) {
                        newCustomer = true;
                        customerNumber = nb.getNextNumber();
                    }
                    // The file at imagePath is read and Base64-encoded on every save, but the
                    // result goes into params only on create.
                    ByteArrayOutputStream ba = Config.convertFileToJson(imagePath);
                    String photoJson = StringUtils.newStringUtf8(Base64.encodeBase64(ba.toByteArray()));
                    // LinkedHashMap keeps the parameters in the order they are put in; the sales
                    // rep's vendor number is sent under the key accountNo.
                    Map<String, Object> params = new LinkedHashMap<>();
                    params.put("customerNo", customerNumber);
                    params.put("fName", fName);
                    params.put("mName", mName);
                    params.put("lName", lName);
                    params.put("idNo", idNo);
                    params.put("phoneNo", phoneNo);
                    params.put("email", email);
                    params.put("kraPin", pin);
                    params.put("dateOfBirth", date);
                    params.put("gender", tGender);
                    params.put("postingGroup", tPostingGroup);
                    params.put("accountNo", tSalesRep);
                    params.put("region", regionCode);

                    Gson g = new Gson();
                    String response = null;
                    String url = "mastercreate?type=customer";
                    // the photo is only sent on create; existing customers update it separately
                    if (newCustomer == false) {
                        url = "masterupdate?type=customer";
                    } else {
                        params.put("photo", photoJson);
                    }
                    // Gson returns null for a null response, so the getMessage call that follows
                    // then throws and the catch below handles it.
                    response = Config.loadDataFromPhp(url, params, getUser());
                    System.out.println(response);
                    JsonResponses myResponse = g.fromJson(response, JsonResponses.class
                    );
                    notificationPane.setText(myResponse.getMessage());
                    notificationPane.setGraphic(myResponse.getIconFromStatus());
                    notificationPane.show();
                    // After a successful create the number is written into the label, so the next
                    // save on this form becomes an update.
                    if (myResponse.isStatus() && newCustomer) {
                        nb.updateLastUsed(customerNumber);
                        customerNo.setText(customerNumber);
                    }
                    addCustomer.setDisable(false);

                } catch (Exception t) {
                    notificationPane.setText("We encountered an error while processing your request. Please try again later");
                    notificationPane.setGraphic(Config.getBanIcon());
                    addCustomer.setDisable(false);
                }
            } else {
                // Validation failure: the button is enabled again and the check's message is
                // shown, and no request is sent.
                addCustomer.setDisable(false);
                notificationPane.setText(jr.getMessage());
                notificationPane.setGraphic(Config.getTimesIcon());
                notificationPane.show();
            }
        });
    }

    /**
     * Resets only the text fields and the date picker; the combo boxes, photo, imagePath and
     * customerNo label stay as they are, so a loaded customer stays in update mode.
     */
    public void clear() {
        firstName.setText(null);
        middleName.setText(null);
        lastName.setText(null);
        idNumber.setText(null);
        phoneNumber.setText(null);
        emailAddress.setText(null);
        dateOfBirth.setValue(null);
        kraPin.setText(null);

    }

    /**
     * Decides new versus existing in the same way as the save handler, from whether the customerNo
     * label is empty after trimming.
     */
    private void openFile(File file) {
        boolean newCustomer = false;

        String tCustomerNo = "";
        try {
            tCustomerNo = customerNo.getText().trim();
            if (tCustomerNo.length() <= 0) {
                throw new Exception();
            }
            newCustomer = false;
        } catch (Exception y) {
            newCustomer = true;
        }
        // For a new customer the image is only previewed, and its path is kept so the next create
        // sends it.
        if (newCustomer) {
            try {
                Image image = new Image(file.toURI().toString());
                profilePhoto.setImage(image);
                imagePath = file.getPath();
            } catch (Exception t) {

            }
        } else {
            try {
                // Built before the upload but put into profilePhoto only after a response has been
                // parsed; an exception before that leaves the old photo.
                Image image = new Image(file.toURI().toString());
                try {

                    // A second copy of the chosen image, shrunk to 30 by 30, serves as the pane's
                    // graphic while the upload runs.
                    Image image2 = new Image(file.toURI().toString());
                    ImageView loader = new ImageView(image2);
                    loader.setFitHeight(30);
                    loader.setFitWidth(30);
                    notificationPane.setGraphic(loader);
                    notificationPane.getStyleClass().add("dark");
                    notificationPane.setText("Updating Customer photo. Please wait...");
                    notificationPane.show();
                    // Encoded from the chosen file directly, not from imagePath, and sent under
                    // the key customerNumber instead of the customerNo key the save handler uses.
                    ByteArrayOutputStream ba = Config.convertFileToJson(file.getPath());
                    String photoJson = StringUtils.newStringUtf8(Base64.encodeBase64(ba.toByteArray()));
                    Map<String, Object> params = new LinkedHashMap<>();
                    params.put("customerNumber", tCustomerNo);
                    params.put("photo", photoJson);

                    Gson g = new Gson();
                    String response = null;
                    response = Config.loadDataFromPhp("masterupdate?type=customerprofilephoto", params, getUser());

                    JsonResponses myResponse = g.fromJson(response, JsonResponses.class
                    );
                    // The success and failure branches show the server's message in the same way
                    // and differ only in the icon.
                    if (myResponse.isStatus()) {
                        notificationPane.setText(myResponse.getMessage());
                        notificationPane.setGraphic(Config.getCheckIcon());
                    } else {
                        notificationPane.setText(myResponse.getMessage());
                        notificationPane.setGraphic(Config.getTimesIcon());
                    }

                    addCustomer.setDisable(false);
                    // The new photo is shown whether the server reported success or failure, as
                    // long as the response could be parsed.
                    profilePhoto.setImage(image);
                } catch (Exception t) {
                    t.printStackTrace();
                    notificationPane.setText("We encountered an error while processing your request. Please try again later");
                    notificationPane.setGraphic(Config.getBanIcon());
                    addCustomer.setDisable(false);
                }
            } catch (Exception t) {

            }
        }
    }

}
