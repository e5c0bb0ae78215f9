/*
 * Lists capital entries in a table and opens a modal dialog from addCapital.fxml to add or edit
 * one. loadItems fetches the entries for the current user on a daemon thread and swaps them into
 * the table on the FX thread, with the masker shown in between. Add, double-click and Edit each
 * open the dialog through its AddCapitalController, handing it the user and, when editing, the
 * selected Capital. Every dialog reloads the table when it hides, so saved changes appear without
 * pressing Refresh.
 */
package controllers;

import classes.Capital;
import classes.User;

import com.jfoenix.controls.JFXButton;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.collections.ObservableList;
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

public class allCapitalController implements Initializable {

    /**
     * Handed to each dialog controller and to getAllCapital, so it must be set before the deferred
     * first load runs.
     */
    private User user;

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    @FXML
    private VBox root;

    @FXML
    private SplitPane splitPane;

    @FXML
    private AnchorPane details;

    @FXML
    private JFXButton addCapital;

    @FXML
    private JFXButton editCapital;

    @FXML
    private JFXButton delete;

    @FXML
    private JFXButton refresh;

    @FXML
    private JFXButton capitalStatement;

    @FXML
    private JFXButton allCapital;

    @FXML
    private TableView<Capital> allCapitalTable;

    @FXML
    private TableColumn bankName;

    @FXML
    private TableColumn investment;

    @FXML
    private TableColumn amount;

    @FXML
    private TableColumn investmentDate;

    @FXML
    private MaskerPane masker;

    @FXML
    private HBox searchBox;

    @FXML
    private TextField searchBar;

    @FXML
    private JFXButton clearFilter;

    @FXML
    private AnchorPane preview;

    @FXML
    private AnchorPane previewCapital;

    @FXML
    private Label previewBank;

    @FXML
    private Label previewInvestment;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // The column factories below are set during this same call, before the deferred load fills
        // the table.
        loadItems();
        // PropertyValueFactory looks up each name on Capital as a property or getter.
        // "amountString" reads a text form of the amount rather than the number itself.
        bankName.setCellValueFactory(new PropertyValueFactory<Capital, String>("bankName"));
        investment.setCellValueFactory(new PropertyValueFactory<Capital, String>("investment"));
        amount.setCellValueFactory(new PropertyValueFactory<Capital, String>("amountString"));
        investmentDate.setCellValueFactory(new PropertyValueFactory<Capital, String>("investmentDate"));
        
        refresh.setOnAction((e) -> {
            loadItems();
        });

        addCapital.setOnAction((e) -> {
            try {
                FXMLLoader loader = new FXMLLoader();
                // Loads a fresh dialog; with no setCapital call its controller starts with a blank
                // form.
                AnchorPane itemPane = (AnchorPane) loader.load(this.getClass().getResource("/fxml/addCapital.fxml").openStream());
                
                AddCapitalController controller = (AddCapitalController) loader.getController();
                controller.setUser(getUser());
                
                Scene scene = new Scene(itemPane);
                Stage stage = new Stage();
                // Escape closes the dialog, which also fires the hiding handler and reloads the
                // list.
                scene.setOnKeyPressed(new EventHandler<KeyEvent>() {
                    @Override
                    public void handle(KeyEvent event) {
                        KeyCode key = event.getCode();
                        if (key == KeyCode.ESCAPE) {
                            stage.close();
                        }
                    }
                });
                // The reload runs on every hide, whether the dialog saved or was cancelled.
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
                // The dialog blocks input to the other windows of the app, but show() returns at
                // once.
                stage.initModality(Modality.APPLICATION_MODAL);
                stage.setTitle("Add Capital");
                stage.show();
            } catch (Exception y) {
                y.printStackTrace();
            }

        });
        // Each row reacts to a double click only when it holds an item, and opens the edit dialog
        // for the table's selected entry.
        allCapitalTable.setRowFactory(tv -> {
            TableRow<Capital> row = new TableRow<>();
            row.setOnMouseClicked(event -> {
                if (event.getClickCount() == 2 && (!row.isEmpty())) {
                    Capital rowData = row.getItem();
                    Capital capital = allCapitalTable.getSelectionModel().getSelectedItem();
                    
                    if (!investment.equals(null)) {
                        editCapital(capital);
                    }
                }
            });
            return row;
        });
        
        // With nothing selected, getSelectedItem() is null, so calling equals throws a
        // NullPointerException that is caught, and nothing opens. An entry with an empty bank name
        // is also skipped.
        editCapital.setOnAction((r) -> {
            try {
                Capital capital = allCapitalTable.getSelectionModel().getSelectedItem();
                if (!capital.equals(null)) {
                    
                    if (!capital.getBankName().equals("")) {
                        editCapital(capital);
                    }
                }
            } catch (NullPointerException e) {

            }
        });

    }

    /**
     * Opens addCapital.fxml at a fixed 458 by 342 size, with the controller given the user and the
     * entry to edit. showAndWait blocks the caller until the dialog closes. A failure to load or
     * open it shows an error alert.
     */
    private void editCapital(Capital capital) {
        try {

            FXMLLoader loader = new FXMLLoader();
            AnchorPane itemPane = (AnchorPane) loader.load(this.getClass().getResource("/fxml/addCapital.fxml").openStream());
            Scene editMember = new Scene(itemPane, 458, 342);
            Stage editCapitalStage = new Stage();

            editMember.setOnKeyPressed(new EventHandler<KeyEvent>() {
                @Override
                public void handle(KeyEvent t) {
                    KeyCode key = t.getCode();
                    if (key == KeyCode.ESCAPE) {
                        editCapitalStage.close();
                    }
                }
            });
            editCapitalStage.setScene(editMember);

            AddCapitalController controller = (AddCapitalController) loader.getController();
            controller.setUser(getUser());
            controller.setCapital(capital);

            editCapitalStage.setTitle("Edit Capital");
            
            editCapitalStage.setResizable(false);
            // An exception here is swallowed, and the dialog still opens without modality.
            try {
                editCapitalStage.initModality(Modality.APPLICATION_MODAL);
            } catch (Exception e) {

            }
            editCapitalStage.setOnHiding(new EventHandler<WindowEvent>() {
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
            editCapitalStage.showAndWait();
        } catch (Exception p) {
            p.printStackTrace();
            Alert alert = new Alert(Alert.AlertType.ERROR);
            alert.setTitle("An error occurred");
            alert.setHeaderText("An error occurred while loading your Investments screen. Please contact support");
            alert.showAndWait();

        }
    }
    
    /**
     * Runs on the FX thread after pending events. The masker is shown while getAllCapital fetches
     * entries for the current user on a background thread.
     */
    private void loadItems(){
        Platform.runLater(()->{
            masker.setVisible(true);
            // Read before the thread starts, so the background load uses the user held at this
            // moment.
            User currentUser = getUser();
            Thread loader = new Thread(() -> {
                ObservableList<Capital> allcapitallist = new Capital().getAllCapital(false, currentUser);
                // The table and masker belong to the scene graph, so they are updated back on the
                // FX thread.
                Platform.runLater(() -> {
                    allCapitalTable.setItems(allcapitallist);
                    masker.setVisible(false);
                });
            });
            // A daemon thread, so a pending load does not keep the application running after its
            // windows close.
            loader.setDaemon(true);
            loader.start();
        });
    }
    
}
