/*
 * Registers a vehicle. It loads brand, make, model and member lists for the acting user, lets the
 * user pick a photo, checks the registration number and selections, then posts everything to
 * "mastercreate?type=vehicle" with the photo Base64-encoded. The fleet number is taken from a
 * NumberSeries at save time. List loading is deferred with Platform.runLater, so getUser() can
 * return a user set by setUser after FXML loading. Choosing a make filters models from the full
 * list kept in allModels. The member placeholder and the owner handler open a member picker. After
 * a successful save the fleet number is marked used and clear resets the form.
 */
package controllers;

import classes.Config;
import classes.JsonResponses;
import classes.Member;
import classes.NumberSeries;
import classes.User;
import classes.VehicleBrands;
import classes.VehicleMakes;
import classes.VehicleModels;

import com.google.gson.Gson;
import com.jfoenix.controls.JFXButton;

import de.jensd.fx.glyphs.fontawesome.FontAwesomeIcon;
import de.jensd.fx.glyphs.fontawesome.FontAwesomeIconView;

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

public class AddVehicleController implements Initializable {

    private User user;
    /**
     * Path of the photo that will be sent; it starts as vehicle.png in the working directory and
     * openFile replaces it.
     */
    String imagePath = "";

    @FXML
    private ComboBox<VehicleBrands> vehicleBrand;
    @FXML
    private CheckBox vehicleActive;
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
    private JFXButton reset;

    /**
     * Unfiltered models for the user, kept so the make handler can rebuild the model list from it
     * on each change.
     */
    ObservableList<VehicleModels> allModels = FXCollections.observableArrayList();

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {

        // The fleet number is not typed in; the value sent comes from the NumberSeries when
        // saving.
        fleetNumber.setDisable(true);
        Platform.runLater(() -> vehicleBrand.setItems(new VehicleBrands().getAllBrands(getUser())));

        String path = System.getProperty("user.dir");
        // Backslashes become forward slashes, e.g. C:\app becomes C:/app and the default image
        // becomes C:/app/vehicle.png.
        path = path.replace("\\","/");
        imagePath = path+"/vehicle.png";

        notificationPane.setContent(holder);
        notificationPane.getStyleClass().add(NotificationPane.STYLE_CLASS_DARK);

        ContextMenu imageOptions = new ContextMenu();
        MenuItem upload = new MenuItem("Upload");

        // Picks a member from the selection dialog and sets it as owner; any exception leaves the
        // owner unchanged.
        chooseMember.setOnAction(e->{
            try{
                Member member = new Member().getMemberFromSelection(getUser());
                String memberNumber = member.getMemberNumber();
                vehicleOwner.setValue(member);
            }catch (Exception e1){

            }
        });

        upload.setOnAction(e->{
            FileChooser chooser = new FileChooser();
            chooser.setTitle("Select Item Picture");
            chooser.getExtensionFilters().addAll(
                    new FileChooser.ExtensionFilter("All Images", "*.jpg", "*.png"),
                    new FileChooser.ExtensionFilter("JPG", "*.jpg"),
                    new FileChooser.ExtensionFilter("PNG", "*.png"));
            // showOpenDialog returns null when the dialog is cancelled, so nothing is loaded then.
            File file = chooser.showOpenDialog(new Stage());
            if (file!=null){
                openFile(file);
            }
        });

        // Unlike the user form, this button clears the fields instead of closing the window.
        reset.setOnAction(e->{
            clear();
        });

        // From here on in initialize, reset names this local menu item, not the button field, so
        // the next handler belongs to the menu item.
        MenuItem reset = new MenuItem("Reset to Default");
        // path was reassigned, so it is not effectively final and cannot be captured by the
        // lambda; myPath is a capturable copy.
        String myPath = path;
        reset.setOnAction(e->{

            String fileLocation = myPath+"/vehicle.png";
            File imgFile = new File(fileLocation);
            openFile(imgFile);

        });

        imageOptions.getItems().addAll(upload,reset);
        // Shows the Upload and Reset menu at the screen position of the right-click on the photo.
        profilePhoto.setOnContextMenuRequested(new EventHandler<ContextMenuEvent>() {
            @Override
            public void handle(ContextMenuEvent event) {
                imageOptions.show(profilePhoto,event.getScreenX(),event.getScreenY());
            }
        });

        // These validators only mark empty controls; the save handler makes its own checks.
        ValidationSupport validationSupport = new ValidationSupport();
        validationSupport.registerValidator(vehicleRegNummber,
                Validator.createEmptyValidator("Vehicle Reg. No. is required"));
        validationSupport.registerValidator(vehicleMake,
                Validator.createEmptyValidator("Vehicle Make is required"));
        validationSupport.registerValidator(vehicleModel,
                Validator.createEmptyValidator("Vehicle Model is required"));
        validationSupport.registerValidator(vehicleOwner,
                Validator.createEmptyValidator("Vehicle owner is required"));
        validationSupport.registerValidator(vehicleBrand,
                Validator.createEmptyValidator("Vehicle Brand is required"));

        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                vehicleMake.setItems(new VehicleMakes().getAllMakes(getUser()));
                allModels = new VehicleModels().getAllModels(getUser());
                vehicleModel.setItems(allModels);
                ObservableList<Member> allMembers = new Member().getAllMembers(getUser());
                // Members are sorted by full name before the placeholder is appended, so the
                // placeholder is always last.
                allMembers.sort(Comparator.comparing(Member::getFullName));
                // Placeholder entry that opens the member picker when selected
                Member member = new Member();
                member.setFirstName("Choose Member");
                member.setMiddleName("");
                member.setLastName("");
                // "choose" is the marker the owner handler tests for to open the picker.
                member.setMemberNumber("choose");
                allMembers.add(member);
                vehicleOwner.setItems(allMembers);
            }
        });

        // Rebuilds the model list from allModels, keeping models whose make code equals the
        // selected make's code. A model whose make lookup throws, or any model when no make is
        // selected, is skipped.
        vehicleMake.setOnAction(e->{
            ObservableList<VehicleModels> selectedModels = FXCollections.observableArrayList();
            for (VehicleModels model: allModels){
                try{
                    if (model.getMake().getCode()==vehicleMake.getValue().getCode()){
                        selectedModels.add(model);
                    }
                }catch (Exception e1){

                }
            }
            vehicleModel.setItems(selectedModels);
        });

        addVehicle.setOnAction(e->{
            String vAlias = vehicleAlias.getText().trim();
            String tregNo = vehicleRegNummber.getText().trim();
            tregNo.replace(" ","");

            String message = "";
            Boolean error = false;
            // Spaces are removed before the checks, so "KAB 123C" becomes "KAB123C".
            tregNo = tregNo.replace(" ","");
            if (tregNo.length()!=7){
                error = true;
                // Each message starts with a newline, so every failure is on its own line and the
                // shown text begins with a blank line.
                message += "\n Please provide a valid car registration number";
            }

            // Matching is done on an upper-cased copy, so "kab123c" passes: K, two letters, three
            // digits, one letter. The value sent keeps the case as typed.
            if (!tregNo.toUpperCase().matches("K[A-Z][A-Z]\\d\\d\\d[A-Z]")){
                error = true;
                message += "\n Please provide a valid car registration number";
            }

            int brandCode = 0;
            int makeCode = 0;

            try{
                makeCode = vehicleMake.getValue().getCode();
            }catch (Exception ui){
                error = true;
                message += "\n Please select a make for the car";
            }

            int modelCode = 0;
            try{
                modelCode = vehicleModel.getValue().getCode();
            }catch (Exception ui){
                error = true;
                message += "\n Please select a model for the car";
            }

            String ownerCode = "";
            try{
                ownerCode = vehicleOwner.getValue().getMemberNumber();
            }catch (Exception ui){
                error = true;
                message += "\n Please select the owner of the car";
            }

            try{
                brandCode = vehicleBrand.getValue().getBrandId();
            }catch (Exception ui){
                error = true;
                message += "\n Please select the brand of the car";
            }

            // The checkbox is sent as 1 for active and 0 for inactive.
            int tActive = vehicleActive.isSelected()?1:0;

            if (!error){

                try{

                    // updateLastUsed is called only after the server reports success, so a failed
                    // save leaves the series' last-used number as it was in this code.
                    NumberSeries ns = new NumberSeries(2, getUser());
                    String tFleetno = ns.getNextNumber();

                    ProgressIndicator indicate = new ProgressIndicator();
                    indicate.setStyle(" -fx-progress-color: #ffffff;");
                    notificationPane.setGraphic(indicate);
                    notificationPane.setText("Adding vehicle. Please wait...");
                    notificationPane.show();

                    // The file at imagePath is read into bytes through Config.convertFileToJson,
                    // Base64-encoded, and turned into a UTF-8 string for the photo parameter.
                    ByteArrayOutputStream ba = Config.convertFileToJson(imagePath);
                    String photoJson = StringUtils.newStringUtf8(Base64.encodeBase64(ba.toByteArray()));

                    Map<String, Object> params = new LinkedHashMap<>();
                    params.put("fleetNumber",tFleetno);
                    params.put("regNo",tregNo);
                    params.put("makeCode",makeCode);
                    params.put("modelCode",modelCode);
                    params.put("vAlias",vAlias);
                    params.put("ownerCode",ownerCode);
                    params.put("brandCode",brandCode);
                    params.put("active",tActive);
                    params.put("photo",photoJson);

                    Gson g = new Gson();
                    String response2 = Config.loadDataFromPhp("mastercreate?type=vehicle",
                            params,
                            getUser());

                    System.out.println(response2);

                    JsonResponses myResponse = g.fromJson(response2, JsonResponses.class);

                    // On success the check icon is shown, the fleet number is recorded and the
                    // form is cleared; on failure the form keeps its values for correction.
                    if (myResponse.isStatus()){
                        notificationPane.setText(myResponse.getMessage());
                        FontAwesomeIconView icon = new FontAwesomeIconView(FontAwesomeIcon.CHECK);
                        icon.setStyle("-fx-fill: #4CAF50;");
                        icon.setSize("24.0");
                        notificationPane.setGraphic(icon);
                        ns.updateLastUsed(tFleetno);
                        clear();
                    }else{
                        notificationPane.setText(myResponse.getMessage());
                        FontAwesomeIconView icon = new FontAwesomeIconView(FontAwesomeIcon.TIMES);
                        icon.setStyle("-fx-fill: #d32f2f;");
                        icon.setSize("24.0");
                        notificationPane.setGraphic(icon);
                    }

                    addVehicle.setDisable(false);

                }catch (Exception t){
                    t.printStackTrace();
                    notificationPane.setText("We encountered an error while processing your request." +
                            " Please try again later");
                    FontAwesomeIconView icon = new FontAwesomeIconView(FontAwesomeIcon.BAN);
                    icon.setStyle("-fx-fill: #d32f2f;");
                    icon.setSize("24.0");
                    notificationPane.setGraphic(icon);
                    addVehicle.setDisable(false);
                }

            }else{
                notificationPane.setText(message);
                FontAwesomeIconView icon = new FontAwesomeIconView(FontAwesomeIcon.BAN);
                icon.setStyle("-fx-fill: #d32f2f;");
                icon.setSize("24.0");
                notificationPane.setGraphic(icon);
                notificationPane.show();
            }

        });

        // When the "choose" placeholder is selected, opens the picker and selects the list entry
        // with the same member number. If there is no match the placeholder stays selected. A null
        // value, as after clear, throws inside the try and is ignored.
        vehicleOwner.setOnAction(e->{
            Member member = vehicleOwner.getValue();
            try{
                if (member.getMemberNumber().equals("choose")){
                    Member m = new Member().getMemberFromSelection(getUser());
                    String memberNumber = m.getMemberNumber();
                    for (Member b: vehicleOwner.getItems()){
                        if (b.getMemberNumber().equals(memberNumber)){
                            vehicleOwner.setValue(b);
                            return;
                        }
                    }
                }
            }catch (NullPointerException e1){

            }catch (Exception e1){

            }
        });

    }

    /**
     * Shows the file as the photo preview and records its path for upload; if creating the Image
     * throws, both the preview and imagePath stay unchanged.
     */
    private void openFile(File file){
        try{
            Image image = new Image(file.toURI().toString());
            profilePhoto.setImage(image);
            imagePath = file.getPath();
        }catch (Exception c){

        }
    }

    /**
     * Restores the default vehicle.png photo and empties the owner, alias, make, registration,
     * fleet number and model; brand and the active checkbox keep their values.
     */
    public void clear(){
        String path = System.getProperty("user.dir");
        path = path.replace("\\","/");
        String fileLocation = path+"/vehicle.png";
        File imgFile = new File(fileLocation);
        openFile(imgFile);
        vehicleOwner.setValue(null);
        vehicleAlias.setText("");
        vehicleMake.setValue(null);
        vehicleRegNummber.setText("");
        fleetNumber.setText(null);
        vehicleModel.setValue(null);
    }

}
