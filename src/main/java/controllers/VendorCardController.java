/*
 * JavaFX controller for a card form that creates or edits a vendor record of type investor, sales
 * rep or general vendor, including an optional profile photo. The caller injects state after FXML
 * loading: setUser fills the dropdowns and supplies the user for server calls, setVendorType
 * relabels the form and picks the number series, and setVendor optionally loads an existing
 * record. The save button reads the fields, checks the required ones and posts to a create or an
 * update endpoint. The choice rests on whether the number label is empty, and the same test in
 * openFile decides whether a picked photo is kept for a later create or uploaded at once.
 */
package controllers;

import classes.Config;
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


public class VendorCardController implements Initializable {

    /**
     * Number series used to draw a new vendor number; setVendorType sets it to 51, 52 or 10, and
     * it stays 0 if the type matches none of them.
     */
    private int numberSeriesCode;
    private Vendor vendor;
    private User user;
    private String vendorType;
    /**
     * Path of the image sent as the photo on create; initialize points it at holder.png in the
     * working directory and openFile replaces it when a new vendor picks a file.
     */
    String imagePath = "";
    @FXML
    private VBox root;

    @FXML
    private NotificationPane notificationPane;

    @FXML
    private TabPane holder;

    @FXML
    private Label vendorNoLabel;
    @FXML
    private Label investorNo;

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
    private TextField bankName;

    @FXML
    private TextField bankBranch;

    @FXML
    private TextField branchCode;

    @FXML
    private TextField bankAccountNo;

    @FXML
    private JFXButton addVendor;

    @FXML
    private JFXButton reset;

    @FXML
    private Tab generalDetailsTab;

    @FXML
    private ComboBox<Region> region;

    public int getNumberSeriesCode() {
        return numberSeriesCode;
    }

    public void setNumberSeriesCode(int numberSeriesCode) {
        this.numberSeriesCode = numberSeriesCode;
    }

    public Vendor getVendor() {
        return vendor;
    }

    /**
     * Fills every field from the record; a non-empty vendor number in investorNo makes later saves
     * and photo picks take the update path. Throws on a null vendor before any field is set.
     */
    public void setVendor(Vendor vendor) {
        this.vendor = vendor;
        investorNo.setText(vendor.getVendorNumber());
        firstName.setText(vendor.getFirstName());
        middleName.setText(vendor.getMiddleName());
        lastName.setText(vendor.getLastName());
        idNumber.setText(vendor.getVendorId());
        phoneNumber.setText(vendor.getVendorPhone());
        emailAddress.setText(vendor.getVendorEmail());
        kraPin.setText(vendor.getKraPin());
        bankName.setText(vendor.getBankName());
        bankBranch.setText(vendor.getBankBranch());
        branchCode.setText(vendor.getBranchCode());
        bankAccountNo.setText(vendor.getBankAccountNo());
        postingGroup.setValue(vendor.getVendorPostingGroup());
        gender.setValue(vendor.getGender());
        // Region, date of birth and photo each sit in their own try so a bad or missing value
        // leaves that control empty without stopping the others.
        try{
            region.setValue(vendor.getRegion());
        } catch (Exception e){}

        try {
            dateOfBirth.setValue(Config.stringToLocalDate(vendor.getDateOfBirth()));
        } catch (Exception e) {
        }
        try {
            // The MIME decoder ignores line breaks inside the stored Base64 text; a null or
            // malformed value throws and the previous photo stays.
            java.util.Base64.Decoder decoder = java.util.Base64.getMimeDecoder();
            byte[] imageByte = decoder.decode(vendor.getVendorImage());
            ByteArrayInputStream bis = new ByteArrayInputStream(imageByte);
            Image image = new Image(bis);
            profilePhoto.setImage(image);
            bis.close();
        } catch (Exception e) {
        }

        // setVendorType also sets this button's text, so calling it after setVendor overwrites
        // "Save Changes".
        addVendor.setText("Save Changes");
    }

    public User getUser() {
        return user;
    }

    /**
     * Must run before saving, because the dropdowns, the number series and the server calls all
     * use this user; posting groups are requested with the argument 2.
     */
    public void setUser(User user) {
        this.user = user;
        //Now put some data into the dropdowns
        gender.setItems(new Config().getEnumText("vendors", "gender", user));
        postingGroup.setItems(new PostingGroup().getAllPostingGroups(2, user));
        region.setItems(new Region().getAllRegions(user));
    }

    public String getVendorType() {
        return vendorType;
    }

    /**
     * Matching ignores case; an unmatched type leaves labels and series code unchanged, and a null
     * type throws.
     */
    public void setVendorType(String vendorType) {
        this.vendorType = vendorType;

        if (vendorType.equalsIgnoreCase("Investor")) {
            addVendor.setText("Add Investor");
            generalDetailsTab.setText("Investor Details");
            vendorNoLabel.setText("Investor No:");
            setNumberSeriesCode(51);
        } else if (vendorType.equalsIgnoreCase("Sales Rep")) {
            addVendor.setText("Add Sales Rep");
            generalDetailsTab.setText("Sales Rep Details");
            vendorNoLabel.setText("Sales Rep No:");
            setNumberSeriesCode(52);
        } else if (vendorType.equalsIgnoreCase("General Vendor")) {
            addVendor.setText("Add Vendor");
            generalDetailsTab.setText("Vendor Details");
            vendorNoLabel.setText("Vendor No:");
            setNumberSeriesCode(10);
        }

    }

    public void initialize(URL location, ResourceBundle resources) {
        // Backslashes become forward slashes, so a working directory of C:\app gives the
        // placeholder path C:/app/holder.png.
        String path = System.getProperty("user.dir");
        path = path.replace("\\", "/");
        imagePath = path + "/holder.png";
        this.reset.setOnAction(e -> {
            clear();
        });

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

            // Returns null when the dialog is cancelled, in which case nothing changes.
            File file = chooser.showOpenDialog(new Stage());
            if (file != null) {
                openFile(file);
            }
        });
        MenuItem reset = new MenuItem("Reset to Default");
        // The lambda needs an effectively final copy, since path was reassigned above.
        String myPath = path;
        // Goes through openFile like an upload, so for an existing vendor the placeholder is sent
        // to the server as the new photo.
        reset.setOnAction(e -> {
            String fileLocation = myPath + "/holder.png";
            File imgFile = new File(fileLocation);
            openFile(imgFile);
        });
        imageOptions.getItems().addAll(upload, reset);
        profilePhoto.setOnContextMenuRequested(new EventHandler<ContextMenuEvent>() {
            @Override
            public void handle(ContextMenuEvent event) {
                imageOptions.show(profilePhoto, event.getScreenX(), event.getScreenY());
            }
        });

        // These validators only decorate the controls; the save handler is gated separately by
        // checkRequiredFields below.
        ValidationSupport validationSupport = new ValidationSupport();
        validationSupport.registerValidator(firstName, Validator.createEmptyValidator("First name is required"));
        validationSupport.registerValidator(lastName, Validator.createEmptyValidator("Last name is required"));
        validationSupport.registerValidator(postingGroup, Validator.createEmptyValidator(" required"));

        // Keeps the pane returned by setUpNotificationPane in place of the injected one, and every
        // later message goes to it.
        notificationPane = new Config().setUpNotificationPane(notificationPane, holder);

        addVendor.setOnAction(e -> {
            // Disabled for the duration of the request; each branch below re-enables it.
            addVendor.setDisable(true);

            int regionCode = 0;
            String fName = "";
            // Each read sits in a try so a null value yields an empty string; after clear() sets
            // the text to null, trim throws and fName stays "".
            try {
                fName = firstName.getText().trim();
            } catch (Exception u) {
            }
            String mName = "";
            try {
                mName = middleName.getText().trim();
            } catch (Exception y) {
            }
            String lName = "";
            try {
                lName = lastName.getText().trim();
            } catch (Exception y) {
            }
            String idNo = "";
            try {
                idNo = idNumber.getText().trim();
            } catch (Exception y) {
            }
            String phoneNo = "";
            try {
                phoneNo = phoneNumber.getText().trim();
            } catch (Exception y) {
            }
            String email = "";
            try {
                email = emailAddress.getText().trim();
            } catch (Exception y) {
            }
            String pin = "";
            try {
                pin = kraPin.getText().trim();
            } catch (Exception y) {
            }
            String tGender = "";
            try {
                tGender = (String) gender.getValue().trim();
            } catch (Exception y) {
            }
            String tPostingGroup = "";
            try {
                // The posting group is sent as its code as text; with no selection it stays "" and
                // fails the required check.
                tPostingGroup = ((PostingGroup) postingGroup.getValue()).getCode() + "";
            } catch (Exception y) {
            }
            String tBankName = "";
            try {
                tBankName = bankName.getText().trim();
            } catch (Exception y) {
            }
            String tBankBranch = "";
            try {
                tBankBranch = bankBranch.getText().trim();
            } catch (Exception y) {
            }
            String tBranchCode = "";
            try {
                tBranchCode = branchCode.getText().trim();
            } catch (Exception y) {
            }
            String tBankAccountNo = "";
            try {
                tBankAccountNo = bankAccountNo.getText().trim();
            } catch (Exception y) {
            }
            try{
                // No region selected sends 0.
                regionCode = ((Region)region.getValue()).getId();
            }catch (Exception y){
                regionCode = 0;
            }

            String date = "";
            try {
                LocalDate dob = dateOfBirth.getValue();
                // An empty date picker or a failed conversion sends an empty string for the date.
                date = Config.localDateToString(dob);
            } catch (Exception t) {
                date = "";
            }

            // Values, headers and the lengths array are paired by position, so all three must
            // change together.
            ObservableList<String> requiredFields = FXCollections.observableArrayList(fName, lName, phoneNo, tPostingGroup);
            ObservableList<String> requiredHeaders = FXCollections.observableArrayList("First Name", "Last Name", "Phone No", "Vendor Posting Group");

            int lengths[] = {4, 4, 0, 1};
            JsonResponses jr = new Config().checkRequiredFields(requiredFields, requiredHeaders, lengths);
            // A status of false from checkRequiredFields means every required field passed; true
            // carries the message shown in the else branch.
            if (!jr.isStatus()) {
                try {
                    notificationPane.setGraphic(new ProgressIndicator());
                    notificationPane.setText("Adding Vendor. Please wait...");
                    notificationPane.show();

                    //Get the vendor Number
                    String vendorNumber = "";
                    boolean newVendor = false;
                    NumberSeries nb = new NumberSeries(getNumberSeriesCode(), getUser());

                    try {
                        // An empty number label throws on purpose to route into the catch, which
                        // marks the record as new and draws the next number from the series.
                        if (investorNo.getText().trim().length() < 1) {
                            throw new Exception();
                        }
                        vendorNumber = investorNo.getText().trim();

                    } catch (Exception u) {
                        newVendor = true;
                        vendorNumber = nb.getNextNumber();
                    }

                    // The image at imagePath is read and encoded on every save, but it is only
                    // added to the request for a new vendor.
                    ByteArrayOutputStream ba = Config.convertFileToJson(imagePath);
                    String photoJson = StringUtils.newStringUtf8(Base64.encodeBase64(ba.toByteArray()));

                    Map<String, Object> params = new LinkedHashMap<>();
                    params.put("vendorNumber", vendorNumber);
                    params.put("fName", fName);
                    params.put("mName", mName);
                    params.put("lName", lName);
                    params.put("idNo", idNo);
                    params.put("phoneNo", phoneNo);
                    params.put("email", email);
                    params.put("pin", pin);
                    params.put("dob", date);
                    params.put("gender", tGender);
                    params.put("bankName", tBankName);
                    params.put("bankBranch", tBankBranch);
                    params.put("branchCode", tBranchCode);
                    params.put("bankAccountNo", tBankAccountNo);
                    params.put("postingGroup", tPostingGroup);
                    params.put("vendorType", getVendorType());
                    params.put("region", regionCode);

                    Gson g = new Gson();
                    String url = "mastercreate?type=vendor";
                    // Existing vendors go to masterupdate without a photo; their photo changes go
                    // through openFile instead.
                    if (!newVendor) {
                        url = "masterupdate?type=vendor";
                    } else {
                        //Then this is a new vendor
                        params.put("photo", photoJson);
                    }

                    // A response that is not valid JSON or lacks a status throws here and lands in
                    // the generic error branch.
                    String response2 = Config.loadDataFromPhp(url, params, getUser());
                    System.out.println(response2);
                    JsonResponses myResponse = g.fromJson(response2, JsonResponses.class);
                    notificationPane.setText(myResponse.getMessage());
                    notificationPane.setGraphic(myResponse.getIconFromStatus());
                    notificationPane.show();
                    // The series is advanced only after the server accepts a create, so a failed
                    // create does not use up a number; showing the number makes the next save an
                    // update.
                    if (myResponse.isStatus()) {
                        if (newVendor) {
                            nb.updateLastUsed(vendorNumber);
                            investorNo.setText(vendorNumber);
                        }
                    }
                    addVendor.setDisable(false);
                } catch (Exception t) {
                    notificationPane.setText("We encountered an error while processing your request. Please try again later");
                    notificationPane.setGraphic(Config.getBanIcon());
                    addVendor.setDisable(false);
                }

            } else {
                addVendor.setDisable(false);
                notificationPane.setText(jr.getMessage());
                notificationPane.setGraphic(Config.getTimesIcon());
                notificationPane.show();
            }

        });

    }//end initialise

    /**
     * Clears only names, ID, phone, email, date of birth and PIN; the dropdowns, bank fields,
     * photo and vendor number are kept, so saving after clear on a loaded vendor still updates
     * that vendor.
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
     * Uses the same empty-number test as the save handler to tell a new record from an existing
     * one.
     */
    private void openFile(File file) {
        //Try to upload the photo
        boolean newVendor = false;
        String vendorNo = "";
        try {
            vendorNo = investorNo.getText().trim();
            if (vendorNo.length() > 0) {
                newVendor = false;
            } else {
                throw new Exception();
            }
        } catch (Exception y) {
            newVendor = true;
        }

        // For a new record the picked image is only previewed and its path remembered, so it is
        // uploaded with the create request.
        if (newVendor) {
            try {
                //Load an image
                Image image = new Image(file.toURI().toString());
                profilePhoto.setImage(image);
                imagePath = file.getPath();
            } catch (Exception e) {
            }
        } else {
            //This is an existing vendor
            try {
                //Load an image
                Image image = new Image(file.toURI().toString());
                try {
                    //Now upload the photo
                    Image image2 = new Image(file.toURI().toString());
                    ImageView loader = new ImageView(image2);
                    loader.setFitHeight(30);
                    loader.setFitWidth(30);
                    notificationPane.setGraphic(loader);
                    notificationPane.getStyleClass().add("dark");
                    notificationPane.setText("Updating investor photo. Please wait...");
                    notificationPane.show();

                    ByteArrayOutputStream ba = Config.convertFileToJson(file.getPath());
                    String photoJson = StringUtils.newStringUtf8(Base64.encodeBase64(ba.toByteArray()));

                    Map<String, Object> params = new LinkedHashMap<>();
                    params.put("vendorNumber", vendorNo);
                    params.put("photo", photoJson);
                    Gson g = new Gson();
                    String url = "masterupdate?type=vendorprofilephoto";

                    String response2 = Config.loadDataFromPhp(url, params, getUser());
                    JsonResponses myResponse = g.fromJson(response2, JsonResponses.class);
                    if (myResponse.isStatus()) {
                        notificationPane.setText(myResponse.getMessage());
                        notificationPane.setGraphic(Config.getCheckIcon());
                    } else {
                        notificationPane.setText(myResponse.getMessage());
                        notificationPane.setGraphic(Config.getTimesIcon());
                    }
                    addVendor.setDisable(false);
                    // The preview is replaced after any parsed response, whether the server
                    // reported success or failure.
                    profilePhoto.setImage(image);
                } catch (Exception t) {
                    t.printStackTrace();
                    notificationPane.setText("We encountered an error while processing your request. Please try again later");
                    notificationPane.setGraphic(Config.getBanIcon());
                    addVendor.setDisable(false);
                }
            } catch (Exception e) {
            }

        }
    }
}//end class
