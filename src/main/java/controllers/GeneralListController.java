/*
 * Generic list screen that shows rows of type T fetched as JSON and lets callers plug in create,
 * edit, delete, actions and reports. A caller sets the list type, data URL, user, record type and
 * columns, then calls setDataParams, which starts loadItems at once. loadItems parses the response
 * twice: one list backs the table and the other is kept in toSearch for filtering. The search box
 * filters toSearch by matching text against each row's JSON. New, edit and delete hand the
 * selected row's JSON and the record type to Config, and the new and edit stages reload the table
 * when they close.
 */
package controllers;

import classes.Config;
import classes.JsonResponses;
import classes.User;

import com.google.gson.Gson;
import com.jfoenix.controls.JFXButton;

import java.lang.reflect.Type;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.geometry.Orientation;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Separator;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import org.controlsfx.control.MaskerPane;
import org.controlsfx.control.NotificationPane;

/**
 * T is the row type; since it is erased at runtime, Gson parses through listType instead.
 */
public class GeneralListController<T> implements Initializable {

    private User user;

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    private T obj;
    /**
     * Unfiltered rows of the last load; every search runs against this list, so removing
     * characters from the query widens the result again.
     */
    List<T> toSearch = FXCollections.observableArrayList();

    public void setObject(T t) {
        obj = t;
    }

    /**
     * Full generic list type (for example one built with Gson's TypeToken) that lets fromJson
     * produce List<T>.
     */
    private Type listType;

    /**
     * Sent with dataUrl on every load; setting it through setDataParams also triggers a load.
     */
    private Map<String, Object> dataParams;
    private String dataUrl;
    private Modality modality;
    private boolean newRecordResizable;

    /**
     * @return the deleteUrl
     */
    public String getDeleteUrl() {
        return deleteUrl;
    }

    /**
     * @param deleteUrl the deleteUrl to set
     */
    public void setDeleteUrl(String deleteUrl) {
        this.deleteUrl = deleteUrl;
    }

    /**
     * @return the type
     */
    public String getType() {
        return type;
    }

    /**
     * @param type the type to set
     */
    public void setType(String type) {
        this.type = type;
    }

    private String deleteUrl;
    /**
     * Record type key passed to Config for new, edit and delete.
     */
    private String type;

    /**
     * @return the newRecordStage
     */
    public Stage getNewRecordStage() {
        // Builds a fresh stage on each call from the FXML file "/fxml/" + newRecordNode; any
        // failure is printed and null is returned.
        try {
            String myLink = "/fxml/" + getNewRecordNode();
            Node root = (Node) FXMLLoader.load(getClass().getResource(myLink));
            Parent myNode = (Parent) root;
            Scene scene = new Scene(myNode);
            Stage stage = new Stage();

            stage.setScene(scene);

            try {
                stage.setResizable(newRecordResizable);
            } catch (Exception y) {
                stage.setResizable(false);
            }

            // When no modality was set the field is null and the equals call throws, so the catch
            // falls back to APPLICATION_MODAL; a set value is used as is.
            Modality modality = Modality.APPLICATION_MODAL;
            try {
                modality = this.modality;
                if (modality.equals(null)) {
                    modality = Modality.APPLICATION_MODAL;
                }
            } catch (Exception y) {
                modality = Modality.APPLICATION_MODAL;
            }

            try {
                stage.initModality(modality);
            } catch (Exception e) {
            }

            stage.setTitle(getNewRecordTitle());
            // Swapping in an empty 0x0 scene on hiding drops the loaded form's scene graph from
            // the stage.
            stage.setOnHiding(event -> {
                stage.setScene(new Scene(new VBox(), 0, 0));
            });

            return stage;

        } catch (Exception j) {
            j.printStackTrace();
            return null;
        }

    }

    /**
     * @return the newRecordNode
     */
    public String getNewRecordNode() {
        return newRecordNode;
    }

    /**
     * @param newRecordNode the newRecordNode to set
     */
    public void setNewRecordNode(String newRecordNode) {
        this.newRecordNode = newRecordNode;
    }

    /**
     * @return the newRecordWidth
     */
    public double getNewRecordWidth() {
        return newRecordWidth;
    }

    /**
     * @param newRecordWidth the newRecordWidth to set
     */
    public void setNewRecordWidth(double newRecordWidth) {
        this.newRecordWidth = newRecordWidth;
    }

    /**
     * @return the newRecordHeight
     */
    public double getNewRecordHeight() {
        return newRecordHeight;
    }

    /**
     * @param newRecordHeight the newRecordHeight to set
     */
    public void setNewRecordHeight(double newRecordHeight) {
        this.newRecordHeight = newRecordHeight;
    }

    @FXML
    private VBox root;
    @FXML
    private JFXButton newRecord;
    @FXML
    private JFXButton editRecord;
    @FXML
    private JFXButton deleteRecord;
    @FXML
    private NotificationPane notificationPane;
    /**
     * initialize overwrites this with the instance's pane, so it refers to the most recently
     * initialized list screen.
     */
    public static NotificationPane publicNotificationPane = new NotificationPane();
    @FXML
    private StackPane stackPane;

    @FXML
    private JFXButton refresh;
    @FXML
    private HBox searchBox;

    @FXML
    HBox reportsHbox;
    @FXML
    HBox actionsTab;

    @FXML
    private TextField searchBar;
    @FXML
    private JFXButton clearFilter;

    /**
     * @return the newRecordTitle
     */
    public String getNewRecordTitle() {
        return newRecordTitle;
    }

    /**
     * @param newRecordTitle the newRecordTitle to set
     */
    public void setNewRecordTitle(String newRecordTitle) {
        this.newRecordTitle = newRecordTitle;
    }

    @FXML
    private TableView<T> allEntriesTable;
    @FXML
    private MaskerPane masker;

    private Stage newRecordStage;
    private String newRecordNode;
    private double newRecordWidth;
    private double newRecordHeight;
    private String newRecordTitle;

    @Override
    public void initialize(URL location, ResourceBundle resources) {

        notificationPane.setContent(stackPane);
        notificationPane.showFromTopProperty();
        notificationPane.setCloseButtonVisible(true);
        notificationPane.getStyleClass().add("dark");

        // Exposes this pane through the static field so other code can post messages to it.
        publicNotificationPane = notificationPane;

        refresh.setOnAction(event -> {
            loadItems();
        });

        // Clearing the text fires the search listener with "", which keeps every row; loadItems
        // then refreshes from the server.
        clearFilter.setOnAction(event -> {
            searchBar.setText("");
            loadItems();
        });

        // Filters by substring on the row's lowercase Gson JSON, so field names match too.
        // Example: query "Lobby" becomes "lobby" and keeps a row serialized as {"floorName":"Main
        // Lobby"}, but query "floor" keeps every row that has a floorName field.
        searchBar.textProperty().addListener((observable, oldValue, newValue) -> {
            ObservableList<T> afterSearch = FXCollections.observableArrayList();

            String searchString = newValue.toLowerCase();

            for (int b = 0; b < toSearch.size(); b++) {
                try {
                    Gson g = new Gson();
                    String current = g.toJson(toSearch.get(b));
                    current = current.toLowerCase();
                    if (current.contains(searchString)) {
                        afterSearch.add(toSearch.get(b));
                    }
                } catch (Exception e) {
                }
            }

            // Table items are never the toSearch list (loadItems parses them separately), so
            // clearing them here leaves the search source intact.
            allEntriesTable.getItems().removeAll(allEntriesTable.getItems());
            allEntriesTable.setItems(afterSearch);
        });

        deleteRecord.setOnAction(event -> {
            //delete the record
            try {
                Gson g = new Gson();
                T voucher = allEntriesTable.getSelectionModel().getSelectedItem();

                String theObject = g.toJson(voucher);
                String theType = getType();
                // The selected row is sent as JSON together with the type; the table reloads only
                // when the response status is true.
                JsonResponses myResponse = new Config().deleteRecord(theObject, theType, getUser());
                if (myResponse.isStatus()) {
                    loadItems();
                }

                // The message is shown when it is non-empty; a null message throws
                // NullPointerException, which the first catch ignores silently.
                if (!myResponse.getMessage().equals("") || myResponse.getMessage().equals(null)) {
                    notificationPane.setText(myResponse.getMessage());
                    notificationPane.setGraphic(myResponse.getIconFromStatus());
                    notificationPane.show();
                }
            } catch (NullPointerException e1) {
            } catch (Exception t) {
                notificationPane.setText("We encountered an error while deleting the entry. Please try again later");
                notificationPane.setGraphic(Config.getBanIcon());
                notificationPane.show();
            }
        });

        newRecord.setOnAction(event -> {
            try {
                Stage stage = new Stage();

                // Reloading is deferred with runLater until the hiding event has finished, so
                // closing the new-record window refreshes the list.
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

                Gson g = new Gson();
                String theType = getType();
                // Config receives the prepared stage, the record type and the user and fills the
                // stage itself.
                new Config().newRecord(theType, stage, getUser());

            } catch (Exception y) {
                notificationPane.setText("We experienced an error while loading your new record screen. Please try again");
                notificationPane.setGraphic(Config.getBanIcon());
                notificationPane.show();
            }
        });

        allEntriesTable.setRowFactory(tv -> {
            TableRow<T> row = new TableRow<>();
            row.setOnMouseClicked(event -> {
                // A double click on a non-empty row edits the selected item; the click has already
                // selected that row.
                if (event.getClickCount() == 2 && (!row.isEmpty())) {
                    T rowData = row.getItem();
                    //edit this item
                    T voucher = allEntriesTable.getSelectionModel().getSelectedItem();

                    if (!voucher.equals(null)) {
                        editRecord(voucher);
                    }
                }
            });
            return row;
        });

        editRecord.setOnAction(event -> {
            //edit the record
            try {
                // With no selection xm is null, the equals call throws NullPointerException, and
                // the catch makes the button do nothing.
                T xm = allEntriesTable.getSelectionModel().getSelectedItem();
                if (!xm.equals(null)) {
                    editRecord(xm);
                }
            } catch (NullPointerException e) {
            }
        });

    }

    /**
     * Serializes the row to JSON and lets Config open it in a stage whose closing reloads the
     * table, as the new-record flow does.
     */
    public void editRecord(T voucher) {
        Stage stage = new Stage();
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
        Gson g = new Gson();
        String theObject = g.toJson(voucher);
        String theType = getType();
        new Config().editRecord(theObject, theType, stage, getUser());
    }

    public Type getListType() {
        return listType;
    }

    public void setListType(Type listType) {
        this.listType = listType;
    }

    public void loadItems() {
        // The request runs on a background thread, so this may be called from any thread, and
        // the masker and table changes happen on the FX application thread.
        Platform.runLater(() -> {
            masker.setVisible(true);
            Thread loader = new Thread(() -> {
                try {

                    String response = new Config().loadDataFromPhp(getDataUrl(), getDataParams(), getUser());

                    // A null or empty response makes setItems throw a NullPointerException, which
                    // is ignored. The table keeps its old items and no message appears.
                    List<T> yourClassList = new Gson().fromJson(response, getListType());
                    // Parsed a second time so the search list is a separate object from the rows
                    // handed to the table.
                    List<T> searchList = new Gson().fromJson(response, getListType());
                    Platform.runLater(() -> {
                        try {
                            allEntriesTable.setItems(FXCollections.observableArrayList(yourClassList));
                            //save search all
                            toSearch = searchList;
                        } catch (NullPointerException e) {
                        }
                        masker.setVisible(false);
                    });
                } catch (NullPointerException e) {
                    Platform.runLater(() -> masker.setVisible(false));
                } catch (Exception t) {
                    t.printStackTrace();
                    Platform.runLater(() -> {
                        notificationPane.setText("We encountered an error while loading your data. Please refresh");
                        notificationPane.setGraphic(Config.getBanIcon());
                        notificationPane.show();
                        masker.setVisible(false);
                    });
                }
            });
            loader.setDaemon(true);
            loader.start();
        });
    }

    /**
     * width is a fraction of the table width kept through a binding: 0.25 on an 800-pixel table
     * gives 200 and follows later resizes. propertyText names the row property read by
     * PropertyValueFactory, as "floorNo" does in the floor screen.
     */
    public void addTableColumn(String columnText, String propertyText, double width) {
        TableColumn myColumn = new TableColumn();
        myColumn.setText(columnText);
        myColumn.setCellValueFactory(new PropertyValueFactory(propertyText));

        myColumn.prefWidthProperty().bind(allEntriesTable.widthProperty().multiply(width));
        allEntriesTable.getColumns().add(myColumn);
    }

    public void setSearchPromptText(String text) {
        searchBar.setPromptText(text);
    }

    /**
     * @return the dataParams
     */
    public Map<String, Object> getDataParams() {
        return dataParams;
    }

    /**
     * @param dataParams the dataParams to set
     */
    public void setDataParams(Map<String, Object> dataParams) {
        this.dataParams = dataParams;

        // Loads at once, so dataUrl, listType and user must be set before this call.
        loadItems();
    }

    /**
     * @return the dataUrl
     */
    public String getDataUrl() {
        return dataUrl;
    }

    /**
     * @param dataUrl the dataUrl to set
     */
    public void setDataUrl(String dataUrl) {
        this.dataUrl = dataUrl;
    }

    public void setNewRecordText(String text) {
        newRecord.setText(text);
    }

    public void setDeleteRecordText(String text) {
        deleteRecord.setText(text);
    }

    public void setEditRecordText(String text) {
        editRecord.setText(text);
    }

    public void setRefreshRecordText(String text) {
        refresh.setText(text);
    }

    /**
     * Inverts the flag because JavaFX exposes disable, not enable.
     */
    public void setNewRecordEnabled(boolean enabled) {
        newRecord.setDisable(!enabled);
    }

    public void setDeleteRecordEnabled(boolean enabled) {
        deleteRecord.setDisable(!enabled);
    }

    public void setEditRecordEnabled(boolean enabled) {
        editRecord.setDisable(!enabled);
    }

    public void setRefreshRecordEnabled(boolean enabled) {
        refresh.setDisable(!enabled);
    }

    public void setModality(Modality modality) {
        this.modality = modality;
    }

    public void setNewRecordResizable(boolean resizable) {
        newRecordResizable = resizable;
    }

    /**
     * Appends the button and then a separator to the actions bar. The click sends the selected
     * row's JSON to Config with the action name, and closing that stage does not reload the table.
     */
    public void addRecordActionButton(JFXButton button, String action) {
        Separator sep = new Separator();
        sep.setOrientation(Orientation.VERTICAL);

        button.setOnAction(event -> {
            try {
                Stage stage = new Stage();

                stage.setOnHiding(new EventHandler<WindowEvent>() {
                    @Override
                    public void handle(WindowEvent event) {
                        Platform.runLater(new Runnable() {
                            @Override
                            public void run() {
                            }
                        });
                    }
                });

                Gson g = new Gson();
                T xm = allEntriesTable.getSelectionModel().getSelectedItem();
                if (!xm.equals(null)) {
                    String json = g.toJson(xm);
                    new Config().performRecordAction(action, stage, json, getUser());
                }

            } catch (Exception e1) {
            }
        });

        actionsTab.getChildren().add(button);
        actionsTab.getChildren().add(sep);

    }

    public void addRecordReport(JFXButton button, String reportName, String reportURl, Map<String, Object> reportVariables) {
        Separator sep = new Separator();
        sep.setOrientation(Orientation.VERTICAL);
        // The separator goes in before the button only when buttons already exist, so separators
        // fall between buttons and never lead.
        if (reportsHbox.getChildren().size() > 0) {
            reportsHbox.getChildren().add(sep);
        }
        reportsHbox.getChildren().add(button);

        button.setOnAction(event -> {
            try {
                Gson g = new Gson();
                T xm = allEntriesTable.getSelectionModel().getSelectedItem();
                // With no selection the equals call throws and the catch ignores the click, so no
                // report opens.
                if (!xm.equals(null)) {
                    String json = g.toJson(xm);
                    new Config().getReportWithJson(reportName, json, reportURl, reportVariables);
                }
            } catch (Exception e1) {
            }
        });

    }

    /**
     * Same layout rule as addRecordReport; the click passes the selected row's JSON, the report
     * type and the user to Config.generateReport.
     */
    public void addRecordButton(JFXButton button, String reportType) {
        Separator sep = new Separator();
        sep.setOrientation(Orientation.VERTICAL);
        if (reportsHbox.getChildren().size() > 0) {
            reportsHbox.getChildren().add(sep);
        }

        reportsHbox.getChildren().add(button);

        button.setOnAction(event -> {
            try {
                Gson g = new Gson();
                T xm = allEntriesTable.getSelectionModel().getSelectedItem();
                if (!xm.equals(null)) {
                    String json = g.toJson(xm);
                    new Config().generateReport(reportType, json, getUser());
                }
            } catch (Exception e1) {
            }
        });

    }

    /**
     * Same layout as the other report buttons, but the report needs no selected row: only the
     * report type and the user are passed.
     */
    public void addNonRecordButton(JFXButton button, String reportType) {
        Separator sep = new Separator();
        sep.setOrientation(Orientation.VERTICAL);
        if (reportsHbox.getChildren().size() > 0) {
            reportsHbox.getChildren().add(sep);
        }

        reportsHbox.getChildren().add(button);

        button.setOnAction(event -> {
            try {
                new Config().generateReport(reportType, getUser());
            } catch (Exception e1) {
            }
        });

    }

}
