/*
 * Lists vendor invoices in a table and drives create, edit, view, print, post and delete actions
 * on them. Each action hands the selected row's invoice or invoice number to a fresh
 * VendorInvoices object together with the held user. The result is shown in the notification pane,
 * and on success the table is reloaded. loadInvoices fills two separate lists from the same query:
 * one is displayed and one, toSearch, is the source that the search box filters into a new
 * displayed list. The posted flag selects which invoices are fetched and locks the actions that
 * change data.
 */
package controllers;

import classes.Config;
import classes.JsonResponses;
import classes.User;
import classes.VendorInvoices;

import com.jfoenix.controls.JFXButton;

import java.net.URL;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.value.ObservableValue;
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

public class VendorInvoicesController implements Initializable {

    private User user;
    /**
     * Passed to getAllInvoices on every reload, so it decides which invoices the table holds; it
     * also decides which buttons setPosted disables.
     */
    private boolean posted;

    /**
     * Unfiltered copy of the last load; the search listener always filters from this list, never
     * from what the table currently shows.
     */
    ObservableList<VendorInvoices> toSearch = FXCollections.observableArrayList();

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
    private TableView<VendorInvoices> invoices;
    @FXML
    private TableColumn invoiceNumber;
    @FXML
    private TableColumn vendorName;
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
     * Setting false re-enables nothing; it only changes what the next loadInvoices fetches. Edit,
     * view, print and refresh stay usable in either state.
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

        // Wraps the table holder so messages from every action slide over it.
        notificationPane.setContent(holder);
        notificationPane.showFromTopProperty();
        notificationPane.getStyleClass().add("dark");
        notificationPane.setCloseButtonVisible(true);

        // Each PropertyValueFactory name must match a getter on VendorInvoices, e.g.
        // "totalVATString" reads getTotalVATString(); a mismatch leaves the column blank without
        // an error.
        invoiceNumber.setCellValueFactory(new PropertyValueFactory("invoiceNo"));
        vendorName.setCellValueFactory(new PropertyValueFactory("vendor"));
        createdOn.setCellValueFactory(new PropertyValueFactory("invoiceDate"));
        totalExVAT.setCellValueFactory(new PropertyValueFactory("totalExclVATString"));
        totalVAT.setCellValueFactory(new PropertyValueFactory("totalVATString"));
        totalAmount.setCellValueFactory(new PropertyValueFactory("totalAmountString"));

        refresh.setOnAction((event) -> {
            loadInvoices();
        });

        // With no row selected, a null invoice is passed along to showInvoice.
        viewInvoice.setOnAction((event) -> {
            VendorInvoices invoice = (VendorInvoices) invoices.getSelectionModel().getSelectedItem();

            new VendorInvoices().showInvoice(invoice, getUser());
        });

        printInvoice.setOnAction((event) -> {
            VendorInvoices invoice = (VendorInvoices) invoices.getSelectionModel().getSelectedItem();

            new VendorInvoices().printInvoice(invoice, getUser());
        });

        // Rebuilds the displayed list on every keystroke from toSearch. A row is kept when the
        // query appears in the invoice number or vendor name (case-insensitive) or in the plain
        // string form of any total. For example, the query "15" keeps an invoice whose total is
        // 1500.0. An empty query keeps every row, because contains("") is true.
        search.textProperty()
                .addListener((ObservableValue<? extends String> observable,
                        String oldValue, String newValue) -> {

                    ObservableList<VendorInvoices> afterSearch = FXCollections.observableArrayList();
                    for (int i = 0; i < toSearch.size(); i++) {

                        VendorInvoices current = toSearch.get(i);
                        String tVendorName = "";
                        // A vendor or name that cannot be read becomes an empty name, so the row
                        // can still match on the number or totals.
                        try {
                            tVendorName = current.getVendor().getFullName();
                            if (tVendorName.equals(null)) {
                                tVendorName = "";
                            }
                        } catch (Exception ex) {
                            tVendorName = "";
                        }

                        String tTotalExclVat = current.getTotalExclVAT() + "";
                        String tTotalVat = current.getTotalVAT() + "";
                        String tTotal = current.getTotalAmount() + "";

                        if (current.getInvoiceNo().toLowerCase().contains(newValue.toLowerCase())
                                || tVendorName.toLowerCase().contains(newValue.toLowerCase())
                                || tTotalExclVat.contains(newValue.toLowerCase())
                                || tTotalVat.contains(newValue.toLowerCase())
                                || tTotal.contains(newValue.toLowerCase())) {
                            afterSearch.add(current);
                        }

                    }

                    // Clearing the current items does not touch toSearch, because loadInvoices
                    // gives the table and toSearch separate lists.
                    invoices.getItems().removeAll(invoices.getItems());
                    invoices.setItems(afterSearch);

                });

        /*
        Posting a vendor invoice
         */
        postInvoice.setOnAction((event) -> {
            try {
                // With nothing selected, vi is null and the next line throws; the outer
                // NullPointerException catch then ignores the click without any message.
                VendorInvoices vi = (VendorInvoices) invoices.getSelectionModel().getSelectedItem();
                String invoiceNo = vi.getInvoiceNo();

                //ask the user to confirm the post
                try {
                    Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
                    alert.setTitle("Confirm Post");
                    alert.setHeaderText("Posting the vendor invoice results in a change in the financial position. ");
                    alert.setContentText("Are you sure you want to post vendor invoice number " + invoiceNo + "?");

                    Optional<ButtonType> result = alert.showAndWait();
                    // Only OK posts; any other button leaves the invoice untouched.
                    if (result.get() == ButtonType.OK) {

                        //ok was clicked so post the invoice
                        try {
                            JsonResponses jr = new VendorInvoices().postInvoice(invoiceNo, getUser());

                            // Reload only on success so the posted invoice drops out of, or moves
                            // within, the list for the current posted filter; the message is shown
                            // either way.
                            if (jr.isStatus()) {
                                loadInvoices();
                            }

                            //set the notification
                            notificationPane.setText(jr.getMessage());
                            notificationPane.setGraphic(jr.getIconFromStatus());
                            notificationPane.show();

                        } catch (Exception ex) {
                            notificationPane.setText("We encountered an error while posting the vendor invoice. Please try again later");
                            notificationPane.setGraphic(Config.getBanIcon());
                            notificationPane.show();

                        }

                    }

                } catch (Exception ex) {

                    notificationPane.setText("We encountered an error while posting the vendor invoice. Please try again later");
                    notificationPane.setGraphic(Config.getBanIcon());
                    notificationPane.show();
                }

            } catch (NullPointerException e) {
            }
        });

        /*
        Create a new  vendor invoice
         */
        newInvoice.setOnAction((event) -> {
            try {

                // Opens the same form as editInvoice but without setInvoice, so the form starts
                // empty.
                FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/vendorInvoice.fxml"));
                VBox itemPane = loader.load();
                VendorInvoiceController controller = (VendorInvoiceController) loader.getController();
                controller.setUser(getUser());

                Scene scene = new Scene(itemPane);

                Stage stage = new Stage();
                scene.setOnKeyPressed(new EventHandler<KeyEvent>() {
                    @Override
                    public void handle(KeyEvent keyEvent) {

                        KeyCode key = keyEvent.getCode();

                        if (key == KeyCode.ESCAPE) {

                            stage.close();

                        }
                    }

                });

                // show() returns at once, unlike the blocking showAndWait in editInvoice; the
                // modality still stops input to the other windows while the form is open.
                stage.setScene(scene);
                stage.setResizable(false);
                stage.initModality(Modality.APPLICATION_MODAL);
                stage.setTitle("Create Vendor Invoice");
                stage.show();
                // Closing the form by any route, including Escape, reloads the table so a newly
                // saved invoice appears.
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

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        });

        /*
        Double click to edit the vendor invoice
         */
        invoices.setRowFactory(tv -> {
            TableRow<VendorInvoices> row = new TableRow<>();

            row.setOnMouseClicked(event -> {

                // The first click of a double-click has already selected this row, so the
                // selection model's item is the invoice that gets opened.
                if (event.getClickCount() == 2 && (!row.isEmpty())) {

                    VendorInvoices rowData = row.getItem();
                    VendorInvoices invoice = (VendorInvoices) invoices.getSelectionModel().getSelectedItem();

                    if (!invoice.equals(null)) {
                        editInvoice(invoice);
                    }

                }
            });
            return row;
        });

        /*
        Edit the VendorInvoice Master 
         */
        editInvoice.setOnAction((event) -> {
            try {
                VendorInvoices selected = (VendorInvoices) invoices.getSelectionModel().getSelectedItem();
                if (!selected.equals(null)) {
                    // Only invoices with a non-empty number are opened; with no selection the
                    // NullPointerException is swallowed.
                    if (!selected.getInvoiceNo().equals("")) {

                        editInvoice(selected);

                    }
                }

            } catch (NullPointerException ex) {
            }
        });

        /*
        Delete a vendor invoice
         */
        deleteInvoice.setOnAction((event) -> {
            try {

                VendorInvoices vi = (VendorInvoices) invoices.getSelectionModel().getSelectedItem();
                String tInvoiceNo = vi.getInvoiceNo();

                // Deletes without a confirmation dialog, unlike posting; any exception here is
                // ignored and no notification appears.
                JsonResponses jr = new VendorInvoices().deleteInvoice(tInvoiceNo, getUser());

                //result of the deletion of the vendor invoice
                notificationPane.setText(jr.getMessage());
                notificationPane.setGraphic(jr.getIconFromStatus());
                notificationPane.show();

                if (jr.isStatus()) {
                    loadInvoices();
                }

            } catch (Exception e) {
            }

        });

        clearFilter.setOnAction((event) -> {
            // Setting the text to empty fires the search listener, which shows all of toSearch,
            // and then the table is refetched.
            search.setText("");
            loadInvoices();
        });

        //load the vendor invoices unto the table
        loadInvoices();
    }

    /**
     * Deferred with Platform.runLater, so it reads posted and the user as they are when the
     * runnable runs, not when it was requested. This lets the call at the end of initialize pick
     * up values set after the FXML loads.
     */
    public void loadInvoices() {
        Platform.runLater(() -> {
            masker.setVisible(true);

            // Fetches twice so the displayed list and toSearch are distinct lists; the search
            // listener clears the displayed one in place.
            invoices.setItems(new VendorInvoices().getAllInvoices(posted, getUser()));
            toSearch = new VendorInvoices().getAllInvoices(posted, getUser());

            masker.setVisible(false);
        });
    }

    /**
     * Opens the invoice form for the given invoice and blocks the caller in showAndWait until the
     * form closes. On hiding, a reload is queued. Any failure while loading the form is printed
     * and reported in an error alert.
     */
    public void editInvoice(VendorInvoices invoice) {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/vendorInvoice.fxml"));
            VBox itemPane = loader.load();
            VendorInvoiceController controller = (VendorInvoiceController) loader.getController();

            Scene editInvoice = new Scene(itemPane);

            Stage stage = new Stage();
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

            //set the user of the module and the invoice passed to edit
            controller.setUser(getUser());
            // The user is set before the invoice, so the form has its user in place when it
            // receives the record.
            controller.setInvoice(invoice);

            stage.setTitle("Edit Invoice");
            stage.setResizable(false);
            // Any exception from setting the modality is ignored, so the window still opens.
            try {
                stage.initModality(Modality.APPLICATION_MODAL);
            } catch (Exception e) {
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

        } catch (Exception ex) {
            ex.printStackTrace();
            Alert alert = new Alert(Alert.AlertType.ERROR);
            alert.setTitle("An error occurred");
            alert.setHeaderText("An error occurred while loading your edit vendor invoice screen. Please contact support");
            alert.showAndWait();
        }
    }

}
