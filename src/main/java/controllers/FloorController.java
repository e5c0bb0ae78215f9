/*
 * Lists and adds the floors of one property chosen in a combo box. setUser loads the user's
 * properties into the combo, and setMyProperty then selects one and loads its floors, so setUser
 * must come first: loadFloors passes getUser() to the backend and reads the combo's value. A
 * selection change in the combo reloads the table. The add button posts a new floor and reloads on
 * success. loading runs on a daemon thread while the masker covers the table.
 */
package controllers;

import classes.Config;
import classes.Floor;
import classes.JsonResponses;
import classes.Property;
import classes.User;

import com.google.gson.Gson;

import java.net.URL;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.StackPane;

import org.controlsfx.control.MaskerPane;
import org.controlsfx.control.NotificationPane;
import org.controlsfx.validation.ValidationSupport;
import org.controlsfx.validation.Validator;

public class FloorController implements Initializable {

    /**
     * Passed to every backend call (property list, floor list, create); stays null until setUser
     * runs.
     */
    private User user;
    private Property myProperty;

    @FXML
    private ComboBox<Property> property;

    @FXML
    private NotificationPane notificationPane;
    @FXML
    private StackPane holder;

    @FXML
    private TableView<Floor> allFloors;
    @FXML
    private TableColumn colFloorNo;
    @FXML
    private TableColumn colFloorName;
    @FXML
    private TableColumn colDelete;
    
    @FXML
    private MaskerPane masker;

    @FXML
    private TextField floorNo;
    @FXML
    private TextField floorName;
    @FXML
    private Button addFloor;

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

        // Replaces the combo's items with the user's properties, sorted by name so the list reads
        // alphabetically.
        ObservableList<Property> allProperties = new Property().getAllProperties(user);
        allProperties.sort(Comparator.comparing(Property::getName));
        property.setItems(allProperties);
    }

    /**
     * @return the myProperty
     */
    public Property getMyProperty() {
        return myProperty;
    }

    /**
     * @param myProperty the myProperty to set
     */
    public void setMyProperty(Property myProperty) {
        this.myProperty = myProperty;
        // The combo value, not this field, is what loadFloors and the add handler read, so it must
        // be set before loading.
        property.setValue(myProperty);
        loadFloors();
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {

        // The pane returned by Config replaces the injected one, so later messages go to that
        // returned instance.
        notificationPane = new Config().setUpNotificationPane(notificationPane, holder);

        // This only marks the field as required in the UI; the add handler still checks the
        // trimmed text itself.
        ValidationSupport vs = new ValidationSupport();
        vs.registerValidator(floorNo, Validator.createEmptyValidator("Required"));

        property.setOnAction(event->{
            loadFloors();
        });

        colFloorNo.setCellValueFactory(new PropertyValueFactory("floorNo"));
        colFloorName.setCellValueFactory(new PropertyValueFactory("floorName"));

        // Reads a property named fullName from each Floor through PropertyValueFactory.
        colDelete.setCellValueFactory(new PropertyValueFactory("fullName"));

        addFloor.setOnAction(event->{
            try {
                String tFloorNo = floorNo.getText().trim();
                String tFloorName = floorName.getText().trim();

                // Trimming first means a number of only spaces counts as empty; floorName may be
                // empty and is sent as "".
                if (tFloorNo.length() < 1) {
                    notificationPane.setText("Floor No is required");
                    notificationPane.setGraphic(Config.getTimesIcon());
                    notificationPane.show();
                } else {
                    Map<String, Object> params = new LinkedHashMap<>();
                    params.put("floorNo", tFloorNo);
                    params.put("floorName", tFloorName);
                    // With nothing selected getValue() is null, and the resulting exception falls
                    // into the catch below and shows the generic error.
                    params.put("property", property.getValue().getPropertyCode());
                    String response = new Config().loadDataFromPhp("mastercreate?type=floor", params, getUser());

                    JsonResponses jr = new Gson().fromJson(response, JsonResponses.class);
                    notificationPane.setText(jr.getMessage());
                    notificationPane.setGraphic(jr.getIconFromStatus());
                    notificationPane.show();

                    // Only on success are the inputs cleared and the table reloaded; on failure
                    // the typed values stay so they can be corrected.
                    if (jr.isStatus()) {
                        loadFloors();
                        floorName.setText("");
                        floorNo.setText("");
                    }
                }
            } catch (Exception y) {
                notificationPane.setText("We experienced an error while performing this action");
                notificationPane.setGraphic(Config.getTimesIcon());
                notificationPane.show();
            }
        });
    }

    public void loadFloors(){
        try {
            // Captured on the FX thread before the task starts, so the background thread never
            // reads the combo itself.
            final Property selected = property.getValue();
            Task task1 = new Task<Void>() {
                @Override
                public Void call() {
                    // call() runs off the FX thread, so masker and table changes are posted back
                    // with runLater.
                    Platform.runLater(() -> {
                        masker.setVisible(true);
                    });
                    final ObservableList<Floor> floors = new Floor().getAllFloors(selected.getPropertyCode(), getUser());
                    Platform.runLater(() -> {
                        allFloors.setItems(floors);
                        masker.setVisible(false);
                    });
                    return null;
                }
            };
            // Runs on the FX thread when call() throws, for example when no property is selected
            // and selected is null; it hides the masker left visible by call().
            task1.setOnFailed(event -> {
                masker.setVisible(false);
                notificationPane.setText("We experienced an error while loading the data");
                notificationPane.setGraphic(Config.getTimesIcon());
                notificationPane.show();
            });
            Thread backgroundThread = new Thread(task1);
            // Daemon, so a load still in progress does not keep the JVM alive after the window
            // closes.
            backgroundThread.setDaemon(true);
            backgroundThread.start();
        }catch (Exception y){
            notificationPane.setText("We experienced an error while loading the data");
            notificationPane.setGraphic(Config.getTimesIcon());
            notificationPane.show();
        }
    }
}
