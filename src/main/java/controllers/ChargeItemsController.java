/*
 * Lists the charge items of one category in a table and lets the user add, edit, delete, refresh
 * and text-filter them. setCategory triggers loadChargeItems, which fetches the items for the
 * category and user on a background thread. Back on the JavaFX thread it stores them in toSearch
 * and fills the table with a copy. The search listener filters toSearch into a fresh list for the
 * table, so the unfiltered list survives across searches. Add and edit open the same modal
 * chargeItem.fxml window, and closing it reloads the list; delete posts the selected code to the
 * server and shows the reply in the notification pane.
 */
package controllers;

import classes.ChargeItem;
import classes.Config;
import classes.JsonResponses;
import classes.User;

import com.google.gson.Gson;
import com.jfoenix.controls.JFXButton;

import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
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
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import org.controlsfx.control.MaskerPane;
import org.controlsfx.control.NotificationPane;

public class ChargeItemsController implements Initializable {

    private User user;

    /**
     * Category id sent to the server when loading items and passed on to the add and edit windows;
     * it is set only through setCategory.
     */
    private int category;
/**
 * Full, unfiltered result of the last load. The search listener filters from this list and never
 * changes it, and loadChargeItems replaces it on the FX thread.
 */
ObservableList<ChargeItem> toSearch = FXCollections.observableArrayList();

    @FXML
    private JFXButton addChargeItem;

    @FXML
    private JFXButton editChargeItem;

    @FXML
    private JFXButton deleteChargeItem;

    @FXML
    private JFXButton refresh;

    /**
     * Overlay shown while loadChargeItems is fetching, and hidden again on both success and
     * failure.
     */
    @FXML
    private MaskerPane masker;
    @FXML
    private TableView<ChargeItem> allChargeItems;

    @FXML
    private TableColumn code;

    @FXML
    private TableColumn description;

    @FXML
    private TableColumn glAccount;

    @FXML
    private TableColumn taxable;

    @FXML
    private TableColumn taxRate;

    @FXML
    private TextField search;
      /**
       * Placed inside the notification pane as its content in initialize, so messages appear over
       * it.
       */
      @FXML
    StackPane holder;
    @FXML
    private JFXButton clearFilter;
      @FXML
    private NotificationPane notificationPane;
   

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public int getCategory() {
        return category;
    }

    /**
     * Loading starts here, so the user must already be set; calling it again reloads the table for
     * the new category.
     */
    public void setCategory(int category) {
        this.category = category;
        loadChargeItems();
    }
    
    

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        notificationPane.setContent(holder);
         notificationPane.showFromTopProperty();
                notificationPane.getStyleClass().add(NotificationPane.STYLE_CLASS_DARK);
                notificationPane.setCloseButtonVisible(true);
        // Each factory calls the matching ChargeItem getter by JavaFX property convention, e.g.
        // "taxableString" calls getTaxableString(). The description column shows getName() and the
        // GL column shows the account object.
        code.setCellValueFactory(new PropertyValueFactory<>("code"));
        description.setCellValueFactory(new PropertyValueFactory<>("name"));
        glAccount.setCellValueFactory(new PropertyValueFactory<>("account"));
        taxable.setCellValueFactory(new PropertyValueFactory<>("taxableString"));
        taxRate.setCellValueFactory(new PropertyValueFactory<>("taxRate"));

        addChargeItem.setOnAction((e) -> {
            try {
                FXMLLoader loader = new FXMLLoader();
                // The FXML is loaded from a stream, so the loader has no location; its controller
                // is still available from getController after load.
                AnchorPane itemPane = loader.load(getClass().getResource("/fxml/chargeItem.fxml").openStream());
                Scene scene = new Scene(itemPane, 555, 263);
                Stage stage = new Stage();
                // Escape closes the window, which also fires the hiding handler below and so
                // reloads the list.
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
                // User is set before category on the child controller, the same order this
                // controller needs.
                ChargeItemController controller = ((ChargeItemController) loader.getController());
                controller.setUser(this.getUser());
                controller.setCategory(getCategory());
                stage.setTitle("Add Charge Item");
                stage.setResizable(false);
                try {
                    // If the window cannot be made modal, the failure is ignored and the window
                    // still opens.
                    stage.initModality(Modality.APPLICATION_MODAL);

                } catch (Exception p) {

                }
                // Reloads after the window closes so that an added item appears; runLater defers
                // the reload until the hide event has finished.
                stage.setOnHiding(new EventHandler<WindowEvent>() {
                    @Override
                    public void handle(WindowEvent event) {
                        Platform.runLater(new Runnable() {
                            @Override
                            public void run() {
                                loadChargeItems();
                            }
                        });
                    }
                });
                // Blocks this handler until the window closes, and application modality keeps the
                // main window from taking input meanwhile.
                stage.showAndWait();
            } catch (Exception p) {
                // Any failure to load or open the window, such as a missing FXML resource, is
                // printed and reported in an error dialog.
                p.printStackTrace();
                Alert alert = new Alert(Alert.AlertType.ERROR);
                alert.setTitle("An error occurred");
                alert.setHeaderText("An error occurred while loading your add charge item screen. Please contact support");
                alert.showAndWait();
            }
        });
        
        // Runs on every text change. Name and account name are matched case-insensitively. Code
        // and tax rate are compared as strings against the lowercased text, e.g. typing "10"
        // matches code 105 and tax rate 10.0. Empty text matches every item.
        search.textProperty().addListener((observable, oldValue, newValue) -> {
            ObservableList<ChargeItem> afterSearch = FXCollections.observableArrayList();
            for (int i = 0; i < toSearch.size(); i++) {
                ChargeItem current = toSearch.get(i);

                String tCode = current.getCode() + "";
                
                String tTaxRate = current.getTaxRate()+"";
                if(tCode.contains(newValue.toLowerCase()) || 
                        tTaxRate.contains(newValue.toLowerCase()) || 
                        current.getName().toLowerCase().contains(newValue.toLowerCase()) || 
                        current.getAccount().getAccountName().toLowerCase().contains(newValue.toLowerCase())){
                    
                    afterSearch.add(current);
                }
                
            }
            // Empties the list the table currently shows, which is either the copy made by the
            // last load or an earlier search result, never toSearch itself.
            allChargeItems.getItems().removeAll(allChargeItems.getItems());
            allChargeItems.setItems(afterSearch);
        });

        // Clearing the text already refilters to the whole list; the reload then also fetches
        // fresh data from the server.
        clearFilter.setOnAction((e) -> {
            search.setText("");
            loadChargeItems();
        });

        
        editChargeItem.setOnAction((e) -> {
            try {
                // With no selection this is null and getCode throws, which the empty catch turns
                // into no action.
                ChargeItem chargeItem = allChargeItems.getSelectionModel().getSelectedItem();
                int code = chargeItem.getCode();
                editChargeItem(chargeItem);
                
            } catch (Exception p) {

            }
        });
        
        // Each row opens the edit window on double-click. Empty filler rows are skipped by the
        // isEmpty check, and the item edited is the table's selected one, which the click has just
        // selected.
        allChargeItems.setRowFactory(tv -> {
            TableRow<ChargeItem> row = new TableRow<>();
        row.setOnMouseClicked(event -> {
            
        if (event.getClickCount() == 2 && (! row.isEmpty()) ) {
            ChargeItem rowData = row.getItem();
            ChargeItem  chargeItem = allChargeItems.getSelectionModel().getSelectedItem();
            if(!chargeItem.equals(null)){
                editChargeItem(chargeItem);
            }
           
        }
      });
      return row ;
        });

        refresh.setOnAction((e) -> {
            loadChargeItems();
        });
        
         deleteChargeItem.setOnAction((e) -> {
            try {
                ChargeItem cI = allChargeItems.getSelectionModel().getSelectedItem();
                int code = cI.getCode();
                 Map<String, Object> params = new LinkedHashMap<>();
                // The server identifies the item by its code alone; the category is not sent.
                params.put("code", code);
                try{
                     String response = Config.loadDataFromPhp("masterdelete?type=chargeitem", params, getUser());
                    Gson g = new Gson();
                    
                    JsonResponses jr = g.fromJson(response, JsonResponses.class);
                    // Reloads only when the server reports success; the message and an icon chosen
                    // from the status are shown either way.
                    if (jr.isStatus()) {
                        loadChargeItems();
                    }
                    notificationPane.setText(jr.getMessage());
                    notificationPane.setGraphic(jr.getIconFromStatus());
                    notificationPane.show();
                    
                }catch(Exception ex){
                    // Reached when the request fails or the reply cannot be read, including an
                    // empty reply for which Gson returns null and isStatus then throws.
                    notificationPane.setText("We experienced an error while deleting the charge item. Please try again later");
                    notificationPane.setGraphic(Config.getBanIcon());
                    notificationPane.show();
                }
                
            } catch (Exception p) {

            }
        });
        

    }

    /**
     * Can be called from the FX thread without blocking it: the fetch runs on a daemon thread, and
     * every UI change is posted back with Platform.runLater.
     */
    public void loadChargeItems() {
       
        Task task = new Task<Void>() {
            @Override
            public Void call() {

                try {

                    // The masker is shown through runLater because call() does not run on the FX
                    // thread.
                    Platform.runLater(() -> masker.setVisible(true));
                    ObservableList<ChargeItem> items = new ChargeItem().getChargeItems(getCategory(), getUser());
                    Platform.runLater(() -> {
                        // toSearch is replaced only on the FX thread, where the search listener
                        // also runs, so a filter never sees a half-updated list.
                        toSearch = items;
                        // The table gets its own copy, since the search listener empties the table's list.
                        allChargeItems.setItems(FXCollections.observableArrayList(items));
                        String text = search.getText();
                        if (text != null && !text.isEmpty()) {
                            // Reapplies the current search text to the new load.
                            search.setText("");
                            search.setText(text);
                        }
                        masker.setVisible(false);
                    });

                } catch (Exception ex) {
                    // On failure toSearch and the table keep their previous contents.
                    ex.printStackTrace();
                    Platform.runLater(() -> {
                        masker.setVisible(false);
                        notificationPane.setText("We experienced an error while loading the charge items. Please try again later");
                        notificationPane.setGraphic(Config.getBanIcon());
                        notificationPane.show();
                    });
                }

                return null;
            }
        };
        Thread backgroundThread = new Thread(task);
        // Daemon threads do not keep the JVM alive if the application exits during a load.
        backgroundThread.setDaemon(true);

        backgroundThread.start();
        
         Thread thread1 = new Thread(task);
        thread1.setDaemon(true);

        thread1.start();
    }

    /**
     * Opens the same window as the add handler, but after setting user and category it also passes
     * the chosen item through setChargeItem. It then blocks until the window closes and reloads
     * the list.
     */
    public void editChargeItem(ChargeItem chargeItem) {
        try {
            FXMLLoader loader = new FXMLLoader();
            AnchorPane itemPane = loader.load(getClass().getResource("/fxml/chargeItem.fxml").openStream());
            Scene scene = new Scene(itemPane, 555, 263);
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
            ChargeItemController controller = ((ChargeItemController) loader.getController());
            controller.setUser(this.getUser());
            controller.setCategory(getCategory());
            controller.setChargeItem(chargeItem);
            stage.setTitle("Edit Charge Item");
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
                            loadChargeItems();
                        }
                    });
                }
            });
            stage.showAndWait();
        } catch (Exception ex) {
            // Loading errors are printed and shown in an error dialog rather than rethrown to the
            // caller.
            ex.printStackTrace();
            Alert alert = new Alert(Alert.AlertType.ERROR);
            alert.setTitle("An error occurred");
            alert.setHeaderText("An error occurred while loading your edit charge item screen. Please contact support");
            alert.showAndWait();
        }

    }

}
