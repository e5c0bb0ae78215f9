/*
 * Collects a new customer's details from a form, checks them, and posts them with an encoded photo
 * to a server endpoint that creates the customer record. initialize wires the whole form. It
 * queues the posting-group list load and adds a right-click menu on the image that swaps the
 * picture and the shared imagePath field. It also registers empty-field markers and styles the
 * notification pane. The add button handler validates the input, takes the next number from series
 * 6, builds an ordered parameter map and posts it. On a true status it closes the window and only
 * then records the number as used. The user given to setUser is passed to every server call, so it
 * has to be set before the list load and the add button run.
 */
package controllers;

import classes.Config;
import classes.JsonResponses;
import classes.NumberSeries;
import classes.PostingGroup;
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
import javafx.scene.control.DatePicker;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.layout.AnchorPane;
import javafx.stage.FileChooser;
import javafx.stage.FileChooser.ExtensionFilter;
import javafx.stage.Stage;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.StringUtils;
import org.controlsfx.control.NotificationPane;
import org.controlsfx.validation.ValidationSupport;
import org.controlsfx.validation.Validator;

public class AddCustomerController implements Initializable{
   
    /**
     * Session user passed to every server call in this controller; it stays null until setUser is
     * called.
     */
    private User user;
    
    @FXML
    private AnchorPane holder;
    @FXML
    private ImageView customerImage;
    @FXML
    private TextField customerName;
    @FXML
    private TextField idNo;
    @FXML
    private TextField kraPin;    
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
    
    /**
     * Path of the photo that gets uploaded. It starts as holder.png in the working directory and
     * is replaced by openFile whenever an image loads.
     */
    String imagePath = "";
    private Desktop desktop = Desktop.getDesktop();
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
        
    }
    @Override
    public void initialize(URL url, ResourceBundle rb) {
       
        // Deferred to a later FX pulse, so getUser() is read after initialize returns and after a
        // setUser made right after loading; the 1 is passed to getAllPostingGroups as it stands.
        Platform.runLater(() -> {
                customerPostingGroup.setItems(new PostingGroup().getAllPostingGroups(1,getUser()));
            });
        
        String path = System.getProperty("user.dir");
        // Windows separators become forward slashes so the default path has the same form as the
        // one the reset item builds, e.g. C:\app gives C:/app/holder.png.
        path = path.replace("\\", "/");
        
        imagePath = path + "/holder.png";
        //set the image options to display on right click
        ContextMenu imageOptions = new ContextMenu();
        MenuItem upload = new MenuItem("Upload");
        upload.setOnAction(e->{
            FileChooser chooser = new FileChooser();
            chooser.setTitle("Select Item Picture");
            chooser.getExtensionFilters().addAll(new ExtensionFilter("All Images", "*.jpg", "*.png"),new ExtensionFilter("JPG", "*.jpg"),new ExtensionFilter("PNG", "*.png"));
            File file = chooser.showOpenDialog(new Stage());
            if(file != null){
                openFile(file);
            }
        });
        MenuItem reset = new MenuItem("Reset to Default");
        // Copy of path for the lambda, because path is reassigned above and so cannot be captured
        // directly.
        String myPath = path;
        reset.setOnAction(e->{
            String fileLocation = myPath + "/holder.png";
            File imgFile = new File(fileLocation);
            openFile(imgFile);
        });
        
        imageOptions.getItems().addAll(upload,reset);
        // The menu opens at the pointer's screen coordinates on each right-click on the image.
        customerImage.setOnContextMenuRequested(new EventHandler<ContextMenuEvent>() {
            @Override
            public void handle(ContextMenuEvent event) {
               
                imageOptions.show(customerImage, event.getScreenX(), event.getScreenY()) ;
            }
        });
        
        //required fields
        ValidationSupport validationSupport = new ValidationSupport();
        // These only decorate empty controls; whether the customer is sent depends only on the
        // separate checks in the add handler.
        validationSupport.registerValidator(customerName, Validator.createEmptyValidator("Customer name is required"));
        validationSupport.registerValidator(phoneNumber, Validator.createEmptyValidator("Phone Number is required"));
        validationSupport.registerValidator(idNo, Validator.createEmptyValidator("Id number/Company Reg is required"));
        validationSupport.registerValidator(customerPostingGroup, Validator.createEmptyValidator("Required"));
        
        //errors
        notificationPane.setContent(holder);
        notificationPane.showFromTopProperty();
        notificationPane.getStyleClass().add(NotificationPane.STYLE_CLASS_DARK);
        notificationPane.setCloseButtonVisible(true);
        
        addCustomer.setOnAction(e->{
            String tCustName = customerName.getText().trim();
            String tIdNo = idNo.getText().trim();
            String tPhone = phoneNumber.getText().trim();
            boolean error = false;
            int postingGroupCode = 0;
            String message = "";
            
            // A trimmed name under 4 characters is rejected, e.g. "Abc" (3) fails and "Abcd"
            // passes.
            if(tCustName.length() < 4) {
                error = true;
                message = "Please enter the customer name. It's a minimum of 4 characters";
            }
            
            // With no selection getValue() is null and getCode() throws, and a code below 1 is
            // thrown on purpose; both land in the catch. A newline is added only when a message
            // already exists, so a short name plus no group shows two lines.
            try {
                PostingGroup pg = customerPostingGroup.getValue();
                postingGroupCode = pg.getCode();
                if(postingGroupCode < 1) throw new Exception();
            } catch (Exception t){
                error = true;
                message += message.length() > 0 ? "\n" : "";
                message += "Please select the customer posting group";
            }
            
            
            if(error) {
                notificationPane.setText(message);
                notificationPane.setGraphic(Config.getTimesIcon());
                notificationPane.show();
            } else {
                //all is good --> start adding the customer
            
                //get the dob
                String tDob = "";
                // A missing or unconvertible date is sent as an empty string rather than stopping
                // the submission.
                try{
                    tDob = Config.localDateToString(dob.getValue());
                } catch(Exception y){
                    tDob = "";
                }

                // LinkedHashMap keeps the keys in the order they are put below.
                Map<String,Object> params = new LinkedHashMap<>();
                //get the next number
                NumberSeries nb = new NumberSeries(6,getUser());
                String customerNumber = nb.getNextNumber();
                //get image
               
                ByteArrayOutputStream ba = Config.convertFileToJson(imagePath);
                String photoJson = StringUtils.newStringUtf8(Base64.encodeBase64(ba.toByteArray()));

                params.put("customerNo",customerNumber);
                params.put("customerName", tCustName);
                params.put("idNo", tIdNo);
                params.put("kraPin", kraPin.getText().trim());
                params.put("dateOfBirth", tDob);
                params.put("phoneNo", tPhone);
                params.put("email", email.getText().trim());
                params.put("contactName", contactName.getText().trim());
                params.put("jobPosition",contactJob.getText().trim());
                params.put("contactPhone", contactPhone.getText().trim());
                params.put("contactEmail", contactEmail.getText().trim());
                params.put("postingGroup", postingGroupCode);
                params.put("contactPhoto", photoJson);

                try{
                    String response = Config.loadDataFromPhp("mastercreate?type=customer",params,getUser());
                    System.out.println(response);
                    Gson g = new Gson();
                    JsonResponses jr = g.fromJson(response, JsonResponses.class);
                    // On success the window closes before updateLastUsed runs. On failure the
                    // server's message is shown and the form stays open for correction.
                    if(jr.isStatus()) {
                        Stage stage = (Stage) addCustomer.getScene().getWindow();
                        stage.close();
                        
                        nb.updateLastUsed(customerNumber);
                    } else {
                        notificationPane.setText(jr.getMessage());
                        notificationPane.setGraphic(Config.getTimesIcon());
                        notificationPane.show();
                    }

                } catch (Exception x) {
                    // Any failure in the request or the parsing, including a null parse result
                    // reaching isStatus(), ends here with a generic message.
                    notificationPane.setText("We experienced an error while adding the customer. Please try again later");
                    notificationPane.setGraphic(Config.getBanIcon());
                    notificationPane.show();
                }
            }
            
        });
    }
    /**
     * Loads the file into the image view and only then makes it the upload source; any exception
     * leaves both the displayed image and imagePath unchanged.
     */
    private void openFile(File file) {
        try {
           Image image = new Image(file.toURI().toString());
           customerImage.setImage(image);
           imagePath = file.getPath();
        } catch (Exception e) {
        }
    }  
    
    
}
