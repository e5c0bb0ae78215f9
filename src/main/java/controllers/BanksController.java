/*
 * Lists the user's bank accounts in a table and opens the add-bank dialog and bank statements.
 * `getData` shows a masker, fetches the banks on a worker thread and swaps them into the table on
 * the FX thread. The refresh button, `initialize` and the closing of the add-bank dialog all call
 * `getData`. The add-bank dialog lives in one static stage that is reused on every click.
 */
package controllers;

import classes.Bank;
import classes.User;

import com.jfoenix.controls.JFXButton;

import java.io.InputStream;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Scene;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.StackPane;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import org.controlsfx.control.MaskerPane;
import org.controlsfx.control.NotificationPane;

public class BanksController implements Initializable {

    private User user;
    /**
     * Static, so every instance of this controller and every click reuses the same window, which
     * keeps at most one add-bank dialog open.
     */
    public static Stage addBankStage = new Stage();
    @FXML
    private JFXButton addBank;
    @FXML
    private JFXButton deleteBank;
    @FXML
    private JFXButton bankStatement;
    @FXML
    private JFXButton refresh;
    @FXML
    private JFXButton blockBank;
    @FXML
    private JFXButton unblockBank;
    @FXML
    private NotificationPane notificationPane;
    @FXML
    private TableView<Bank> allBanks;
    /**
     * Raw column types; the value factories below resolve cells by property name at runtime.
     */
    @FXML
    private TableColumn bankName;
    @FXML
    private TableColumn bankBranch;
    @FXML
    private TableColumn accountNumber;
    @FXML
    private TableColumn balance;
    @FXML
    private TableColumn lastTransactionDate;
    @FXML
    private TableColumn enabled;
    
    @FXML
    MaskerPane masker;

    @FXML
    private TableColumn lastReconciliation;
    @FXML
    private StackPane stackpane;

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        //attach table cell values
        bankName.setCellValueFactory(new PropertyValueFactory("bankName"));
        bankBranch.setCellValueFactory(new PropertyValueFactory("bankBranch"));
        accountNumber.setCellValueFactory(new PropertyValueFactory("bankAccount"));
        balance.setCellValueFactory(new PropertyValueFactory("balanceString"));
        lastTransactionDate.setCellValueFactory(new PropertyValueFactory("lastTransactionDate"));
        enabled.setCellValueFactory(new PropertyValueFactory("enabled"));
        //add button actions
        refresh.setOnAction(e->{getData();});
        //set up notificationpane
        notificationPane.setContent(stackpane);
        notificationPane.showFromTopProperty();
        notificationPane.setCloseButtonVisible(true);
        notificationPane.getStyleClass().add("dark");
        //Get Data
        getData();
        //Add button actions
        addBank.setOnAction(e->{
            try{                 
                //add details screen from fxml
                FXMLLoader loader = new FXMLLoader();
                // The FXML is read from the classpath, and the stream is closed in finally even
                // when loading fails.
                InputStream fxmlStream = getClass().getResource("/fxml/addBank.fxml").openStream();
                AnchorPane itemPane;
                try{
                    itemPane = loader.load(fxmlStream);
                }finally{
                    fxmlStream.close();
                }
                //pass the user on to the controller
                AddBankController controller = (AddBankController) loader.getController();
                controller.setUser(getUser());
                //create scene, set it and show it  
                Scene scene = new Scene(itemPane);
                scene.setOnKeyPressed(new EventHandler<KeyEvent>(){    
                    @Override
                    public void handle(KeyEvent t){
                        KeyCode key = t.getCode();
                        //Close stage on escape
                        if(key == KeyCode.ESCAPE){
                            addBankStage.close();
                        }
                    }
                });
                // A fresh scene replaces the previous one on each click, so the dialog always
                // starts empty.
                addBankStage.setScene(scene);
                addBankStage.setResizable(false);
                //Set currentStage modality
                try{addBankStage.initModality(Modality.APPLICATION_MODAL);}catch(Exception s){}
                //Close the stage if already open
                try{addBankStage.close();}catch(Exception s){}
                addBankStage.setTitle("Add Bank");
                //Now show it
                addBankStage.show();
                //When the window is done hiding refresh the list
                addBankStage.setOnHiding(new EventHandler<WindowEvent>() {
                    @Override
                    public void handle(WindowEvent event) {
                        Platform.runLater(new Runnable(){
                            @Override
                            public void run() {
                                getData();
                            }
                        });
                    }
                });
            }catch(Exception j){
                j.printStackTrace();
            }
        });
        bankStatement.setOnAction(e->{
            // The statement uses whichever row is selected; with no selection the click does
            // nothing.
            Bank myBank = allBanks.getSelectionModel().getSelectedItem();
            //Nothing to do when no bank is selected
            if(myBank == null){
                return;
            }
            myBank.generateStatement(getUser());
        });
    }

    /**
     * The outer runLater reads the user on the FX thread, after setUser has had a chance to run.
     * The fetch then runs on a new thread, and the inner runLater applies the result. Overlapping
     * refreshes each start their own thread, and the table shows whichever result finishes last.
     */
    public void getData() {
        Platform.runLater(()->{
            masker.setVisible(true);
            User currentUser = getUser();
            // Load off the UI thread so the masker is drawn while the banks are fetched.
            new Thread(()->{
                ObservableList<Bank> banks = Bank.getAllBanks(currentUser);
                Platform.runLater(()->{
                    allBanks.setItems(banks);
                    masker.setVisible(false);
                });
            }).start();
        });
    }
}
