/*
 * Manages the units of a property. Picking a property loads its floors into the floor combo and
 * its units into the table. The add form sends a new unit to the server and then reloads the
 * table. setUser fills the property and unit-type combos synchronously, and setMyProperty
 * preselects a property and triggers both loads. Floors and units are fetched on daemon threads,
 * and control updates are handed back to the FX thread through Platform.runLater.
 */
package controllers;

import classes.Config;
import classes.Floor;
import classes.JsonResponses;
import classes.Property;
import classes.UnitTypes;
import classes.Units;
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
import javafx.event.ActionEvent;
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

/**
 * FXML Controller class
 */
public class UnitsController implements Initializable {

    /**
     * Session user passed to every lookup and to the add request.
     */
    private User user;

    public User getUser() {
        return user;
    }

    /**
     * Loads the property and unit-type lists on the calling thread, each sorted by name; for
     * example, properties named B and A appear as A then B.
     */
    public void setUser(User user) {
        this.user = user;

        //load all properties
        ObservableList<Property> allProperties = new Property().getAllProperties(user);
        allProperties.sort(Comparator.comparing(Property::getName));
        property.setItems(allProperties);

        //load all unit types
        new UnitTypes();
        ObservableList<UnitTypes> allTypes = UnitTypes.getAllUnitType(user);
        allTypes.sort(Comparator.comparing(UnitTypes::getName));
        unitType.setItems(allTypes);
    }

    /**
     * Property handed in by the caller. The loads read the combo's current value rather than this
     * field, so a later pick in the combo takes over.
     */
    private Property myProperty;

    public Property getMyProperty() {
        return myProperty;
    }

    /**
     * Both loads query with getUser(), which is null unless setUser ran before this.
     */
    public void setMyProperty(Property myProperty) {
        this.myProperty = myProperty;
        property.setValue(myProperty);
        loadFloors();
        loadUnits();
    }
    @FXML
    private NotificationPane notificationPane;
    @FXML
    private StackPane holder;
    @FXML
    private TableColumn colUnitCode;
    @FXML
    private ComboBox<Property> property;
    @FXML
    private TableColumn colFloor;
    @FXML
    private TableColumn colUnitType;
    @FXML
    private TableColumn colMonthlyRent;
    @FXML
    private TableColumn colSize;
    @FXML
    private TableColumn colStatus;
    @FXML
    private TableColumn colMonthlyCharges;
    @FXML
    private TableColumn colEdit;
    @FXML
    private TableColumn colDelete;
    @FXML
    private MaskerPane masker;
    @FXML
    private TextField unitCode;
    @FXML
    private ComboBox<Floor> floor;
    @FXML
    private ComboBox<UnitTypes> unitType;
    @FXML
    private TextField monthlyRent;
    @FXML
    private TextField size;
    @FXML
    private Button addUnit;
    @FXML
    private TableView<Units> allUnits;

    /**
     * Initializes the controller class.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // The configured pane returned here replaces the injected field, and every later message
        // goes through it.
        notificationPane = new Config().setUpNotificationPane(notificationPane, holder);

        // A new property pick refreshes floors and units. The two tasks run independently, so
        // either may finish first.
        property.setOnAction((ActionEvent event) -> {
            loadFloors();
            loadUnits();
        });

        // Only marks the unit code field as required; the add handler checks the code itself.
        ValidationSupport vs = new ValidationSupport();
        vs.registerValidator(unitCode, Validator.createEmptyValidator("Required"));

        // Each column reads a Units value by name through PropertyValueFactory, which looks for a
        // matching property method or getter. For example, monthlyRentString resolves to
        // getMonthlyRentString() when no property method exists.
        colUnitCode.setCellValueFactory(new PropertyValueFactory("unitCode"));
        colFloor.setCellValueFactory(new PropertyValueFactory("floor"));
        colUnitType.setCellValueFactory(new PropertyValueFactory("unitType"));
        colMonthlyRent.setCellValueFactory(new PropertyValueFactory("monthlyRentString"));
        colSize.setCellValueFactory(new PropertyValueFactory("size"));
        colStatus.setCellValueFactory(new PropertyValueFactory("floorNo"));
        colMonthlyCharges.setCellValueFactory(new PropertyValueFactory("floorNo"));
        colEdit.setCellValueFactory(new PropertyValueFactory("floorNo"));
        colDelete.setCellValueFactory(new PropertyValueFactory("floorNo"));

        // Only the unit code is required. A missing floor or unit type is sent as 0, and so is an
        // empty rent. Rent that does not parse, such as "12,000", is refused with a message. Size
        // goes as the raw trimmed text.
        addUnit.setOnAction((ActionEvent event) -> {
            try {
                String tUnitCode = "";
                int tFloorNo = 0;
                int tUnitType = 0;
                double tMonthlyRent = 0;
                String tSize = size.getText().trim();

                boolean error = false;
                String message = "";

                tUnitCode = unitCode.getText().trim();
                try {
                    tFloorNo = floor.getValue().getFloorId();
                } catch (Exception ex) {
                    tFloorNo = 0;
                }
                try {
                    tUnitType = unitType.getValue().getId();
                } catch (Exception ex) {
                    tUnitType = 0;
                }
                if (tUnitCode.length() < 1) {
                    error = true;
                    message = "Please enter the unit code";
                }
                // Rent is checked after the code, so both messages can appear together. For
                // example, an empty code and a rent of "abc" give "Please enter the unit code", a
                // newline, then the rent message.
                try {
                    tMonthlyRent = Double.parseDouble(monthlyRent.getText().trim());
                } catch (Exception ex) {
                    tMonthlyRent = 0;
                    if (monthlyRent.getText().trim().length() > 0) {
                        error = true;
                        message += (message.length() > 0 ? "\n" : "") + "Please enter the monthly rent as a number";
                    }
                }

                if (error) {
                    notificationPane.setText(message);
                    notificationPane.setGraphic(Config.getTimesIcon());
                    notificationPane.show();
                } else {
                    //add this unit
                    Map<String, Object> params = new LinkedHashMap<>();
                    params.put("unitCode", tUnitCode);
                    params.put("floorNo", tFloorNo);
                    params.put("unitType", tUnitType);
                    params.put("size", tSize);
                    params.put("monthlyRent", tMonthlyRent);
                    params.put("size", tSize);
                    // With no property selected, this throws and falls to the outer catch, so
                    // nothing is sent.
                    params.put("propertyCode", property.getValue().getPropertyCode());
                    String response = Config.loadDataFromPhp("mastercreate?type=unit", params, getUser());
                    JsonResponses jr = new Gson().fromJson(response, JsonResponses.class);
                    notificationPane.setText(jr.getMessage());
                    notificationPane.setGraphic(jr.getIconFromStatus());
                    notificationPane.show();
                    // On success the table is reloaded from the server rather than appended
                    // locally, and then the inputs are reset.
                    if (jr.isStatus()) {
                        //add to the table
                        loadUnits();
                        //clear fields
                        clearFields();
                    }
                }
            } catch (Exception ex) {
                notificationPane.setText("We encountered an error while processing your request");
                notificationPane.setGraphic(Config.getTimesIcon());
                notificationPane.show();
            }
        }
        );
    }

    /**
     * Fetches floors for whatever property the combo holds when call() runs on the background
     * thread.
     */
    public void loadFloors() {
        try {
            // The floor query runs on the background thread and only the combo update is passed to
            // runLater. The catch covers creating and starting the thread.
            Task task = new Task<Void>() {
                @Override
                public Void call() {
                    // Any exception here, such as no property being selected, fails the task. This
                    // task has no failure handler, so the floor combo keeps its items.
                    ObservableList<Floor> floors = new Floor().getAllFloors(property.getValue().getPropertyCode(), getUser());
                    Platform.runLater(() -> {
                        floor.setItems(floors);
                    });
                    return null;
                }
            };
            Thread backgroundThread = new Thread(task);
            backgroundThread.setDaemon(true);
            backgroundThread.start();
        } catch (Exception ex) {
            notificationPane.setText("We experienced an error while loading the data");
            notificationPane.setGraphic(Config.getTimesIcon());
            notificationPane.show();
        }
    }

    /**
     * Loads the selected property's units into the table while the masker covers it.
     */
    public void loadUnits() {
        try {
            Task task = new Task<Void>() {
                @Override
                public Void call() {
                    // The masker is shown from the FX thread before the query starts, and it is
                    // hidden in the same runLater that installs the rows.
                    Platform.runLater(() -> {
                        masker.setVisible(true);
                    });
                    ObservableList<Units> units = new Units().getAllUnits(property.getValue().getPropertyCode(), getUser());
                    Platform.runLater(() -> {
                        allUnits.setItems(units);
                        masker.setVisible(false);
                    });
                    return null;
                }
            };
            // setOnFailed runs on the FX thread when call() throws, for example when getAllUnits
            // fails or no property is selected. It hides the masker that the success path would
            // otherwise hide.
            task.setOnFailed(e -> {
                masker.setVisible(false);
                notificationPane.setText("We experienced an error while loading the data");
                notificationPane.setGraphic(Config.getTimesIcon());
                notificationPane.show();
            });
            Thread backgroundThread = new Thread(task);
            backgroundThread.setDaemon(true);
            backgroundThread.start();
        } catch (Exception ex) {
            notificationPane.setText("We experienced an error while loading the data");
            notificationPane.setGraphic(Config.getTimesIcon());
            notificationPane.show();
        }
    }

    /**
     * Resets the add form after a successful save. The combos return to their first entries rather
     * than to no selection, so the next unit starts with that floor and type unless the user
     * changes them.
     */
    public void clearFields() {
        unitCode.setText("");
        monthlyRent.setText("");
        size.setText("");
        floor.getSelectionModel().select(0);
        unitType.getSelectionModel().select(0);
    }
}
