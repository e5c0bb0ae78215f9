/*
 * Drives a JavaFX screen that lists fixed assets for the current user and lets them add, edit and
 * delete assets. Assets are fetched on a background thread and swapped into the table on the FX
 * thread, with a masker shown in between. Adding and editing both open addAsset.fxml in a modal
 * window through addAssetController, and closing that window reloads the table. Deleting posts the
 * asset number to the server and reads back a JSON status. The user field is shared by every
 * action, so setUser must be called after the FXML is loaded; it also starts the first load.
 */
package controllers;

import classes.Config;
import classes.FixedAssets;
import classes.JsonResponses;
import classes.User;

import com.google.gson.Gson;
import com.jfoenix.controls.JFXButton;

import java.io.File;
import java.io.IOException;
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
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

public class AllAssetsController implements Initializable {

    /**
     * Current user, passed to every asset query, to the delete request and to each add or edit
     * controller.
     */
    private User user;

    @FXML
    private VBox root;
    @FXML
    private SplitPane splitPane;
    @FXML
    private AnchorPane details;
    @FXML
    private JFXButton addAsset;
    @FXML
    private JFXButton editAsset;
    @FXML
    private JFXButton deleteAsset;
    @FXML
    private JFXButton refresh;
    @FXML
    private JFXButton memberStatement;
    @FXML
    private JFXButton allMembers;
    @FXML
    private TableView<FixedAssets> allAssetsTable;
    @FXML
    private TableColumn assetNo;
    @FXML
    private TableColumn assetSerial;
    @FXML
    private TableColumn description;
    @FXML
    private TableColumn dateAcquired;
    @FXML
    private TableColumn bookValue;
    @FXML
    private TableColumn assignedTo;    
    @FXML
    private TableColumn location;
    /**
     * Covers the screen while loadItems is fetching data, and is hidden once the new items are in
     * the table.
     */
    @FXML
    private org.controlsfx.control.MaskerPane masker;
    @FXML
    private javafx.scene.layout.HBox searchBox;
    @FXML
    private javafx.scene.control.TextField searchBar;
    @FXML
    private com.jfoenix.controls.JFXButton clearFilter;
    @FXML
    private AnchorPane preview;
    @FXML
    private AnchorPane previewMember;
    @FXML
    private ImageView previewProfilePhoto;
    @FXML
    private javafx.scene.control.Label previewName;
    @FXML
    private javafx.scene.control.Label previewIdNumber;
    @FXML
    private javafx.scene.control.Label previewphoneNumber;
    @FXML
    private javafx.scene.control.Label previewEmailAddress;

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
        // Setting the user starts the first load, and the query reads the user through getUser, so
        // it uses the value just assigned.
        loadItems();
    }

    public void refreshTable() {

    }

    public void loadItems() {
        // The table items and the selection are replaced on the FX thread, while the query runs
        // on a background thread so the mask can render.
        Platform.runLater(() -> {
            masker.setVisible(true);
            new Thread(() -> {
                // Runs off the FX thread, and its result replaces the table's items as a whole
                // rather than merging with them.
                ObservableList<FixedAssets> allAssets = new FixedAssets().getAllAssets(getUser());
                Platform.runLater(() -> {
                    allAssetsTable.setItems(allAssets);
                    masker.setVisible(false);
                    // Selecting the first row lets the edit and delete buttons act without a click
                    // right after each load.
                    allAssetsTable.getSelectionModel().select(0);
                });
            }).start();
        });        
    }

    @Override
    public void initialize(URL url, ResourceBundle rb) {

        // Each PropertyValueFactory name is looked up on FixedAssets by reflection, so "assetName"
        // fills the description column and "bookValueString" gives the book value as text rather
        // than a number.
        assetNo.setCellValueFactory(new PropertyValueFactory("assetNo"));
        assetSerial.setCellValueFactory(new PropertyValueFactory("assetSerial"));
        description.setCellValueFactory(new PropertyValueFactory("assetName"));
        dateAcquired.setCellValueFactory(new PropertyValueFactory("dateAcquired"));
        bookValue.setCellValueFactory(new PropertyValueFactory("bookValueString"));
        location.setCellValueFactory(new PropertyValueFactory("Location"));        
        assignedTo.setCellValueFactory(new PropertyValueFactory("assignedTo"));

        //refresh
        refresh.setOnAction((event) -> {
            loadItems();
        });

        //add new asset
        addAsset.setOnAction((event) -> {
            try {
                FXMLLoader loader = new FXMLLoader();
                AnchorPane itemPane = loader.load(getClass().getResource("/fxml/addAsset.fxml")
                        .openStream());
                addAssetController controller = (addAssetController) loader.getController();
                controller.setUser(getUser());
                Scene scene = new Scene(itemPane);
                final Stage stage = new Stage();
                scene.setOnKeyPressed(new EventHandler<KeyEvent>() {
                    @Override
                    public void handle(KeyEvent keyEvent) {
                        KeyCode key = keyEvent.getCode();
                        // Escape closes the add window and reloads the table. Closing
                        // also fires the hiding handler below, which reloads the table a second
                        // time.
                        if (key == KeyCode.ESCAPE) {
                            stage.close();
                            loadItems();
                        }
                    }
                });
                stage.setScene(scene);
                stage.setResizable(false);
                // Application-modal, so the rest of the app ignores input until this window
                // closes.
                stage.initModality(Modality.APPLICATION_MODAL);
                stage.setTitle("Add Asset");
                // show returns at once, so the hiding handler set on the next line is still in
                // place before the window can close.
                stage.show();
                stage.setOnHiding(new EventHandler<WindowEvent>() {
                    @Override
                    public void handle(WindowEvent windowEvent) {
                        // Deferring the reload with runLater lets the hide event finish before the
                        // table is refreshed.
                        Platform.runLater(new Runnable() {
                            @Override
                            public void run() {
                                loadItems();
                            }
                        });

                    }
                });

            } catch (Exception ex) {
                // A failure to build the add window is only printed, with no alert shown.
                ex.printStackTrace();
            }
        });

        //edit asset on double click
        allAssetsTable.setRowFactory(tv -> {
            TableRow<FixedAssets> row = new TableRow<>();
            row.setOnMouseClicked(mouseEvent -> {
                if (mouseEvent.getClickCount() == 2 && (!row.isEmpty())) {
                    FixedAssets rowData = row.getItem();
                    // Opens the selected item, which the click on this row has made the current
                    // selection.
                    FixedAssets fixedAssets = allAssetsTable.getSelectionModel().getSelectedItem();
                    if (!fixedAssets.equals(null)) {
                        try {
                            editAsset(fixedAssets);
                        } catch (IOException ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            });
            return row;
        });

        //edit asset action
        editAsset.setOnAction((event) -> {
            try {
                // With nothing selected, the NullPointerException caught below ends the action
                // silently, and a selected asset with an empty number is not opened.
                FixedAssets a = allAssetsTable.getSelectionModel().getSelectedItem();
                if (!a.equals(null) && !a.getAssetNo().equals("")) {
                    editAsset(a);
                    // editAsset blocks in showAndWait, so this reload runs after the edit window
                    // has closed, in addition to the reload from its hiding handler.
                    loadItems();
                }

            } catch (NullPointerException npe) {
                //do nothing
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        });

        //delete an asset
        deleteAsset.setOnAction((event) -> {
            try {
                FixedAssets selected = allAssetsTable.getSelectionModel().getSelectedItem();

                String path = System.getProperty("user.dir");
                path = path.replace("\\", "/");
                String fileLocation = path + "/loading.gif";
                File file = new File(fileLocation);
                Image image = new Image(file.toURI().toString());
                ImageView loader = new ImageView(image);
                loader.setFitHeight(30);
                loader.setFitWidth(30);

                // The request body carries just one key, the asset number of the selected row.
                Map<String, Object> params = new LinkedHashMap<>();
                params.put("assetNo", selected.assetNo);

                // The request runs on the FX thread, so the screen waits until the server answers.
                String response = Config.loadDataFromPhp("masterdelete?type=fixedasset", params, getUser());
                Gson gson = new Gson();
                JsonResponses myResponse = gson.fromJson(response, JsonResponses.class);
                // A true status reloads the table to drop the deleted row; otherwise the message
                // sent by the server is shown in the alert.
                if (myResponse.isStatus()) {
                    loadItems();
                } else {//could not delete the asset
                    Alert alert = new Alert(Alert.AlertType.ERROR);
                    alert.setTitle("Could not delete");
                    alert.setHeaderText("The asset could not be deleted");
                    alert.setContentText(myResponse.getMessage());
                    alert.showAndWait();
                }

            } catch (Exception ex) {
                ex.printStackTrace();
                //could not delete the asset
                Alert alert = new Alert(Alert.AlertType.ERROR);
                alert.setTitle("Could not delete");
                alert.setHeaderText("We encountered an error while deleting the asset. Please try again later");
                alert.showAndWait();
            }
        });

    }

    /**
     * Reuses the add-asset form in a modal window; setAsset is called after setUser so the form
     * opens filled with the chosen asset. showAndWait keeps the caller waiting until the window
     * closes.
     */
    private void editAsset(FixedAssets fa) throws IOException {
        try {
            final Stage stage;
            FXMLLoader loader = new FXMLLoader();
            AnchorPane itemPane = loader.load(getClass().getResource("/fxml/addAsset.fxml")
                    .openStream());
            Scene editMember = new Scene(itemPane);
            stage = new Stage();
            editMember.setOnKeyPressed(new EventHandler<KeyEvent>() {
                @Override
                public void handle(KeyEvent t) {
                    KeyCode key = t.getCode();
                    // Escape only closes the window, and the reload then comes from the hiding
                    // handler below.
                    if (key == KeyCode.ESCAPE) {
                        stage.close();
                    }
                }
            });
            stage.setScene(editMember);
            addAssetController controller = (addAssetController) loader.getController();
            controller.setUser(getUser());
            controller.setAsset(fa);
            stage.setTitle("Edit Asset");
            stage.setResizable(false);
            try {
                stage.initModality(Modality.APPLICATION_MODAL);
            } catch (Exception e) {

            }
            // Reloads after any way of closing, whether by Escape, the window's close button or
            // the form itself, deferred with runLater like the add window.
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
        } catch (Exception ex) {
            // Errors while building or showing the edit window are caught here, so the declared
            // IOException is not thrown out of this method by that code.
            ex.printStackTrace();
            Alert alert = new Alert(Alert.AlertType.ERROR);
            alert.setTitle("An error occurred");
            alert.setHeaderText("An error occurred while loading your edit fixed asset screen. Please contact support");
            alert.showAndWait();
        }
    }

}
