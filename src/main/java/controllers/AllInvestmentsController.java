/*
 * Backs the investment list screen: loadItems fetches every investment for the current user on a
 * background thread, fills the table and selects the first row. Adding, editing and deleting each
 * end in a reload, so the table follows the server's state. The add and edit windows share one
 * form; edit passes the chosen investment to its controller before it opens. Delete sends the
 * selected investment number to the server and shows the server's reply in the notification pane.
 */
package controllers;

import classes.Config;
import classes.Investment;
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
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Parent;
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
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import org.controlsfx.control.MaskerPane;
import org.controlsfx.control.NotificationPane;

public class AllInvestmentsController implements Initializable {
    private User user;
    @FXML
    private StackPane stackpane;
    @FXML
    private NotificationPane notificationPane;
    @FXML
    private VBox root;
    @FXML
    private SplitPane splitPane;
    @FXML
    private AnchorPane details;
    @FXML
    private JFXButton addInvestment;
    @FXML
    private JFXButton editInvestment;
    @FXML
    private JFXButton deleteInvestment;
    @FXML
    private JFXButton refresh;
    @FXML
    private JFXButton investmentInfo;
    @FXML
    private JFXButton allInvestments;
    @FXML
    private TableView<Investment> allInvestmentsTable;
    @FXML
    private TableColumn investmentNo;
    @FXML
    private TableColumn investmentName;
    @FXML
    private TableColumn description;
    @FXML
    private TableColumn startDate;
    @FXML
    private TableColumn value;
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

    private Investment investment;

    public Investment getInvestment() {
        return investment;
    }



    /**
     * Initializes the controller class.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Loading starts before the user can be set from outside, but the work is deferred through
        // runLater and the user is read inside the worker thread. When the FXML is loaded on the
        // FX thread and setUser follows in the same handler, the user is therefore in place before
        // the fetch reads it.
        loadItems();
        // Config wraps stackpane in the returned pane, and every later message in this class uses
        // that instance.
        notificationPane = new Config().setUpNotificationPane(notificationPane,stackpane);
        investmentNo.setCellValueFactory(new PropertyValueFactory<>("investmentNo"));
        description.setCellValueFactory(new PropertyValueFactory<>("description"));
        startDate.setCellValueFactory(new PropertyValueFactory<>("startDate"));
        // This column shows the text from getValueString rather than a raw value.
        value.setCellValueFactory(new PropertyValueFactory<>("valueString"));
        investmentName.setCellValueFactory(new PropertyValueFactory<>("investmentName"));
        refresh.setOnAction( e-> {
            loadItems();
        });
        deleteInvestment.setOnAction( (event)->{
            try {
                // With no selection, delete is null and getInvestmentNo throws; the catch then
                // shows the generic error instead of contacting the server.
                Investment delete = (Investment) allInvestmentsTable.getSelectionModel().getSelectedItem();
                Map<String ,Object> params = new LinkedHashMap<>();
                params.put("investmentNumber", delete.getInvestmentNo());
                String response = Config.loadDataFromPhp("masterdelete?type=deleteInvestment", params, getUser());
                Gson gson = new Gson();
                JsonResponses myResponse = gson.fromJson(response, JsonResponses.class);
                // The server's message and icon are always shown, but only a successful status
                // reloads the table.
                notificationPane.setText(myResponse.getMessage());
                notificationPane.setGraphic(myResponse.getIconFromStatus());
                notificationPane.show();
                if(myResponse.isStatus()){
                    loadItems();
                }
            }catch (Exception ex){
                notificationPane.setText("We encountered an error while processing your request. Please try again later.");
                notificationPane.setGraphic(Config.getBanIcon());
                notificationPane.show();
            }

        });
        addInvestment.setOnAction((ActionEvent event) -> {
            Parent root = null;
            try {
                // The add window uses the same 422 by 366 scene size and FXML file as the edit
                // window, but here no investment is passed to its controller, so the form opens
                // blank.
                root = FXMLLoader.load(getClass().getResource("/fxml/addInvestment.fxml"));
                    Scene scene = new Scene(root,422,366);
                    Stage stage = new Stage();
                    scene.setOnKeyPressed(new EventHandler<KeyEvent>() {
                        @Override
                        public void handle(KeyEvent event) {
                            KeyCode key = event.getCode();
                            if (key == KeyCode.ESCAPE) {
                                stage.close();
                            }
                        }
                    });
                    stage.setScene(scene);
                    stage.setResizable(false);
                    stage.initModality(Modality.APPLICATION_MODAL);
                    stage.setTitle("Add Investment");
                    stage.show();
                    // Registered after show, but it still fires when the window later closes and
                    // reloads the list on the FX thread.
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
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
        });
        allInvestmentsTable.setRowFactory(tv -> {
            TableRow<Investment> row = new TableRow<>();
            row.setOnMouseClicked(event -> {
                // Empty filler rows are ignored; the double-clicked row has already become the
                // selection, so that investment is the one passed to the edit window.
                if (event.getClickCount() == 2 && !row.isEmpty()) {
                    Investment rowData = row.getItem();
                    Investment investment = allInvestmentsTable.getSelectionModel().getSelectedItem();
                    if(!investment.equals(null)) {
                        editInvestment(investment);
                    }
                }
            });
            return row ;
        });
        allInvestmentsTable.getSelectionModel().selectedItemProperty().addListener((observable, oldSelection, newSelection) -> {
            // The edit button becomes enabled on any non-null selection, including the first row
            // that loadItems selects after each load.
            if (newSelection != null) {
                editInvestment.setDisable(false);
            }
        });
        editInvestment.setOnAction((event) -> {
            try{
                // With nothing selected, the equals call throws NullPointerException, which the
                // empty catch swallows; a blank investment number is skipped as well.
                Investment investment = (Investment) allInvestmentsTable.getSelectionModel().getSelectedItem();
                if(!investment.equals(null)){
                    if(!investment.getInvestmentNo().equals("")) {
                        editInvestment(investment);
                    }
                }
            }catch (NullPointerException e)
            {

            }

        });
    }

    /**
     * Reuses the add form as an edit window by handing the investment to its controller before
     * showing it; showAndWait blocks the caller until the window closes, after which the hiding
     * handler reloads the list.
     */
    public void editInvestment(Investment mInvestment){
        try {
            FXMLLoader loader = new FXMLLoader();
            // Loading through the loader instance rather than the static FXMLLoader.load is what
            // lets getController below return this form's controller.
            AnchorPane itemPane = loader.load(this.getClass().getResource("/fxml/addInvestment.fxml").openStream());
            Scene editMember = new Scene(itemPane,422,366);
            Stage editInvestmentStage = new Stage();
            editMember.setOnKeyPressed(new EventHandler<KeyEvent>() {
                @Override
                public void handle(KeyEvent t) {
                    KeyCode key = t.getCode();
                    if (key == KeyCode.ESCAPE) {
                        editInvestmentStage.close();
                    }
                }
            });
            editInvestmentStage.setScene(editMember);
            AddInvestmentController controller = (AddInvestmentController) loader.getController();
            controller.setInvestment(mInvestment);
            editInvestmentStage.setTitle("Edit Investment");
            editInvestmentStage.setResizable(false);
            try {
                editInvestmentStage.initModality(Modality.APPLICATION_MODAL);
            }catch(Exception e) {}
            editInvestmentStage.setOnHiding(new EventHandler<WindowEvent>() {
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
            editInvestmentStage.showAndWait();
        } catch (Exception ex) {
            ex.printStackTrace();
            Alert alert = new Alert(Alert.AlertType.ERROR);
            alert.setTitle("An error occurred");
            alert.setHeaderText("An error occurred while loading your Investments screen. Please contact support");
            alert.showAndWait();
        }
    }

    /**
     * The load starts in a runLater on the FX application thread, so it can be called from any
     * thread. The fetch runs on a background thread, and the table is filled back on the FX
     * application thread.
     */
    private void loadItems(){
        Platform.runLater(()-> {
            masker.setVisible(true);
            Thread loader = new Thread(() -> {
                // getUser() is read here on the worker thread at the moment the fetch starts, not
                // when loadItems was called.
                ObservableList<Investment> allInvestmentsList = new Investment().getAllInvestments(getUser());
                Platform.runLater(() -> {
                    allInvestmentsTable.setItems(allInvestmentsList);
                    // Selecting row 0 enables the edit button through the selection listener; an
                    // empty list has no row 0, so nothing is selected.
                    allInvestmentsTable.getSelectionModel().select(0);
                    masker.setVisible(false);
                });
            });
            // A daemon thread does not keep the JVM alive, so a fetch still running at exit does
            // not hold the application open.
            loader.setDaemon(true);
            loader.start();
        });

    }

}
