/*
 * Lists towns in a table. initialize binds each column to a Town property by name and loads the
 * rows. The add button opens a modal add-town dialog, and the list reloads whenever that dialog
 * hides, so new towns appear without a manual refresh.
 */
package controllers;

import classes.Town;
import classes.User;

import com.jfoenix.controls.JFXButton;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

public class TownsController implements Initializable {

    @FXML
    private TableView<Town> allTowns;

    @FXML
    private TableColumn townId;

    @FXML
    private TableColumn townName;

    @FXML
    private TableColumn townCounty;

    @FXML
    private TableColumn monthlyParkingFeeCounty;

    @FXML
    private TableColumn monthlyParkingFeeSacco;

    @FXML
    private TableColumn edit;

    @FXML
    private TableColumn delete;

    @FXML
    private TextField search;

    @FXML
    private JFXButton addTown;

    @FXML
    private JFXButton clearFilter;

    @Override
    public void initialize(URL location, ResourceBundle resources) {

        // PropertyValueFactory finds a getter from the string; for example, "countyFeeString"
        // reads getCountyFeeString(). A misspelled or renamed property gives empty cells, not an
        // error.
        townId.setCellValueFactory(new PropertyValueFactory("townId"));
        townName.setCellValueFactory(new PropertyValueFactory("townName"));
        townCounty.setCellValueFactory(new PropertyValueFactory("county"));
        monthlyParkingFeeCounty.setCellValueFactory(new PropertyValueFactory("countyFeeString"));
        monthlyParkingFeeSacco.setCellValueFactory(new PropertyValueFactory("saccoFeeString"));

        addTown.setOnAction(e -> {

            Parent root = null;
            try {
                root = FXMLLoader.load(this.getClass().getResource("/fxml/addtown.fxml"));
                Scene scene = new Scene(root, 522, 253);
                Stage stage = new Stage();
                // Escape closes the dialog. That also triggers the on-hiding reload below.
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
                // Blocks input to every other window of the application until the dialog closes.
                stage.initModality(Modality.APPLICATION_MODAL);
                stage.setTitle("Add Town");
                stage.show();

                // Registered after show(), which is fine because show() does not block. It runs
                // however the dialog closes, whether by Escape, the window's close button or the
                // dialog's own code.
                stage.setOnHiding(new EventHandler<WindowEvent>() {
                    @Override
                    public void handle(WindowEvent event) {

                        // Queues the reload on the FX thread after the hide finishes, instead of
                        // reloading inside the hiding event.
                        Platform.runLater(new Runnable() {
                            @Override
                            public void run() {
                                loadTowns();
                            }
                        });
                    }
                });

            } catch (Exception j) {
                j.printStackTrace();
            }

        });

        loadTowns();

    }

    public void loadTowns() {
        // Replaces the table's items with a freshly fetched list on each call. Rows are not
        // merged.
        allTowns.setItems(new Town().getAllTowns(new User()));
    }

}
