/*
 * Shows the current user's withdrawals in a table and opens a modal form to add or edit one.
 * loadItems fetches the list on a background thread and puts it into the table on the FX thread,
 * with the masker showing while it runs. initialize calls loadItems once, the refresh button calls
 * it, and every add or edit window calls it again when it hides. The user must be given through
 * setUser, because the fetch and the withdrawal form both read it. The add button, a double-click
 * on a filled row and the edit button all open the same withdrawCapital.fxml form; the last two
 * preset a withdrawal.
 */
package controllers;

import classes.User;
import classes.Withdrawal;

import com.jfoenix.controls.JFXButton;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Label;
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
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import org.controlsfx.control.MaskerPane;

public class AllWithdrawalsController implements Initializable {

    /**
     * Set by setUser after loading; loadItems reads it when its deferred runnable runs, and each
     * withdrawal form is given it.
     */
    private User user;

    @FXML
    private VBox root;
    @FXML
    private SplitPane splitPane;
    @FXML
    private AnchorPane details;
    @FXML
    private JFXButton addCapital, editCapital,
            delete, refresh, capitalStatement, allCapital;

    @FXML
    private TableView<Withdrawal> allCapitalTable;
    @FXML
    private TableColumn bankName, investment, amount, investmentDate;

    @FXML
    private MaskerPane masker;
    @FXML
    private HBox searchBox;
    @FXML
    private TextField searchBar;
    @FXML
    private JFXButton clearFilter;
    @FXML
    private AnchorPane preview, previewCapital;
    @FXML
    private Label previewBank, 
            previewInvestment;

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

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // The fetch is deferred with Platform.runLater, so the user is read only when that
        // runnable runs, after initialize returns; a setUser call made on the FX thread right
        // after the FXML load is in place by then.
        loadItems();
        
        // PropertyValueFactory looks up a property or getter with the given name on each
        // Withdrawal, so "amountString" reads the formatted amount and the investmentDate column
        // shows withdrawalDate; a name with no match leaves the cell empty.
        bankName.setCellValueFactory(new PropertyValueFactory<>("bankName"));
        investment.setCellValueFactory(new PropertyValueFactory<>("investment"));
        amount.setCellValueFactory(new PropertyValueFactory<>("amountString"));
        investmentDate.setCellValueFactory(new PropertyValueFactory<>("withdrawalDate"));
        
        refresh.setOnAction(e -> loadItems());
        addCapital.setOnAction((ActionEvent event) -> {
            try {
                FXMLLoader loader = new FXMLLoader();
                // The form's controller comes from this same loader, so getController returns it
                // only after this load call.
                AnchorPane itemPane = (AnchorPane) loader.load(getClass().getResource("/fxml/withdrawCapital.fxml").openStream());
                WithdrawCapitalController controller = (WithdrawCapitalController) loader.getController();
                controller.setUser(getUser());
                Scene scene = new Scene(itemPane);
                Stage stage = new Stage();
                // Escape closes the window, which also fires the hiding handler below.
                scene.setOnKeyPressed(new EventHandler<KeyEvent>() {
                    @Override
                    public void handle(KeyEvent event) {
                        KeyCode key = event.getCode();
                        if (key == KeyCode.ESCAPE) {
                            stage.close();
                        }
                    }
                });
                // Any close of the form, whether saved or not, reloads the table, so new rows
                // appear without pressing refresh.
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
                stage.setScene(scene);
                stage.setResizable(false);
                // Application-modal blocks input to the other windows of the app while the form is
                // open; show returns at once, unlike the showAndWait on the edit path.
                stage.initModality(Modality.APPLICATION_MODAL);
                stage.setTitle("New Withdrawal");
                stage.show();
            } catch (Exception y) {
                y.printStackTrace();
            }
        });
        
        // Each row gets a click handler; only a double-click on a row that holds an item opens the
        // edit form, and it edits the table's selected item.
        allCapitalTable.setRowFactory(tv -> {
            TableRow<Withdrawal> row = new TableRow<>();
            row.setOnMouseClicked(event -> {
                if (event.getClickCount() == 2 && (!row.isEmpty())) {
                    Withdrawal rowData = row.getItem();
                    Withdrawal withdrawal = (Withdrawal) allCapitalTable.getSelectionModel().getSelectedItem();
                    if (!investment.equals(null)) {
                        editWithdrawal(withdrawal);
                    }
                }
            });
            return row;
        });
        
        editCapital.setOnAction(r -> {
            try {
                Withdrawal capital = (Withdrawal) allCapitalTable.getSelectionModel().getSelectedItem();
                // With nothing selected, capital is null, so the equals call throws and the empty
                // catch below drops the click; a withdrawal with an empty bank name is not opened
                // either.
                if (!(capital.equals(null) || capital.getBankName().equals(""))) {
                    editWithdrawal(capital);
                }
            } catch (NullPointerException e) {
            }
        });
    }
    
    /**
     * Opens the shared withdrawal form preset with the given withdrawal and blocks in showAndWait
     * until it closes; the hiding handler then queues a reload so the edits show in the table.
     */
    private void editWithdrawal(Withdrawal withdrawal) {
        try {
            FXMLLoader loader = new FXMLLoader();
            AnchorPane itemPane = (AnchorPane) loader.load(getClass().getResource("/fxml/withdrawCapital.fxml").openStream());
            Scene editMember = new Scene(itemPane);
            Stage stage = new Stage();
            editMember.setOnKeyPressed(new EventHandler<KeyEvent>() {
                @Override
                public void handle(KeyEvent event) {
                    KeyCode key = event.getCode();
                    if (key == KeyCode.ESCAPE) {
                        stage.close();
                    }
                }
            });
            stage.setScene(editMember);
            WithdrawCapitalController controller = (WithdrawCapitalController) loader.getController();
            controller.setUser(getUser());
            controller.setWithdrawal(withdrawal);
            stage.setTitle("Edit Withdrawal");
            stage.setResizable(false);
            try {
                // Any exception from setting modality is ignored, so the form still opens without
                // it.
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
            // A failed FXML load or cast ends up here and is shown to the user as an error alert
            // rather than passing silently.
            e.printStackTrace();
            Alert alert = new Alert(Alert.AlertType.ERROR);
            alert.setTitle("An error occurred");
            alert.setHeaderText("An error occurred while loading your withdrawal screen. Please contact support");
            alert.showAndWait();
        }
    }

    /**
     * Replaces the table's whole item list with a fresh one from getAllWithdrawals for the current
     * user. The fetch runs on a background thread and the table is updated on the FX thread,
     * whichever thread calls this.
     */
    private void loadItems() {
        Platform.runLater(() -> {
            masker.setVisible(true);
            User currentUser = getUser();
            Thread fetcher = new Thread(() -> {
                // Runs off the FX thread; the list reaches the table only through runLater,
                // because scene nodes must be changed on the FX thread.
                ObservableList<Withdrawal> allcapitallist = new Withdrawal().getAllWithdrawals(false, currentUser);
                Platform.runLater(() -> {
                    allCapitalTable.setItems(allcapitallist);
                    masker.setVisible(false);
                });
            });
            // Daemon, so a fetch that is still running does not keep the JVM alive after the app
            // exits.
            fetcher.setDaemon(true);
            fetcher.start();
        });
    }
}
