/*
 * Lists interest vouchers in a table and lets the user view, delete, create or edit them through a
 * server and through modal windows. The owner sets the user and then calls setPosted, which locks
 * deletion and creation for posted vouchers and triggers the first load, while initialize only
 * wires up the columns and handlers. Every load goes through loadItems, which fetches on a worker
 * thread and swaps the table items back on the FX thread. The create and edit windows both call it
 * again when they close, so the list reflects their changes.
 */
package controllers;

import classes.Config;
import classes.InterestVoucher;
import classes.JsonResponses;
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

/**
 * FXML Controller class
 */
public class InterestVouchersController implements Initializable {

    /**
     * Sent with every server fetch, delete and report request, and handed to the voucher card; it
     * must be set before setPosted or any button is used.
     */
    private User user;

    /**
     * Chooses which vouchers loadItems fetches; when true only posted ones are listed and creating
     * or deleting is disabled.
     */
    private boolean posted;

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
     * Touches the buttons, so the FXML fields must already be injected; it both toggles the two
     * buttons and reloads the table. For example, setPosted(true) disables Delete and Create, then
     * lists posted vouchers.
     */
    public void setPosted(boolean posted) {
        this.posted = posted;
        delete.setDisable(posted);
        createVoucher.setDisable(posted);
        loadItems();
    }

    @FXML
    private VBox root;

    @FXML
    private JFXButton createVoucher;

    @FXML
    private JFXButton editVoucher;

    @FXML
    private JFXButton refresh;

    @FXML
    private JFXButton viewVoucher;

    @FXML
    private JFXButton delete;

    @FXML
    private NotificationPane notificationPane;

    @FXML
    private StackPane stackpane;

    @FXML
    private TableView<InterestVoucher> allVouchers;

    @FXML
    private TableColumn voucherNo;

    @FXML
    private TableColumn period;

    @FXML
    private TableColumn createdOn;

    @FXML
    private TableColumn totalInterest;

    @FXML
    private TableColumn noOfLoans;

    @FXML
    private MaskerPane maskerPane;

    /**
     * Initializes the controller class.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // The notification pane wraps the stack pane so that messages appear over the table; the
        // dark style class picks its look.
        notificationPane.setContent(stackpane);
        notificationPane.showFromTopProperty();
        notificationPane.setCloseButtonVisible(true);
        notificationPane.getStyleClass().add("dark");

        // Each column reads a getter of InterestVoucher by property name; the total column reads
        // the preformatted string property rather than a number.
        voucherNo.setCellValueFactory(new PropertyValueFactory<>("voucherNo"));
        period.setCellValueFactory(new PropertyValueFactory<>("period"));
        createdOn.setCellValueFactory(new PropertyValueFactory<>("createdOn"));
        totalInterest.setCellValueFactory(new PropertyValueFactory<>("totalInterestString"));
        noOfLoans.setCellValueFactory(new PropertyValueFactory<>("noOfLoans"));

        refresh.setOnAction(e -> loadItems());

        // Prints the selected voucher as a report; the voucher number is the only data parameter
        // and the report parameter map is left empty.
        viewVoucher.setOnAction(e -> {
            try {
                // With no row selected, getSelectedItem returns null, so getVoucherNo throws and
                // the empty NullPointerException handler ends the action silently; any other
                // failure shows the error banner.
                InterestVoucher voucher = allVouchers.getSelectionModel().getSelectedItem();
                Map<String, Object> dataVariables = new LinkedHashMap<>();
                dataVariables.put("voucherNo", voucher.getVoucherNo());
                Map<String, Object> reportVariables = new LinkedHashMap<>();
                new Config().getReport("View Interest Voucher", "masterfetch?type=interestline", dataVariables, "interest.jasper", reportVariables, getUser());
            } catch (NullPointerException e1) {

            } catch (Exception y) {
                notificationPane.setText("We encountered an error while processing your request. Please try again later.");
                notificationPane.setGraphic(Config.getBanIcon());
                notificationPane.show();
            }
        });

        delete.setOnAction(e -> {
            try {
                InterestVoucher voucher = allVouchers.getSelectionModel().getSelectedItem();
                Map<String, Object> params = new LinkedHashMap<>();
                params.put("voucherNo", voucher.getVoucherNo());
                Gson gson = new Gson();
                // Sends the voucher number to the delete endpoint and parses the JSON reply; the
                // table reloads only when the server reports success, but its message and status
                // icon are shown either way.
                String response = Config.loadDataFromPhp("masterdelete?type=interestvoucher", params, getUser());
                JsonResponses myResponse = gson.fromJson(response, JsonResponses.class);
                if (myResponse.isStatus()) {
                    loadItems();
                }
                notificationPane.setText(myResponse.getMessage());
                notificationPane.setGraphic(myResponse.getIconFromStatus());
                notificationPane.show();
            } catch (NullPointerException e1) {

            } catch (Exception t) {
                notificationPane.setText("We encountered an error while deleting the interest voucher. Please try again later");
                notificationPane.setGraphic(Config.getBanIcon());
                notificationPane.show();
            }
        });

        // Opens the voucher card empty for a new voucher, in a non-resizable, application-modal
        // window that Escape closes.
        createVoucher.setOnAction(e -> {
            try {
                FXMLLoader loader = new FXMLLoader();
                AnchorPane itemPane = loader.load(getClass().getResource("/fxml/interestCard.fxml").openStream());
                InterestCardController controller = loader.getController();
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
                stage.setTitle("Create Interest Voucher");
                stage.show();

                // Closing the window by any means reloads the list, so a voucher saved in the card
                // shows up here without pressing Refresh.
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

            } catch (Exception j) {
                // A failure to load the card is only printed; no message reaches the user.
                j.printStackTrace();
            }
        });

        // Each row gets a double-click handler that edits the selected voucher; the isEmpty check
        // ignores clicks on filler rows below the data.
        allVouchers.setRowFactory(tableView -> {
            TableRow<InterestVoucher> row = new TableRow<>();
            row.setOnMouseClicked(event -> {
                if (event.getClickCount() == 2 && (!row.isEmpty())) {
                    InterestVoucher rowData = row.getItem();
                    InterestVoucher voucher = allVouchers.getSelectionModel().getSelectedItem();
                    if (!voucher.equals(null)) {
                        editVoucher(voucher);
                    }
                }
            });
            return row;
        });

        // Edits only a selected voucher whose number is not empty; with no selection the call on
        // the null item throws, and the catch below swallows it.
        editVoucher.setOnAction(event -> {
            try {
                InterestVoucher selected = allVouchers.getSelectionModel().getSelectedItem();
                if (!selected.equals(null) && !selected.getVoucherNo().equals("")) {
                    editVoucher(selected);
                }
            } catch (NullPointerException e) {
                //no row was selected
            }
        });
    }

    /**
     * Always posted to the FX application thread, so it can be called from any thread. The fetch
     * itself then runs on a background thread, and the table is updated back on the FX thread. It
     * loads posted or unposted vouchers according to isPosted().
     */
    public void loadItems() {
        Platform.runLater(() -> {
            maskerPane.setVisible(true);
            new Thread(() -> {
                // The fetch blocks only this worker thread, and the masker stays visible over the
                // table until the new list replaces the items on the FX thread.
                ObservableList<InterestVoucher> myVouchers = new InterestVoucher().getAllVouchers(isPosted(), getUser());
                Platform.runLater(() -> {
                    allVouchers.setItems(myVouchers);
                    maskerPane.setVisible(false);
                });
            }).start();
        });
    }

    /**
     * Opens the voucher card filled with the given voucher at a fixed 1065 by 668 size, and blocks
     * in showAndWait until the window closes, so it must run on the FX thread. Closing reloads the
     * list; if the screen fails to load, the trace is printed and an error alert is shown.
     */
    public void editVoucher(InterestVoucher voucher) {
        try {
            FXMLLoader loader = new FXMLLoader();
            AnchorPane itemPane = loader.load(getClass().getResource("/fxml/interestCard.fxml").openStream());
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
            // The controller is configured only after load, so that setVoucher can fill the card's
            // injected fields.
            InterestCardController controller = loader.getController();
            controller.setUser(getUser());
            controller.setVoucher(voucher);
            stage.setTitle("Edit Interest Voucher");
            stage.setResizable(false);
            try {
                // Modality has to be set before the window is shown; any exception thrown here is
                // ignored and the window still opens.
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
        } catch (Exception p) {
            p.printStackTrace();
            Alert alert = new Alert(Alert.AlertType.ERROR);
            alert.setTitle("An error occurred");
            alert.setHeaderText("An error occurred while loading your edit interest voucher screen."
                    + " Please contact support");
            alert.showAndWait();
        }
    }
}
