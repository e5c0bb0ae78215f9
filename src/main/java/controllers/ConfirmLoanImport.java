/*
 * Previews loans waiting to be imported in a table and, on request, asks the server to import
 * them. The caller supplies the rows through setDataSource and the user through setUser, both
 * after the FXML is loaded. The import button shows a progress notice and calls startTask, which
 * sends the request on a daemon thread and posts every notification change back to the FX thread.
 * On success the window held by LoansRegister.confirmImport is closed; otherwise the server's
 * message or a generic error stays in the notification pane.
 */
package controllers;

import classes.Config;
import classes.JsonResponses;
import classes.LoanImport;
import classes.User;

import com.google.gson.Gson;
import com.jfoenix.controls.JFXButton;

import de.jensd.fx.glyphs.fontawesome.FontAwesomeIcon;
import de.jensd.fx.glyphs.fontawesome.FontAwesomeIconView;

import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.AnchorPane;

import org.controlsfx.control.NotificationPane;

public class ConfirmLoanImport implements Initializable{
    
    private User user; 
    @FXML private AnchorPane holder;
    @FXML private TableView<LoanImport> loansToImport;

    @FXML private TableColumn colLoanNo;
    @FXML private TableColumn colMemberNumber;
    @FXML private TableColumn colMemberName;
    @FXML private TableColumn colDate;
    @FXML private TableColumn colPrincipal;
    @FXML private TableColumn colAmountPaid;
    @FXML private TableColumn issuedOn;
    @FXML private TableColumn colInterest;
    @FXML private TableColumn colPenalty;
    @FXML private TableColumn colPrincipalPaid;
    @FXML private TableColumn colInterestPaid;
    
    @FXML private ProgressBar progress;
    @FXML private JFXButton importLoans;
    @FXML private JFXButton cancel;
    @FXML
    private NotificationPane notificationPane;    
    
    /**
     * Kept in step with the table by setDataSource; startTask reads the rows from the table, not
     * from this field.
     */
    ObservableList<LoanImport> dataSource;
    
    

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public ObservableList<LoanImport> getDataSource() {
        return dataSource;
    }

    /**
     * loansToImport is injected during FXML loading, so this must be called after the loader has
     * run; earlier it throws on the null table.
     */
    public void setDataSource(ObservableList<LoanImport> dataSource) {
        this.dataSource = dataSource;
        this.loansToImport.setItems(dataSource);
    }       

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        
        // Each column reads the LoanImport property of the given name through
        // PropertyValueFactory, so these names must match LoanImport's getters.
        colLoanNo.setCellValueFactory(new PropertyValueFactory<>("loanNo"));
        colMemberNumber.setCellValueFactory(new PropertyValueFactory<>("memberNo"));
        colMemberName.setCellValueFactory(new PropertyValueFactory<>("memberName"));
        colDate.setCellValueFactory(new PropertyValueFactory<>("date"));
        colPrincipal.setCellValueFactory(new PropertyValueFactory<>("principal"));
        colAmountPaid.setCellValueFactory(new PropertyValueFactory<>("amountPaid"));
        colInterest.setCellValueFactory(new PropertyValueFactory<>("interest"));
        colPenalty.setCellValueFactory(new PropertyValueFactory<>("penalty"));
        colPrincipalPaid.setCellValueFactory(new PropertyValueFactory<>("principalPaid"));
        colInterestPaid.setCellValueFactory(new PropertyValueFactory<>("interestPaid"));
        issuedOn.setCellValueFactory(new PropertyValueFactory<>("issuedOn"));
        
        // A progress indicator is shown as the graphic until the request's reply replaces it with a
        // result icon, or closes the window on success.
        this.importLoans.setOnAction((e)->{
            notificationPane.setGraphic(new ProgressIndicator());
            notificationPane.setText("Validating your data. Please wait...");
            notificationPane.show();            
            this.startTask();
        });     
    }
    
       
    /**
     * progress is bound to the task's progress before the thread starts, so the bar reflects
     * whatever progress the task reports from then on.
     */
    public void startTask(){
        
        Task task = new Task<Void>(){
            @Override public Void call() throws InterruptedException {
                final ObservableList<LoanImport> data = loansToImport.getItems();
                Gson g = new Gson();
                
                try{
                    // The import request runs on this background thread. Notification updates are
                    // posted to the FX thread.
                    Platform.runLater(new Runnable() {
                     @Override
                     public void run() {
                            notificationPane.setText("Importing loans. Please wait...");
                            notificationPane.show();
                        }
                    });
                    // A failed request or parse leaves parsed null instead of escaping, so the
                    // reply runnable below still runs and reports the error in the pane.
                    JsonResponses parsed;
                    try {
                        Map<String, Object> params = new LinkedHashMap<>();
                        // The request is made on the background thread so the window stays
                        // responsive while the server processes the import.
                        String response2 = Config.loadDataFromPhp("mastercreate?type=importloans", params, getUser());
                        parsed = g.fromJson(response2, JsonResponses.class);
                    } catch(Exception o){
                        parsed = null;
                    }
                    // parsed is assigned in both the try and the catch, so it is not effectively
                    // final and cannot be captured by the anonymous Runnable; this final copy can.
                    final JsonResponses myResponse = parsed;
                    Platform.runLater(new Runnable() {
                     @Override
                     public void run() {
                            try {
                                // When myResponse is null, isStatus throws here and the catch
                                // below shows the generic ban message in place of a server
                                // message.
                                if(myResponse.isStatus()){
                                    // Success closes the shared confirmation stage without
                                    // updating the notice, since the window goes away.
                                    LoansRegister.confirmImport.close();
                                } else{
                                    notificationPane.setText(myResponse.getMessage());
                                    FontAwesomeIconView icon = new FontAwesomeIconView(FontAwesomeIcon.TIMES);
                                    icon.setStyle("-fx-fill: #d32f2f;");
                                    icon.setSize("24.0");
                                    notificationPane.setGraphic(icon);
                                }
                            }catch(Exception o){
                              notificationPane.setText("We encountered an error while importing your loans list. Please try again later. ");
                              FontAwesomeIconView icon = new FontAwesomeIconView(FontAwesomeIcon.BAN);
                              icon.setStyle("-fx-fill: #d32f2f;");
                              icon.setSize("24.0");
                              notificationPane.setGraphic(icon);
                            }                            
                        }
                    });

                }
                catch(Exception e){
                    e.printStackTrace();
                }
              
              return null;
            }
        };
        
        //Start the background thread
        Thread backgroundThread = new Thread(task);
        //Daemon thread so it does not keep the application alive
        backgroundThread.setDaemon(true);
        //Show the progressbar by binding to task percentage progress
        progress.progressProperty().bind(task.progressProperty());      
        //Start the background task
        backgroundThread.start();      
                
    }
}
