/*
 * Lists penalty vouchers in a table and lets the user delete one, create a new one or open one for
 * editing, either through the server via Config.loadDataFromPhp or through the penaltyCard.fxml
 * form. The owner sets the user and then the posted flag. setPosted disables delete and create
 * when the list shows posted vouchers, and it also runs the first loadItems. Both dialogs reload
 * the list when they hide, and delete reloads it after a successful response, so the table follows
 * the server after each change. Results and errors appear in the notification pane laid over the
 * stack pane.
 */
package controllers;

import classes.Config;
import classes.JsonResponses;
import classes.PenaltyVoucher;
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
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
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

public class PenaltyVouchersController implements Initializable {

    private User user;
    /**
     * Chooses which vouchers loadItems fetches: the value is handed to getAllVouchers together
     * with the user.
     */
    private boolean posted;
    @FXML
    private VBox root;
    @FXML
    private JFXButton createVoucher;
    @FXML
    private JFXButton editVoucher;
    @FXML
    private JFXButton refresh;
    @FXML
    private JFXButton delete;
    @FXML
    private NotificationPane notificationPane;
    @FXML
    private StackPane stackpane;
    @FXML
    private TableView<PenaltyVoucher> allVouchers;
    @FXML
    private TableColumn voucherNo;
    @FXML
    private TableColumn period;
    @FXML
    private TableColumn createdOn;
    @FXML
    private TableColumn totalPenalty;
    @FXML
    private TableColumn noOfLoans;
    @FXML
    private MaskerPane maskerPane;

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
     * The user must already be set, because the reload below reads it. On a posted list the delete
     * and create buttons are disabled, while edit and refresh stay available.
     */
    public void setPosted(boolean posted) {
        this.posted = posted;
        delete.setDisable(posted);
        createVoucher.setDisable(posted);
        loadItems();
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // The notification pane wraps the stack pane, so messages slide over the table instead of
        // taking layout space.
        notificationPane.setContent(stackpane);
        notificationPane.showFromTopProperty();
        notificationPane.setCloseButtonVisible(true);
         notificationPane.getStyleClass().add("dark");
        // Each column reads a bean property of PenaltyVoucher by name. The penalty column uses the
        // totalPenaltyString property, so it shows text rather than the raw amount.
        voucherNo.setCellValueFactory(new PropertyValueFactory("voucherNo"));
        period.setCellValueFactory(new PropertyValueFactory("period"));
        createdOn.setCellValueFactory(new PropertyValueFactory("createdOn"));
        totalPenalty.setCellValueFactory(new PropertyValueFactory("totalPenaltyString"));
        noOfLoans.setCellValueFactory(new PropertyValueFactory("noOfLoans"));

        refresh.setOnAction(e -> loadItems());

        // Sends only the selected voucher number to the server's master delete endpoint and shows
        // the server's message with an icon matching its status.
        delete.setOnAction((e) -> {
            try {
                PenaltyVoucher voucher = allVouchers.getSelectionModel().getSelectedItem();
                Map<String, Object> params = new LinkedHashMap<>();
                params.put("voucherNo", voucher.getVoucherNo());
                Gson g = new Gson();
                String response2 = Config.loadDataFromPhp("masterdelete?type=penaltyvoucher", params, this.getUser());
                JsonResponses myResponse = g.fromJson(response2, JsonResponses.class);
                // Reloads only on success, so a refused delete leaves the table as it was.
                if (myResponse.isStatus()) {
                    loadItems();
                }
                notificationPane.setText(myResponse.getMessage());
                notificationPane.setGraphic(myResponse.getIconFromStatus());
                notificationPane.show();
            } catch (Exception t) {
                notificationPane.setText("We encountered an error while deleting the penalty voucher. Please try again later");
                notificationPane.setGraphic(Config.getBanIcon());
                notificationPane.show();
            }

        });

        // Opens the penalty form for a new voucher. Only the user is passed, with no voucher, and
        // the modal window blocks the rest of the application until it closes.
        createVoucher.setOnAction(e -> {
            try {
                FXMLLoader loader = new FXMLLoader();
                AnchorPane itemPane = loader.load(this.getClass().getResource("/fxml/penaltyCard.fxml").openStream());

                PenaltyCardController controller = (PenaltyCardController) loader.getController();
                controller.setUser(this.getUser());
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
                stage.setTitle("Create Penalty Voucher");
                stage.show();
                // show() returns at once, so this hiding handler is still in place when the user
                // closes the window. It then reloads the table to include the new voucher.
                stage.setOnHiding(new EventHandler<WindowEvent>() {
                    @Override
                    public void handle(WindowEvent event) {
                        // The reload is queued on the application thread instead of running inside
                        // the hiding event.
                        Platform.runLater(new Runnable() {
                            @Override
                            public void run() {
                                loadItems();
                            }
                        });
                    }
                });
            } catch (Exception j) {
                j.printStackTrace();
            }

        });

        // Each row gets its own click handler. A double-click on a non-empty row opens the editor
        // for the selected item, because the first click of a double-click has already selected
        // that row.
        allVouchers.setRowFactory(tv -> {
            TableRow<PenaltyVoucher> row = new TableRow<>();
            row.setOnMouseClicked(event -> {
                if (event.getClickCount() == 2 && (!row.isEmpty())) {
                    PenaltyVoucher rowData = row.getItem();
                    PenaltyVoucher voucher = allVouchers.getSelectionModel().getSelectedItem();
                    if (!voucher.equals(null)) {
                        editVoucher(voucher);
                    }

                }
            });
            return row;
        });

        // The edit button opens the selected voucher only when its number is not empty.
        editVoucher.setOnAction(r -> {
            try {
                PenaltyVoucher xm = allVouchers.getSelectionModel().getSelectedItem();
                if (!xm.equals(null) && (!xm.getVoucherNo().equals(""))) {
                    editVoucher(xm);
                }
            } catch (NullPointerException e) {

            }
        });

    }

    /**
     * The posted flag and user are read later on the JavaFX application thread through runLater,
     * then the fetch runs on a background thread and the table is updated through runLater, so it
     * may be called from any thread.
     */
    public void loadItems() {
        Platform.runLater(() -> {
            maskerPane.setVisible(true);
            boolean tPosted = this.isPosted();
            User tUser = this.getUser();
            // The server fetch runs off the application thread so the masker can animate. The
            // result is then handed back through runLater, because JavaFX controls may only be
            // changed there.
            Thread loader = new Thread(() -> {
                ObservableList<PenaltyVoucher> myVouchers = new PenaltyVoucher().getAllVouchers(tPosted, tUser);
                Platform.runLater(() -> {
                    allVouchers.setItems(myVouchers);
                    maskerPane.setVisible(false);
                });
            });
            // A daemon thread does not keep the JVM alive if the application exits during a fetch.
            loader.setDaemon(true);
            loader.start();
        });
    }

    /**
     * Opens penaltyCard.fxml for an existing voucher at a fixed 1065 by 668 size, after passing
     * the user and the voucher to its controller. showAndWait blocks this caller until the form
     * closes.
     */
    public void editVoucher(PenaltyVoucher voucher) {
        try {
            FXMLLoader loader = new FXMLLoader();
            AnchorPane itemPane = loader.load(this.getClass().getResource("/fxml/penaltyCard.fxml").openStream());

            Scene scene = new Scene(itemPane, 1065, 668);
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
            PenaltyCardController controller = (PenaltyCardController) loader.getController();
            controller.setUser(this.getUser());
            controller.setVoucher(voucher);
            stage.setTitle("Edit Penalty Voucher");
            stage.setResizable(false);
            // A failure to set the modality is ignored, so the form still opens.
            try {
                stage.initModality(Modality.APPLICATION_MODAL);
            } catch (Exception e) {

            }

            // The hiding handler must be set before showAndWait, which does not return until the
            // window has closed. The handler reloads the list so edits show up.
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
        } catch (Exception p) {
            p.printStackTrace();
            Alert alert = new Alert(Alert.AlertType.ERROR);
            alert.setTitle("An error occurred");
            alert.setHeaderText("An error occurred while loading your edit penalty voucher screen. Please contact support");
            alert.showAndWait();
        }

    }
}
