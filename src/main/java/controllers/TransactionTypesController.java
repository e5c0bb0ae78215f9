/*
 * Manages a table of transaction types and a small form for adding one. initialize binds each
 * table column to a property of TransactionTypes and wires the buttons and field listeners.
 * setUser must then be called: it stores the user, fills the GL account combo box with account
 * names fetched for that user, and triggers the first loadData. Adding a transaction type checks
 * the three inputs, marks empty ones with the error style, sends them to the server and reloads
 * the table. loadData fetches rows on a separate thread and shows the masker pane while the fetch
 * runs.
 */
package controllers;

import classes.Account;
import classes.Config;
import classes.TransactionTypes;
import classes.User;

import com.jfoenix.controls.JFXButton;

import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;

import org.controlsfx.control.MaskerPane;

public class TransactionTypesController implements Initializable {

    /**
     * Session user that loadData and the add request pass to the server; it stays null until
     * setUser runs.
     */
    private User user;

    @FXML
    MaskerPane masker;

    @FXML
    private TableView<TransactionTypes> transactionTypes;

    @FXML
    private TableColumn transactionCode;

    @FXML
    private TableColumn transactionDescription;

    @FXML
    private TableColumn transactionGl;

    @FXML
    private TableColumn transactionAddedOn;

    @FXML
    private TableColumn transactionAddedBy;

    @FXML
    private TableColumn transactionNoOfTransactions;

    @FXML
    private TableColumn enabled;

    @FXML
    private TextField transactionTypeCode;

    @FXML
    private TextField transactionTypedescription;

    @FXML
    private ComboBox glAccount;

    @FXML
    private Button addTransactionType;

    @FXML
    private JFXButton showEntries;

    @FXML
    private JFXButton deleteTransactionType;

    @FXML
    private JFXButton refresh;

    @FXML
    private JFXButton blockTransactionType;

    @FXML
    private JFXButton unblockTransactionType;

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

        // The combo box holds plain account-name strings, and the chosen name itself is what the
        // add request sends as accountName.
        ObservableList<String> accountsName = FXCollections.observableArrayList();

        for (Account account : Account.getAccounts(getUser())) {
            accountsName.add(account.getAccountName());
        }
        glAccount.setItems(accountsName);

        // The first load happens here rather than in initialize because the fetch needs the user,
        // which is only known at this point.
        loadData();

    }

    /**
     * Initializes the controller class.
     */
    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // PropertyValueFactory looks up getters on TransactionTypes by these property names when
        // cells render, so a misspelled name shows empty cells instead of failing.
        transactionCode.setCellValueFactory(new PropertyValueFactory("transactionTypeCode"));
        transactionDescription.setCellValueFactory(new PropertyValueFactory("transactionTypeDescription"));
        transactionGl.setCellValueFactory(new PropertyValueFactory("accountName"));
        transactionAddedOn.setCellValueFactory(new PropertyValueFactory("addedOn"));
        transactionAddedBy.setCellValueFactory(new PropertyValueFactory("addedBy"));
        transactionNoOfTransactions.setCellValueFactory(new PropertyValueFactory("noOfTransactions"));

        enabled.setCellValueFactory(new PropertyValueFactory("enabled"));

        refresh.setOnAction(e -> loadData());

        addTransactionType.setOnAction(e -> {
            Boolean error = false;
            String myTransCode = transactionTypeCode.getText().trim();
            String myTransDesc = transactionTypedescription.getText().trim();
            String transGl = "";
            // getValue() is null when no account is selected, and the resulting
            // NullPointerException is how a missing GL account is detected and flagged.
            try {
                transGl = glAccount.getValue().toString();
            } catch (NullPointerException p) {
                error = true;
                glAccount.setStyle(Config.errorStyle);

            }

            if (myTransCode.equals("") || myTransCode.equals(null)) {
                error = true;
                transactionTypeCode.setStyle(Config.errorStyle);
            }

            if (myTransDesc.equals("") || myTransDesc.equals(null)) {
                error = true;
                transactionTypedescription.setStyle(Config.errorStyle);
            }

            if (transGl.equals("") || transGl.equals(null)) {
                error = true;
                glAccount.setStyle(Config.errorStyle);
            }

            // The record is sent only when all three inputs are present; the returned response is
            // ignored, and the table is reloaded afterwards.
            if (error == false) {
                Map<String, Object> params = new LinkedHashMap<>();
                params.put("transactionTypeCode", myTransCode);
                params.put("transactionTypeDescription", myTransDesc);
                params.put("accountName", transGl);
                Config.loadDataFromPhp("mastercreate?type=transactiontype", params, getUser());
                loadData();
            }

        });

        // Typing in a field clears the error highlight left by a failed add; the combo box does
        // the same when a new account is selected.
        transactionTypeCode.textProperty().addListener((observable, oldValue, newValue) -> {
            Config.resetErrorStyle(transactionTypeCode);

        });

        transactionTypedescription.textProperty().addListener((observable, oldValue, newValue) -> {
            Config.resetErrorStyle(transactionTypedescription);

        });

        glAccount.setOnAction(e -> {
            Config.resetErrorStyle(glAccount);
        });

    }

    public void loadData() {
        // The masker is shown through runLater so this method can be called from any thread. The
        // fetch runs on a new thread so the UI stays responsive, and the table and masker are
        // updated back on the FX thread.
        Platform.runLater(() -> masker.setVisible(true));

        new Thread(() -> {
            ObservableList<TransactionTypes> allTransactionTypes = new TransactionTypes().getTransactionTypes(0, getUser());

            Platform.runLater(() -> {
                transactionTypes.setItems(allTransactionTypes);
                masker.setVisible(false);
            });
        }).start();

    }

}
