/*
 * Controller for a user-management screen that lists every user in a table and lets the acting
 * user add, edit, activate or block accounts. initialize wires the table columns, buttons and
 * search box, and loadUsers fetches the list on a background thread before putting it back into
 * the table. Add and edit open modal dialogs, and closing either one triggers a reload. The table
 * and the search filter read from separate lists, so filtering never changes the data it searches.
 * Server replies to activate and block are shown in a notification pane over the table.
 */
package controllers;

import classes.Config;
import classes.JsonResponses;
import classes.User;

import com.jfoenix.controls.JFXButton;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.collections.FXCollections;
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
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import org.controlsfx.control.MaskerPane;
import org.controlsfx.control.NotificationPane;

public class AllUsersController implements Initializable {
    /**
     * Acting user: handed to the add and edit dialogs and sent with every fetch, activate and
     * block call, so it should be set before any of these run.
     */
    private User user;
    /**
     * Unfiltered copy of the last load that the search filter scans; each completed load replaces
     * it.
     */
    ObservableList<User> toSearch = FXCollections.observableArrayList();

    @FXML
    private VBox root;
    @FXML
    private JFXButton addUser;
    @FXML
    private JFXButton editUser;
    @FXML
    private JFXButton blockUser;
    @FXML
    private JFXButton activateUser;
    @FXML
    private JFXButton refresh;
    @FXML
    private TextField search;
    @FXML
    private JFXButton clearFilter;
    @FXML
    StackPane stackPane;
    @FXML
    NotificationPane notificationPane;
    @FXML
    private TableView<User> allUsers;
    @FXML
    private TableColumn userName;
    @FXML
    private TableColumn fullName;
    @FXML
    private TableColumn email;
    @FXML
    private TableColumn phone;
    @FXML
    private TableColumn lastLogin;
    @FXML
    private TableColumn status;

    @FXML
    private MaskerPane maskerPane;

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // getUser() is read inside the queued runLater task, not here, so a setUser made on the FX
        // thread right after the view is loaded is still seen by this first fetch.
        loadUsers();
        refresh.setOnAction(e -> {
            loadUsers();
        });
        // Wraps the table area so that replies to activate and block appear as a banner over it.
        notificationPane.setContent(stackPane);
        notificationPane.showFromTopProperty();
        notificationPane.getStyleClass().add("dark");
        notificationPane.setCloseButtonVisible(true);
        addUser.setOnAction(e -> {
            try {
                FXMLLoader loader = new FXMLLoader();
                // The dialog's controller exists only after load, so setUser must follow this
                // call.
                VBox itemPane = loader.load(getClass().getResource("/fxml/adduser.fxml").openStream());
                AddUserController controller = loader.getController();
                controller.setUser(getUser());
                Scene scene = new Scene(itemPane);
                final Stage stage = new Stage();
                // Escape closes the dialog, which fires the hiding handler below and reloads the
                // list.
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
                stage.setTitle("Add User");
                // show() does not block, so this method returns while the dialog is open; the
                // reload happens through setOnHiding instead.
                stage.show();
                stage.setOnHiding(new EventHandler<WindowEvent>() {
                    @Override
                    public void handle(WindowEvent event) {
                        Platform.runLater(new Runnable() {
                            @Override
                            public void run() {
                                // Reloads the list so a newly added user appears.
                                loadUsers();
                            }
                        });
                    }
                });
            } catch (Exception j) {
                j.printStackTrace();
            }
        });
        // Each factory looks up a property or getter of that name on User; the lastLogin column
        // reads the "lastSeen" property.
        userName.setCellValueFactory(new PropertyValueFactory<User, String>("userName"));
        fullName.setCellValueFactory(new PropertyValueFactory<User, String>("fullName"));
        email.setCellValueFactory(new PropertyValueFactory<User, String>("email"));
        phone.setCellValueFactory(new PropertyValueFactory<User, String>("phone"));
        lastLogin.setCellValueFactory(new PropertyValueFactory<User, String>("lastSeen"));
        status.setCellValueFactory(new PropertyValueFactory<User, String>("status"));
        allUsers.setRowFactory(tv -> {
            TableRow<User> row = new TableRow<>();
            row.setOnMouseClicked(event -> {
                // A double-click on an empty filler row is ignored, and the first click of a
                // double-click has already selected this row, so the selected item is the clicked
                // user.
                if (event.getClickCount() == 2 && (!row.isEmpty())) {
                    User rowData = row.getItem();
                    User user = allUsers.getSelectionModel().getSelectedItem();
                    if (!user.equals(null)) {
                        editUser(user);
                    }
                }
            });
            return row;
        });
        editUser.setOnAction(e -> {
            try {
                User xm = allUsers.getSelectionModel().getSelectedItem();
                // An empty user name is treated like no selection; with nothing selected, xm is
                // null and the resulting NullPointerException is swallowed, so the button does
                // nothing.
                if (!xm.equals(null) && !xm.getUserName().equals("")) {
                    editUser(xm);
                }
            } catch (NullPointerException ex) {

            }
        });
//        filtering
        search.textProperty().addListener((observable, oldValue, newValue) -> {
            // Clearing the box reloads from the server instead of restoring toSearch, so the table
            // shows fresh data.
            if (newValue.equals("")) {
                try {
                    loadUsers();
                } catch (Exception toIgnore) {
                }
            } else {
                String tUserName, tFullName, tEmail, tStatus, searchString;
                ObservableList<User> afterSearch = FXCollections.observableArrayList();
                searchString = search.getText().trim().toLowerCase();
                for (User current : toSearch) {
                    tUserName = current.getUserName().trim().toLowerCase();
                    tFullName = current.getFullName().trim().toLowerCase();
                    tEmail = current.getEmail().trim().toLowerCase();
                    tStatus = current.getStatus().trim().toLowerCase();
                    if (tUserName.contains(searchString) || tFullName.contains(searchString)
                            || tEmail.contains(searchString) || tStatus.contains(searchString)) {
                        afterSearch.add(current);
                    }
                }
                // The list being cleared is the one currently shown, which is never toSearch
                // because loadUsers fetches the two lists separately.
                allUsers.getItems().clear();
                allUsers.setItems(afterSearch);
            }
        });
        clearFilter.setOnAction(e -> {
            // Setting the text to empty also fires the search listener, which reloads on its own.
            search.setText("");
            loadUsers();
        });
        activateUser.setOnAction(e -> {
            try {
                User selectedUser = allUsers.getSelectionModel().getSelectedItem();
                // throws NullPointerException when nothing is selected
                selectedUser.getUserName();
                JsonResponses jr = new User().activateUser(selectedUser, getUser());
                notificationPane.setText(jr.getMessage());
                notificationPane.setGraphic(jr.getIconFromStatus());
                notificationPane.show();
                // Reloads only when the server reports success, so the status column reflects the
                // change.
                if (jr.isStatus()) {
                    loadUsers();
                }
            } catch (NullPointerException toIgnore) {
            } catch (Exception t) {
                // Any other failure, such as a failed server call, shows a generic message with
                // the ban icon instead of the server's reply.
                notificationPane.setText("We experienced an error while processing your request. Please try again");
                notificationPane.setGraphic(Config.getBanIcon());
                notificationPane.show();
            }
        });
        blockUser.setOnAction(e -> {
            try {
                User selectedUser = allUsers.getSelectionModel().getSelectedItem();
                // throws NullPointerException when nothing is selected
                selectedUser.getUserName();
                JsonResponses jr = new User().blockUser(selectedUser, getUser());
                notificationPane.setText(jr.getMessage());
                notificationPane.setGraphic(jr.getIconFromStatus());
                notificationPane.show();
                if (jr.isStatus()) {
                    loadUsers();
                }
            } catch (NullPointerException toIgnore) {
            } catch (Exception t) {
                notificationPane.setText("We experienced an error while processing your request. Please try again");
                notificationPane.setGraphic(Config.getBanIcon());
                notificationPane.show();
            }
        });
    }

    public void loadUsers() {
                        // Runs on the FX thread so the masker and the acting user are touched
                        // there; the slow fetches happen on a new thread.
                        Platform.runLater(() -> {
                            maskerPane.setVisible(true);
                            User acting = getUser();
                            new Thread(() -> {
                                ObservableList<User> loaded = new User().getAllUsers(acting);
                                // A second, independent fetch, so that clearing the table's items
                                // during a search never empties the list being searched.
                                ObservableList<User> forSearch = new User().getAllUsers(acting);
                                // Results are applied back on the FX thread, because table items
                                // must not change from the worker thread.
                                Platform.runLater(() -> {
                                    allUsers.setItems(loaded);
                                    toSearch = forSearch;
                                    maskerPane.setVisible(false);
                                });
                            }).start();
                        });
    }

    public void editUser(User user) {
        try {
            FXMLLoader loader = new FXMLLoader();
            VBox itemPane = loader.load(getClass().getResource("/fxml/edituser.fxml").openStream());
            // Fixed 458x275 window; the dialog is also made non-resizable below.
            Scene editMember = new Scene(itemPane, 458, 275);
            final Stage stage = new Stage();
            editMember.setOnKeyPressed(new EventHandler<KeyEvent>() {
                @Override
                public void handle(KeyEvent t) {
                    KeyCode key = t.getCode();
                    if (key == KeyCode.ESCAPE) {
                        stage.close();
                    }

                }
            });
            stage.setScene(editMember);
            EditUserController controller = loader.getController();
            // The edit controller gets both the acting user and the user to edit; unlike the add
            // dialog, these are set after the scene is built but before it is shown.
            controller.setUser(getUser());
            controller.setToEdit(user);
            stage.setTitle("Edit User");
            stage.setResizable(false);
            try {
                // Modality must be set before the stage is first shown; any exception here is
                // ignored and the dialog opens without modality.
                stage.initModality(Modality.APPLICATION_MODAL);
            } catch (Exception t) {
            }

            stage.setOnHiding(new EventHandler<WindowEvent>() {
                @Override
                public void handle(WindowEvent event) {
                    Platform.runLater(new Runnable() {
                        @Override
                        public void run() {
                            // Reloads after the dialog closes so the edits show in the table.
                            loadUsers();
                        }
                    });
                }
            });

            // Blocks until the dialog closes, unlike the add dialog, which uses show().
            stage.showAndWait();
        } catch (Exception p) {
            p.printStackTrace();
            // Any failure to load or open the dialog is reported both to the console and to the
            // user in an error alert.
            Alert alert = new Alert(Alert.AlertType.ERROR);
            alert.setTitle("An error occurred");
            alert.setHeaderText("An error occurred while loading your edit user screen. Please contact support");
            alert.showAndWait();
        }
    }
}
