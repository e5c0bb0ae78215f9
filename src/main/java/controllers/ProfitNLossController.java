/*
 * Edits a profit-and-loss report: a read-only code label, a name field and a table of GL-account
 * lines, each with an include flag. setPnl fills the form for an existing report and loads its
 * lines. Otherwise a deferred check in initialize loads the user's lines without a report code.
 * save checks the name, posts code, name and the lines as JSON, and writes the returned code back
 * for a new report. Generate saves first and then opens the filter window for the report. Delete
 * posts the code for removal and closes the window on success.
 */
package controllers;

import classes.Config;
import classes.JsonResponses;
import classes.ProfitNLoss;
import classes.ProfitNLossLines;
import classes.User;

import com.google.gson.Gson;

import sollevia.PNLFilter;

import java.io.InputStream;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Stage;

import org.controlsfx.control.NotificationPane;
import org.controlsfx.validation.ValidationSupport;
import org.controlsfx.validation.Validator;

public class ProfitNLossController implements Initializable{
    private User user;
    /**
     * Stays null for a new report, and the deferred load in initialize tests exactly that to
     * choose which lines to fetch.
     */
    private ProfitNLoss pnl;
    @FXML
    private Label pNLCode;
    @FXML
    private TextField pNLName;
    @FXML
    private TableView<ProfitNLossLines> allEntries;
    @FXML
    private TableColumn glAccount;
    @FXML
    private TableColumn include;
    @FXML
    private Button delete;
    @FXML 
    private Button save;
    @FXML 
    private Button generate;
    @FXML
    private NotificationPane notificationPane;

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public ProfitNLoss getPnl() {
        return pnl;
    }

    /**
     * Must run after FXML injection and after setUser, since the line query uses getUser(); the
     * int code is shown as text via string concatenation and save parses it back later.
     */
    public void setPnl(ProfitNLoss pnl) {
        this.pnl = pnl;
        pNLCode.setText(pnl.getCode()+"");
        pNLName.setText(pnl.getName());
        allEntries.setItems(new ProfitNLossLines().getAllLines(pnl.getCode(),getUser()));
    }

    
    
    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // PropertyValueFactory looks up the named properties on each ProfitNLossLines row, so
        // these strings must match its getters.
        glAccount.setCellValueFactory(new PropertyValueFactory<>("glAccount"));
        include.setCellValueFactory(new PropertyValueFactory<>("includeCheck"));
        
        // runLater defers the test to a later pulse, so setUser and setPnl called right after
        // loading run first; only when no report was given are all lines loaded for a new one.
        Platform.runLater(()->{
            if(pnl==null){
                allEntries.setItems(new ProfitNLossLines().getAllLines(getUser()));
            }
        });
        
        // The returned pane replaces the injected one, and every message in this controller goes
        // through it.
        notificationPane = new Config().setUpNotificationPane(notificationPane, allEntries);
        
        // The validator only decorates the field; save repeats the empty-name check itself and is
        // what blocks the request.
        ValidationSupport vs = new ValidationSupport();
        vs.registerValidator(pNLName, Validator.createEmptyValidator("Name is required"));
        save.setOnAction((e)->{
            save();
        });
        generate.setOnAction((e)->{
            // The filter window opens only after a successful save, so a new report already has a
            // server-issued code in the label when it is parsed below.
            if(save()==true){
                try{
                    FXMLLoader loader = new FXMLLoader();
                    AnchorPane itemPane;
                    // try-with-resources closes the FXML stream once the loader has read it.
                    try(InputStream in = getClass().getResource(
                             "/filtersfxml/pnlfilter.fxml").openStream()){
                        itemPane = (AnchorPane) loader.load(in);
                    }
                    Scene editMember = new Scene(itemPane);
                    Stage stage = new Stage();
                    // Escape closes only this filter window, which the handler captures as its
                    // stage.
                    editMember.setOnKeyPressed(new EventHandler<KeyEvent>() {
                        @Override
                        public void handle(KeyEvent t) {
                            KeyCode key = t.getCode();
                            if(key == KeyCode.ESCAPE){
                                stage.close();
                            }
                        }
                    });
                    stage.setScene(editMember);
                    PNLFilter controller = loader.<PNLFilter>getController();
                    controller.setUser(getUser());
                    // A fresh report is built from the form rather than the field, so the code
                    // that save just wrote is used; a non-numeric label throws and lands in the
                    // catch below.
                    ProfitNLoss pnl = new ProfitNLoss();
                    pnl.setCode(Integer.parseInt(pNLCode.getText().trim()));
                    pnl.setName(pNLName.getText().trim());
                    controller.setPnl(pnl);
                    
                    
                    stage.setTitle("Profit And Loss Filter");
                    stage.setResizable(false);
                    stage.show(); 
                }
                catch(Exception y){
                    
                }  
            }
        });
        
        delete.setOnAction((e)->{
            // An empty code means the report was never saved, so the click does nothing.
            String tCode = pNLCode.getText().trim();
            ProfitNLoss pnl = new ProfitNLoss();
            if(tCode.length()>0){
                pnl.setCode(Integer.parseInt(tCode));
                // Only the code is set, so the serialized body identifies the record by code
                // alone.
                JsonResponses jr = new Config().deleteRecord(new Gson().toJson(pnl), "profitnloss", getUser());
                if(jr.isStatus()==true){
                    // On success this window closes, so the message goes to the static pane of
                    // GeneralListController instead of the local one.
                    GeneralListController.publicNotificationPane.setText(jr.getMessage());
                    GeneralListController.publicNotificationPane.setGraphic(jr.getIconFromStatus());
                    GeneralListController.publicNotificationPane.show();
                    Stage stage = (Stage) delete.getScene().getWindow();
                    stage.close();
                }
                else{
                    // On failure the window stays open and the server message is shown here.
                    notificationPane.setText(jr.getMessage());
                    notificationPane.setGraphic(jr.getIconFromStatus());
                    notificationPane.show();
                }
            }
            
        });
    }

    /**
     * Returns true only when the server reports success. An empty name shows a message and returns
     * false without a request. A code label that does not parse, such as empty text, sends code 0
     * and marks the report as new.
     */
    public boolean save(){
        boolean newReport = false;
        boolean error = false;
        String tName = "";
        int tCode = 0;
        try{
            tName = pNLName.getText().trim();
            // Throwing sends an empty name into the catch, which reports it.
            if(tName.length()<1){
                throw new Exception();
            }
        }catch(Exception y){
            error = true;
            notificationPane.setText("Please enter a valid name for the report");
            notificationPane.setGraphic(Config.getTimesIcon());
            notificationPane.show();
        }
        if(!error){
            try{
                tCode = Integer.parseInt(pNLCode.getText().trim());
            }catch(Exception y){
                tCode = 0;
                newReport = true;
            }
            try{
                // The lines are serialized to a JSON string and sent as one value inside the
                // request map.
                ObservableList<ProfitNLossLines> myLines = allEntries.getItems();
                Map<String,Object> params = new LinkedHashMap<>();
                params.put("code", tCode);
                params.put("name", tName);
                params.put("lines", new Gson().toJson(myLines));
                String response = Config.loadDataFromPhp("mastercreate?type=profitnloss", params, getUser());
                JsonResponses jr = new Gson().fromJson(response, JsonResponses.class);
                notificationPane.setText(jr.getMessage());
                notificationPane.setGraphic(jr.getIconFromStatus());
                notificationPane.show();
                // Only a new report takes the code from overLoad1, so a later save sends that code
                // and is not treated as new here.
                if(jr.isStatus()==true && newReport==true){
                    pNLCode.setText(jr.getOverLoad1());
                }
                return jr.isStatus();
            }
            catch(Exception y){
                // Any exception from the request or from reading its response ends here, and save
                // returns false.
                notificationPane.setText("We encountered an error while processing your request. Please try again later");
                notificationPane.setGraphic(Config.getBanIcon());
                notificationPane.show();
                return false;
            }
        }
        return false;
    }
}
