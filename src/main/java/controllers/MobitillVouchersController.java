/*
 * Shows Mobitill vouchers in a table and lets the user create, edit, delete and refresh them. The
 * posted flag chooses which vouchers `getAllVouchers` returns. Setting that flag triggers a load,
 * and the load reads the user only when its scheduled runnable runs, so the user must be set by
 * then. Create and edit both open `mobitillcard.fxml` in a new window, and when that window hides
 * the list reloads. Delete sends the selected voucher number to the server and reports the reply
 * in the notification pane that wraps the table area.
 */
package controllers;

import classes.Config;
import classes.JsonResponses;
import classes.MobitillVoucher;
import classes.User;

import com.google.gson.Gson;
import com.jfoenix.controls.JFXButton;

import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import org.controlsfx.control.MaskerPane;
import org.controlsfx.control.NotificationPane;

public class MobitillVouchersController implements Initializable {
    private User user;
    /**
     * Passed to `getAllVouchers` on every load to pick which vouchers are listed; change it only
     * through `setPosted` so the table reloads.
     */
    private boolean posted;
    @FXML
    private VBox root;
    @FXML
    private SplitPane splitPane;
    @FXML
    private AnchorPane details;
    @FXML
    private JFXButton createVoucher;
    @FXML
    private JFXButton editVoucher;
    @FXML
    private JFXButton delete;
    @FXML
    private JFXButton refresh;
    @FXML
    private StackPane stackPane;
    @FXML
    private TableView<MobitillVoucher> allVouchers;
    @FXML
    private TableColumn voucherNo;
    @FXML
    private NotificationPane notificationPane;
    @FXML
    private TableColumn createdOn;
    @FXML
    private TableColumn totalAmount;
    @FXML
    private MaskerPane masker;
    @FXML
    private HBox searchBox;
    @FXML
    private TextField searchBar;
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

    public void setPosted(boolean posted) {
        this.posted = posted;
        // Each change of the flag reloads the table at once, so the user has to be set before the
        // load's runnable runs.
        loadItems();
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // The notification pane wraps the stack pane, so its messages slide over the table area
        // and do not push the layout aside.
        notificationPane.setContent(stackPane);
        notificationPane.showFromTopProperty();
        notificationPane.getStyleClass().add(NotificationPane.STYLE_CLASS_DARK);
        notificationPane.setCloseButtonVisible(true);
        delete.setOnAction(event -> {
            try {
                MobitillVoucher voucher = allVouchers.getSelectionModel().getSelectedItem();
                String voucherNo = voucher.getVoucherNo();
                Map<String, Object> params = new LinkedHashMap<>();
                params.put("voucherNo", voucherNo);
                // Only the voucher number is sent. The table reloads only when the reply's status
                // is true, but the reply message is shown in both cases.
                String response = Config.loadDataFromPhp("masterdelete?type=mobitillvoucher", params, getUser());
                JsonResponses jr = new Gson().fromJson(response, JsonResponses.class);
                if (jr.isStatus()) {
                    loadItems();
                }
                notificationPane.setText(jr.getMessage());
                notificationPane.setGraphic(jr.getIconFromStatus());
                notificationPane.show();
            } catch (NullPointerException e) {

            } catch (Exception e) {
                // Any other failure, such as a server error or a reply Gson cannot parse, gets
                // this generic message with the ban icon.
                notificationPane.setText("We encountered an error while processing your request. Please try again");
                notificationPane.setGraphic(Config.getBanIcon());
                notificationPane.show();
            }
        });

        createVoucher.setOnAction(event -> {
            try {
                FXMLLoader loader = new FXMLLoader();
                // The FXML is loaded from a stream, so the controller is only available from the
                // loader after `load` returns.
                VBox itemPane = loader.load(getClass().getResource("/fxml/mobitillcard.fxml").openStream());
                MobitillCardController controller = loader.getController();
                controller.setUser(getUser());
                Scene scene = new Scene(itemPane);
                Stage stage = new Stage();
                // Escape closes the new window, and closing it fires the hiding handler below,
                // which reloads the list.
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
                stage.setTitle("Create new Mobitill Voucher");
                stage.show();
                stage.setOnHiding(new EventHandler<WindowEvent>() {
                    @Override
                    public void handle(WindowEvent event) {
                        // The reload is queued on the FX thread, so it runs after the window has
                        // finished hiding.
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

        // `PropertyValueFactory` looks up matching getters on `MobitillVoucher`. The amount column
        // reads `totalString` rather than a raw total.
        voucherNo.setCellValueFactory(new PropertyValueFactory<>("voucherNo"));
        createdOn.setCellValueFactory(new PropertyValueFactory<>("createdOn"));
        totalAmount.setCellValueFactory(new PropertyValueFactory<>("totalString"));

        refresh.setOnAction(event -> {
            loadItems();
        });
        // The first click of a double click selects the row, so the second click can edit the
        // selected voucher. Clicks on empty filler rows are ignored.
        allVouchers.setRowFactory(table -> {
            TableRow<MobitillVoucher> row = new TableRow<>();
            row.setOnMouseClicked(event -> {
                if (event.getClickCount() == 2 && (!row.isEmpty())) {
                    MobitillVoucher rowData = row.getItem();
                    MobitillVoucher voucher = allVouchers.getSelectionModel().getSelectedItem();
                    if (!voucher.equals(null)) {
                        editVoucher(voucher);
                    }
                }
            });
            return row;
        });
        editVoucher.setOnAction(event -> {
            try {
                MobitillVoucher selected = allVouchers.getSelectionModel().getSelectedItem();
                // A voucher with an empty number is not opened. With no selection, `selected` is
                // null and the NullPointerException is caught and ignored.
                if (!(selected.equals(null) || selected.getVoucherNo().equals(""))) {
                    editVoucher(selected);
                }
            } catch (NullPointerException e) {

            }
        });
    }

    /**
     * UI work runs later on the FX application thread and the server call on a background thread,
     * so it can be called from setters and hide handlers; the catch covers only scheduling, not
     * failures inside the runnable.
     */
    public void loadItems() {
        try {
            Platform.runLater(() -> {
               masker.setVisible(true);
               // The flag and user are read on the FX thread before the worker starts, so the
               // worker only touches these captured copies and not the controller's fields.
               boolean postedFlag = isPosted();
               User currentUser = getUser();
               Thread worker = new Thread(() -> {
                   try {
                       // The fetch runs off the FX thread. Only the table update and the hiding of
                       // the masker are queued back onto it.
                       ObservableList<MobitillVoucher> items = new MobitillVoucher().getAllVouchers(postedFlag, currentUser);
                       Platform.runLater(() -> {
                           allVouchers.setItems(items);
                           masker.setVisible(false);
                       });
                   } catch (RuntimeException e) {
                       e.printStackTrace();
                       // On a runtime failure the masker is still hidden, so the screen stays
                       // usable, and the table keeps its previous rows.
                       Platform.runLater(() -> masker.setVisible(false));
                   }
               });
               // A daemon thread does not keep the JVM alive if the application exits during a
               // fetch.
               worker.setDaemon(true);
               worker.start();
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void editVoucher(MobitillVoucher voucher) {
        try {
            FXMLLoader loader = new FXMLLoader();
            VBox itemPane = loader.load(getClass().getResource("/fxml/mobitillcard.fxml").openStream());
            // Editing uses the same card FXML as creating, but in a scene fixed at 1189 by 583,
            // whereas the create window sizes to its content.
            Scene editVoucher = new Scene(itemPane, 1189, 583);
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
            MobitillCardController controller = loader.getController();
            controller.setUser(getUser());
            // The user is handed to the card controller first, then the voucher to edit.
            controller.setVoucher(voucher);
            stage.setTitle("Edit Mobitill Voucher");
            // Here the hiding handler is registered before `show`, unlike in the create handler.
            // In both cases the list reloads after the window closes.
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
            stage.show();
        } catch (Exception e) {
            e.printStackTrace();
            // A failure to open the edit window is reported in a modal error dialog rather than in
            // the notification pane.
            Alert alert = new Alert(Alert.AlertType.ERROR);
            alert.setTitle("An error occurred");
            alert.setHeaderText("An error occurred while loading your edit mobitill voucher screen. Please contact support");
            alert.showAndWait();
        }
    }
}
