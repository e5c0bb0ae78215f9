/*
 * Drives a form that creates or edits a fixed asset and posts it to the server. setAsset fills the
 * form from an existing asset, and a non-blank asset number label is what later makes a save an
 * edit rather than a new asset. initialize fills the account and employee lists in a deferred
 * runLater, wires the image context menu and field decorations, and installs the save handler. The
 * save handler checks the inputs and draws a new number from a number series when none is shown.
 * It then sends the fields and the file at imagePath as Base64, and shows the server's reply in
 * the notification pane.
 */
package controllers;

import classes.Account;
import classes.Config;
import classes.Employee;
import classes.FixedAssets;
import classes.JsonResponses;
import classes.NumberSeries;
import classes.User;

import com.google.gson.Gson;
import com.jfoenix.controls.JFXButton;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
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
import org.controlsfx.control.NotificationPane;
import org.controlsfx.validation.ValidationSupport;
import org.controlsfx.validation.Validator;


public class addAssetController implements Initializable {

    /**
     * Passed to every server call in this class (accounts, employees, number series, photo, save),
     * so it must be set before those calls run.
     */
    private User user;
    /**
     * Set only by setAsset; the save handler builds its request from the form fields, not from
     * this object.
     */
    FixedAssets asset;
    /**
     * File that gets encoded and sent as the asset photo on save. initialize points it at
     * holder.png in the working directory, setAsset at a copy of the stored photo, and openFile
     * replaces it when a new image loads.
     */
    String imagePath = "";

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public FixedAssets getAsset() {
        return asset;
    }

    /**
     * Copies each field of the asset into the form; the asset number lands in the label the save
     * handler tests to tell an edit from a new asset. The photo is fetched with getUser, so the
     * user should be set before this is called.
     */
    public void setAsset(FixedAssets asset) {
        this.asset = asset;
        fixedAssetNo.setText(asset.getAssetNo());
        faName.setText(asset.getAssetName());
        assetSerialNumber.setText(asset.getAssetSerial());
        assetDescription.setText(asset.getDescription());
        dateAcquired.setValue(classes.Config.stringToLocalDate(asset.getDateAcquired()));
        glAccount.setValue(asset.getAccount());
        assignedTo.setValue(asset.getAssignedTo());
        assetlocation.setText(asset.getLocation());

        try {

            try {
                // The MIME decoder skips line breaks and other non-alphabet characters in the
                // stored Base64 text.
                java.util.Base64.Decoder decoder = java.util.Base64.getMimeDecoder();

                byte[] imageByte = decoder.decode(asset.getAssetPhoto(getUser()));
                ByteArrayInputStream bis = new ByteArrayInputStream(imageByte);
                Image image = new Image(bis);
                assetImage.setImage(image);
                // The stored photo is what a save sends back unless another one is chosen.
                File photo = File.createTempFile("asset", ".img");
                // The temporary copy is removed when the JVM exits, not when the window closes.
                photo.deleteOnExit();
                java.nio.file.Files.write(photo.toPath(), imageByte);
                imagePath = photo.getPath();

                bis.close();

            } catch (Exception e) {
                // If decoding or writing fails, the image view and imagePath keep their earlier
                // values, so a save sends holder.png or whatever file was opened before.
                e.printStackTrace();
            }

        } catch (Exception e) {
        }

    }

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
    private TextArea assetDescription;

    @FXML
    private ImageView assetImage;

    @FXML
    private JFXButton addAsset;

    @FXML
    private JFXButton reset;

    @FXML
    private ComboBox<Employee> assignedTo;

    @FXML
    private ComboBox<Account> glAccount;

    @FXML
    private TextField assetlocation;

    @FXML
    private Label fixedAssetNo;

    @FXML
    private TextField faName;

    @FXML
    private NotificationPane notificationPane;

    @Override
    public void initialize(URL url, ResourceBundle resources) {

        // The acquired date starts as today and can be changed by the user or by setAsset.
        dateAcquired.setValue(classes.Config.getCurrentLocaldate());

        // A blank employee with number "" heads the assignee list. Picking it sends "" as
        // assignedTo, while leaving the box unselected sends null.
        Employee employee = new Employee();
        employee.setEmployeeNumber("");

        // Deferred to a later FX pulse, so getUser returns a user set on the controller after
        // initialize has returned.
        Platform.runLater(() -> {
            glAccount.setItems(Account.getAccounts(getUser()));
            assignedTo.getItems().add(employee);
            assignedTo.getItems().addAll(new Employee().getAllEmployees(getUser()));
        });
        // Backslashes become forward slashes, so on Windows a working directory like C:\app gives
        // imagePath C:/app/holder.png.
        String path = System.getProperty("user.dir");
        path = path.replace("\\", "/");
        imagePath = path + "/holder.png";

        // An existing asset closes the window; a new one only clears the form
        reset.setOnAction((e) -> {
            try {
                // A blank label means a new asset: the thrown exception sends control to clear()
                // and the window stays open.
                String tFa = fixedAssetNo.getText().trim();
                if (tFa.length() <= 0) {
                    throw new Exception();
                }
                Stage stage = (Stage) reset.getScene().getWindow();
                stage.close();
            } catch (Exception y) {
                clear();
            }
        });

        // Right-clicking the image shows two choices: upload another picture, or return to
        // holder.png.
        ContextMenu imageOptions = new ContextMenu();
        MenuItem upload = new MenuItem("Upload");
        upload.setOnAction((e) -> {
            FileChooser fileChooser = new FileChooser();
            //Setting title to the Load Dialog
            fileChooser.setTitle("Select Asset Image");
            //Setting extension to be filtered
            fileChooser.getExtensionFilters().addAll(
                    new FileChooser.ExtensionFilter("All Images", "*.jpg", "*.png"),
                    new FileChooser.ExtensionFilter("JPG", "*.jpg"),
                    new FileChooser.ExtensionFilter("PNG", "*.png")
            );
            //Prompting user to select file
            File file = fileChooser.showOpenDialog(new Stage());
            //Calling method to open file
            if (file != null) {
                openFile(file);
            }
        });

        // This local MenuItem shadows the reset button field from here on; the button's handler
        // above was registered before this line.
        MenuItem reset = new MenuItem("Reset to default");
        // path is reassigned above, so it is not effectively final and the lambda can't capture
        // it; this copy can be captured.
        String myPath = path;
        reset.setOnAction((ActionEvent event) -> {
            //Selecting default file
            String fileLocation = myPath + "/holder.png";
            File imgFile = new File(fileLocation);
            //Calling method to open file
            openFile(imgFile);
        });
        imageOptions.getItems().addAll(upload, reset);

        assetImage.setOnContextMenuRequested(new EventHandler<ContextMenuEvent>() {
            @Override
            public void handle(ContextMenuEvent event) {
                imageOptions.show(assetImage, event.getScreenX(), event.getScreenY());
            }
        });

        // These validators only decorate the fields; the save handler runs its own checks for
        // date, name, location and account.
        ValidationSupport validationSupport = new ValidationSupport();

        validationSupport.registerValidator(assetSerialNumber, Validator.createEmptyValidator("Please insert asset serial"));
        validationSupport.registerValidator(dateAcquired, Validator.createEmptyValidator("Please insert acquired date"));
        validationSupport.registerValidator(faName, Validator.createEmptyValidator("Please enter the fixed asset name"));
        validationSupport.registerValidator(assetlocation, Validator.createEmptyValidator("Where's the item located?"));
        validationSupport.registerValidator(glAccount, Validator.createEmptyValidator("The asset's G/L Account is required"));

        notificationPane.setContent(holder);
        notificationPane.showFromTopProperty();
        notificationPane.getStyleClass().add("dark");
        notificationPane.setCloseButtonVisible(true);

        // Each failed check sets error and appends its message, with a newline between messages.
        // With an empty name and an empty location the pane reads "Please enter the asset name", a
        // newline, then "Please enter the asset location".
        addAsset.setOnAction((event) -> {
            String tAssetName = faName.getText().trim();
            String description = assetDescription.getText().trim();
            String serialNumber = assetSerialNumber.getText().trim();
            String date = "";
            String faNo = "";
            // A NumberSeries for series 27 is built on every click, but it is read only when the
            // asset number label is blank.
            NumberSeries nb = new NumberSeries(27, getUser());
            String location = assetlocation.getText().trim();
            String tGlAccount = "";
            String assignedEployee = null;

            boolean error = false;
            boolean newAsset = false;

            String message = "";

            // With nothing selected, getValue() is null and the call throws, so assignedTo is sent
            // as null.
            try {
                assignedEployee = assignedTo.getValue().getEmployeeNumber();
            } catch (Exception er) {
                assignedEployee = null;
            }

            // If converting the picked date throws, the date message starts the list and nothing
            // is sent.
            try {
                date = classes.Config.localDateToString(dateAcquired.getValue());
            } catch (Exception e) {
                error = true;
                message = "Please select a valid date acquired";
            }

            if (tAssetName.length() < 1) {
                error = true;
                message += (message.length() > 0 ? "\n" : "");
                message += "Please enter the asset name";
            }

            if (location.length() < 1) {
                error = true;
                message += (message.length() > 0 ? "\n" : "");
                message += "Please enter the asset location";
            }

            try {
                tGlAccount = glAccount.getValue().getAccountNumber();
            } catch (Exception y) {
                error = true;
                message += (message.length() > 0 ? "\n" : "");
                message += "Please select the asset's G/L Account";
            }

            // A blank label takes the next number from the series and marks the save as a new
            // asset.
            try {
                faNo = fixedAssetNo.getText().trim();
                if (faNo.length() < 1) {
                    throw new Exception();
                }
            } catch (Exception y) {
                faNo = nb.getNextNumber();
                newAsset = true;
            }

            // When any check fails, the messages are shown and no request is made.
            if (error) {

                notificationPane.setText(message);
                notificationPane.setGraphic(Config.getTimesIcon());
                notificationPane.show();

            } else {

                try {
                    // The file at imagePath is read and its bytes are Base64-encoded into a UTF-8
                    // string for the "image" parameter.
                    ByteArrayOutputStream ba = Config.convertFileToJson(imagePath);
                    String photoJson = org.apache.commons.codec.binary.StringUtils.newStringUtf8(Base64.encodeBase64(ba.toByteArray()));

                    Map<String, Object> params = new LinkedHashMap<>();
                    params.put("faNo", faNo);
                    params.put("faName", tAssetName);
                    params.put("description", description);
                    params.put("serialNumber", serialNumber);
                    params.put("acquireDdate", date);
                    params.put("location", location);
                    params.put("assignedTo", assignedEployee);
                    params.put("glAccount", tGlAccount);
                    params.put("image", photoJson);

                    Gson g = new Gson();
                    // The reply is parsed into JsonResponses, and its message and status icon are
                    // shown whether the save succeeded or not.
                    String response = Config.loadDataFromPhp("mastercreate?type=fixedasset", params, getUser());

                    JsonResponses myResponse = g.fromJson(response, JsonResponses.class);

                    notificationPane.setText(myResponse.getMessage());
                    notificationPane.setGraphic(myResponse.getIconFromStatus());
                    notificationPane.show();

                    // Only a successful new asset records its number as used and closes the
                    // window; a successful edit leaves the window open with the notice.
                    if (myResponse.isStatus()) {
                        if (newAsset) {
                            nb.updateLastUsed(faNo);

                            Stage stage = (Stage) addAsset.getScene().getWindow();
                            stage.close();
                        }

                    }

                    addAsset.setDisable(false);

                } catch (Exception e) {
                    // Any exception while encoding, sending or parsing ends up here with a generic
                    // message and the ban icon.
                    notificationPane.setText("We encountered an error while processing your request. Please try again later");
                    notificationPane.setGraphic(Config.getBanIcon());
                    addAsset.setDisable(false);
                    e.printStackTrace();
                }

            }

        });

    }

    /**
     * Clears only serial number, date, description and location; name, account, assignee, image
     * and asset number keep their values.
     */
    public void clear() {
        assetSerialNumber.setText(null);
        dateAcquired.setValue(null);
        assetDescription.setText(null);
        assetlocation.setText(null);
    }

    /**
     * imagePath changes only if the Image is built without an exception, so a later save sends the
     * file that was loaded.
     */
    private void openFile(File file) {
        try {
            //Opening image
            Image image = new Image(file.toURI().toString());
            //Setting image view
            assetImage.setImage(image);
            //Setting photo path
            imagePath = file.getPath();
        } catch (Exception e) {
        }
    }

    /**
     * Hides the notification pane after a two-second PauseTransition, which waits without blocking
     * the FX thread.
     */
    public void removenotif() {
        PauseTransition pauseTransition = new PauseTransition(Duration.seconds(2));
        pauseTransition.setOnFinished(e -> notificationPane.hide());
        pauseTransition.play();

    }

}
