/*
 * Shows the general-ledger entries for one account chosen in a combo box and loads them from the
 * server off the FX thread. setUser fills the account list. Calling setGlAccount or picking an
 * account updates the caption and calls showEntries. showEntries runs a Task that shows the
 * masker, fetches the entries for the selected account number as a JSON array, and swaps them into
 * the table.
 */
package controllers;

import classes.Account;
import classes.Config;
import classes.GLEntry;
import classes.User;

import com.google.gson.Gson;

import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.HBox;

import org.controlsfx.control.MaskerPane;

public class ShowGLEntries implements Initializable{
    private User user;
    @FXML
    private TableView<GLEntry> allEntries;
    @FXML
    private TableColumn id;
    @FXML
    private TableColumn docNo;
    @FXML
    private TableColumn extDocNo;
    @FXML
    private TableColumn transactionDate;
    @FXML
    private TableColumn description;
    @FXML
    private TableColumn debit;
    @FXML
    private TableColumn credit;
    @FXML
    private TableColumn balance;
    @FXML
    private TableColumn postedBy;
    @FXML
    private HBox filterLabel;
    @FXML Label showFilter;
    @FXML MaskerPane masker;
    @FXML
    private ComboBox<Account> allAccounts;
    private Account glAccount;

    public User getUser() {
        return user;
    }

    /**
     * Must run before an account can be picked, since the account list is fetched with this user.
     */
    public void setUser(User user) {
        this.user = user;
        allAccounts.setItems(Account.getAccounts(getUser()));
    }

    public Account getGlAccount() {
        return glAccount;
    }

    public void setGlAccount(Account glAccount) {
        this.glAccount = glAccount;
        allAccounts.setValue(glAccount);
        showFilter.setText("G/L Ledger Entries for G/L Account Name: "+glAccount.getAccountName()+" Code: "+glAccount.getAccountNumber());
        showEntries();
        
    }
    
    
    @Override
    public void initialize( URL location, ResourceBundle resources ) {

        // PropertyValueFactory capitalises each name to find a getter, so "TransactionId" and
        // "debitString" resolve to getTransactionId and getDebitString on GLEntry.
        id.setCellValueFactory( new PropertyValueFactory<>( "TransactionId" ) );
        docNo.setCellValueFactory( new PropertyValueFactory<>( "DocumentNumber" ) );
        extDocNo.setCellValueFactory( new PropertyValueFactory<>( "ExternalDocumentNumber" ) );
        transactionDate.setCellValueFactory( new PropertyValueFactory<>( "TransactionDateTime" ) );
        description.setCellValueFactory( new PropertyValueFactory<>( "Description" ) );
        debit.setCellValueFactory( new PropertyValueFactory<>( "debitString" ) );
        credit.setCellValueFactory( new PropertyValueFactory<>( "creditString" ) );
        balance.setCellValueFactory( new PropertyValueFactory<>( "balanceString" ) );
        postedBy.setCellValueFactory( new PropertyValueFactory<>( "PostedBy" ) );
        allAccounts.setOnAction(e->{
            showFilter.setText("G/L Ledger Entries for G/L Account Name: "+allAccounts.getValue().getAccountName()+" Code: "+allAccounts.getValue().getAccountNumber());
            showEntries();
        });
        
        
    }
    public void showEntries(){
        Task task1 = new Task<Void>(){
            @Override
            public Void call(){
                try{
                    // Nodes are touched only through Platform.runLater, because this code runs on
                    // a worker thread and scene changes belong on the FX application thread.
                    Platform.runLater(() -> {
				masker.setVisible(true);
                            });
                    
                    Map<String, Object> params = new LinkedHashMap<>();
                    // With no account selected this throws, and the catch hides the masker and
                    // leaves the table unchanged.
                    params.put("accountNumber", allAccounts.getValue().getAccountNumber());
                    String response = Config.loadDataFromPhp("masterfetch?type=glentries", params, getUser());
                    Gson g = new Gson();
                    // The response must be a JSON array of entries; if it cannot be parsed,
                    // control goes to the catch in the same way.
                    GLEntry[] response2 = g.fromJson(response, GLEntry[].class);
                    ObservableList<GLEntry> myEntries = FXCollections.observableArrayList(response2);
                    Platform.runLater(() -> {
                                allEntries.getItems().removeAll(allEntries.getItems());
                                allEntries.setItems(myEntries);
				masker.setVisible(false);
                            });
                    
                }catch(Exception ty){
                    ty.printStackTrace();
                    Platform.runLater(() -> masker.setVisible(false));
                }
                return null;
            }
        };
        Thread backgroundThread = new Thread( task1 );
	// Daemon threads do not keep the JVM alive after the window closes.
	backgroundThread.setDaemon( true );
	backgroundThread.start();
        Thread thread1 = new Thread( task1 );
        thread1.setDaemon( true );
        thread1.start();
	
        
        
    }
}
