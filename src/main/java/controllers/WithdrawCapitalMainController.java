/*
 * Controller for a JavaFX screen that lists a user's capital records in a table and lets the user
 * add, refresh and edit them. loadItems fetches the records through Capital.getAllCapital and puts
 * them in the table, and it runs at startup, on refresh and after an edit window hides. The add
 * and edit actions both load /fxml/addCapital.fxml into a fixed-size, application-modal window
 * that Escape closes. The edit action also passes the chosen Capital to AddCapitalController
 * through setCapital. The user is read inside loadItems' deferred task, so a setUser call made
 * before that task runs is picked up.
 */
package controllers;

import classes.Capital;
import classes.User;

import com.jfoenix.controls.JFXButton;

import java.io.InputStream;
import java.net.URL;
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
import javafx.scene.control.Label;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import org.controlsfx.control.MaskerPane;

public class WithdrawCapitalMainController implements Initializable
{
    /**
     * Only the deferred task in loadItems reads this, passing it to the fetch of capital records.
     */
    private User user;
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

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        loadItems();
        // PropertyValueFactory resolves each name to a getter on Capital, such as getBankName; the
        // amount column shows the amountString property rather than a raw number.
        bankName.setCellValueFactory(new PropertyValueFactory<>("bankName"));
        investment.setCellValueFactory(new PropertyValueFactory<>("investment"));
        amount.setCellValueFactory(new PropertyValueFactory<>("amountString"));
        investmentDate.setCellValueFactory(new PropertyValueFactory<>("investmentDate"));

        refresh.setOnAction(event -> {
           loadItems();
        });

        // No hiding handler is set on this window, so a newly added record shows up only after a
        // refresh or a later reload.
        addCapital.setOnAction(event -> {
            Parent root = null;
            try {
                root = FXMLLoader.load(getClass().getResource("/fxml/addCapital.fxml"));
                Scene scene = new Scene(root, 458, 342);
                final Stage stage = new Stage();
                // Pressing Escape anywhere in the scene closes the window, in the same way as the
                // edit window.
                scene.setOnKeyPressed(new EventHandler<KeyEvent>() {
                    @Override
                    public void handle(KeyEvent event) {
                        KeyCode key = event.getCode();
                        if(key == KeyCode.ESCAPE)
                        {
                            stage.close();
                        }

                    }
                });
                stage.setScene(scene);
                stage.setResizable(false);
                // Application modality blocks input to every other window of the app until this
                // one closes.
                stage.initModality(Modality.APPLICATION_MODAL);
                stage.setTitle("Add Capital");
                stage.show();
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        });

        // The rows are created by a factory so that each one can react to double clicks.
        allCapitalTable.setRowFactory(tv -> {
            TableRow<Capital> row = new TableRow<>();
            row.setOnMouseClicked(event -> {
                // Empty filler rows below the data are skipped, and only a double click opens the
                // editor.
                if (event.getClickCount() == 2 && (!row.isEmpty())) {
                    Capital rowData = row.getItem();
                    // This uses the table's selected item, which the first click of the double
                    // click has just selected.
                    Capital capital = allCapitalTable.getSelectionModel().getSelectedItem();
                    if(!investment.equals(null))
                    {
                        editCapital(capital);
                    }

                }
            });
            return row ;
        });


        editCapital.setOnAction(event -> {
            try {
                // With nothing selected, getSelectedItem returns null and the call on it throws
                // NullPointerException; the empty catch swallows it, so the button does nothing. A
                // record whose bank name is empty is also skipped.
                Capital capital = (Capital) allCapitalTable.getSelectionModel().getSelectedItem();
                if(!capital.equals(null) && !capital.getBankName().equals(""))
                {
                    editCapital(capital);
                }
            } catch (NullPointerException e) {

            }
        });

    }

    private void editCapital(Capital capital)
    {
        try{


            // An FXMLLoader instance is used, not the static load, so that its controller can be
            // fetched after loading.
            FXMLLoader loader = new FXMLLoader();
            AnchorPane itemPane;
            // Try-with-resources closes the FXML stream once loading finishes, whether or not it
            // succeeds.
            try (InputStream fxmlStream = getClass().getResource("/fxml/addCapital.fxml").openStream()) {
                itemPane = loader.load(fxmlStream);
            }
            Scene editMember = new Scene(itemPane, 458, 342);
            Stage editCapitalStage = new Stage();
            editMember.setOnKeyPressed(new EventHandler<KeyEvent>() {
                @Override
                public void handle(final KeyEvent t) {
                    final KeyCode key = t.getCode();
                    if (key == KeyCode.ESCAPE) {
                        editCapitalStage.close();
                    }
                }
            });
            editCapitalStage.setScene(editMember);

            // getController returns the controller only after load has run, so this step must come
            // after the load above.
            final AddCapitalController controller = loader.getController();
            controller.setCapital(capital);

            editCapitalStage.setTitle("Edit Capital");
            editCapitalStage.setResizable(false);
            // initModality throws if it is called after the stage is shown, and any such exception
            // is ignored here.
            try{
                editCapitalStage.initModality(Modality.APPLICATION_MODAL);
            }catch (Exception e)
            {

            }

            // Reloading when the window hides makes the changes saved in the editor appear in the
            // table.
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
            // showAndWait blocks this handler until the edit window closes.
            editCapitalStage.showAndWait();


        }catch (Exception ex){
            ex.printStackTrace();
            // Any failure while loading or showing the editor ends here with an error dialog
            // instead of an open window.
            Alert alert = new Alert(Alert.AlertType.ERROR);
            alert.setTitle("An error occurred");
            alert.setHeaderText("An error occurred while loading your Investments screen. Please contact support");
            alert.showAndWait();
        }
    }


    private void loadItems()
    {
        // The whole fetch is deferred to a later run on the FX thread, so the masker is shown and
        // hidden around the load, and each call replaces the table's list with a new one.
        Platform.runLater(() -> {

            masker.setVisible(true);
            ObservableList<Capital> allcapitallist = new Capital().getAllCapital(false,getUser());
            allCapitalTable.setItems(allcapitallist);
            masker.setVisible(false);
        });
    }
}
