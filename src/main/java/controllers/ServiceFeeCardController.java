/*
 * Drives a window for editing one service fee voucher, made of a month and year choice and a table
 * of lines fetched from the server. The caller sets the user, which fills the year list, and then
 * the voucher, which fills the labels and loads its lines. A posted voucher disables the save,
 * post and delete buttons and the month and year boxes. Save sends the month and year, then the
 * table's lines for an existing voucher; post saves, asks for confirmation, posts, and closes the
 * window on success. Every outcome is reported in the notification pane that wraps the table.
 */
package controllers;

import classes.Config;
import classes.JsonResponses;
import classes.Month;
import classes.ServiceFeeEntries;
import classes.ServiceFeeVoucher;
import classes.User;
import classes.Year;

import com.google.gson.Gson;
import com.jfoenix.controls.JFXButton;

import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.stage.Stage;

import org.controlsfx.control.NotificationPane;
import org.controlsfx.validation.ValidationSupport;
import org.controlsfx.validation.Validator;

public class ServiceFeeCardController implements Initializable{
    private User user;
    @FXML NotificationPane notificationPane;
    @FXML
    private TableView<ServiceFeeEntries> allEntries;
    @FXML
    private TableColumn vehicle;
    @FXML
    private TableColumn owner;
    @FXML
    private TableColumn daysinactive;
    @FXML
    private TableColumn feeCharged;
    @FXML
    private ComboBox<Month> month;
    @FXML
    private ComboBox<Year> year;
    @FXML
    private Label voucherNo;
    @FXML
    private Label createdOn;
    @FXML
    private JFXButton save,  post, delete;
    @FXML
    private Label totalAmount;
    private ServiceFeeVoucher voucher;

    public User getUser() {
        return user;
    }

    /**
     * The year list is fetched with this user, so the year box stays empty until this runs; every
     * later server call also passes this user.
     */
    public void setUser(User user) {
        this.user = user;
        year.setItems(new Year().getAllYears(getUser()));
    }

    public ServiceFeeVoucher getVoucher() {
        return voucher;
    }

    /**
     * The voucher id is written into the voucherNo label as text, and save, loadList and post all
     * parse that label back into an int, so the label is what identifies the voucher to the
     * server.
     */
    public void setVoucher(ServiceFeeVoucher voucher) {
        this.voucher = voucher;
        createdOn.setText(voucher.getCreatedOn());
        voucherNo.setText(voucher.getId()+"");
        month.setValue(voucher.getMonth());
        year.setValue(voucher.getYear());
        // Runs after the label is set, because loadList reads the voucher number from the label.
        loadList();
        if(voucher.isPosted()){
            save.setDisable(true);
            post.setDisable(true);
            month.setDisable(true);
            year.setDisable(true);
            delete.setDisable(true);
        }
        
        
    }
    
    @Override
    public void initialize(URL location, ResourceBundle resources){
        month.setItems(new Month().getAllMonths());
        notificationPane.setContent(allEntries);
        notificationPane.showFromTopProperty();
        notificationPane.getStyleClass().add("dark");
        notificationPane.setCloseButtonVisible(true);
        
        // These validators only mark the boxes in the UI; save() repeats the checks itself before
        // sending anything.
        ValidationSupport vs = new ValidationSupport();
        vs.registerValidator(month, Validator.createEmptyValidator("Month is required"));
        vs.registerValidator(year, Validator.createEmptyValidator("Year is required"));
        
        vehicle.setCellValueFactory( new PropertyValueFactory<>("vehicle"));
        owner.setCellValueFactory( new PropertyValueFactory<>("owner"));
        daysinactive.setCellValueFactory( new PropertyValueFactory<>("edit"));
        feeCharged.setCellValueFactory( new PropertyValueFactory<>("feeChargedString"));
        // The list is reloaded only when save returns true, so a failed save leaves the table as
        // it was.
        save.setOnAction(e->{
            if(save()){
                loadList();
            }
        });
        post.setOnAction(e->{
            // Saving first means the server posts the month, year and lines as they are shown; if
            // the save fails, no dialog appears and nothing is posted.
            if(save()){
                try{
                    Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
                    alert.setTitle("Confirm Post");
                    alert.setHeaderText("Posting the service fee voucher results in a change in the financial position. ");
                    alert.setContentText("Are you sure you want to post voucher number "+voucherNo.getText()+"?");
                    
                    Optional<ButtonType> result =  alert.showAndWait();
                    
                    // Only OK posts; Cancel leaves the voucher unposted and the window open.
                    if(result.get()==ButtonType.OK){
                            // For a new voucher, this number is the one save() has just written
                            // into the label.
                            int voucherCode = Integer.parseInt(voucherNo.getText().trim());
                        JsonResponses jr = new ServiceFeeEntries().post(voucherCode, getUser());
                        if(jr.isStatus()){
                            Stage stage = (Stage) post.getScene().getWindow();
                            stage.close();
                        }else{
                            notificationPane.setText(jr.getMessage());
                            notificationPane.setGraphic(Config.getTimesIcon());
                            notificationPane.show();
                        }
                    };
                } catch (Exception t) {
                    // Any failure here, such as an unparsable voucher number, is shown in the
                    // notification pane, and the window stays open.
                    notificationPane.setText("We experienced an error while posting the voucher");
                    notificationPane.setGraphic(Config.getTimesIcon());
                    notificationPane.show();
                    t.printStackTrace();
                }
               
            }
        });
        
       
    }
    /**
     * Checks the month and year, then sends them with voucherCode only when the label parses as an
     * int; a label that does not parse makes the call create a new voucher. Returns true only when
     * the server accepts the voucher and, for an existing one, also its lines.
     */
    public boolean save(){
       notificationPane.setText("Please wait while we create the voucher");
        notificationPane.setGraphic(new ProgressIndicator());
        notificationPane.show();
       boolean error = false;
       String message = "";
       
       int monthCode = 0;
       int yearCode = 0;
       try{
           // A null month throws here and lands in the same catch as an out-of-range code, so both
           // give the same message; a code of 13, for example, fails the 1 to 12 check.
           monthCode = month.getValue().getCode();
           if(monthCode < 1 || monthCode > 12)throw new Exception();
       }catch(Exception t){
           error = true;
           // The messages are joined with a newline, so missing both month and year shows two
           // lines.
           message+=(message.length()> 0 ? "\n" : "")+"Please select the month";
       }
       try{
           yearCode = year.getValue().getYear();
           if(yearCode < 1)throw new Exception();
       }catch(Exception t){
           error = true;
           message+=(message.length()> 0 ? "\n" : "")+"Please select the year";
       }
       
       if(error){
           notificationPane.setText(message);
            notificationPane.setGraphic(Config.getTimesIcon());
            notificationPane.show();
       }else{
           Map<String, Object> params = new LinkedHashMap<>();
           boolean newVoucher = false;
           try{
               int voucherCode = Integer.parseInt(voucherNo.getText().trim());
               params.put("voucherCode", voucherCode);
           }catch(Exception e){
             // Any parse failure on the label, an empty label included, is taken to mean the
             // voucher does not exist yet.
             newVoucher = true;  
           }
           params.put("month", monthCode);
           params.put("year", yearCode);
           String response = Config.loadDataFromPhp("mastercreate?type=servicevoucher", params, getUser());
           Gson g = new Gson();
           JsonResponses jr = g.fromJson(response, JsonResponses.class);
           if(jr.isStatus()){
               String r = jr.getMessage();
               
               // The success message is split on "%": the first part is shown, and for a new
               // voucher the second part becomes the voucher number, so "Created%57" shows
               // "Created" and sets the label to 57.
               String[] info = r.split("%");
               notificationPane.setText(info[0]);
                notificationPane.setGraphic(Config.getCheckIcon());
                notificationPane.show();
               // An existing voucher also sends its lines; for a new voucher only the number is
               // stored and no lines are sent.
               if(!newVoucher){
                   // saving lines
                   if(!saveLines()){
                       return false;
                   }
               }else{
                   voucherNo.setText(info[1]);
               }
               return true;
           }else{
               
            notificationPane.setText(jr.getMessage());
            notificationPane.setGraphic(Config.getTimesIcon());
            notificationPane.show();
           }
       }
       return false;
    }
    /**
     * Parses the label, fetches that voucher's lines and totals their fees, so three lines of 100
     * each show 300 after Config.formatNumber. A label that is not a number throws into the catch,
     * which shows the error and leaves the table unchanged.
     */
    public void loadList(){
       
        String tVoucherNo = voucherNo.getText().trim();
        try{
            int voucherCode = Integer.parseInt(tVoucherNo);
            ObservableList<ServiceFeeEntries> allLines = new ServiceFeeEntries().getAllEntries(voucherCode, getUser());
            double total = 0.0;
            for(ServiceFeeEntries line:allLines){
                total += line.getFeeCharged();
            }
            totalAmount.setText(Config.formatNumber(total));
            allEntries.setItems(allLines);
        }catch(Exception e){
            notificationPane.setText("We experienced an error while loading the voucher lines");
            notificationPane.setGraphic(Config.getBanIcon());
            notificationPane.show();
            e.printStackTrace();
        }
    }
    /**
     * Turns each row into a pair of strings, id and days inactive, and sends the list as JSON
     * under "data"; ids 4 and 9 with 2 and 0 days give [["4","2"],["9","0"]]. The voucher number
     * is not sent, so lines are matched by id alone.
     */
    public boolean saveLines(){
        notificationPane.setText("Please wait while we save the lines");
        notificationPane.setGraphic(new ProgressIndicator());
        notificationPane.show();
        ObservableList<ServiceFeeEntries> myEntries = allEntries.getItems();
        Gson g = new Gson();
        ObservableList<ObservableList<String>> myEnt = FXCollections.observableArrayList();
        for(ServiceFeeEntries entry :myEntries){
            ObservableList<String> individual = FXCollections.observableArrayList();
            individual.add(entry.getId()+"");
            individual.add(entry.getDaysInActive()+"");
            
            myEnt.add(individual);
        }
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("data", g.toJson(myEnt));
        String response = Config.loadDataFromPhp("mastercreate?type=servicefeelines", params, getUser());
        JsonResponses jr = g.fromJson(response, JsonResponses.class);
        if(jr.isStatus()){
            
            notificationPane.setText(jr.getMessage());
            notificationPane.setGraphic(Config.getCheckIcon());
            notificationPane.show();
            return true;
        }else{
            notificationPane.setText(jr.getMessage());
            notificationPane.setGraphic(Config.getTimesIcon());
            notificationPane.show();
            return false;
        }
    }

    
}
