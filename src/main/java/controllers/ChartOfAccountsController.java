/*
 * Drives the chart-of-accounts screen: a table of G/L accounts fetched through Account.getAccounts
 * for the current user, plus buttons that open modal windows to create or edit an account, a
 * statement filter window and a separate entries window. initialize wires every handler, column
 * and listener, then calls loadData to fill the table. loadData queues its work on the FX thread,
 * so the fetch reads getUser() when that queued work runs, not when loadData is called. Block,
 * unblock and delete send a request through Config.loadDataFromPhp, show the server's message in
 * the notification pane and reload on success. The search box filters myAccounts, the unfiltered
 * list from the last load, into a fresh list for the table.
 */
package controllers;

import classes.Account;
import classes.Config;
import classes.JsonResponses;
import classes.User;

import com.google.gson.Gson;
import com.jfoenix.controls.JFXButton;

import sollevia.GLAccountFilter;

import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Scene;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

import org.controlsfx.control.MaskerPane;
import org.controlsfx.control.NotificationPane;

public class ChartOfAccountsController implements Initializable{
    
    /**
     * Passed to every child window controller and to every server request; set from outside
     * through setUser.
     */
    private User user;
    @FXML private JFXButton newAccount;
    @FXML private JFXButton editAccount;
    @FXML private JFXButton accountStatement;
    @FXML private TextField search;
    @FXML private JFXButton clearFilter;
    @FXML private JFXButton showEntries;
    @FXML private JFXButton deleteAccount;
    @FXML private JFXButton refresh;
    
   //TABLE COLUMNS AND VIEWS
    @FXML private TableView<Account> accounts;
    /**
     * Raw column types; each is bound by name to an Account property in initialize, so the
     * property names there must match Account's getters.
     */
    @FXML private TableColumn acNumber;
    @FXML private TableColumn acName;
    @FXML private TableColumn acBalance;
    @FXML private TableColumn acNoOfEntries;
    @FXML private TableColumn acLastTransaDate;
    @FXML private TableColumn acPostingAllowed;
    
    /**
     * For a selected row only one of blockAccount and unblockAccount is enabled, chosen in the
     * selection listener from the row's postingAllowed flag.
     */
    @FXML private JFXButton blockAccount;
    @FXML private JFXButton unblockAccount;

    
    @FXML
    MaskerPane masker;
    @FXML
    StackPane stack;
   @FXML 
   private NotificationPane notificationPane;
   
   
   /**
    * Static handle that initialize overwrites with the injected pane, so other classes can post
    * notices to the most recently initialized screen; until then it is a detached pane.
    */
   public static NotificationPane publicNotificationPane = new NotificationPane();
    
    /**
     * Unfiltered list from the last load; the search listener only reads from this, not from the
     * table's items, so both narrowing and widening a search find every loaded account.
     */
    ObservableList<Account> myAccounts = FXCollections.observableArrayList();    

    //GETTERS AND SETTERS FOR THE CLASS
    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }
    
    @Override
    public void initialize(URL location, ResourceBundle resources) {
       publicNotificationPane = notificationPane; 
        
       // showAndWait blocks this handler until the modal window closes, and the hiding hook
       // reloads the table whenever the window hides, whether the account was saved or the window
       // was escaped.
       newAccount.setOnAction((e)->{
            try {
                Stage stage = new Stage();
                FXMLLoader loader = new FXMLLoader();
                VBox itemPane = loader.load(getClass().getResource("/fxml/newGlAccount.fxml").openStream());                
                CreateGLAccount controller = loader.getController();
                controller.setUser(getUser());
                Scene scene = new Scene(itemPane);
                // Escape closes the window, which also fires the hiding hook set below, so the
                // table is reloaded either way.
                scene.setOnKeyPressed(t -> {
                    KeyCode key = t.getCode();
                    if (key == KeyCode.ESCAPE) {
                        stage.close();
                    }
                });
                stage.setScene(scene);
                stage.setTitle("New G/L Account");
                stage.setResizable(false);
                stage.initModality(Modality.APPLICATION_MODAL);
                stage.setOnHiding((ef)->{
                    loadData();
                });
                stage.showAndWait();
            } catch (NullPointerException e1) {
                
            }catch(Exception i){
                this.notificationPane.setText("We encountered an error while loading the edit GL Screen. Please try again");
                this.notificationPane.setGraphic(Config.getBanIcon());
                this.notificationPane.show();                       
            }
       });
       
       // getSelectedItem returns null when no row is selected, so the edit controller then
       // receives a null account.
       editAccount.setOnAction((e)->{
           try {
               Stage stage = new Stage();
               FXMLLoader loader = new FXMLLoader();
               VBox itemPane = loader.load(getClass().getResource("/fxml/editGlAccount.fxml").openStream());               
               Scene scene = new Scene(itemPane);
               scene.setOnKeyPressed(t -> {
                    KeyCode key = t.getCode();
                    if (key == KeyCode.ESCAPE) {
                        stage.close();
                    }
                });
               stage.setScene(scene);
               EditGLAccount controller = loader.getController();
               Account account = accounts.getSelectionModel().getSelectedItem();
               controller.setUser(getUser());
               controller.setGlAccount(account);
               stage.setTitle("Edit G/L Account");
               stage.setResizable(false);
               stage.initModality(Modality.APPLICATION_MODAL);
               stage.setOnHiding(ef -> {
                    this.loadData();
                });
               stage.showAndWait();
           }catch(NullPointerException e1){
               
           }catch(Exception i){
               this.notificationPane.setText("We encountered an error while loading the edit GL Screen. Please try again");
                this.notificationPane.setGraphic(Config.getBanIcon());
                this.notificationPane.show();                 
           }
       });
       

       
       // Unlike the create and edit windows, no hiding hook is set here, so closing the filter
       // window does not reload the table.
       accountStatement.setOnAction((e)->{
           try {
               Stage stage = new Stage();
               FXMLLoader loader = new FXMLLoader();
               AnchorPane itemPane = loader.load(getClass().getResource("/filtersfxml/glaccountfilter.fxml").openStream());               
               Scene scene = new Scene(itemPane);
               scene.setOnKeyPressed(t -> {
                    KeyCode key = t.getCode();
                    if (key == KeyCode.ESCAPE) {
                        stage.close();
                    }
                });
               stage.setScene(scene);
                GLAccountFilter controller = loader.getController();
                Account account = accounts.getSelectionModel().getSelectedItem();
                controller.setAccount(account);
                controller.setUser(getUser());
                
                stage.setTitle("View G/L Account Statement");
                stage.setResizable(false);
                stage.initModality(Modality.APPLICATION_MODAL);
                stage.showAndWait();
           } catch(NullPointerException e1){
               
           } catch(Exception i){
               i.printStackTrace();
               this.notificationPane.setText("We encountered an error while loading the G/L Account filter. Please try again");
               this.notificationPane.setGraphic(Config.getBanIcon());
               this.notificationPane.show();
               
           }
       });
       
       // Setting empty text fires the search listener with an empty string, which every field
       // contains, so all accounts are shown; loadData then fetches a fresh list as well.
       clearFilter.setOnAction((e)->{
           this.search.setText("");
           this.loadData();
       });
        
        // Each row gets its own click handler; empty filler rows are ignored, and a double-click
        // opens the table's selected item, not rowData, in the entries window.
        accounts.setRowFactory( tv -> {
        TableRow<Account> row = new TableRow<>();
        row.setOnMouseClicked(event -> {
            if (event.getClickCount() == 2 && (! row.isEmpty()) ) {
                Account rowData = row.getItem();
                Account account = accounts.getSelectionModel().getSelectedItem();
                if(!account.equals(null)){
                    showEntries(account);
                }
               
            }
        });
        return row ;
    });
        
        // Each text change rebuilds the visible list from myAccounts: the trimmed, lower-cased
        // text is matched as a substring of the account number, name, balance text or entry count.
        // For example, typing " 12" keeps an account numbered "a120" and one whose entry count is
        // 12. A null or throwing getter leaves that field as an empty string, which only an empty
        // search matches.
        search.textProperty().addListener((observable, oldValue, newValue) -> {
            String searchString = newValue.trim().toLowerCase();
            ObservableList<Account> allAccounts = FXCollections.observableArrayList();
            
            for(int b = 0; b < myAccounts.size(); b++){
                Account current = myAccounts.get(b);
                String accountNo = "";
                String accountName = "";
                String balance = "";
                String noGl = "";
                
                try{ accountNo = current.getAccountNumber().toLowerCase(); }
                catch(Exception y){accountNo = "";}
                
                try{ accountName = current.getAccountName().toLowerCase(); }
                catch(Exception y){accountName = "";}            
                
                try {balance = current.getAccountBalance() + ""; }
                catch(Exception y){balance = "";}           
                
                try{ noGl = current.getNoOfGlEntries() + "";  }
                catch(Exception y){noGl = ""; }
                
                if(accountNo.contains(searchString) || accountName.contains(searchString) || balance.contains(searchString) || 
                        noGl.contains(searchString)){
                   allAccounts.add(current); 
                }                
            }
            // The filtered copy becomes the table's list; the filtering loop above only reads
            // myAccounts.
            accounts.getItems().removeAll(accounts.getItems());
            
            accounts.setItems(allAccounts); 
            
        });
        
        
        // Called before the selection listener below is attached; the row buttons are disabled by
        // loadData's queued work once it runs on the FX thread.
        this.loadData();
        
        // A null selection leaves the buttons as they are; only loadData disables them again.
        accounts.getSelectionModel().selectedItemProperty()
        .addListener((obs, oldSelection, newSelection) -> {
            if (newSelection != null) {
                this.deleteAccount.setDisable(false);
                this.showEntries.setDisable(false);
                // Posting allowed means the account is open, so only blocking is offered;
                // otherwise only unblocking.
                if(newSelection.isPostingAllowed()){
                    unblockAccount.setDisable(true);
                    blockAccount.setDisable(false);
                }else{
                    unblockAccount.setDisable(false);
                    blockAccount.setDisable(true);
                }
            }
        });
        
        // Any exception here is dropped; showEntries already catches and prints its own load
        // failures.
        this.showEntries.setOnAction((e)->{
            try {
                Account account = accounts.getSelectionModel().getSelectedItem();
                showEntries(account);
            }catch(Exception e1){
                
            }
            
        });                                     
        
        // PropertyValueFactory looks up a property method or getter by this name on each Account,
        // such as accountNumberProperty or getAccountNumber; balance and entry count use
        // preformatted string properties.
        acNumber.setCellValueFactory(new PropertyValueFactory<>("accountNumber"));

       // With no selection, y is null and getAccountNumber throws, which the catch drops, so no
       // delete request is sent.
       this.deleteAccount.setOnAction((e)->{
           try{
               Account y = this.accounts.getSelectionModel().getSelectedItem();
               deleteAccount(y.getAccountNumber());
           }catch(Exception e1){
               
           }
           
       });
        acName.setCellValueFactory(new PropertyValueFactory<>("accountName"));
        acBalance.setCellValueFactory(new PropertyValueFactory<>("accountBalanceString"));
        acNoOfEntries.setCellValueFactory(new PropertyValueFactory<>("noOfTransactionString"));
        acLastTransaDate.setCellValueFactory(new PropertyValueFactory<>("lastTransactionDate"));
        acPostingAllowed.setCellValueFactory(new PropertyValueFactory<>("postingAllowed"));
        
        // Makes the stack the pane's content, so notices appear over the table area; the dark
        // style and close button apply to every message this screen shows.
        notificationPane.setContent(stack);
        notificationPane.showFromTopProperty();
        notificationPane.getStyleClass().add(NotificationPane.STYLE_CLASS_DARK);
        notificationPane.setCloseButtonVisible(true);
        
        this.refresh.setOnAction((e)->{
            this.loadData();
            
        });
        
        // With nothing selected, unBlockAccount throws on account.getAccountNumber() before
        // updateAccount is entered, so no request is sent and the exception ends here.
        this.unblockAccount.setOnAction((e)->{
            Account account = this.accounts.getSelectionModel().getSelectedItem();
            try{
                this.unBlockAccount(account);
            } catch(NullPointerException e1){
                
            }
        });
        
        this.blockAccount.setOnAction((e)->{
            Account account = this.accounts.getSelectionModel().getSelectedItem();
            try{
                this.blockAccount(account);
            }catch(NullPointerException e1){
                
            }
        });       
        
    }
    
    /**
     * The work is wrapped in a Task run on daemon threads, but each step is posted with
     * Platform.runLater, so disabling the buttons, both Account.getAccounts calls and hiding the
     * masker all run on the FX thread in posting order. myAccounts and the table receive the
     * results of two separate getAccounts calls, and the current search text is not applied to the
     * reloaded table.
     */
    public void loadData(){
        Task task1 = new Task<Void>() {
        @Override
        public Void call() {
                try {
                    // The buttons stay disabled until the user selects a row and the selection
                    // listener enables the ones that fit it.
                    Platform.runLater(()->{
                        unblockAccount.setDisable(true);
                        blockAccount.setDisable(true);
                        deleteAccount.setDisable(true);
                        showEntries.setDisable(true);
                        masker.setVisible(true);
                    });
                
                Platform.runLater(() -> {
                    myAccounts = Account.getAccounts(getUser());
                    accounts.setItems(Account.getAccounts(getUser()));
                });
                
                // runLater runs runnables in the order they are posted, so the masker hides only
                // after both getAccounts calls have returned.
                Platform.runLater(()->{
                    masker.setVisible(false);
                });
                    
                } catch (Exception ty) {
                    ty.printStackTrace();
                }
                
        
        return null;
            }
        };             
        
        Thread backgroundThread = new Thread(task1);
        // Daemon threads do not keep the JVM running when the application exits.
        backgroundThread.setDaemon(true);
        backgroundThread.start();
        
            
        
        //Start the background thread
        Thread thread1 = new Thread(task1);
        thread1.setDaemon(true);
        thread1.start();
        
    }     
    
    /**
     * Blocking sets posting allowed to false; unBlockAccount below sets it to true.
     */
    public void blockAccount(Account account){
        this.updateAccount(account.getAccountNumber(), false);
    }
    
    public void unBlockAccount(Account account){
        this.updateAccount(account.getAccountNumber(), true);
    }
    
    /**
     * Sends the account number with both the assumed current status, the inverse of newStatus, and
     * the new one; blocking sends currentStatus=true and newStatus=false. The request runs on the
     * calling thread, the FX thread when called from the button handlers. A reply with status true
     * shows the server's message with a check icon and reloads the table; false shows it with a
     * times icon; any exception, including a reply that does not parse into JsonResponses, shows
     * the generic ban message.
     */
    public void updateAccount(String accountNumber, boolean newStatus){
        try {
            // Hides any earlier notice so only this request's result is shown.
            this.notificationPane.hide();
            boolean oldStatus = !newStatus;
            Map<String, Object> params = new LinkedHashMap<String, Object>();
            params.put("accountNumber", accountNumber);
            params.put("currentStatus", oldStatus);
            params.put("newStatus", newStatus);
            
            String response = Config.loadDataFromPhp("masterupdate?type=chartofaccounts", params, this.getUser());
            Gson g = new Gson();
            JsonResponses response2 = g.fromJson(response, JsonResponses.class);
            if(response2.isStatus()){
                this.notificationPane.setGraphic(Config.getCheckIcon());
                this.notificationPane.setText(response2.getMessage());
                this.notificationPane.show();
                this.loadData();
            }else{
                this.notificationPane.setGraphic(Config.getTimesIcon());
                this.notificationPane.setText(response2.getMessage());
                this.notificationPane.show();
            }
        }catch (Exception y){
            this.notificationPane.setGraphic(Config.getBanIcon());
            this.notificationPane.setText("We experienced an error while trying to update the chart of accounts. Please try again.");
            this.notificationPane.show();
        }
              
    }
    
    /**
     * Same request and reply handling as updateAccount, against the masterdelete endpoint with
     * only the account number; a successful delete reloads the table.
     */
    public void deleteAccount(String aNumber){
        try {
            this.notificationPane.hide();
            Map<String, Object> params = new LinkedHashMap<String, Object>();
            params.put("accountNumber", aNumber);
            
            String response = Config.loadDataFromPhp("masterdelete?type=glaccount", params, this.getUser());
            Gson g = new Gson();
            JsonResponses response2 = g.fromJson(response, JsonResponses.class);
            if(response2.isStatus()){
                this.notificationPane.setGraphic(Config.getCheckIcon());
                this.notificationPane.setText(response2.getMessage());
                this.notificationPane.show();
                this.loadData();
            }else{
                this.notificationPane.setGraphic(Config.getTimesIcon());
                this.notificationPane.setText(response2.getMessage());
                this.notificationPane.show();
            }
        }catch (Exception y){
            this.notificationPane.setGraphic(Config.getBanIcon());
            this.notificationPane.setText("We experienced an error while trying to delete the account. Please try again.");
            this.notificationPane.show();
        }
    }
    
    /**
     * Opens the entries window with show() rather than a modal wait, so it returns at once and the
     * chart table stays usable while entries are open. The controller gets the user and account
     * before the stage is built; a null account is passed on unchanged. Load failures are only
     * printed.
     */
    public void showEntries(Account account){
        try{
            FXMLLoader loader = new FXMLLoader();
            AnchorPane entriesPane = loader.load(getClass().getResource("/fxml/glentries.fxml").openStream());
            // The entries window has a fixed initial size of 1375 by 652.
            Scene scene = new Scene(entriesPane, 1375, 652);
            ShowGLEntries controller = loader.getController();
            controller.setUser(getUser());
            controller.setGlAccount(account);
            final Stage stage = new Stage();
            scene.setOnKeyPressed(new EventHandler<KeyEvent>() {
                @Override
                public void handle(KeyEvent t){
                    KeyCode key = t.getCode();
                    if (key == KeyCode.ESCAPE) {
                        stage.close();
                    }
                }
            });
            stage.setScene(scene);
            stage.setTitle("Show Entries");
            stage.show();
        }catch(Exception j){
            j.printStackTrace();
        }        
    }
}
