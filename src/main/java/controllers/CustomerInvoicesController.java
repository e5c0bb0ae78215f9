/*
 * Lists customer invoices in a table with a live text filter and buttons to view, print, create,
 * edit, post and delete them. loadInvoices fetches two copies of the list in the background. One
 * copy is shown in the table. The other is kept in toSearch as the unfiltered source, which the
 * search listener filters into a fresh list on each keystroke. A successful post or delete, and
 * every create or edit dialog when it closes, calls loadInvoices again, so the table is always
 * refreshed from the server rather than patched locally.
 */
package controllers;

import classes.Config;
import classes.CustomerInvoices;
import classes.JsonResponses;
import classes.User;

import com.jfoenix.controls.JFXButton;

import java.net.URL;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import org.controlsfx.control.MaskerPane;
import org.controlsfx.control.NotificationPane;

/**
 * FXML Controller class
 */
public class CustomerInvoicesController implements Initializable {

    private User user;
    /**
     * Passed to every fetch to choose which invoices to request; setting it to true also disables
     * creating, posting and deleting.
     */
    private boolean posted;
    /**
     * Unfiltered copy of the last fetched list, read by the search listener. It is a different
     * list object from the table's items because the listener empties the table's items with
     * removeAll, and a shared list would wipe this source too. Each load replaces the reference
     * instead of editing the list.
     */
    ObservableList<CustomerInvoices> toSearch = FXCollections.observableArrayList();
    @FXML
    private TextField search;
    @FXML
    private JFXButton newInvoice;
    @FXML
    private JFXButton clearFilter;
    @FXML
    private JFXButton editInvoice;
    @FXML
    private JFXButton deleteInvoice;
    @FXML
    private JFXButton refresh;
    @FXML
    private JFXButton postInvoice;
    @FXML
    private JFXButton viewInvoice;
    @FXML
    private StackPane holder;
    @FXML
    private JFXButton printInvoice;
    @FXML
    private MaskerPane masker;
    @FXML
    private TableView<CustomerInvoices> invoices;
    @FXML
    private TableColumn invoiceNumber;
    @FXML
    private TableColumn customerName;
    @FXML
    private TableColumn createdOn;
    @FXML
    private TableColumn totalExVAT;
    @FXML
    private TableColumn totalVAT;
    @FXML
    private TableColumn totalAmount;
    @FXML
    private NotificationPane notificationPane;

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
     * Needs the FXML fields injected, so call it only after the loader has loaded. Passing false
     * leaves the buttons as they were; nothing here enables them again.
     */
    public void setPosted(boolean posted) {
        this.posted = posted;
        if (posted) {
            deleteInvoice.setDisable(true);
            postInvoice.setDisable(true);
            newInvoice.setDisable(true);
        }
    }

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // The notification pane wraps the holder so its banners appear over the table area; every
        // error and server message below is shown through it.
        notificationPane.setContent(holder);
        notificationPane.showFromTopProperty();
        notificationPane.getStyleClass().add(NotificationPane.STYLE_CLASS_DARK);
        notificationPane.setCloseButtonVisible(true);

        //assign columns         
        invoiceNumber.setCellValueFactory(new PropertyValueFactory<CustomerInvoices, String>("invoiceNo"));
        customerName.setCellValueFactory(new PropertyValueFactory<CustomerInvoices, String>("customer"));
        createdOn.setCellValueFactory(new PropertyValueFactory<CustomerInvoices, String>("invoiceDate"));
        // PropertyValueFactory looks each value up by reflection from the property name, here
        // getTotalExclVATString or a totalExclVATString property, so renaming such a getter leaves
        // the column blank instead of failing to compile.
        totalExVAT.setCellValueFactory(new PropertyValueFactory<CustomerInvoices, String>("totalExclVATString"));
        totalVAT.setCellValueFactory(new PropertyValueFactory<CustomerInvoices, String>("totalVATString"));
        totalAmount.setCellValueFactory(new PropertyValueFactory<CustomerInvoices, String>("totalAmountString"));

        // Re-fetches from the server but does not reapply the search text, so the full list shows
        // until the text changes again.
        refresh.setOnAction((event) -> {
            loadInvoices();
        });

        // A NullPointerException is dropped without a banner, while any other exception shows the
        // error banner; printing below follows the same pattern.
        viewInvoice.setOnAction((event) -> {
            CustomerInvoices invoice = invoices.getSelectionModel().getSelectedItem();
            try {
                new CustomerInvoices().showInvoice(invoice, getUser());
            } catch (NullPointerException e) {
            } catch (Exception t) {
                notificationPane.setText("We encountered an error while loading the customer invoice. Please try again later");
                notificationPane.setGraphic(Config.getBanIcon());
                notificationPane.show();
            }
        });

        printInvoice.setOnAction((event) -> {
            CustomerInvoices invoice = invoices.getSelectionModel().getSelectedItem();
            try {
                new CustomerInvoices().printInvoice(invoice, getUser());
            } catch (NullPointerException e) {
            } catch (Exception t) {
                notificationPane.setText("We encountered an error while printing the customer invoice. Please try again later");
                notificationPane.setGraphic(Config.getBanIcon());
                notificationPane.show();
            }
        });

        // Filters toSearch, never the table, so each keystroke starts from the full list and
        // deleting characters widens the result again. A row matches when the lowercased query
        // appears in the lowercased invoice number or customer name, or in the plain string form
        // of any of the three totals. For example, the query "12" keeps an invoice whose total
        // prints as 1200.0 as well as one whose number contains 12. An empty query matches every
        // row.
        search.textProperty().addListener((observable, oldValue, newValue) -> {
            ObservableList<CustomerInvoices> afterSearch = FXCollections.observableArrayList();
            //search application
            CustomerInvoices current;
            String tCustomerName, tTotal, tTotalExclVat, tTotalVat;
            for (int b = 0; b < toSearch.size(); b++) {
                current = toSearch.get(b);

                // A missing customer throws inside the try and falls back to an empty string, so
                // that invoice can still match on its number or totals.
                tCustomerName = "";
                try {
                    tCustomerName = current.getCustomer().getCustomerName();
                    if (tCustomerName.equals(null)) {
                        tCustomerName = "";
                    }
                } catch (Exception t) {
                    tCustomerName = "";
                }

                // Concatenation gives the default string form of each total, not the *String
                // values shown in the columns.
                tTotalExclVat = current.getTotalExclVAT() + "";
                tTotalVat = current.getTotalVAT() + "";
                tTotal = current.getTotalAmount() + "";

                if (current.getInvoiceNo().toLowerCase().contains(newValue.toLowerCase())
                        || tCustomerName.toLowerCase().contains(newValue.toLowerCase())
                        || tTotalExclVat.contains(newValue.toLowerCase())
                        || tTotalVat.contains(newValue.toLowerCase())
                        || tTotal.contains(newValue.toLowerCase())) {

                    afterSearch.add(current);
                }
            }

            // Clears whichever list the table holds now, either the last search result or the
            // loaded list, and then swaps in the new result; toSearch survives because it is a
            // separate list.
            invoices.getItems().removeAll(invoices.getItems());
            invoices.setItems(afterSearch);
        });

        // With no row selected, ci is null and reading its number throws a NullPointerException
        // that the outer catch drops, so nothing is shown. The server's message is shown whether
        // or not the post succeeds, but the list reloads only on success.
        postInvoice.setOnAction((event) -> {
            try {
                CustomerInvoices ci = invoices.getSelectionModel().getSelectedItem();
                String invoiceNo = ci.getInvoiceNo();

                //now ask for confirmation
                try {
                    Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
                    alert.setTitle("Confirm Post");
                    alert.setHeaderText("Posting the customer invoice results in a change in the financial position. ");
                    alert.setContentText("Are you sure you want to post customer invoice number " + invoiceNo + "?");

                    Optional<ButtonType> result = alert.showAndWait();
                    if (result.get() == ButtonType.OK) {
                        //post the customer invoice
                        try {
                            JsonResponses jr = new CustomerInvoices().postInvoice(invoiceNo, getUser());

                            if (jr.isStatus()) {
                                //reload the invoices
                                loadInvoices();
                            }

                            notificationPane.setText(jr.getMessage());
                            notificationPane.setGraphic(jr.getIconFromStatus());
                            notificationPane.show();
                        } catch (Exception t) {
                            notificationPane.setText("We encountered an error while posting the customer invoice. Please try again later");
                            notificationPane.setGraphic(Config.getBanIcon());
                            notificationPane.show();
                        }
                    }
                } catch (Exception r) {
                    notificationPane.setText("We encountered an error while posting the customer invoice. Please try again later");
                    notificationPane.setGraphic(Config.getBanIcon());
                    notificationPane.show();
                }
            } catch (NullPointerException e) {
            }
        });

        // Opens the invoice form for a new invoice in an application-modal window. The controller
        // exists only after load(), so setUser must follow it.
        newInvoice.setOnAction((event) -> {
            try {
                FXMLLoader loader = new FXMLLoader();
                loader.setLocation(getClass().getResource("/fxml/customerInvoice.fxml"));
                VBox itemPane = (VBox) loader.load();
                Scene editInvoice = new Scene(itemPane);
                final Stage stage = new Stage();

                // Escape closes the window, which also fires the hiding handler below and so
                // reloads the list.
                editInvoice.setOnKeyPressed(new EventHandler<KeyEvent>() {
                    @Override
                    public void handle(KeyEvent t) {
                        KeyCode key = t.getCode();
                        if (key == KeyCode.ESCAPE) {
                            stage.close();
                        }
                    }
                });

                stage.setScene(editInvoice);

                CustomerInvoiceController controller = loader.<CustomerInvoiceController>getController();
                controller.setUser(getUser());

                stage.setTitle("Create Customer Invoice");
                stage.setResizable(false);
                try {
                    // initModality has to run before the stage is first shown, which is why it
                    // comes before showAndWait.
                    stage.initModality(Modality.APPLICATION_MODAL);
                } catch (Exception p) {
                }

                // Reloads the list whenever the dialog closes, by any route, so a saved invoice
                // appears without a manual refresh.
                stage.setOnHiding(new EventHandler<WindowEvent>() {
                    @Override
                    public void handle(WindowEvent event) {
                        Platform.runLater(new Runnable() {
                            @Override
                            public void run() {
                                loadInvoices();
                            }
                        });
                    }
                });

                stage.showAndWait();
            } catch (Exception p) {
                notificationPane.setGraphic(Config.getBanIcon());
                notificationPane.setText("An error occurred while loading your new customer invoice screen. Please contact support");
                notificationPane.show();
                p.printStackTrace();
            }
        });

        // Each row gets its own click handler. A double click on a row that holds an item opens
        // the edit dialog for the current selection; clicks on empty filler rows are ignored.
        invoices.setRowFactory(tv -> {
            TableRow<CustomerInvoices> row = new TableRow<>();

            row.setOnMouseClicked(event -> {
                if (event.getClickCount() == 2 && (!row.isEmpty())) {
                    CustomerInvoices rowData = row.getItem();
                    CustomerInvoices invoice = invoices.getSelectionModel().getSelectedItem();
                    if (!invoice.equals(null)) {
                        editInvoice(invoice);
                    }
                }
            });

            return row;
        });

        // Opens the edit dialog only for a selected invoice with a non-empty number; with nothing
        // selected, the NullPointerException is dropped and nothing happens.
        editInvoice.setOnAction((event) -> {
            try {
                CustomerInvoices xm = invoices.getSelectionModel().getSelectedItem();
                if (!xm.equals(null) && !xm.getInvoiceNo().equals("")) {
                    editInvoice(xm);
                }
            } catch (NullPointerException es) {
            }
        });

        // Deletes the selected invoice at once, with no confirmation dialog. The server's message
        // is shown whatever the outcome, and the list reloads only on success. Any exception,
        // including the one from having no row selected, is dropped without a banner.
        deleteInvoice.setOnAction((event) -> {
            try {
                CustomerInvoices ci = invoices.getSelectionModel().getSelectedItem();
                String tInvoiceNo = ci.getInvoiceNo();

                JsonResponses jr = new CustomerInvoices().deleteInvoice(tInvoiceNo, getUser());
                notificationPane.setText(jr.getMessage());
                notificationPane.setGraphic(jr.getIconFromStatus());
                notificationPane.show();

                if (jr.isStatus()) {
                    loadInvoices();
                }
            } catch (Exception t) {

            }
        });

        // Setting the text to empty fires the search listener, which restores every row from
        // toSearch; the reload then fetches fresh data.
        clearFilter.setOnAction((event) -> {
            search.setText("");
            loadInvoices();
        });

        loadInvoices();
    }

    /**
     * Deferred to the FX thread, with the fetch done in the background, so it can be called from
     * anywhere. posted is read when the task runs, so a setPosted right after loading still takes
     * effect on the first load.
     */
    public void loadInvoices() {
        // Shows the masker on the FX thread, then fetches on a new thread so the UI stays
        // responsive during the two server calls.
        Platform.runLater(() -> {
            masker.setVisible(true);
            new Thread(() -> {
                try {
                    ObservableList<CustomerInvoices> shown = new CustomerInvoices().getAllInvoices(posted, getUser());
                    //we create the toSearch variable
                    ObservableList<CustomerInvoices> all = new CustomerInvoices().getAllInvoices(posted, getUser());
                    // Controls are touched only through runLater because JavaFX requires the FX
                    // thread. This update is queued before the one in finally, so the table is
                    // filled before the masker hides.
                    Platform.runLater(() -> {
                        invoices.setItems(shown);
                        toSearch = all;
                    });
                } finally {
                    // In finally so the masker hides even when a fetch throws; the exception
                    // itself still ends the thread uncaught.
                    Platform.runLater(() -> masker.setVisible(false));
                }
            }).start();
        });
    }

    /**
     * Uses the same window set-up as a new invoice, but the form also receives the invoice, after
     * the user. A failure while loading the form shows a banner instead of a window.
     */
    public void editInvoice(CustomerInvoices invoice) {
        try {
            FXMLLoader loader = new FXMLLoader();
            loader.setLocation(getClass().getResource("/fxml/customerInvoice.fxml"));
            VBox itemPane = (VBox) loader.load();
            Scene editInvoice = new Scene(itemPane);
            final Stage stage = new Stage();

            editInvoice.setOnKeyPressed(new EventHandler<KeyEvent>() {
                @Override
                public void handle(KeyEvent t) {
                    KeyCode key = t.getCode();
                    if (key == KeyCode.ESCAPE) {
                        stage.close();
                    }
                }
            });

            stage.setScene(editInvoice);

            CustomerInvoiceController controller = loader.<CustomerInvoiceController>getController();
            controller.setUser(getUser());
            controller.setInvoice(invoice);

            stage.setTitle("Edit Invoice");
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
                            loadInvoices();
                        }
                    });
                }
            });

            stage.showAndWait();
        } catch (Exception p) {
            notificationPane.setGraphic(Config.getBanIcon());
            notificationPane.setText("An error occurred while loading your edit customer invoice screen. Please contact support");
            notificationPane.show();
        }
    }
}
