/*
 * Drives a payment voucher list screen. It fills a table with vouchers fetched in the background
 * for the current user and posted flag, filters them locally as the search text changes, and opens
 * a modal form to create or edit a voucher. Post and delete actions call PaymentVoucher, show the
 * returned message in the notification pane and reload the list on success. Every reload goes
 * through loadVouchers, which sets a fresh table list and a separate search source list.
 */
package controllers;

import classes.Config;
import classes.JsonResponses;
import classes.PaymentVoucher;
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
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import org.controlsfx.control.MaskerPane;
import org.controlsfx.control.NotificationPane;

/**
 * FXML Controller class
 */
public class PaymentVouchersController implements Initializable {

    /**
     * Passed on to every fetch, post and delete call, and to each voucher form opened from here.
     */
    private User user;
    /**
     * Decides which vouchers loadVouchers fetches, posted or unposted, and when true locks the
     * create, post and delete buttons.
     */
    private boolean posted;
    /**
     * These vouchers are stored here for the purpose of searching all the PV.
     */
    ObservableList<PaymentVoucher> toSearch = FXCollections.observableArrayList();

    @FXML
    private VBox root;

    @FXML
    private JFXButton newPV, postPV, editPV, deletePV, refresh, viewPV, printPV;

    @FXML
    private NotificationPane notificationPane;

    @FXML
    private SplitPane splitPane;

    @FXML
    private AnchorPane mainAnchorPane;

    @FXML
    private TextField search;

    @FXML
    private JFXButton clearFilter;

    @FXML
    private StackPane holder;

    @FXML
    private TableView<PaymentVoucher> allPVs;

    @FXML
    private TableColumn pvNo, vendorName, paymentDate, paymentMethod, bank, amount;

    @FXML
    private MaskerPane masker;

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
    }

    /**
     * @return the posted
     */
    public boolean isPosted() {
        return posted;
    }

    /**
     * @param posted the posted to set
     */
    public void setPosted(boolean posted) {
        // Needs the injected buttons, so it only works after the FXML has loaded. Passing false
        // re-enables nothing that an earlier true disabled.
        this.posted = posted;
        if (posted) {
            //Can't create, delete or post posted payment vouchers
            deletePV.setDisable(true);
            postPV.setDisable(true);
            newPV.setDisable(true);
        }
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {

        // The notification pane wraps the split pane, so messages slide over the table area
        // instead of taking space in the layout.
        notificationPane.setContent(splitPane);
        notificationPane.showFromTopProperty();
        notificationPane.getStyleClass().add(NotificationPane.STYLE_CLASS_DARK);
        notificationPane.setCloseButtonVisible(true);

        // PropertyValueFactory finds each value by name, first looking for an xxxProperty() method
        // and then a getXxx() getter. The amount column reads a preformatted string from
        // "amountString" rather than the raw amount.
        pvNo.setCellValueFactory(new PropertyValueFactory<PaymentVoucher, String>("pvNo"));
        vendorName.setCellValueFactory(new PropertyValueFactory<PaymentVoucher, String>("vendor"));
        paymentDate.setCellValueFactory(new PropertyValueFactory<PaymentVoucher, String>("paymentDate"));
        paymentMethod.setCellValueFactory(new PropertyValueFactory<PaymentVoucher, String>("paymentMethod"));
        bank.setCellValueFactory(new PropertyValueFactory<PaymentVoucher, String>("bank"));
        amount.setCellValueFactory(new PropertyValueFactory<PaymentVoucher, String>("amountString"));

        refresh.setOnAction((event) -> {
            loadVouchers();
        });
        viewPV.setOnAction((event) -> {
            // With nothing selected, the selection model returns null, and that null is what gets
            // passed on.
            PaymentVoucher voucher = allPVs.getSelectionModel().getSelectedItem();
            new PaymentVoucher().showPaymentVoucher(voucher);
        });
        printPV.setOnAction((event) -> {
            PaymentVoucher voucher = allPVs.getSelectionModel().getSelectedItem();
            new PaymentVoucher().printPaymentVoucher(voucher);
        });

        // This runs on every keystroke and rebuilds the result from toSearch, not from what the
        // table shows, so deleting characters widens the result again. An empty query matches
        // every voucher, because contains("") is true.
        search.textProperty().addListener((observable, oldValue, newValue) -> {
            ObservableList<PaymentVoucher> afterSearch = FXCollections.observableArrayList();

            for (int i = 0; i < toSearch.size(); i++) {
                PaymentVoucher current = toSearch.get(i);

                //these fields could be null, so guard against errors while searching
                String tVendorName = "";
                // A missing vendor, bank or payment method throws inside these blocks and falls
                // back to "", so that field simply never matches.
                try {
                    tVendorName = current.getVendor().getFullName();
                    if (tVendorName.equals(null)) {
                        tVendorName = "";
                    }
                } catch (Exception ex) {
                    tVendorName = "";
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

                // The amount is matched as plain text. For example, an amount of 1500.0 becomes
                // "1500.0", which the query "500" matches.
                String tTotal = current.getAmount() + "";

                // Matching is a case-insensitive substring test on any one field. For example, the
                // query "ab" keeps a voucher whose vendor is "Abc Ltd".
                if (current.getPvNo().toLowerCase().contains(newValue.toLowerCase())
                        || tVendorName.toLowerCase().contains(newValue.toLowerCase())
                        || tPaymentMethodName.toLowerCase().contains(newValue.toLowerCase())
                        || current.getPaymentDate().toLowerCase().contains(newValue.toLowerCase())
                        || tBankName.toLowerCase().contains(newValue.toLowerCase())
                        || tTotal.contains(newValue.toLowerCase())) {
                    afterSearch.add(current);
                }
            }

            //show the filtered results
            allPVs.getItems()
                    .removeAll(allPVs.getItems());
            // This empties the list the table currently shows before swapping in the result.
            // toSearch survives because loadVouchers gives the table and the search source two
            // different list objects.
            allPVs.setItems(afterSearch);

        }
        );

//The event below is only for the unposted items
        postPV.setOnAction((event) -> {
            // The inner block catches every Exception, so this outer NullPointerException catch
            // only sees the one from getPvNo() when no row is selected. That case ends silently.
            try {
                PaymentVoucher selected = allPVs.getSelectionModel().getSelectedItem();
                String voucherNo = selected.getPvNo();

                try {
                    Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
                    alert.setTitle("Confirm Post");
                    alert.setHeaderText("Posting the payment voucher results in a change in the financial position. ");
                    alert.setContentText("Are you sure you want to post cpayment voucher number " + voucherNo + "?");

                    Optional<ButtonType> result = alert.showAndWait();
                    // Only an explicit OK posts. Any other button leaves the voucher untouched.
                    if (result.get() == ButtonType.OK) {
                        //proceed to post
                        try {
                            JsonResponses jr = new PaymentVoucher().postPV(voucherNo, getUser());
                            // The list reloads only on success, but the server's message and
                            // status icon are shown either way.
                            if (jr.isStatus()) {
                                loadVouchers();
                            }
                            notificationPane.setText(jr.getMessage());
                            notificationPane.setGraphic(jr.getIconFromStatus());
                            notificationPane.show();
                        } catch (Exception ex) {
                            notificationPane.setText("We encountered an error while posting the Payment Voucher. Please try again later");
                            notificationPane.setGraphic(Config.getBanIcon());
                            notificationPane.show();
                        }
                    }
                } catch (Exception ex) {
                    notificationPane.setText("We encountered an error while posting the Payment Voucher. Please try again later");
                    notificationPane.setGraphic(Config.getBanIcon());
                    notificationPane.show();
                }
            } catch (NullPointerException e) {
                //do nothing when exception thrown
            }
        }
        );

        newPV.setOnAction((t) -> {
            try {
                FXMLLoader loader = new FXMLLoader();
                // A fresh loader is needed for each window, because getController() returns the
                // controller created by this particular load.
                AnchorPane itemPane = loader.load(this.getClass().getResource("/fxml/paymentvoucher.fxml").openStream());
                final PaymentVoucherController controller = (PaymentVoucherController) loader.getController();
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
                stage.setTitle("Create Payment Voucher");
                // show() returns at once, unlike editVoucher, which blocks in showAndWait.
                stage.show();
                // Closing the form by any means, Escape included, triggers a reload so a newly
                // saved voucher appears.
                stage.setOnHiding(new EventHandler<WindowEvent>() {
                    @Override
                    public void handle(WindowEvent event) {
                        Platform.runLater(new Runnable() {
                            @Override
                            public void run() {
                                loadVouchers();
                            }
                        });
                    }
                });
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        );

        allPVs.setRowFactory(tv -> {

            TableRow<PaymentVoucher> row = new TableRow<>();
            // The first click of a double-click selects the row, so the selected item is the
            // voucher on the clicked row. Empty filler rows are ignored.
            row.setOnMouseClicked(event -> {
                if (event.getClickCount() == 2 && (!row.isEmpty())) {
                    PaymentVoucher rowData = row.getItem();
                    PaymentVoucher voucher = allPVs.getSelectionModel().getSelectedItem();
                    if (!voucher.equals(null)) {
                        editVoucher(voucher);
                    }
                }
            });

            return row;
        });

        editPV.setOnAction((event) -> {
            try {
                // No selection makes selected null. The resulting NullPointerException is
                // swallowed, so the button does nothing. A voucher with an empty number is skipped
                // too.
                PaymentVoucher selected = allPVs.getSelectionModel().getSelectedItem();
                if (!selected.equals(null)) {
                    if (!selected.getPvNo().equals("")) {
                        editVoucher(selected);
                    }
                }
            } catch (NullPointerException e) {
                //Do nothing when exception is thrown
            }
        }
        );

        // Unlike posting, deleting asks for no confirmation. Having no selection is ignored
        // without a message.
        deletePV.setOnAction((event) -> {
            try {
                PaymentVoucher selected = allPVs.getSelectionModel().getSelectedItem();
                if (selected == null) {
                    //Do nothing when no PV is selected.
                    return;
                }
                String tVoucherNo = selected.getPvNo();

                // The server's reply is shown whether the delete succeeded or failed. A thrown
                // exception replaces it with the generic error message below.
                JsonResponses jr = new PaymentVoucher().deletePV(tVoucherNo, getUser());

                notificationPane.setText(jr.getMessage());
                notificationPane.setGraphic(jr.getIconFromStatus());
                notificationPane.show();

                if (jr.isStatus()) {
                    loadVouchers();
                }
            } catch (Exception e) {
                notificationPane.setText("We encountered an error while deleting the Payment Voucher. Please try again later");
                notificationPane.setGraphic(Config.getBanIcon());
                notificationPane.show();
            }
        }
        );

        clearFilter.setOnAction((event) -> {
            // Setting the text fires the search listener, which restores every cached voucher at
            // once. The reload then refreshes the table from the server.
            search.setText("");
            loadVouchers();
        }
        );

        loadVouchers();
    }

    public void loadVouchers() {
        // The fetch is started later on the FX thread and runs in the background. A user and
        // posted flag set right after the FXML loads, in the same FX-thread handler, are
        // therefore used by the first load from initialize.
        Platform.runLater(() -> {
            masker.setVisible(true);
            // The flag and user are read on the FX thread and handed to the worker, so the
            // background fetch never touches controller fields.
            boolean tPosted = posted;
            User tUser = getUser();
            Thread loader = new Thread(() -> {
                try {
                    // The list is fetched twice to get two separate objects. One becomes the
                    // table's list, which the search listener empties, and the other is kept
                    // intact as the search source.
                    ObservableList<PaymentVoucher> items = new PaymentVoucher().getAllPaymentVouchers(tPosted, tUser);
                    ObservableList<PaymentVoucher> source = new PaymentVoucher().getAllPaymentVouchers(tPosted, tUser);
                    // Table and cache are updated on the FX thread. The current search text is not
                    // reapplied, so after a reload the table lists every fetched voucher until the
                    // text changes.
                    Platform.runLater(() -> {
                        allPVs.setItems(items);
                        toSearch = source;
                    });
                } finally {
                    // Queued after the update above, so the masker hides only once the table has
                    // its new items. It hides even when the fetch throws, in which case the table
                    // and cache stay as they were.
                    Platform.runLater(() -> masker.setVisible(false));
                }
            });
            // As a daemon thread, a slow fetch does not keep the application alive once the
            // windows close.
            loader.setDaemon(true);
            loader.start();
        });

    }

    /**
     * Opens the same form as "new" but pre-filled with the given voucher, and blocks in
     * showAndWait until it closes.
     */
    public void editVoucher(PaymentVoucher voucher) {

        try {
            FXMLLoader loader = new FXMLLoader();
            AnchorPane itemPane = loader.load(this.getClass().getResource("/fxml/paymentvoucher.fxml").openStream());

            //change the title & show the stage
            Scene editVoucher = new Scene(itemPane);
            Stage stage = new Stage();

            editVoucher.setOnKeyPressed(new EventHandler<KeyEvent>() {
                @Override
                public void handle(KeyEvent t) {
                    KeyCode key = t.getCode();
                    if (key == KeyCode.ESCAPE) {
                        stage.close();
                    }
                }

            });

            stage.setScene(editVoucher);

            final PaymentVoucherController controller = (PaymentVoucherController) loader.getController();
            // The form receives the user first and then the voucher to display.
            controller.setUser(getUser());
            controller.setPaymentVoucher(voucher);
            stage.setTitle("Edit Payment Voucher");
            stage.setResizable(false);

            try {
                stage.initModality(Modality.APPLICATION_MODAL);
            } catch (Exception e) {
            }

            //what happens when the window is closed?
            stage.setOnHiding(new EventHandler<WindowEvent>() {
                @Override
                public void handle(WindowEvent event) {
                    // Deferred with runLater, so the reload starts after the hiding window has
                    // finished closing.
                    Platform.runLater(new Runnable() {
                        @Override
                        public void run() {
                            loadVouchers();
                        }
                    });
                }
            });

            stage.showAndWait();
        } catch (Exception ex) {
            // Any failure to load or show the form is printed and reported in an error dialog, and
            // no window is left open.
            ex.printStackTrace();
            Alert alert = new Alert(Alert.AlertType.ERROR);
            alert.setTitle("An error occurred");
            alert.setHeaderText("An error occurred while loading your edit payment voucher screen. Please contact support");
            alert.showAndWait();
        }
    }
}
