/*
 * Manages the monthly charges of a property, with a property picker, a charge-item picker, an
 * amount field and a table of existing charges. setUser fills both pickers sorted by name, and
 * setMyProperty selects a property and loads its charges. Changing the property reloads the table.
 * Adding a charge validates the inputs, posts it with type "Property Monthly", then reloads and
 * resets the inputs on success. Loading runs on a daemon thread behind a masker, and every UI
 * change goes back through Platform.runLater.
 */
package controllers;

import classes.ChargeItem;
import classes.Config;
import classes.JsonResponses;
import classes.Property;
import classes.PropertyCharges;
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

public class PropertyMonthlyChargesController implements Initializable {
    private User user;
    private Property myProperty;

    @FXML
    private ComboBox<Property> property;

    @FXML
    private NotificationPane notificationPane;
    
    
    @FXML
    private StackPane holder;

    @FXML
    private TableView<PropertyCharges> allCharges;

    @FXML
    private TableColumn colDescription;

    @FXML
    private TableColumn colAmount;

    @FXML
    private TableColumn colDelete;
    
    @FXML
    private MaskerPane masker;

    @FXML
    private ComboBox<ChargeItem> chargeItem;

    @FXML
    private TextField amount;

    @FXML
    private Button addCharge;

    

    
    
    public User getUser() {
        return user;
    }

    /**
     * Both pickers depend on the user, so this must run before setMyProperty or any load.
     */
    public void setUser(User user) {
        this.user = user;
        ObservableList<Property> allProperties = new Property().getAllProperties(user);
        allProperties.sort(Comparator.comparing(Property::getName));
        property.setItems(allProperties);
        
        ObservableList<ChargeItem> allItems = new ChargeItem().getChargeItems(1,getUser());
        allItems.sort(Comparator.comparing(ChargeItem::getName));
        chargeItem.setItems(allItems);
    }

    public Property getMyProperty() {
        return myProperty;
    }

    /**
     * Selecting the property here and then loading requires setUser to have been called, because
     * the query uses getUser().
     */
    public void setMyProperty(Property myProperty) {
        this.myProperty = myProperty;
        property.setValue(myProperty);
        loadPropertyCharges();
    }
    
    
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        notificationPane = new Config().setUpNotificationPane(notificationPane, holder);
        // Config returns the field to use, which replaces the injected one before the validator is
        // attached to it.
        amount = new Config().setDoubleTextField(amount);
        ValidationSupport vs = new ValidationSupport();
        vs.registerValidator(amount, Validator.createEmptyValidator("Required"));
        
        colDescription.setCellValueFactory(new PropertyValueFactory("chargeItem"));
        colAmount.setCellValueFactory(new PropertyValueFactory("amountString"));
        colDelete.setCellValueFactory(new PropertyValueFactory("floorNo"));
        
        // Each choice in the property picker reloads the table for the new property.
        property.setOnAction((e)->{
            loadPropertyCharges();
        });
        addCharge.setOnAction((e)->{
            try{
                double tAmount = 0;
                int tChargeId = 0;
                boolean error = false;
                String message ="";
                try{
                    tAmount = Double.parseDouble(amount.getText().trim());
                    // Amounts below 1 are rejected, so 0.5 fails while 1 passes; text that does
                    // not parse also fails, through the same catch.
                    if(tAmount <1){
                        throw new Exception();
                    }
                }
                catch(Exception u){
                    error = true;
                    message = "Please enter the charge amount";
                }
                try{
                    // With no item chosen, getValue() is null and the call throws, which is
                    // reported as a missing item.
                    tChargeId = chargeItem.getValue().getCode();
                    
                }
                catch(Exception u){
                    error = true;
                    // A newline is added only when a message already exists, so both problems show
                    // together, one per line.
                    message += message.length()>0?"\n":"";
                    message += "Please select the charge item";
                }
                if(error){
                    notificationPane.setText(message);
                    notificationPane.setGraphic(Config.getTimesIcon());
                    notificationPane.show();
                }
                else{
                    Map<String,Object> params = new LinkedHashMap<>();
                    // With no property chosen this throws, and the outer catch shows the generic
                    // error.
                    params.put("propertyCode", property.getValue().getPropertyCode());
                    params.put("chargeItem", tChargeId);
                    params.put("amount", tAmount);
                    params.put("type", "Property Monthly");

                    
                    String response = Config.loadDataFromPhp("mastercreate?type=propertycharge",params,getUser());
                    JsonResponses jr = new Gson().fromJson(response, JsonResponses.class);
                    notificationPane.setText(jr.getMessage());
                    notificationPane.setGraphic(jr.getIconFromStatus());
                    notificationPane.show();
                    if(jr.isStatus()==true){
                        loadPropertyCharges();
                        // After success the first charge item is selected again and the amount
                        // cleared, ready for another entry.
                        chargeItem.getSelectionModel().select(0);
                        amount.setText("");
                    }
                }
            }
            catch(Exception y){
                notificationPane.setText("We encountered an error processing your request");
                notificationPane.setGraphic(Config.getBanIcon());
                notificationPane.show();
            }
        });
    }
    
    /**
     * Fetches the charges off the FX thread. The masker is shown first and hidden at the end,
     * whether or not the fetch fails, and a missing property or failed query is reported through
     * the notification pane.
     */
    public void loadPropertyCharges(){
        try{
            Task task = new Task<Void>() {
                @Override public Void call() {
                    Platform.runLater(()->{
                        masker.setVisible(true);
                    });
                    try{
                        // The property picker is read from the background thread, and the result
                        // is handed to the table only through runLater.
                        final ObservableList<PropertyCharges> charges = new PropertyCharges().getCharges("Property Monthly", property.getValue().getPropertyCode(), 0, getUser());
                        Platform.runLater(()->{
                            allCharges.setItems(charges);
                        });
                    }
                    catch(Exception y){
                        Platform.runLater(()->{
                            notificationPane.setText("We experienced an error while loading the data");
                            notificationPane.setGraphic(Config.getTimesIcon());
                            notificationPane.show();
                        });
                    }
                    Platform.runLater(()->{
                        masker.setVisible(false);        
                    });
                    return null;
                }
            };
            Thread backgroundThread = new Thread(task);
            // As a daemon thread it does not keep the application running if the window closes
            // during a load.
            backgroundThread.setDaemon(true);
            backgroundThread.start();
       }
       catch(Exception y){
           // This only catches failures while creating or starting the thread; errors inside the
           // task are handled within call().
           notificationPane.setText("We experienced an error while loading the data");
           notificationPane.setGraphic(Config.getTimesIcon());
           notificationPane.show();
       }
    }
    
}
