/*
 * Collects a new employee's personal, statutory and job details, checks the required ones and
 * posts them with a Base64 photo to the server's employee create endpoint. setUser stores the
 * session user and queues loading of the department and property lists, and setCaretaker sets a
 * value sent with the request. initialize prepares the disability toggle, validators, gender
 * choices and default employment date. It also adds the image context menu that updates the shared
 * imagePath. On submit, fields are read and validated on the FX thread. A background thread then
 * takes a number from series 5, posts the data and hands every UI change back through
 * Platform.runLater.
 */
package controllers;

import classes.Config;
import classes.Department;
import classes.JsonResponses;
import classes.NumberSeries;
import classes.Property;
import classes.User;

import com.google.gson.Gson;
import com.jfoenix.controls.JFXButton;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URL;
import java.time.LocalDate;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.DatePicker;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.FileChooser.ExtensionFilter;
import javafx.stage.Stage;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.StringUtils;
import org.controlsfx.control.NotificationPane;
import org.controlsfx.validation.ValidationSupport;
import org.controlsfx.validation.Validator;

public class AddEmployeeController implements Initializable{
    /**
     * Session user passed to the list loads and to every server call on submit.
     */
    private User user;
    /**
     * Sent unchanged as the caretaker parameter; it is 0 unless setCaretaker is called before
     * submit.
     */
    private int caretaker;
    /**
     * Path of the photo to upload; the default is holder.png in the working directory, and
     * openFile replaces it when an image loads.
     */
    String imagePath = "";
    @FXML private ComboBox<Property> property;
    @FXML private VBox root;
    @FXML private VBox holder;
    @FXML private TextField firstName;
    @FXML private TextField middleName;
    @FXML private TextField lastName;
    @FXML private ImageView profilePhoto;
    @FXML private TextField payrollNumber;
    @FXML private TextField phoneNumber;
    @FXML private TextField emailAddress;
    @FXML private DatePicker dateOfBirth;
    @FXML private TextField idNumber;
    @FXML private JFXButton addEmployee;
    @FXML private JFXButton reset;
    @FXML private TextField kraPin;
    @FXML private CheckBox disabled;
    @FXML private TextArea disabilityDescription;
    @FXML private TextField nssfNumber;
    @FXML private TextField nhifNumber;
    @FXML private TextField jobTitle;
    @FXML private CheckBox hod;
    @FXML private CheckBox entitledToLeave;
    @FXML private DatePicker employmentDate;
    @FXML private HBox disabilityDescriptionHbox;
    @FXML private ComboBox<String> gender;
    @FXML private ComboBox<Department> department;
    @FXML private NotificationPane notificationPane; 
    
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
        
        // Both lists load on a later FX pulse after the user is stored, so they are read for this
        // user; calling setUser again reloads them.
        Platform.runLater(() -> {
            department.setItems(new Department().getAllDepartments(getUser()));
            property.setItems(new Property().getAllProperties(getUser()));
        });
        
    }

    /**
     * @return the caretaker
     */
    public int getCaretaker() {
        return caretaker;
    }

    /**
     * @param caretaker the caretaker to set
     */
    public void setCaretaker(int caretaker) {
        this.caretaker = caretaker;
    }

    /**
     * Initializes the controller class.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        
        String path = System.getProperty("user.dir");
        path = path.replace("\\", "/");
        // Backslashes were turned into forward slashes just above, so this default matches the
        // path built by the reset menu item.
        imagePath = path + "/holder.png";
        
        disabilityDescriptionHbox.setVisible(false);
        // Binding managed to visible makes the hidden box take no layout space, so the form closes
        // up until disabled is ticked.
        disabilityDescriptionHbox.managedProperty().bind(disabilityDescriptionHbox.visibleProperty());
        
        //value checks
        ValidationSupport validationSupport = new ValidationSupport();
        // These only mark empty controls; whether the employee is sent depends only on the checks
        // in the add handler.
        validationSupport.registerValidator(firstName, Validator.createEmptyValidator("First name is required"));
        validationSupport.registerValidator(lastName, Validator.createEmptyValidator("Last name is required"));
        validationSupport.registerValidator(idNumber, Validator.createEmptyValidator("Id number is required"));
        validationSupport.registerValidator(phoneNumber, Validator.createEmptyValidator("Phone number is required"));
        validationSupport.registerValidator(gender, Validator.createEmptyValidator("Gender is required"));
        
        //error pane
        notificationPane.setContent(holder);
        notificationPane.showFromTopProperty();
        notificationPane.setCloseButtonVisible(true);
        notificationPane.getStyleClass().add(NotificationPane.STYLE_CLASS_DARK);
        
        //gender
        ObservableList<String> genderOptions = FXCollections.observableArrayList();
        genderOptions.add("Male");
        genderOptions.add("Female");
        gender.setItems(genderOptions);
        // Male is preselected, so the gender check in the handler passes unless the selection is
        // cleared.
        gender.getSelectionModel().select(0);
        
        
        //add employee
        addEmployee.setOnAction(e->{
            String fName = "";
            String lName = "";
            String mName = "";
            String tidNumber = "";
            String tphoneNumber = "";
            String tPayrollN = "";
            String email = "";
            String dob = "";
            String tEmploymentDate = "";
            // Checkbox states are read directly; the text values start as empty strings so each
            // has a value even if reading it throws.
            boolean tDisabled = disabled.isSelected();
            boolean tEntitledToLeave = entitledToLeave.isSelected();
            String tdisabilityDescription = "";
            String tKra = "";
            String tNssf = "";
            String tNhif = "";
            String tGender = "";
            int tDepartment = 0;
            String tJobTitle = "";
            boolean tHod = hod.isSelected();
            boolean error = false;
            String message = "";
            String tProperty = "";
            
            // Each required field runs in its own try, so all problems are collected at once, with
            // a newline only between messages. Empty first and last names, for example, give two
            // lines.
            try{
                fName = firstName.getText().trim();
                if(fName.equals("")) throw new Exception();
            } catch(Exception y){
                error = true;
                message = "Please input the employee first name. ";
            }
            
            try{
                lName = lastName.getText().trim();
                if(lName.equals("")) throw new Exception();
            } catch(Exception y){
                error = true;
                message += (message.length() == 0 ? "" :  "\n") + "Please input the employee last name. ";
            }
            
            try{
                tGender = gender.getValue().trim();
                if(tGender.equals("")) throw new Exception();
            } catch(Exception y){
                error = true;
                message += (message.length() == 0 ? "" :  "\n") + "Please select the employee gender. ";
            }
            
            // The id must parse as an int: "12345678" passes, while "A1234" or anything above
            // 2147483647 fails in the inner catch. An empty id throws straight to the outer catch,
            // so it adds one message, not two.
            try{
                tidNumber = idNumber.getText().trim();
                if(tidNumber.equals("")) throw new Exception();
                
                //the id number must be numeric
                try{
                    Integer.parseInt(tidNumber);
                } catch(Exception y){
                    error = true;
                    message += (message.length() == 0 ? "" :  "\n") + "Please input a valid id number. ";
                }
                
            } catch(Exception y){
                error = true;
                message += (message.length() == 0 ? "" :  "\n") + "Please input a valid id number. ";
            }
            
            // Length is counted on the trimmed text and must be 10 to 13 inclusive: "0712345678"
            // (10) passes and "071234567" (9) fails.
            try{
                tphoneNumber = phoneNumber.getText().trim();
                if(tphoneNumber.equals("")) throw new Exception();
                if(tphoneNumber.length() < 10 || tphoneNumber.length() > 13) throw new Exception();
            } catch(Exception y){
                error = true;
                message += (message.length() == 0 ? "" :  "\n") + "Please input a valid phone number. ";
            }
            
            // Optional fields fall back to empty strings if reading them throws.
            try{
                mName = middleName.getText().trim();
            } catch(Exception t){
                mName = "";
            }
            
            try{
                tPayrollN = payrollNumber.getText().trim();
            } catch(Exception t){
                tPayrollN = "";
            }
            try{
                email = emailAddress.getText().trim();
            } catch(Exception t){
                email = "";
            }
            
            try{
                tdisabilityDescription = disabilityDescription.getText().trim();
            } catch(Exception t){
                tdisabilityDescription = "";
            }
            
            try{
                tKra = kraPin.getText().trim();
            } catch(Exception t){
                tKra = "";
            }

            try{
                tNhif = nhifNumber.getText().trim();
            } catch(Exception t){
                tNhif = "";
            }
            
            try{
                tNssf = nssfNumber.getText().trim();
            } catch(Exception t){
                tNssf = "";
            }
            
            try{
                tJobTitle = jobTitle.getText().trim();
            } catch(Exception t){
                tJobTitle = "";
            }
            
            
            // With no department selected getValue() is null, the exception is caught and 0 is
            // sent.
            try{
                tDepartment = department.getValue().getCode();
            } catch(Exception t){
                tDepartment = 0;
            }
            
            // A null date or any conversion error sends "0000-00-00"; the inner and outer catches
            // give the same result.
            try{
                try{
                    LocalDate ldate = dateOfBirth.getValue();
                    dob = Config.localDateToString(ldate);
                } catch (NullPointerException r){
                    dob = "0000-00-00";
                }
            } catch(Exception t){
                dob = "0000-00-00";
            }
            
            try{
                try{
                    LocalDate ldate = employmentDate.getValue();
                    tEmploymentDate = Config.localDateToString(ldate);
                } catch (NullPointerException r){
                    tEmploymentDate = "0000-00-00";
                }
                
            } catch(Exception t){
                tEmploymentDate = "0000-00-00";
            }
            
            // The property code is sent as a string, or "0" when nothing is selected.
            try{
               tProperty =           property.getValue().getPropertyCode();
            } catch(Exception y){
                tProperty =  "0";
            }
            
            if(error){
                notificationPane.setGraphic(Config.getTimesIcon());
                notificationPane.setText(message);
                notificationPane.show();
            } else {
                try{
                    // Progress is shown and the button disabled before any work starts, so a
                    // second click cannot start another request while this one runs.
                    notificationPane.setText("Please wait while we add the employee.........");
                    notificationPane.setGraphic(new ProgressIndicator());
                    notificationPane.show();
                    addEmployee.setDisable(true);
                    
                    // Snapshot of imagePath at click time; a picture chosen while the request runs
                    // does not change what is uploaded.
                    String photoPath = imagePath;
                    Map<String,Object> params = new LinkedHashMap<>();
                    // employeeNumber and photo are placeholders overwritten on the worker thread.
                    // A LinkedHashMap keeps a key's first position when its value is replaced, so
                    // the parameter order stays as listed here.
                    params.put("employeeNumber", "");
                    params.put("fName", fName);
                    params.put("lName", lName);
                    params.put("mName", mName);
                    params.put("idNumber", tidNumber);
                    params.put("phoneNumber", tphoneNumber);
                    params.put("payrollNumber", tPayrollN);
                    params.put("email", email);
                    params.put("dob", dob);
                    params.put("gender", tGender);
                    params.put("disabled", tDisabled);
                    params.put("disabilityDescription", tdisabilityDescription);
                    params.put("kra",  tKra);
                    params.put("nssf", tNssf);
                    params.put("nhif",  tNhif);
                    params.put("department", tDepartment);
                    params.put("jobTitle", tJobTitle);
                    params.put("hod", tHod);
                    params.put("photo", "");
                    params.put("employmentDate", tEmploymentDate);
                    // entitledToLeave goes as 1 or 0, while disabled and hod go as booleans.
                    params.put("entitledToLeave", (tEntitledToLeave ? 1 : 0 ) );
                    params.put("property", tProperty);
                    params.put("caretaker", getCaretaker());
                    
                    // Number lookup, photo encoding and the network call run off the FX thread,
                    // and every control change inside is wrapped in Platform.runLater.
                    new Thread(() -> {
                        try{
                            //get employee no
                            NumberSeries nb = new NumberSeries(5,getUser());
                            String employeeNumber = nb.getNextNumber();
                            
                            ByteArrayOutputStream ba = Config.convertFileToJson(photoPath);
                            String photoJson = StringUtils.newStringUtf8(Base64.encodeBase64(ba.toByteArray()));
                            params.put("employeeNumber", employeeNumber);
                            params.put("photo", photoJson);
                            
                            String response = Config.loadDataFromPhp("mastercreate?type=employee",params,getUser());
                            System.out.println(response);
                            Gson g = new Gson();
                            JsonResponses jr = g.fromJson(response, JsonResponses.class);
                            // The number is recorded as used only after the server accepts the
                            // record, and the window is then closed on the FX thread.
                            if(jr.isStatus()){
                                //update last used number
                                nb.updateLastUsed(employeeNumber);
                                //close form
                                Platform.runLater(() -> {
                                    Stage stage = (Stage) addEmployee.getScene().getWindow();
                                    stage.close();
                                });
                            } else {
                                // On rejection the button is enabled again so the user can correct
                                // the form, and the server's message is shown.
                                Platform.runLater(() -> {
                                    addEmployee.setDisable(false);
                                    notificationPane.setText(jr.getMessage());
                                    notificationPane.setGraphic(Config.getTimesIcon());
                                    notificationPane.show();
                                });
                            }
                        } catch(Exception y){
                            // Any exception in the worker, including a null parse result,
                            // re-enables the button and shows a generic error.
                            Platform.runLater(() -> {
                                addEmployee.setDisable(false);
                                notificationPane.setText("We encountered an error while trying to add the employee. Please try again later");
                                notificationPane.setGraphic(Config.getBanIcon());
                                notificationPane.show();
                            });
                            y.printStackTrace();
                        }
                    }).start();
                    
                } catch(Exception y){
                    // Any exception while preparing the request ends here. The trace is printed.
                    addEmployee.setDisable(false);
                    notificationPane.setText("We encountered an error while trying to add the employee. Please try again later");
                    notificationPane.setGraphic(Config.getBanIcon());
                    notificationPane.show();
                    y.printStackTrace();
                }
            }
            
        });
        
        // Shows the description box only while disabled is ticked; its layout space follows
        // through the managed binding.
        disabled.setOnAction(e->{
            if(disabled.isSelected()){
                disabilityDescriptionHbox.setVisible(true);
            } else {
                disabilityDescriptionHbox.setVisible(false);
            }
        });
        
        // Employment date defaults to today as given by Config, so it is sent even if left
        // untouched.
        employmentDate.setValue(Config.getCurrentLocaldate());
        
        //set the image options to display on right click
        ContextMenu imageOptions = new ContextMenu();
        MenuItem upload = new MenuItem("Upload");
        // Only jpg and png files are offered; cancelling the chooser returns null and changes
        // nothing.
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
        // Copy of path for the lambda, since path was reassigned and cannot be captured itself.
        String myPath = path;
        reset.setOnAction(e->{
            String fileLocation = myPath + "/holder.png";
            File imgFile = new File(fileLocation);
            openFile(imgFile);
        });
        
        imageOptions.getItems().addAll(upload,reset);
        // The menu opens at the pointer's screen coordinates on each right-click on the photo.
        profilePhoto.setOnContextMenuRequested(new EventHandler<ContextMenuEvent>() {
            @Override
            public void handle(ContextMenuEvent event) {
               
                imageOptions.show(profilePhoto, event.getScreenX(), event.getScreenY()) ;
            }
        }); 
       
    }    
    
    /**
     * Loads the file into the photo view and only then makes it the upload source; any exception
     * leaves the shown photo and imagePath as they were.
     */
    private void openFile(File file) {
        try {
           Image image = new Image(file.toURI().toString());
           profilePhoto.setImage(image);
           imagePath = file.getPath();
        } catch (Exception e) {
        }
    }  
}
