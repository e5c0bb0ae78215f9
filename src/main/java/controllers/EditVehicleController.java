/*
 * Backs a JavaFX form for editing an existing vehicle. setVehicle copies a vehicle's fields and
 * its Base64 photo into the controls, and initialize wires every handler. The combo box items are
 * loaded from the server in a Platform.runLater task using the current user. Choosing a make
 * narrows the model list, which is rebuilt from the full list held in allModels. The save button
 * checks the registration number and selections, then posts each field plus a Base64 photo to the
 * vehicle update endpoint and shows the reply in the notification pane.
 */
package controllers;

import classes.Config;
import classes.JsonResponses;
import classes.Member;
import classes.NumberSeries;
import classes.User;
import classes.Vehicle;
import classes.VehicleBrands;
import classes.VehicleMakes;
import classes.VehicleModels;

import com.google.gson.Gson;
import com.jfoenix.controls.JFXButton;

import de.jensd.fx.glyphs.fontawesome.FontAwesomeIcon;
import de.jensd.fx.glyphs.fontawesome.FontAwesomeIconView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URL;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressIndicator;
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


public class EditVehicleController  implements Initializable{
    private User user;
    /**
     * Path of the image file read on save. It starts as the working-directory default and is
     * replaced by openFile.
     */
    String imagePath="";
    /**
     * Decoded bytes of the vehicle's existing photo, set only when setVehicle decodes the blob. It
     * stays null if decoding fails.
     */
    byte[] storedPhoto;
    /**
     * Set by openFile once an image loads. While this is false and storedPhoto is non-null, save
     * sends storedPhoto instead of the file at imagePath.
     */
    boolean photoChosen=false;
    @FXML
    private Button chooseMember;


    @FXML
    private NotificationPane notificationPane;

    @FXML
    private AnchorPane holder;

    @FXML
    private ImageView profilePhoto;

    @FXML
    private ComboBox<Member> vehicleOwner;

    @FXML
    private TextField vehicleAlias;

    @FXML
    private ComboBox<VehicleMakes> vehicleMake;

    @FXML
    private TextField vehicleRegNummber;

    @FXML
    private TextField fleetNumber;

    @FXML
    private ComboBox<VehicleModels> vehicleModel;

    @FXML
    private JFXButton addVehicle;

    @FXML
    private ComboBox<VehicleBrands> vehicleBrand;

    @FXML
    private CheckBox vehicleActive;
    
    @FXML
    private JFXButton reset;

    /**
     * Every model for the user, kept so the make handler can rebuild a filtered list. After a make
     * is chosen, the combo box shows only a subset of it.
     */
    ObservableList<VehicleModels> allModels=FXCollections.observableArrayList();
    Vehicle vehicle;

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public Vehicle getVehicle() {
        return vehicle;
    }

    /**
     * Writes into the injected controls, so it can only run after the FXML has been loaded.
     */
    public void setVehicle(Vehicle vehicle) {
        this.vehicle = vehicle;
        //load image
        try {
            // The MIME decoder skips line breaks and other characters outside the Base64 alphabet.
            // If decoding throws, for example on a null blob, the photo and storedPhoto are left
            // untouched, so save falls back to imagePath.
            java.util.Base64.Decoder decoder = java.util.Base64.getMimeDecoder();
            byte[] imageByte = decoder.decode(vehicle.getPhotoBlob());

            ByteArrayInputStream bis = new ByteArrayInputStream(imageByte);
            Image image  = new Image(bis);
            profilePhoto.setImage(image);
            storedPhoto=imageByte;
            
            bis.close();
        } catch (Exception e) {
        }
        vehicleOwner.setValue(vehicle.getOwner());
        vehicleAlias.setText(vehicle.getName());
        vehicleMake.setValue(vehicle.getMake());
        vehicleRegNummber.setText(vehicle.getRegNo());
        fleetNumber.setText(vehicle.getFleetNumber());

        vehicleModel.setValue(vehicle.getModel());
        // Brand is set inside its own try, so a failure here does not stop the active flag below
        // from being set.
        try{
            vehicleBrand.setValue(vehicle.getBrand());
        }catch (Exception e){}
        vehicleActive.setSelected(vehicle.isActive());
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // Opens the member picker. If it returns null, getMemberNumber throws before setValue
        // runs, so the current owner stays.
        chooseMember.setOnAction((event -> {
            try {
                Member member=new Member().getMemberFromSelection(getUser());
                member.getMemberNumber();
                vehicleOwner.setValue(member);


            } catch (Exception e) {
            }

        }));
        // Registration and fleet number are read-only here, but save still reads and sends both.
        vehicleRegNummber.setDisable(true);
        fleetNumber.setDisable(true);
        //load the default image
        String path=System.getProperty("user.dir");
        path=path.replace("\\", "/");
        // Default photo is vehicle.png in the working directory, e.g. "C:\app" becomes
        // "C:/app/vehicle.png". It is sent on save unless a file is opened or the vehicle has a
        // stored photo.
        imagePath=path+ "/vehicle.png";
        //initialize the pane
        notificationPane.setContent(holder);
        notificationPane.getStyleClass().add(NotificationPane.STYLE_CLASS_DARK);
        //create photo menu
        final ContextMenu imageOptions = new ContextMenu();
        MenuItem upload = new MenuItem("Upload");
        // Lets the user pick a JPG or PNG. Cancelling the dialog returns null and leaves the photo
        // as it was.
        upload.setOnAction(event -> {
            FileChooser chooser = new FileChooser();
            chooser.setTitle("Select Item Picture");
            chooser.getExtensionFilters().addAll(
                new FileChooser.ExtensionFilter("All Images", "*.jpg", "*.png"),
                new FileChooser.ExtensionFilter("JPG", "*.jpg"),
                new FileChooser.ExtensionFilter("PNG", "*.png")
            );
            //show open dialog
            File file = chooser.showOpenDialog(new Stage());
            //if a file has been selcted
            if(file!=null){
                    openFile(file);
            }

        });

        // reset button closes the window
        reset.setOnAction((event)->{
            // Here reset still refers to the injected button, because the menu item with the same
            // name is declared further down.
            Stage stage = (Stage) reset.getScene().getWindow();

            stage.close();
        });
        
        MenuItem reset = new MenuItem("Reset to Default");
        String myPath=path;
        // Loads vehicle.png through openFile, which sets photoChosen. As a result, the default
        // image replaces the stored photo on the next save.
        reset.setOnAction(event -> {
            String fileLocation =myPath+ "/vehicle.png";
            File imgFile = new File(fileLocation);
            openFile(imgFile);
        });
        imageOptions.getItems().addAll(upload,reset);
        //right click option
        profilePhoto.setOnContextMenuRequested(new EventHandler<ContextMenuEvent>(){
            @Override public void handle(ContextMenuEvent event) {
                imageOptions.show(profilePhoto, event.getScreenX(), event.getScreenY());
            }
        });
        // These validators only mark the controls. The save handler makes its own checks and does
        // not consult this support.
        ValidationSupport validationSupport = new ValidationSupport();
        validationSupport.registerValidator(vehicleRegNummber, Validator.createEmptyValidator("Vehicle Reg. No. is required"));
        validationSupport.registerValidator(vehicleMake, Validator.createEmptyValidator("Vehicle Make is required"));
        validationSupport.registerValidator(vehicleModel, Validator.createEmptyValidator("Vehicle Model is required"));
        validationSupport.registerValidator(vehicleOwner, Validator.createEmptyValidator("Vehicle owner is required"));
        validationSupport.registerValidator(vehicleBrand, Validator.createEmptyValidator("Vehicle Brand is required"));



        //load data from the database
        Platform.runLater(()->{
            // Runs after initialize returns, so the user given to setUser after the form is loaded
            // is the one passed to each loader.
            vehicleMake.setItems(new VehicleMakes().getAllMakes(getUser()));
            allModels=new VehicleModels().getAllModels(getUser());
            vehicleModel.setItems(allModels);

            ObservableList<Member> allMembers=new Member().getAllMembers(getUser());
            allMembers.sort(Comparator.comparing(Member::getFullName));
            vehicleOwner.setItems(allMembers);
            vehicleBrand.setItems(new VehicleBrands().getAllBrands(getUser()));


        });
        // show only the models of the selected make
        vehicleMake.setOnAction(event -> {
            // Keeps models whose make code equals the chosen make's code. A model with no make
            // throws and is skipped, and with no make selected every model throws, so the list
            // comes out empty.
            ObservableList<VehicleModels> selectedModels=FXCollections.observableArrayList();

                for(VehicleModels model :allModels){
                    try {
                        if(model.getMake().getCode()==vehicleMake.getValue().getCode()){
                            selectedModels.add(model);

                        }
                    } catch (Exception e) {
                    }
                }
                vehicleModel.setItems(selectedModels);


        });
        addVehicle.setOnAction(event -> {
            String vAlias=vehicleAlias.getText().trim();
            String tregNo=vehicleRegNummber.getText().trim();
            tregNo.replace(" ","");
             String message="";
            Boolean error=false;


            // Spaces are removed before checking. For example, "kbc 123a" becomes "kbc123a", which
            // has seven characters and, upper-cased as "KBC123A", matches K, two letters, three
            // digits and a letter.
            tregNo=tregNo.replace(" ","");
            // Both checks add the same text, so a short value such as "KB12" fails both and shows
            // the message twice.
            if(tregNo.length()!=7){
                error=true;
                message+="\n Please provide a valid car registration number";


            }
            if(!tregNo.toUpperCase().matches("K[A-Z][A-Z]\\d\\d\\d[A-Z]")){
                error=true;
                message+="\n Please provide a valid car registration number";



            }

            // Each selection read throws on an empty combo box, and the catch turns that into a
            // message. The code then keeps 0 or "", but nothing is sent because error is set.
            int makeCode = 0;
            int brandCode = 0;
            try {
                makeCode =vehicleMake.getValue().getCode();
            } catch (Exception ui) {
                error=true;
                message+="\n Please select a make for the car";

            }
            int modelCode=0;
            try {
                modelCode=vehicleModel.getValue().getCode();
            } catch (Exception ui) {
                error=true;
                message+="\n Please select a model for the car";


            }
            String ownerCode="";
            try {
                ownerCode=vehicleOwner.getValue().getMemberNumber();
                // "choose" is the member number of a placeholder entry, so it is rejected like an
                // empty selection.
                if("choose".equals(ownerCode)) throw new Exception();
            } catch (Exception ui) {
                error=true;
                message+="\n Please select the owner of the car";


            }
            try {
                brandCode = vehicleBrand.getValue().getBrandId();
            } catch (Exception ui) {
                error=true;
                message+="\n Please select the brand of the car";
            }
            // The active checkbox is sent as 1 or 0.
            int tActive=vehicleActive.isSelected()?1:0;
            if(!error){
                try {

                    // The vehicle keeps its existing fleet number.
                    String tFleetno=fleetNumber.getText();
                    // show progress
                    ProgressIndicator indicate = new ProgressIndicator();
                    indicate.setStyle(" -fx-progress-color: #ffffff;");
                    notificationPane.setGraphic(indicate);
                    notificationPane.setText("Adding vehicle. Please wait...");
                    notificationPane.show();


                    // The file at imagePath is always read, even when the stored photo ends up
                    // being sent.
                    ByteArrayOutputStream ba = Config.convertFileToJson(imagePath);
                    String photoJson = StringUtils.newStringUtf8(Base64.encodeBase64(ba.toByteArray()));
                    if(!photoChosen && storedPhoto!=null){
                        photoJson = StringUtils.newStringUtf8(Base64.encodeBase64(storedPhoto));
                    }


                    // LinkedHashMap iterates in insertion order, so anything walking params sees
                    // the fields in the order put below.
                    Map<String,Object> params=new LinkedHashMap<>();
                    params.put("fleetNumber",tFleetno);
                    params.put("regNo",tregNo);
                    params.put("makeCode",makeCode);
                    params.put("modelCode",modelCode);
                    params.put("vAlias",vAlias);
                    params.put("ownerCode",ownerCode);
                    params.put("brandCode",brandCode);
                    params.put("active",tActive);
                    params.put("photo",photoJson);

                    StringBuilder response=new StringBuilder();

                    Gson  g = new Gson();
                    // The reply is parsed into JsonResponses, and its status picks a check or a
                    // times icon to show beside the server's message.
                    String response2=Config.loadDataFromPhp("masterupdate?type=vehicle",params,getUser());
                    JsonResponses myResponse=g.fromJson(response2,JsonResponses.class);
                    if(myResponse.isStatus()){
                        notificationPane.setText(myResponse.getMessage());
                        notificationPane.setGraphic(Config.getCheckIcon());
                    }else{
                        notificationPane.setText(myResponse.getMessage());
                        notificationPane.setGraphic(Config.getTimesIcon());
                    }

                    addVehicle.setDisable(false);



                } catch (Exception t) {
                    // Any failure while reading the photo, calling the server or parsing the reply
                    // lands here and shows a generic message with a red ban icon. This includes a
                    // null reply, which makes isStatus throw.
                    t.printStackTrace();
                    notificationPane.setText("We encountered an error while processing your request. Please try again later");
                    FontAwesomeIconView icon = new FontAwesomeIconView(FontAwesomeIcon.BAN);
                    icon.setStyle("-fx-fill: #d32f2f;");
                    icon.setSize("24.0");
                    notificationPane.setGraphic(icon);
                    addVehicle.setDisable(false);

                }

            }else{
                // Each validation message begins with a newline, so the pane lists one problem per
                // line.
                notificationPane.setText(message);
                FontAwesomeIconView icon = new FontAwesomeIconView(FontAwesomeIcon.BAN);
                icon.setStyle("-fx-fill: #d32f2f;");
                icon.setSize("24.0");
                notificationPane.setGraphic(icon);
                notificationPane.show();

            }
        });
        // Picking the placeholder "choose" entry opens the member picker, then selects the list
        // item with the same member number. If none matches, the placeholder stays selected, and a
        // null value is swallowed by the catch.
        vehicleOwner.setOnAction(event -> {
            try {
                Member member = vehicleOwner.getValue();
                if(member.getMemberNumber().equals("choose")){

                    Member m=new Member().getMemberFromSelection(getUser());
                    String memberNumber=m.getMemberNumber();
                    for(Member b:vehicleOwner.getItems()){
                        if(b.getMemberNumber().equals(memberNumber)){
                            vehicleOwner.setValue(b);
                            break;
                        }

                    }

                }
            }catch (ClassCastException|NullPointerException e){

            }
            catch (Exception e) {}
        });
    }

    /**
     * imagePath and photoChosen change only after the Image is built from the file's URI. If
     * construction throws, the previous photo and path remain.
     */
    private void openFile(File file) {
        try {
            Image image = new Image(file.toURI().toString());
            profilePhoto.setImage(image);
            imagePath=file.getPath();
            photoChosen=true;
        } catch (Exception e) {
        }
    }
    
}
