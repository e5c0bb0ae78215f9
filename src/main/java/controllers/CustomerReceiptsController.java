/*
 * Drives a JavaFX screen that lists customer receipts in a table and lets the user search, view,
 * print, create, edit, post and delete them. initialize wires the table columns and the button
 * handlers, then calls loadReceipts. loadReceipts fetches receipts on a background thread and
 * hands them back to the FX thread, both as the table's items and as the unfiltered toSearch list.
 * The search listener filters toSearch into a fresh list, so clearing the filter or reloading
 * brings back the full set. Create and edit open customerreceipt.fxml in a modal stage whose
 * hiding triggers another load, while post and delete reload only when the server response reports
 * success.
 */
package controllers;

import classes.Config;
import classes.CustomerReceipt;
import classes.JsonResponses;
import classes.User;

import com.jfoenix.controls.JFXButton;

import java.net.URL;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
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

public class CustomerReceiptsController implements Initializable {

    /**
     * Passed to the form controllers and to every fetch, post and delete; it is read at the moment
     * each action runs, not when it is set.
     */
    private User user;
    /**
     * Read by loadReceipts when its FX-thread task runs and passed to getAllReceipts; setPosted
     * also uses it to lock buttons.
     */
    private boolean posted;
    /**
     * Unfiltered copy of the last load and the only list the search listener filters; it is kept
     * separate from the table's items, so emptying the table during a search leaves it intact.
     */
    ObservableList<CustomerReceipt> toSearch = FXCollections.observableArrayList();
    @FXML
    private JFXButton newReceipt;
    @FXML
    private JFXButton editReceipt;

    @FXML
    private JFXButton deleteReceipt;

    @FXML
    private JFXButton refresh;
    @FXML
    private JFXButton postReceipt;
    @FXML
    private JFXButton viewReceipt;
    @FXML
    private JFXButton printReceipt;
    @FXML
    private StackPane holder;
    @FXML
    private MaskerPane masker;
    @FXML
    private TableView<CustomerReceipt> allReceipts;
    @FXML
    private TableColumn receiptNo;
    @FXML
    private TableColumn customerName;
    @FXML
    private TableColumn paymentDate;
    @FXML
    SplitPane splitPane;
    @FXML
    private TableColumn paymentMethod;
    @FXML
    private TableColumn bank;
    @FXML
    private TableColumn amount;
    @FXML
    private NotificationPane notificationPane;
    @FXML
    private TextField search;
    @FXML
    private JFXButton clearFilter;


    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public boolean isPosted() {
        return posted;
    }

    /**
     * Only changes buttons when true; passing false stores the flag but leaves the buttons as they
     * are. The buttons are FXML-injected, so this must run after the view is loaded, and it does
     * not reload by itself, though a load already queued by initialize reads the flag when it
     * runs.
     */
    public void setPosted(boolean posted) {
        this.posted = posted;

        if (posted) {
            deleteReceipt.setDisable(true);
            postReceipt.setDisable(true);
            newReceipt.setDisable(true);

        }
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {

        notificationPane.setContent(splitPane); // Sets the container used for the usual scene graph that you'd fill without a NotificationPane
        notificationPane.showFromTopProperty();
        notificationPane.getStyleClass().add(NotificationPane.STYLE_CLASS_DARK); // Notification pane styling
        notificationPane.setCloseButtonVisible(true); // close button

        // PropertyValueFactory resolves each name to a matching property method or getter on
        // CustomerReceipt, e.g. "amountString" to amountStringProperty() or getAmountString(); the
        // amount column shows that string while search matches against getAmount().
        receiptNo.setCellValueFactory(new PropertyValueFactory<>("receiptNo"));
        customerName.setCellValueFactory(new PropertyValueFactory<>("customer"));
        paymentDate.setCellValueFactory(new PropertyValueFactory<>("paymentDate"));
        paymentMethod.setCellValueFactory(new PropertyValueFactory<>("paymentMethod"));
        bank.setCellValueFactory(new PropertyValueFactory<>("bank"));
        amount.setCellValueFactory(new PropertyValueFactory<>("amountString"));

        refresh.setOnAction(
                (ActionEvent event) -> {

                    loadReceipts();

                });
        viewReceipt.setOnAction(
                (ActionEvent event) -> {

                    CustomerReceipt receipt = allReceipts.getSelectionModel().getSelectedItem();

                    try {
                        // Any exception thrown while showing the selected receipt ends in the
                        // error notification instead of propagating out of the handler.
                        new CustomerReceipt().showReceipt(receipt);
                    } catch (Exception t) {
                        notificationPane.setText("We encountered an error while loading the customer receipt. Please try again later");
                        notificationPane.setGraphic(Config.getBanIcon());
                        notificationPane.show();
                    }

                });

        printReceipt.setOnAction(
                (ActionEvent event) -> {

                    CustomerReceipt receipt = allReceipts.getSelectionModel().getSelectedItem();

                    try {
                        // Same pattern as view: a failure while printing is reported through the
                        // notification pane only.
                        new CustomerReceipt().printReceipt(receipt);
                    } catch (Exception t) {
                        notificationPane.setText("We encountered an error while printing the customer receipt. Please try again later");
                        notificationPane.setGraphic(Config.getBanIcon());
                        notificationPane.show();
                    }

                });

        // Runs on every keystroke and also on search.setText(""), rebuilding the table from
        // toSearch; an empty query keeps every receipt because every string contains the empty
        // string.
        search.textProperty().addListener((observable, oldValue, newValue) -> {

            ObservableList<CustomerReceipt> afterSearch = FXCollections.observableArrayList();

            for (int i = 0; i < toSearch.size(); i++) {

                CustomerReceipt current = toSearch.get(i);
                
                // Customer, bank and payment method names each fall back to an empty string when
                // any exception is thrown, e.g. when getCustomer() returns null, so the receipt is
                // still tested against its other fields.
                String tCustomerName = "";
                try {
                    
                    tCustomerName = current.getCustomer().getCustomerName();
                    
                    if (tCustomerName.equals(null)) {
                        
                        tCustomerName = "";
                    }
                } catch (Exception ex) {
                    
                    tCustomerName = "";
                }
                
                String tBankName = "";
                try {
                    
                    tBankName = current.getBank().getBankName();
                    
                    if (tBankName.equals(null)) {
                        
                        tBankName = "";
                    }
                } catch (Exception ex) {
                    
                    tBankName = "";
                }
                
                String tPaymentMethodName = "";
                try {
                    
                    tPaymentMethodName = current.getPaymentMethod().getPaymentMethod();
                    
                    if (tPaymentMethodName.equals(null)) {
                        
                        tPaymentMethodName = "";
                    }
                } catch (Exception ex) {
                    
                    tPaymentMethodName = "";
                }
                
                // The amount is matched in its plain string form, not the amountString shown in
                // the table; e.g. if it converts to 1500.0, the query "500" matches.
                String tTotal = current.getAmount() + "";

                // A receipt is kept if any one field contains the query, compared in lower case,
                // so typing "REC" or "rec" gives the same rows.
                if (current.getReceiptNo().toLowerCase().contains(newValue.toLowerCase()) || tCustomerName.toLowerCase().contains(newValue.toLowerCase()) || tPaymentMethodName.toLowerCase().contains(newValue.toLowerCase()) || current.getPaymentDate().toLowerCase().contains(newValue.toLowerCase())
                        || tBankName.toLowerCase().contains(newValue.toLowerCase()) || tTotal.contains(newValue.toLowerCase())) {
                    
                    afterSearch.add(current);
                }

            }
            // Empties the list the table currently shows before swapping in the filtered one; this
            // is why toSearch must be a different list from the table's items, or a search would
            // wipe its own source.
            allReceipts.getItems().removeAll(allReceipts.getItems());
            allReceipts.setItems(afterSearch);

        });

        postReceipt.setOnAction(
                (ActionEvent event) -> {
                    
                    try {

                        // With no selection, ci is null and ci.getReceiptNo() throws
                        // NullPointerException, which the outermost catch ignores silently.
                        CustomerReceipt ci = allReceipts.getSelectionModel().getSelectedItem();

                        String receiptNo = ci.getReceiptNo();

                        try {
                            Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
                            alert.setTitle("Confirm Post");
                            alert.setHeaderText("Posting the customer receipt results in a change in the financial position. ");
                            alert.setContentText("Are you sure you want to post customer receipt number " + receiptNo + "?");

                            Optional<ButtonType> result = alert.showAndWait();
                            // Nothing is posted unless the user picks OK; the server message is
                            // shown whatever the outcome, but the table reloads only when the
                            // response status is true.
                            if (result.get() == ButtonType.OK) {

                                try {

                                    JsonResponses response = new CustomerReceipt().postReceipt(receiptNo, getUser());

                                    if (response.isStatus()) {

                                        loadReceipts();

                                    }

                                    notificationPane.setText(response.getMessage());
                                    notificationPane.setGraphic(response.getIconFromStatus());
                                    notificationPane.show();

                                } catch (Exception ex) {

                                    notificationPane.setText("We encountered an error while posting the customer receipt. Please try again later");
                                    notificationPane.setGraphic(Config.getBanIcon());
                                    notificationPane.show();

                                }

                            }

                        } catch (Exception ex) {

                            notificationPane.setText("We encountered an error while posting the customer receipt. Please try again later");
                            notificationPane.setGraphic(Config.getBanIcon());
                            notificationPane.show();

                        }

                    } catch (NullPointerException ex) {

                        // No receipt selected
                    }

                });

        // Opens an empty customer receipt form; only the user is passed, whereas editReceipt also
        // passes the receipt.
        newReceipt.setOnAction(
                (ActionEvent event) -> {
                    
                    try {
                        // Open the receipt screen
                        FXMLLoader loader = new FXMLLoader();
                        loader.setLocation(getClass().getResource("/fxml/customerreceipt.fxml"));
                        AnchorPane itemPane = loader.load();
                        CustomerReceiptController controller = (CustomerReceiptController) loader.getController();
                        controller.setUser(getUser());
                        Scene scene = new Scene(itemPane);

                        Stage stage = new Stage();
                        // The key handler captures the stage so Escape closes the window, which in
                        // turn fires the hiding handler below.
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
                        stage.setTitle("Create Customer Receipt");

                        // show() does not block, so the refresh handler attached next is still in
                        // place before the window can be hidden.
                        stage.show();

                        stage.setOnHiding(new EventHandler<WindowEvent>() {
                            public void handle(WindowEvent event) {
                                // Deferring with runLater lets the current hiding event finish
                                // before loadReceipts queues its own work on the FX thread.
                                Platform.runLater(new Runnable() {
                                    @Override
                                    public void run() {
                                        loadReceipts();
                                    }
                                });

                            }

                        });

                    } catch (Exception ex) {
                        // A failure to load the form is only printed; the user sees no message.
                        ex.printStackTrace();
                    }

                });

        // Each row handles its own double-click; empty rows below the last receipt are ignored,
        // and the edit uses the table selection, which a click on the row normally sets.
        allReceipts.setRowFactory(
                tv -> {
                    TableRow<CustomerReceipt> row = new TableRow<>();
                    row.setOnMouseClicked(event -> {
                        if (event.getClickCount() == 2 && (!row.isEmpty())) {
                            CustomerReceipt rowData = row.getItem();
                            CustomerReceipt receipt = allReceipts.getSelectionModel().getSelectedItem();

                            if (receipt.equals(null)) {
                                //receipt is null
                            } else {
                                editReceipt(receipt);
                            }

                        }
                    });
                    return row;
                });

        editReceipt.setOnAction(
                (ActionEvent event) -> {

                    try {
                        CustomerReceipt receipt = allReceipts.getSelectionModel().getSelectedItem();

                        // With no selection, receipt.equals(...) throws NullPointerException,
                        // caught below; a selected receipt with an empty receipt number is skipped
                        // as well.
                        if ((receipt.equals(null))) {

                            //receipt is null
                        } else {

                            if (receipt.getReceiptNo().equals("")) {

                            } else {
                                editReceipt(receipt);

                            }
                        }
                    } catch (NullPointerException ex) {

                        // No receipt was selected
                    }
                });

        deleteReceipt.setOnAction(
                (ActionEvent event) -> {

                    // A missing selection is ignored here; any other failure is reported through
                    // the notification pane.
                    try {
                        CustomerReceipt receipt = allReceipts.getSelectionModel().getSelectedItem();

                        String receiptNo = receipt.getReceiptNo();

                        // The server response decides success; a null response is turned into an
                        // exception so it reaches the generic error message below.
                        JsonResponses response = new CustomerReceipt().deleteReceipt(receiptNo, getUser());
                        if (response == null) {
                            throw new IllegalStateException("Empty response");
                        }

                        notificationPane.setText(response.getMessage());
                        notificationPane.setGraphic(response.getIconFromStatus());
                        notificationPane.show();

                        // The list reloads only after a successful delete, so a failed one leaves
                        // the table and any active filter as they were.
                        if (response.isStatus()) {
                            loadReceipts();
                        }
                    } catch (NullPointerException ex) {

                        // No receipt selected
                    } catch (Exception ex) {

                        notificationPane.setText("We encountered an error while deleting the customer receipt. Please try again later");
                        notificationPane.setGraphic(Config.getBanIcon());
                        notificationPane.show();
                    }
                });

        clearFilter.setOnAction(
                (ActionEvent event) -> {

                    // Clearing the text first fires the search listener, which restores every row
                    // of toSearch at once; loadReceipts then replaces them with a fresh fetch.
                    search.setText("");
                    loadReceipts();

                });

        loadReceipts();

    }

    /**
     * Shows the masker and reads posted and user on the FX thread, then fetches on a new thread so
     * the UI stays responsive; results return on the FX thread, where they replace both the table
     * items and toSearch and hide the masker.
     */
    public void loadReceipts() {

        Platform.runLater(() -> {
            // Update your JavaFX components in the runLater() method            
            masker.setVisible(true);
            final boolean loadPosted = posted;
            final User loadUser = getUser();
            new Thread(() -> {
                // Two separate fetches give the table and the search source their own lists, so
                // the search's removeAll on the table items cannot empty toSearch.
                ObservableList<CustomerReceipt> receipts = new CustomerReceipt().getAllReceipts(loadPosted, loadUser);
                ObservableList<CustomerReceipt> source = new CustomerReceipt().getAllReceipts(loadPosted, loadUser);
                Platform.runLater(() -> {
                    // The table shows the full new list even if the search box still holds text,
                    // until that text next changes.
                    allReceipts.setItems(receipts);
                    toSearch = source;
                    masker.setVisible(false);
                });
            }).start();

        });
    }

    /**
     * Opens the shared customer receipt form preloaded with the given receipt in a fixed 873 by
     * 396 window, blocking in showAndWait until it closes, after which the hiding handler reloads
     * the list. The controller is fetched only after load(), because FXMLLoader creates it while
     * loading.
     */
    public void editReceipt(CustomerReceipt receipt) {
        try {
            FXMLLoader loader = new FXMLLoader();
            loader.setLocation(getClass().getResource("/fxml/customerreceipt.fxml"));
            AnchorPane itemPane = (AnchorPane) loader.load();
            Scene editReceipt = new Scene(itemPane, 873.0, 396);
            Stage stage = new Stage();
            editReceipt.setOnKeyPressed(new EventHandler<KeyEvent>() {
                @Override
                public void handle(KeyEvent t) {
                    KeyCode key = t.getCode();
                    if (key == KeyCode.ESCAPE) {
                        stage.close();
                    }
                }
            });

            stage.setScene(editReceipt);
            CustomerReceiptController controller = (CustomerReceiptController) loader.getController();
            controller.setUser(getUser());
            controller.setReceipt(receipt);

            stage.setTitle("Edit Receipt");
            stage.setResizable(false);

            try {
                // initModality has to be called before the stage is first shown, which holds here
                // because showAndWait comes later.
                stage.initModality(Modality.APPLICATION_MODAL);

            } catch (Exception e) {

            }
            stage.setOnHiding(new EventHandler<WindowEvent>() {
                public void handle(WindowEvent event) {
                    Platform.runLater(new Runnable() {
                        @Override
                        public void run() {
                            loadReceipts();
                        }
                    });

                }

            });

            stage.showAndWait();
        } catch (Exception e) {
            e.printStackTrace();
            // Unlike the create button, a failure here is both printed and shown to the user in an
            // error dialog.
            Alert alert = new Alert(Alert.AlertType.ERROR);
            alert.setTitle("An error occurred");
            alert.setHeaderText("An error occurred while loading your edit customer receipt screen. Please contact support");
            alert.showAndWait();
        }
    }
}
