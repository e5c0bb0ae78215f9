/*
 * Shows one member's details for editing and runs actions on that member. setMember stores the
 * member and shows its number, then defers a server fetch that fills the fields and decodes the
 * photo. initialize wires the close, update, delete and statement buttons, plus a right-click menu
 * on the photo that calls openFile. Every request goes through Config.loadDataFromPhp with the
 * current user, and every reply is parsed as JsonResponses and shown on the embedded notification
 * pane.
 */
package controllers;

import classes.Config;
import classes.JsonResponses;
import classes.Member;
import classes.User;

import com.google.gson.Gson;
import com.jfoenix.controls.JFXButton;

import de.jensd.fx.glyphs.fontawesome.FontAwesomeIcon;
import de.jensd.fx.glyphs.fontawesome.FontAwesomeIconView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URL;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Hyperlink;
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


public class EditMemberController implements Initializable {

    @FXML
    private AnchorPane root;

    @FXML
    private AnchorPane holder;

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
    private JFXButton addMember;

    @FXML
    private JFXButton reset;

    @FXML
    private Hyperlink memberNumber;

    @FXML
    private Hyperlink loanBalance;

    @FXML
    private Hyperlink savings;

    @FXML
    private Hyperlink vehiclesOwned;

    @FXML
    private Hyperlink shares;

    @FXML
    private Hyperlink contributions;

    /**
     * Wraps the holder pane (see initialize), so its messages slide over the form.
     */
    @FXML
    private NotificationPane notificationPane;

    @FXML
    private JFXButton deleteMember;

    @FXML
    private JFXButton memberStatement;

    @FXML
    private JFXButton memberMonthlyStatement;

    @FXML
    private JFXButton allLoansStatement;

    private User user;
    /**
     * Supplies the member number for the update, delete and photo requests. Those handlers fail
     * into their error path if it was never set.
     */
    private Member member;


    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public Member getMember() {
        return member;
    }

    /**
     * Needs the injected fields. Platform.runLater defers the network fetch until after the
     * current FX event, so the caller returns first and the form fills a moment later.
     */
    public void setMember(Member iMember) {

        this.member = iMember;

        memberNumber.setText(iMember.getMemberNumber());

        Platform.runLater(() -> {

            try {


                Map<String, Object> params = new LinkedHashMap<>();

                params.put("memberNumber", iMember.getMemberNumber());

                Gson g = new Gson();
                String response = Config.loadDataFromPhp("masterfetch?type=memberdetails", params, getUser());
                // Only the fetched copy fills the form; the stored member remains the object that
                // was passed in.
                Member xMember = g.fromJson(response, Member.class);

                firstName.setText(xMember.getFirstName());
                middleName.setText(xMember.getMiddleName());
                lastName.setText(xMember.getLastName());
                try {
                    // The MIME decoder accepts Base64 split across lines. If the photo is missing
                    // or fails to decode, the trace is printed and the previous image stays.
                    java.util.Base64.Decoder decoder = java.util.Base64.getMimeDecoder();
                    byte[] imageByte = decoder.decode(xMember.getPhotoBlob());
                    ByteArrayInputStream bis = new ByteArrayInputStream(imageByte);
                    Image image = new Image(bis);
                    profilePhoto.setImage(image);
                    bis.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Concatenating with an empty string turns the id into text whatever its type.
                idNumber.setText(xMember.getIdNumber() + "");
                phoneNumber.setText(xMember.getPhoneNumber());
                emailAddress.setText(xMember.getEmail());

                // The server date is expected as day/month/year with a two-digit month, e.g.
                // "5/03/1990" gives 1990-03-05. A null or differently shaped date leaves the
                // picker unchanged, because the exception is swallowed.
                DateTimeFormatter formatter = DateTimeFormatter.ofPattern("d/MM/yyyy");
                String date = xMember.getDateOfBirth();
                try {
                    LocalDate localDate = LocalDate.parse(date, formatter);
                    dateOfBirth.setValue(localDate);
                }catch(Exception e){}
                kraPin.setText(xMember.getPin());
                shares.setText(Config.formatNumber(xMember.getShareCapital()));
                contributions.setText(Config.formatNumber(xMember.getShareDeposit()));
                savings.setText(xMember.getSavingsString());
            } catch (Exception t) {
                t.printStackTrace();
            }
        });

    }



    @Override
    public void initialize(URL url, ResourceBundle rb) {

        // Closes the stage held statically by AllMembersController. Any failure, such as that
        // stage not being set, is ignored.
        this.reset.setOnAction((event) -> {
            try {

              AllMembersController.editMemberStage.close();

            } catch (Exception r) {
            }

        });


        deleteMember.setOnAction((event) -> {

            try {

                // The spinner image is read from loading.gif in the working directory. Backslashes
                // are turned into slashes so the path also works on Windows.
                String path = System.getProperty("user.dir");
                path = path.replace("\\", "/");
                String fileLocation = path + "/loading.gif";
                File file = new File(fileLocation);
                Image loaderImage = new Image(file.toURI().toString());
                ImageView loader = new ImageView(loaderImage);
                loader.setFitHeight(30);
                loader.setFitWidth(30);
                notificationPane.setGraphic(loader);
                notificationPane.getStyleClass().add("dark");
                notificationPane.setText("Deleting member. Please wait...");
                notificationPane.show();

                Map<String, Object> params = new LinkedHashMap<>();

                params.put("memberNumber", getMember().getMemberNumber());

                Gson g = new Gson();
                String response = Config.loadDataFromPhp("masterdelete?type=member", params, getUser());
                System.out.println(response);
                JsonResponses myResponse = g.fromJson(response, JsonResponses.class);

                // On success the form is cleared and all action buttons are disabled, so the
                // deleted member cannot be edited or queried again.
                if (myResponse.isStatus() == true) {

                    notificationPane.setText(myResponse.getMessage());
                    FontAwesomeIconView icon = new FontAwesomeIconView(FontAwesomeIcon.CHECK);
                    icon.setStyle("-fx-fill: #4CAF50;");
                    icon.setSize("24.0");
                    notificationPane.setGraphic(icon);
                    clear();


                    addMember.setDisable(true);
                    deleteMember.setDisable(true);
                    memberMonthlyStatement.setDisable(true);
                    memberStatement.setDisable(true);
                    allLoansStatement.setDisable(true);


                } else {
                    notificationPane.setText(myResponse.getMessage());
                    notificationPane.setGraphic(Config.getTimesIcon());
                    notificationPane.show();
                }

                // The update button ends up disabled after either reply; only the exception path
                // below enables it again.
                addMember.setDisable(true);

            } catch (Exception t) {


                t.printStackTrace();
                notificationPane.setText("We encountered an error while processing your request. Please try again later");
                FontAwesomeIconView icon = new FontAwesomeIconView(FontAwesomeIcon.BAN);
                icon.setStyle("-fx-fill: #d32f2f;");
                icon.setSize("24.0");
                notificationPane.setGraphic(icon);
                addMember.setDisable(false);


            }


        });

        memberStatement.setOnAction((event) -> {

            // A fresh Member carrying only the number shown in the hyperlink is enough to request
            // the statement.
            Member member = new Member();
            member.setMemberNumber(memberNumber.getText());

            member.getMemberStatement(getUser());

        });


        memberMonthlyStatement.setOnAction((event) -> {

            Member member = new Member();
            member.setMemberNumber(memberNumber.getText());

            member.getMemberMonthlyStatement(getUser());


        });



        allLoansStatement.setOnAction((event) -> {


        });


        // Sends the form's current values as the member's new details and shows the server's reply
        // on the pane.
        addMember.setOnAction((event) -> {

            try {

                String path = System.getProperty("user.dir");
                path = path.replace("\\", "/");
                String fileLocation = path + "/loading.gif";
                File file = new File(fileLocation);
                Image loaderImage = new Image(file.toURI().toString());
                ImageView loader = new ImageView(loaderImage);
                loader.setFitHeight(30);
                loader.setFitWidth(30);
                notificationPane.setGraphic(loader);
                notificationPane.getStyleClass().add("dark");
                notificationPane.setText("Updating member details. Please wait...");
                notificationPane.show();


                // getText() returns null after clear() has run, so trim() would throw. Each field
                // therefore falls back to an empty string.
                String fName = "";
                try {
                    fName = firstName.getText().trim();
                } catch (Exception y) {
                    fName = "";
                }

                String mName = "";

                try {
                    mName = middleName.getText().trim();
                } catch (Exception y) {
                    mName = "";
                }

                String lName = "";

                try {
                    lName = lastName.getText().trim();
                } catch (Exception y) {
                    lName = "";
                }


                String idNo = "";
                try {
                    idNo = idNumber.getText().trim();
                } catch (Exception y) {
                    idNo = "";
                }

                String phoneNo = "";
                try {
                    phoneNo = phoneNumber.getText().trim();
                } catch (Exception y) {
                    phoneNo = "";
                }

                String email = "";
                try {
                    email = emailAddress.getText().trim();
                } catch (Exception y) {
                    email = "";
                }


                String pin = "";
                try {
                    pin = kraPin.getText().trim();
                } catch (Exception y) {
                    pin = "";
                }

                // Stays null when no date is picked.
                LocalDate dob = null;

                try {
                    dob = dateOfBirth.getValue();
                } catch (Exception r) {

                }

                // Sent as-is when no date was picked: dob.toString() then throws
                // NullPointerException, so refined keeps this value.
                String refined = "0000-00-00";

                try {
                    String myDob = dob.toString();
                    String[] info = myDob.split("-");
                    // LocalDate.toString() gives yyyy-MM-dd, so info is {year, month, day}. The
                    // result is year-month-day, e.g. 1990-03-05 stays "1990-03-05".
                    refined = info[0] + "-" + info[1] + "-" + info[2];

                    Date date = Date.from(dob.atStartOfDay(ZoneId.systemDefault()).toInstant());

                } catch (NullPointerException t) {
                    Date date = new Date();
                }


                Map<String, Object> params = new LinkedHashMap<>();

                // A null member throws here, and the outer catch shows the generic error.
                params.put("memberNumber", getMember().getMemberNumber());
                params.put("fName", fName);
                params.put("mName", mName);
                params.put("lName", lName);
                params.put("idNo", idNo);
                params.put("phoneNo", phoneNo);
                params.put("email", email);
                params.put("pin", pin);
                params.put("dob", refined);

                Gson g = new Gson();
                String response = Config.loadDataFromPhp("masterupdate?type=members", params, getUser());
                System.out.println(response);
                JsonResponses myResponse = g.fromJson(response, JsonResponses.class);

                if (myResponse.isStatus() == true) {

                    notificationPane.setText(myResponse.getMessage());
                    notificationPane.setGraphic(Config.getCheckIcon());

                } else {
                    notificationPane.setText(myResponse.getMessage());
                    notificationPane.setGraphic(Config.getTimesIcon());
                }

                // Re-enables the update button whether or not the server accepted the change.
                addMember.setDisable(false);

            } catch (Exception t) {

                t.printStackTrace();
                notificationPane.setText("We encountered an error while processing your request. Please try again later");
                notificationPane.setGraphic(Config.getBanIcon());
                addMember.setDisable(false);


            }


        });

        // A right-click menu on the photo offers uploading a new picture or restoring the default
        // one.
        ContextMenu imageOptions = new ContextMenu();
        MenuItem upload = new MenuItem("Upload");

        upload.setOnAction((event) -> {


            FileChooser chooser = new FileChooser();
            chooser.setTitle("Select Item Picture");
            chooser.getExtensionFilters().addAll(
                    new FileChooser.ExtensionFilter("All Images", "*.jpg", "*.png"),
                    new FileChooser.ExtensionFilter("JPG", "*.jpg"),
                    new FileChooser.ExtensionFilter("PNG", "*.png")
            );

            // Returns null when the user cancels, and nothing is sent in that case.
            File file = chooser.showOpenDialog(new Stage());

            if (file != null) {

                openFile(file);

            }


        });

        // Restoring the default uploads holder.png from the working directory through the same
        // path as a chosen file.
        MenuItem reset = new MenuItem("Reset to Default");

        reset.setOnAction((event) -> {

            String path = System.getProperty("user.dir");
            path = path.replace("\\", "/");
            String fileLocation = path + "/holder.png";
            File imgFile = new File(fileLocation);
            openFile(imgFile);


        });

        imageOptions.getItems().addAll(upload, reset);

        // The menu opens at the pointer's screen position.
        profilePhoto.setOnContextMenuRequested(new EventHandler<ContextMenuEvent>() {
            @Override
            public void handle(ContextMenuEvent event) {

                imageOptions.show(profilePhoto, event.getScreenX(), event.getScreenY());

            }
        });


        // Marks required fields that are empty. The update handler does not check this, so these
        // marks only guide the user.
        ValidationSupport validationSupport = new ValidationSupport();
        validationSupport.registerValidator(firstName, Validator.createEmptyValidator("First name is required"));
        validationSupport.registerValidator(lastName, Validator.createEmptyValidator("Last name is required"));
        validationSupport.registerValidator(idNumber, Validator.createEmptyValidator("Id number is required"));
        validationSupport.registerValidator(phoneNumber, Validator.createEmptyValidator("Phone number is required"));

        // Puts the form inside the notification pane so messages appear over it.
        notificationPane.setContent(holder);
        notificationPane.showFromTopProperty();
        notificationPane.setCloseButtonVisible(true);
        notificationPane.getStyleClass().add("dark");


    }

    /**
     * Uploads the file as the member's photo. image is built first for the preview, and the same
     * file is also shown as a 30×30 thumbnail while the upload runs. Any failure before the inner
     * try, for example while building image, is silently dropped.
     */
    private void openFile(File file) {
        try {
            final Image image = new Image(file.toURI().toString());


            //open notification dialog

            try {
                Image loaderImage = new Image(file.toURI().toString());
                ImageView loader = new ImageView(loaderImage);
                loader.setFitHeight(30);
                loader.setFitWidth(30);
                notificationPane.setGraphic(loader);
                notificationPane.getStyleClass().add("dark");
                notificationPane.setText("Updating member photo. Please wait...");
                notificationPane.show();


                ByteArrayOutputStream ba = null;

                // The file's bytes are Base64-encoded with commons-codec and sent as a UTF-8
                // string in the "photo" parameter.
                ba = Config.convertFileToJson(file.getPath());


                String photoJson = StringUtils.newStringUtf8(Base64.encodeBase64(ba.toByteArray()));

                Map<String, Object> params = new LinkedHashMap<>();

                params.put("memberNumber", getMember().getMemberNumber());
                params.put("photo", photoJson);

                Gson g = new Gson();
                String response = Config.loadDataFromPhp("masterupdate?type=memberprofilephoto", params, getUser());
                JsonResponses myResponse = g.fromJson(response, JsonResponses.class);

                if (myResponse.isStatus() == true) {

                    notificationPane.setText(myResponse.getMessage());
                    notificationPane.setGraphic(Config.getCheckIcon());
                    // The preview is replaced only when the server reports success.
                    profilePhoto.setImage(image);

                } else {
                    notificationPane.setText(myResponse.getMessage());
                    notificationPane.setGraphic(Config.getTimesIcon());
                }


                // Runs after both success and failure replies, so the update button becomes usable
                // again.
                addMember.setDisable(false);


            } catch (Exception t) {

                t.printStackTrace();
                notificationPane.setText("We encountered an error while processing your request. Please try again later");
                notificationPane.setGraphic(Config.getBanIcon());
                addMember.setDisable(false);


            }


        } catch (Exception e) {
        }
    }

    /**
     * Sets the text fields to null rather than "". The update handler's try/catch blocks depend on
     * this, because null text makes trim() throw.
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

}
