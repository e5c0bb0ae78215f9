/*
 * Lists petty cash vouchers in a table, filtered by the posted and reversed flags and the current
 * user, and opens the voucher card form to create or edit one. loadItems is the single reload
 * path: refresh, clear-filter, a successful delete, an emptied search box and the closing of
 * either card window all go through it. It fills the table and a separate toSearch list, which the
 * search listener then filters in memory without another fetch. Delete results and their server
 * messages are shown in the notification pane laid over the stack pane.
 */
package controllers;

import classes.JsonResponses;
import classes.PettyCashVoucher;
import classes.User;

import com.jfoenix.controls.JFXButton;

import java.net.URL;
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
 *
 */
public class PettyCashVouchersController implements Initializable {

    /**
     * Read whenever a voucher fetch or delete runs, and handed to both card controllers.
     */
    private User user;
    /**
     * Both flags are passed to getAllVouchers to choose which vouchers are listed; neither setter
     * reloads, so a change shows only after the next loadItems.
     */
    private boolean posted;
    private boolean reversed;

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
     * Uses the injected buttons, so it has to be called after the FXML has loaded; setting false
     * leaves the buttons as they are.
     */
    public void setPosted(boolean posted) {
        this.posted = posted;

        if (posted) {
            newPCV.setDisable(true);
            deletePCV.setDisable(true);
        }
    }

    public boolean isReversed() {
        return reversed;
    }

    public void setReversed(boolean reversed) {
        this.reversed = reversed;
    }

    @FXML
    private VBox root;

    @FXML
    NotificationPane notificationPane;
    @FXML
    StackPane stackPane;

    @FXML
    private JFXButton newPCV;
    @FXML
    private JFXButton editPCV;
    @FXML
    private JFXButton deletePCV;
    @FXML
    private JFXButton refresh;
    @FXML
    private TextField search;
    @FXML
    private JFXButton clearFilter;

    @FXML
    private TableView<PettyCashVoucher> allPCVs;
    @FXML
    private TableColumn pcvNo;
    @FXML
    private TableColumn bank;
    @FXML
    private TableColumn createdOn;
    @FXML
    private TableColumn total;

    @FXML
    private MaskerPane masker;

    /**
     * Source list for the search filter; loadItems gives it its own fetched list, apart from the
     * table's items, so clearing the table during a search leaves it intact.
     */
    ObservableList<PettyCashVoucher> toSearch = FXCollections.observableArrayList();

    /**
     * Initializes the controller class.
     */
    @Override
    public void initialize(URL location, ResourceBundle resources) {

        // The reload is queued with Platform.runLater, so it reads user and the flags when the
        // queued task runs rather than now, which lets a caller set them right after loading the
        // FXML.
        loadItems();

        // Cell values come from PettyCashVoucher getters by property name; the date column reads
        // pcvDate and the total column the preformatted totalString.
        pcvNo.setCellValueFactory(new PropertyValueFactory("pcvNo"));
        bank.setCellValueFactory(new PropertyValueFactory("bank"));
        createdOn.setCellValueFactory(new PropertyValueFactory("pcvDate"));
        total.setCellValueFactory(new PropertyValueFactory("totalString"));

        refresh.setOnAction((ActionEvent event) -> {
            loadItems();
        });

        notificationPane.setContent(stackPane);
        notificationPane.showFromTopProperty();
        notificationPane.getStyleClass().add(NotificationPane.STYLE_CLASS_DARK);
        notificationPane.setCloseButtonVisible(true);

        deletePCV.setOnAction((ActionEvent event) -> {
            try {
                // With no selection getSelectedItem returns null and this line throws, and the
                // catch below then ends the handler without a message.
                String tPCVNo = allPCVs.getSelectionModel().getSelectedItem().getPcvNo();
                JsonResponses jr = new PettyCashVoucher().deleteVoucher(tPCVNo, getUser());

                // Only a successful delete reloads; the server message is shown either way, with
                // an icon chosen from the status.
                if (jr.isStatus()) {
                    loadItems();
                }

                notificationPane.setText(jr.getMessage());
                notificationPane.setGraphic(jr.getIconFromStatus());
                notificationPane.show();
            } catch (Exception e) {
            }
        });

        search.textProperty().addListener((observable, oldValue, newValue) -> {

            // An emptied box restores the full list by fetching again rather than by reusing
            // toSearch.
            if (newValue.equals("")) {
                try {

                    loadItems();

                } catch (Exception ex) {
                }
            } else {

                // The trimmed, lowercased text is matched as a substring of the lowercased voucher
                // number and bank, the creation date, the total as a string and totalString; for
                // example "  00 " becomes "00" and matches a total of 1500.0, whose string form is
                // "1500.0".
                String searchString = search.getText().trim().toLowerCase();

                ObservableList<PettyCashVoucher> afterSearch = FXCollections.observableArrayList();

                for (PettyCashVoucher current : toSearch) {
                    String tPcvNo = current.getPcvNo().toLowerCase();
                    String tBank;
                    // A null bank makes toString throw, so such a voucher is matched on its other
                    // fields only.
                    try {
                        tBank = current.getBank().toString().toLowerCase();
                    } catch (Exception e) {
                        tBank = "".toLowerCase();
                    }

                    String tDateCreated = current.getCreatedOn();
                    String tAmount = current.getTotal() + "";
                    String mTotal = current.getTotalString();

                    if (tPcvNo.contains(searchString) || tBank.contains(searchString) || tDateCreated.contains(searchString) || tAmount.contains(searchString) || mTotal.contains(searchString)) {
                        afterSearch.add(current);
                    }
                }

                // Clears the table's current list, which is never toSearch, before the filtered
                // list replaces it.
                allPCVs.getItems().clear();

                allPCVs.setItems(afterSearch);

            }
        });

        clearFilter.setOnAction((EventHandler<ActionEvent>) (ActionEvent event) -> {
            search.setText("");

            loadItems();
        });

        // Both card windows load the same pettycashcard.fxml; here only the user is passed, while
        // editVoucher also calls setPcv with the chosen voucher.
        newPCV.setOnAction((ActionEvent event) -> {

            try {
                FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/pettycashcard.fxml"));
                AnchorPane itemPane = loader.load();

                PettyCashVoucherController controller = loader.<PettyCashVoucherController>getController();
                controller.setUser(getUser());

                Scene scene = new Scene(itemPane);
                Stage stage = new Stage();

                // Escape closes the card, and the close fires the hiding handler below, so it also
                // reloads the list.
                scene.setOnKeyPressed(new EventHandler<KeyEvent>() {
                    @Override
                    public void handle(KeyEvent keyEvent) {

                        KeyCode key = keyEvent.getCode();

                        if (key == KeyCode.ESCAPE) {
                            stage.close();
                        }
                    }
                });

                stage.setScene(scene);

                // initModality throws once a stage is shown, so it has to come before show;
                // application-modal blocks the list window while the card is open.
                stage.initModality(Modality.APPLICATION_MODAL);

                stage.setTitle("New Petty Cash Voucher");
                stage.show();

                // Registered after show but before the window can hide, so each close of the card
                // queues a reload.
                stage.setOnHiding(new EventHandler<WindowEvent>() {
                    @Override
                    public void handle(WindowEvent windowEvent) {
                        Platform.runLater(new Runnable() {
                            @Override
                            public void run() {
                                loadItems();
                            }
                        });
                    }
                });

            } catch (Exception e) {
                e.printStackTrace();
            }
        });

        allPCVs.setRowFactory(tv -> {
            TableRow<PettyCashVoucher> row = new TableRow<>();
            // A double-click on a non-empty row opens the selected voucher for editing; the first
            // click of the pair has already selected that row.
            row.setOnMouseClicked(event -> {
                if (event.getClickCount() == 2 && (!row.isEmpty())) {
                    PettyCashVoucher rowData = row.getItem();

                    PettyCashVoucher pettyCashVoucher = allPCVs.getSelectionModel().getSelectedItem();

                    if (!pettyCashVoucher.equals(null)) {
                        editVoucher(pettyCashVoucher);
                    }
                }
            });
            return row;
        });

        editPCV.setOnAction((ActionEvent event) -> {
            try {
                PettyCashVoucher selectedVoucher;
                selectedVoucher = allPCVs.getSelectionModel().getSelectedItem();

                // A voucher with an empty number is not opened; a null selection throws and is
                // caught below.
                if (!selectedVoucher.equals(null) && !selectedVoucher.getPcvNo().equals("")) {
                    editVoucher(selectedVoucher);
                }
            } catch (NullPointerException NPE) {
                // Nothing selected
            }
        });
    }

    /**
     * Fetches twice so the table and toSearch hold separate lists; the masker is shown and hidden
     * inside the same queued task.
     */
    public void loadItems() {

        Platform.runLater(() -> {

            masker.setVisible(true);
            ObservableList<PettyCashVoucher> allVouchers = new PettyCashVoucher().getAllVouchers(isPosted(), isReversed(), getUser());

            allPCVs.setItems(allVouchers);

            toSearch = new PettyCashVoucher().getAllVouchers(isPosted(), isReversed(), getUser());

            masker.setVisible(false);
        });
    }

    /**
     * Opens the card at a fixed 801 by 470, not resizable, passing the user and then the voucher
     * to its controller; showAndWait blocks until the card closes, after which the hiding handler
     * queues a reload.
     */
    public void editVoucher(PettyCashVoucher pettyCashVoucher) {

        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/pettycashcard.fxml"));
            AnchorPane itemPane = loader.load();
            Scene editVoucher = new Scene(itemPane, 801, 470);
            final Stage stage = new Stage();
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

            PettyCashVoucherController controller = loader.<PettyCashVoucherController>getController();
            controller.setUser(getUser());
            controller.setPcv(pettyCashVoucher);

            stage.setTitle("Edit Petty Cash Voucher");
            stage.setResizable(false);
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
                            loadItems();
                        }
                    });
                }
            });

            stage.showAndWait();

        } catch (Exception e) {
            e.printStackTrace();

            // Any failure while loading the FXML or building the window ends here: the stack trace
            // is printed and a blocking error alert is shown.
            Alert alert = new Alert(Alert.AlertType.ERROR);
            alert.setTitle("An error occurred");

            alert.setHeaderText("An error occurred while loading your edit petty cash voucher screen. Please contact support");

            alert.showAndWait();
        }
    }
}
