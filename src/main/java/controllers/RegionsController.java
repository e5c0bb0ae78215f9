/*
 * JavaFX controller for a form that creates or edits a region. The caller sets a user, which loads
 * sales-rep vendors into the combo box, and may set a region to prefill the fields. On click, the
 * handler checks the name, reads the id and the chosen rep's vendor number, and posts them to the
 * server's region create call. It shows the JSON reply in the notification pane and, on success,
 * writes the returned id into the id label.
 */
package controllers;

import classes.Config;
import classes.JsonResponses;
import classes.Region;
import classes.User;
import classes.Vendor;

import com.google.gson.Gson;

import java.net.URL;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;

import org.controlsfx.control.NotificationPane;

public class RegionsController  implements Initializable{
    
    private User user;
    private Region region;
    
    @FXML
    private NotificationPane notificationPane;
    
    @FXML
    private VBox holder;
    
    @FXML
    private Label regionId;
    
    @FXML
    private TextField regionName;
    
    @FXML
    private ComboBox<Vendor> rsm;
    
    @FXML
    private Button addRegion;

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
        
        // The choice list is loaded for this user, so setUser must run before setRegion can select
        // the region's manager from it.
        ObservableList<Vendor> salesReps = new Vendor().getAllVendors("Sales Rep", user);
        rsm.setItems(salesReps);
    }

    /**
     * @return the region
     */
    public Region getRegion() {
        return region;
    }

    /**
     * @param region the region to set
     */
    public void setRegion(Region region) {
        this.region = region;
        // The click handler reads this label back as the region id, so a prefilled region is sent
        // with its own id rather than 0.
        regionId.setText(region.getId()+"");
        regionName.setText(region.getName());
        rsm.setValue(region.getRsmManager());
        
        addRegion.setText("Save Changes");
    }
    
    @Override
    public void initialize(URL location, ResourceBundle resources) {
        
        // The pane returned by Config replaces the injected one, and every message from the click
        // handler goes through it.
        notificationPane = new Config().setUpNotificationPane(notificationPane, holder);
        
        addRegion.setOnAction(event->{
            try{
                int tRegionId = 0; 
                String tRegionName = "",tRsmCode = "";
                boolean error = false;
                String message = "";
                
                try{
                    // A blank or non-numeric label, as on a new form, falls back to 0.
                    tRegionId = Integer.parseInt(regionId.getText().trim());
                }catch(Exception u){
                    tRegionId = 0;
                }
                
                try{
                    tRegionName = regionName.getText().trim();
                    // The length is checked after trimming, so "ab " becomes "ab" with two
                    // characters and fails.
                    if(tRegionName.length() < 3) throw new Exception();
                } catch(Exception i){
                    error = true;
                    message = "Please enter a valid region name. Atleast 3 characters";
                }
                
                try{
                    // With nothing selected, getValue returns null and the catch sends an empty
                    // code, so a region can be sent without a rep.
                    tRsmCode = rsm.getValue().getVendorNumber().trim();
                }catch(Exception u){
                    tRsmCode = "";
                }
                
                if(error){
                    notificationPane.setText(message);
                    notificationPane.setGraphic(Config.getTimesIcon());
                    notificationPane.show();
                } else {
                    Map<String,Object> params = new LinkedHashMap();
                    
                    params.put("regionId", tRegionId);
                    params.put("regionName", tRegionName);
                    params.put("rsmCode", tRsmCode);
                    
                    String response = Config.loadDataFromPhp("mastercreate?type=region", params, getUser());
                    JsonResponses jr = new Gson().fromJson(response, JsonResponses.class);
                    
                    notificationPane.setText(jr.getMessage());
                    notificationPane.setGraphic(jr.getIconFromStatus());
                    HashMap<String,String>people = new Gson().fromJson(jr.getOverLoad2(), HashMap.class);
                    System.out.println(people);
                    notificationPane.show();
                    
                    if(jr.isStatus()){
                        // The returned id stays in the label, so the next click sends it instead
                        // of 0.
                        regionId.setText(jr.getOverLoad1());
                    }
                }
            }catch(Exception u){
                // Any failure in the request, the JSON parsing or the reply fields ends here with
                // a generic message.
                u.printStackTrace();
                notificationPane.setText("Error encountered. Please try again");
                notificationPane.setGraphic(Config.getBanIcon());
                notificationPane.show();
            }
        });
        
    }
    
}
