/*
 * Shows either posted or unposted service fee vouchers in a table and opens windows to create,
 * import or edit them. setPosted chooses which set is shown, loads it at once through loadVouchers
 * and, for posted vouchers, disables create, import and delete. Every child window reloads the
 * table when it hides. Delete posts the selected voucher number to the server and shows the reply
 * in the notification pane. loadVouchers fetches on the calling thread, so the UI waits while it
 * runs.
 */
package controllers;

import classes.Config;
import classes.JsonResponses;
import classes.ServiceFeeVoucher;
import classes.User;

import com.google.gson.Gson;
import com.jfoenix.controls.JFXButton;

import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import org.controlsfx.control.NotificationPane;

/**
 * setUser must be called before setPosted, since setPosted loads vouchers with the current user.
 */
public class ChargeServiceFeeController implements Initializable {
    private User user;
    /**
     * Chooses posted or unposted vouchers in loadVouchers, and stays false until setPosted runs.
     */
    boolean posted;
    @FXML
    private JFXButton createVoucher;

    @FXML
    private JFXButton importServiceFee;

    @FXML
    private JFXButton editVoucher;
    
     @FXML
    private NotificationPane notificationPane;

    @FXML
    private JFXButton refresh;

    @FXML
    private JFXButton delete;

    @FXML
    private TableView<ServiceFeeVoucher> allVouchers;
    @FXML
    private TableColumn code;

    @FXML
    private TableColumn period;

    @FXML
    private TableColumn createdOn;

    @FXML
    private TableColumn totalAmount;

    @FXML
    private TableColumn noOfVehicles;

    

    public User getUser() {
        return user;
    }

    
    public void setUser(User user) {
        this.user = user;
        
    
    }
      public boolean isPosted() {
        return posted;
    }

    public void setPosted(boolean posted) {
        this.posted = posted;
        // Loads first, then disables buttons, so a posted list can only be refreshed and edited
        // here.
        loadVouchers(getUser());
        createVoucher.setDisable(posted);
        importServiceFee.setDisable(posted);
        delete.setDisable(posted);
    }
    

    @Override
    public void initialize(URL location, ResourceBundle resources) {
       
        refresh.setOnAction((e)->{
            loadVouchers(getUser());
        });
        // Cell values come from ServiceFeeVoucher getters by property name, e.g. "amountString"
        // reads getAmountString(), and the code column shows getId().
        code.setCellValueFactory(new PropertyValueFactory<>("id"));
        period.setCellValueFactory(new PropertyValueFactory<>("period"));
        createdOn.setCellValueFactory(new PropertyValueFactory<>("createdOn"));
        totalAmount.setCellValueFactory(new PropertyValueFactory<>("amountString"));
        noOfVehicles.setCellValueFactory(new PropertyValueFactory<>("noOfVehicles"));
        
       
        // The injected pane is replaced by what Config returns for it and the table, and all later
        // notifications use the returned pane.
        notificationPane = new Config().setUpNotificationPane(notificationPane, allVouchers);
        
        editVoucher.setOnAction((e)->{
            try{
                // With no selection this is null and getId throws into the empty catch, so nothing
                // opens.
                ServiceFeeVoucher voucher = allVouchers.getSelectionModel().getSelectedItem();
                int voucherNo = voucher.getId();
                editVoucher(voucher);
                
            }catch(Exception ex){
                
            }
        });
       
        delete.setOnAction((e)->{
            try{
                // With nothing selected this is null and getId throws a NullPointerException,
                // which the first catch below ignores without any message.
                ServiceFeeVoucher voucher = allVouchers.getSelectionModel().getSelectedItem();
                int voucherNo = voucher.getId();
                Map<String, Object> params = new LinkedHashMap<>();
                // Only the voucher number is sent to identify the voucher.
                params.put("voucherNo", voucherNo);
                
                String response = Config.loadDataFromPhp("masterdelete?type=servicefeevoucher", params, getUser());
                JsonResponses jr = new Gson().fromJson(response, JsonResponses.class);
                // Gson returns null for an empty reply. Throwing here sends that case to the
                // generic error notice instead of the silent NullPointerException catch.
                if(jr == null){
                    throw new IllegalStateException("Empty response");
                }
                 // The list is reloaded only when the server reports success, while the message is
                 // shown either way.
                 if(jr.isStatus()){
                      loadVouchers(getUser());
                  }
                 notificationPane.setText(jr.getMessage());
                        notificationPane.setGraphic(jr.getIconFromStatus());
                        notificationPane.show();
            }catch(NullPointerException npe){
                
            }catch(Exception ex){
                 // Covers request failures and the empty-reply case raised above.
                 notificationPane.setText("We encountered an error while processing your request. Please try again later");
                        notificationPane.setGraphic(Config.getBanIcon());
                        notificationPane.show();
            }
        });
        

       
        // A double-click on a non-empty row opens the edit window for the selected voucher, which
        // the click has just selected.
        allVouchers.setRowFactory(tv -> {
            TableRow<ServiceFeeVoucher> row = new TableRow<>();
        row.setOnMouseClicked(event -> {
            
        if (event.getClickCount() == 2 && (! row.isEmpty()) ) {
            ServiceFeeVoucher rowData = row.getItem();
            
            ServiceFeeVoucher  voucher = allVouchers.getSelectionModel().getSelectedItem();
            if(!voucher.equals(null)){
                editVoucher(voucher);
            }
           
        }
      });
      return row ;
        });

       
        // The create window is modal but opened with show, so this handler returns at once. The
        // hiding handler is attached after show and still runs when the window later closes.
        createVoucher.setOnAction((e)->{
            try{
                FXMLLoader loader = new FXMLLoader();
        loader.setLocation(getClass().getResource("/fxml/serviceFeeCard.fxml"));
        AnchorPane itemPane = loader.load();
         ServiceFeeCardController controller = ((ServiceFeeCardController) loader.getController());
         controller.setUser(getUser());
        Scene scene = new Scene(itemPane);
        Stage stage = new Stage();
        scene.setOnKeyPressed(new EventHandler<KeyEvent>() {
            @Override
            public void handle(KeyEvent t) {
                KeyCode key = t.getCode();
                if (key == KeyCode.ESCAPE) {
                    stage.close();
                }
            }
        });
        stage.setScene(scene);
        stage.setResizable(false);
        stage.initModality(Modality.APPLICATION_MODAL);
        stage.setTitle("Create Voucher");
        stage.show();
        stage.setOnHiding(new EventHandler<WindowEvent>() {
            @Override
            public void handle(WindowEvent event) {
                Platform.runLater(new Runnable() {
                    @Override
                    public void run() {
                       loadVouchers(getUser());
                    }
                });
            }
        });
            }catch(Exception ex){
                ex.printStackTrace();
            }
        });
        
        // Unlike create, the import window is neither modal nor fixed in size, so the voucher
        // table stays usable while it is open.
        importServiceFee.setOnAction((e)->{
            try {
                FXMLLoader loader = new FXMLLoader();
                loader.setLocation(getClass().getResource("/fxml/importservicefee.fxml"));
                AnchorPane itemPane = loader.load();
                ImportServiceFee controller = ((ImportServiceFee) loader.getController());
                controller.setUser(getUser());
                Scene scene = new Scene(itemPane);
                Stage stage = new Stage();
                scene.setOnKeyPressed(new EventHandler<KeyEvent>() {
                    @Override
                    public void handle(KeyEvent t) {
                        KeyCode key = t.getCode();
                        if (key == KeyCode.ESCAPE) {
                            stage.close();
                        }
                    }
                });
                stage.setScene(scene);
               
                stage.setTitle("Import Service Fee");
                stage.show();
                stage.setOnHiding(new EventHandler<WindowEvent>() {
                    @Override
                    public void handle(WindowEvent event) {
                        Platform.runLater(new Runnable() {
                            @Override
                            public void run() {
                                // Reloads so that imported vouchers appear once the window closes.
                                loadVouchers(getUser());
                            }
                        });
                    }
                });

            } catch (Exception ex) {
                ex.printStackTrace();
               
            }
        
        });
    
    }
    
    /**
     * The table gets the returned list directly, so this replaces whatever list was shown before.
     */
    public void loadVouchers(User user){
        allVouchers.setItems(new ServiceFeeVoucher().getAllVouchers(isPosted(), user));
    }
    
    /**
     * Opens the voucher card with the given voucher after setting the user, waits for it to close
     * and then reloads the list. If the window cannot be made modal, that failure is ignored.
     */
    public void editVoucher(ServiceFeeVoucher sfv){
         try {
            FXMLLoader loader = new FXMLLoader();
            loader.setLocation(getClass().getResource("/fxml/serviceFeeCard.fxml"));
            AnchorPane itemPane = loader.load();
            Scene editVoucherScreen = new Scene(itemPane,839,658);
            Stage stage = new Stage();
            editVoucherScreen.setOnKeyPressed(new EventHandler<KeyEvent>() {
                @Override
                public void handle(KeyEvent t) {
                    KeyCode key = t.getCode();
                    if (key == KeyCode.ESCAPE) {
                        stage.close();
                    }
                }
            });
            stage.setScene(editVoucherScreen);
            ServiceFeeCardController controller = ((ServiceFeeCardController) loader.getController());
            controller.setUser(getUser());
            controller.setVoucher(sfv);
            stage.setTitle("Edit Service Fee Voucher");
            stage.setResizable(false);
            try {
                stage.initModality(Modality.APPLICATION_MODAL);

            } catch (Exception p) {

            }
            stage.setOnHiding(new EventHandler<WindowEvent>() {
                @Override
                public void handle(WindowEvent event) {
                    Platform.runLater(new Runnable() {
                        @Override
                        public void run() {
                            loadVouchers(getUser());
                        }
                    });
                }
            });
            stage.showAndWait();
        } catch (Exception ex) {
            // Loading errors are printed and shown in an error dialog rather than rethrown.
            ex.printStackTrace();
            Alert alert = new Alert(Alert.AlertType.ERROR);
            alert.setTitle("An error occurred");
            alert.setHeaderText("An error occurred while loading your edit service fee voucher screen. Please contact support");
            alert.showAndWait();
        }
    }

 
}
