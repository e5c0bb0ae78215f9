/*
 * Manages posting groups for one category, each pairing a code and name with a G/L account, in a
 * table with in-memory search and with create, edit and delete actions sent to the server.
 * setCategory drives the first load and picks the count column header, and getPostingGroups is the
 * reload path after refresh, clear-filter and each successful change. The create and edit dialogs
 * do their server work inside an event filter on the confirm button, consuming the event on
 * failure so the dialog stays open. Server replies are parsed with Gson into JsonResponses and
 * shown in the notification pane.
 */
package controllers;

import classes.Account;
import classes.Config;
import classes.JsonResponses;
import classes.PostingGroup;
import classes.User;

import com.google.gson.Gson;
import com.jfoenix.controls.JFXButton;

import de.jensd.fx.glyphs.fontawesome.FontAwesomeIcon;
import de.jensd.fx.glyphs.fontawesome.FontAwesomeIconView;

import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.StackPane;
import javafx.util.Pair;

import org.controlsfx.control.MaskerPane;
import org.controlsfx.control.NotificationPane;

/**
 * FXML Controller class
 *
 */
public class PostingGroupsController implements Initializable {

    /**
     * Sent with every server request and account lookup made here.
     */
    private User user;

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    /**
     * Category code sent with each fetch, create and update; 1 labels the count column for
     * customers and 2 for vendors.
     */
    private int category;

    public int getCategory() {
        return category;
    }

    /**
     * Loads the groups as a side effect and writes to the count column, so it has to be called
     * after FXML injection; any value other than 1 or 2 keeps the header the FXML gave that
     * column.
     */
    public void setCategory(int category) {
        this.category = category;

        getPostingGroups();

        if (category == 1) {
            count.setText("No. of Customers");
        } else if (category == 2) {
            count.setText("No. of Vendors");
        }
    }

    /**
     * Filter source, replaced by getPostingGroups with its own list, apart from the table's items.
     */
    ObservableList<PostingGroup> toSearch = FXCollections.observableArrayList();

    @FXML
    private StackPane holder;
    @FXML
    private JFXButton addPostingGroup;
    @FXML
    private JFXButton editPostingGroup;
    @FXML
    private JFXButton deletePostingGroup;
    @FXML
    private JFXButton refresh;

    @FXML
    private MaskerPane masker;

    @FXML
    private TableView<PostingGroup> allPostingGroups;
    @FXML
    private TableColumn code;
    @FXML
    private TableColumn name;
    @FXML
    private TableColumn glAccount;
    @FXML
    private TableColumn count;
    @FXML
    private TextField search;
    @FXML
    private JFXButton clearFilter;

    @FXML
    private NotificationPane notificationPane;

    /**
     * Initializes the controller class.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {

        // The holder pane becomes the notification pane's content, so server messages appear over
        // the table with a close button.
        notificationPane.setContent(holder);
        notificationPane.showFromTopProperty();
        notificationPane.getStyleClass().add(NotificationPane.STYLE_CLASS_DARK);
        notificationPane.setCloseButtonVisible(true);

        // The account column holds the Account object itself, so the cell text is that object's
        // string form.
        code.setCellValueFactory(new PropertyValueFactory("code"));
        name.setCellValueFactory(new PropertyValueFactory("name"));
        glAccount.setCellValueFactory(new PropertyValueFactory("account"));
        count.setCellValueFactory(new PropertyValueFactory("count"));

        refresh.setOnAction((ActionEvent event) -> {
            getPostingGroups();
        });

        // The create dialog produces no result value; all its work happens in the event filter on
        // the Create button.
        addPostingGroup.setOnAction((ActionEvent event) -> {

            Dialog<Pair<String, String>> dialog = new Dialog<>();
            dialog.setTitle("Posting Group");
            dialog.setHeaderText("Create a New Posting Group");

            FontAwesomeIconView icon = new FontAwesomeIconView(FontAwesomeIcon.PLUS);
            icon.setStyle("-fx-fill:  #4CAF50;");
            icon.setSize("40.0");

            dialog.setGraphic(icon);

            ButtonType loginButtonType = new ButtonType("Create", ButtonBar.ButtonData.OK_DONE);
            dialog.getDialogPane().getButtonTypes().addAll(loginButtonType, ButtonType.CANCEL);

            GridPane grid = new GridPane();
            grid.setHgap(10);
            grid.setVgap(10);
            grid.setPadding(new Insets(20, 150, 10, 10));

            TextField groupName = new TextField();
            groupName.setPromptText("Posting Group Name");

            ComboBox<Account> cGlAccount = new ComboBox<>();
            cGlAccount.setPromptText("G/L Account");
            cGlAccount.setItems(Account.getAccounts(getUser()));

            grid.add(new Label("Posting Group Name:"), 0, 0);
            grid.add(groupName, 1, 0);

            grid.add(new Label("G/L Account:"), 0, 1);
            grid.add(cGlAccount, 1, 1);

            Node loginButton = dialog.getDialogPane().lookupButton(loginButtonType);
            // Create starts disabled and is enabled only while the trimmed name is non-empty, so a
            // name of only spaces keeps it disabled.
            loginButton.setDisable(true);

            // Do some validation (using the Java 8 lambda syntax).
            groupName.textProperty().addListener((observable, oldValue, newValue) -> {
                loginButton.setDisable(newValue.trim().isEmpty());
            });

            dialog.getDialogPane().setContent(grid);

            // Request focus on the group name field by default.
            Platform.runLater(() -> groupName.requestFocus());

            // Returning null for every button leaves the dialog result empty; the new group shows
            // up only through the reload.
            dialog.setResultConverter(dialogButton -> {
                return null;
            });

            // The filter consumes the event when no account is selected or the request fails, so
            // the dialog stays open; after a successful create it closes.
            EventHandler<ActionEvent> filter = eh -> {

                // With no account chosen, getValue returns null and getAccountNumber throws; that
                // is reported and no request is sent.
                String tGroupName = groupName.getText().trim();
                String tAccountNumber = "";

                boolean error = false;

                try {
                    tAccountNumber = cGlAccount.getValue().getAccountNumber();
                } catch (Exception e) {
                    notificationPane.setText("Please select the G/L Account");
                    notificationPane.setGraphic(Config.getTimesIcon());
                    notificationPane.show();
                    error = true;
                }

                if (!error) {
                    try {

                        // LinkedHashMap keeps the parameters in insertion order: category, name,
                        // glAccount.
                        Map<String, Object> params = new LinkedHashMap<>();
                        params.put("category", getCategory());
                        params.put("name", tGroupName);
                        params.put("glAccount", tAccountNumber);

                        String response = Config.loadDataFromPhp("mastercreate?type=postinggroup", params, getUser());

                        Gson g = new Gson();
                        JsonResponses jr = g.fromJson(response, JsonResponses.class);

                        // A reply with status false also counts as an error, so the dialog stays
                        // open after the server message is shown.
                        if (jr.isStatus()) {
                            getPostingGroups();
                        } else {
                            error = true;
                        }

                        notificationPane.setText(jr.getMessage());
                        notificationPane.setGraphic(jr.getIconFromStatus());
                        notificationPane.show();

                    } catch (Exception e) {

                        // Request or parsing failures end here with a generic message and keep the
                        // dialog open.
                        notificationPane.setText("We encountered an error while adding the posting group. Please try again later");
                        notificationPane.setGraphic(Config.getBanIcon());
                        notificationPane.show();
                        error = true;
                    }
                }

                if (error) {
                    eh.consume();
                }

            };

            // A filter runs before the button's own action handling, so consuming the event stops
            // the dialog from closing.
            loginButton.addEventFilter(
                    ActionEvent.ACTION,
                    filter
            );

            dialog.showAndWait();
        });

        deletePostingGroup.setOnAction((ActionEvent event) -> {
            try {
                // With nothing selected pg is null and getCode throws; the outer catch then ends
                // the handler without a message, while the inner catch reports request failures.
                PostingGroup pg = allPostingGroups.getSelectionModel().getSelectedItem();
                int code = pg.getCode();

                try {

                    Map<String, Object> params = new LinkedHashMap<>();
                    params.put("code", code);

                    String response = Config.loadDataFromPhp("masterdelete?type=postinggroup", params, getUser());

                    Gson g = new Gson();
                    JsonResponses jr = g.fromJson(response, JsonResponses.class);

                    notificationPane.setText(jr.getMessage());
                    notificationPane.setGraphic(jr.getIconFromStatus());
                    notificationPane.show();

                    // The table reloads only after a successful delete; the message is shown first
                    // either way.
                    if (jr.isStatus()) {
                        getPostingGroups();
                    }

                } catch (Exception ex) {

                    notificationPane.setText("We encountered an error while deleting the posting group. Please try again later.");
                    notificationPane.setGraphic(Config.getBanIcon());
                    notificationPane.show();
                }

            } catch (Exception e) {
            }
        });

        editPostingGroup.setOnAction((ActionEvent event) -> {

            try {
                PostingGroup pg = allPostingGroups.getSelectionModel().getSelectedItem();
                // getCode throws when nothing is selected, so editPostingGroup is reached only
                // with a selection.
                int code = pg.getCode();

                editPostingGroup(pg);
            } catch (Exception e) {

            }

        });

        // Filters toSearch on each keystroke without a server call; the typed text is lowercased
        // but not trimmed and matched as a substring of the code, the lowercased name or the
        // lowercased account name, so "12" matches code 112, and an empty box matches every group.
        search.textProperty().addListener((observable, oldValue, newValue) -> {
            ObservableList<PostingGroup> afterSearch = FXCollections.observableArrayList();

            for (int i = 0; i < toSearch.size(); i++) {
                PostingGroup current = toSearch.get(i);

                String tCode = current.getCode() + "";

                if (tCode.contains(newValue.toLowerCase()) || current.getName().toLowerCase().contains(newValue.toLowerCase()) || current.getAccount().getAccountName().toLowerCase().contains(newValue.toLowerCase())) {
                    afterSearch.add(current);
                }

            }

            // Empties the table's current list, never toSearch, before the filtered list takes its
            // place.
            allPostingGroups.getItems().removeAll(allPostingGroups.getItems());
            allPostingGroups.setItems(afterSearch);
        });

        clearFilter.setOnAction((ActionEvent event) -> {
            search.setText("");
            getPostingGroups();
        });

    }

    public void getPostingGroups() {

        // Queued on the FX thread; fetches twice so the table and toSearch never share a list, and
        // reads category and user when the task runs.
        Platform.runLater(() -> {
            masker.setVisible(true);

            allPostingGroups.setItems(new PostingGroup().getAllPostingGroups(getCategory(), getUser()));
            toSearch = new PostingGroup().getAllPostingGroups(getCategory(), getUser());

            masker.setVisible(false);
        });

    }

    /**
     * Same form as the create dialog, prefilled from pg; saving posts to the same mastercreate
     * endpoint as create, with pg's code added as a fourth parameter.
     */
    public void editPostingGroup(PostingGroup pg) {

        Dialog<Pair<String, String>> dialog = new Dialog<>();
        dialog.setTitle("Posting Group");
        dialog.setHeaderText("Edit Posting Group");

        FontAwesomeIconView icon = new FontAwesomeIconView(FontAwesomeIcon.EDIT);
        icon.setStyle("-fx-fill:  #4CAF50;");
        icon.setSize("40.0");

        dialog.setGraphic(icon);

        ButtonType loginButtonType = new ButtonType("Edit", ButtonBar.ButtonData.OK_DONE);
        dialog.getDialogPane().getButtonTypes().addAll(loginButtonType, ButtonType.CANCEL);

        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(10);
        grid.setPadding(new Insets(20, 150, 10, 10));

        TextField groupName = new TextField();
        groupName.setPromptText("Posting Group Name");
        groupName.setText(pg.getName());

        ComboBox<Account> cGlAccount = new ComboBox<>();
        cGlAccount.setPromptText("G/L Account");
        cGlAccount.setItems(Account.getAccounts(getUser()));
        // Preselecting pg's account lets a save without changes pass the filter, which needs a
        // non-null account.
        cGlAccount.setValue(pg.getAccount());

        grid.add(new Label("Posting Group Name:"), 0, 0);
        grid.add(groupName, 1, 0);

        grid.add(new Label("G/L Account:"), 0, 1);
        grid.add(cGlAccount, 1, 1);

        Node loginButton = dialog.getDialogPane().lookupButton(loginButtonType);
        // Unlike create, the button's initial state follows the prefilled name, so an existing
        // name enables it at once.
        loginButton.setDisable(groupName.getText().trim().isEmpty());

        // Do some validation (using the Java 8 lambda syntax).
        groupName.textProperty().addListener((observable, oldValue, newValue) -> {
            loginButton.setDisable(newValue.trim().isEmpty());
        });

        dialog.getDialogPane().setContent(grid);

        // Request focus on the group name field by default.
        Platform.runLater(() -> groupName.requestFocus());

        dialog.setResultConverter(dialogButton -> {
            return null;
        });

        // As in the create dialog, the event is consumed when no account is selected or the
        // update fails, so the dialog stays open.
        EventHandler<ActionEvent> filter = eh -> {

            String tGroupName = groupName.getText().trim();
            String tAccountNumber = "";

            boolean error = false;

            try {
                tAccountNumber = cGlAccount.getValue().getAccountNumber();
            } catch (Exception e) {
                notificationPane.setText("Please select the G/L Account");
                notificationPane.setGraphic(Config.getTimesIcon());
                notificationPane.show();
                error = true;
            }

            if (!error) {
                try {

                    Map<String, Object> params = new LinkedHashMap<>();
                    params.put("category", getCategory());
                    params.put("name", tGroupName);
                    params.put("glAccount", tAccountNumber);
                    // The code is the only parameter that differs from a create request.
                    params.put("code", pg.getCode());

                    String response = Config.loadDataFromPhp("mastercreate?type=postinggroup", params, getUser());

                    Gson g = new Gson();
                    JsonResponses jr = g.fromJson(response, JsonResponses.class);

                    if (jr.isStatus()) {
                        getPostingGroups();
                    } else {
                        error = true;
                    }

                    notificationPane.setText(jr.getMessage());
                    notificationPane.setGraphic(jr.getIconFromStatus());
                    notificationPane.show();

                } catch (Exception e) {

                    // Failures print a stack trace, show a generic message and keep the edit
                    // dialog open.
                    notificationPane.setText("We encountered an error while adding the posting group. Please try again later");
                    notificationPane.setGraphic(Config.getBanIcon());
                    notificationPane.show();

                    e.printStackTrace();
                    error = true;
                }
            }

            if (error) {
                eh.consume();
            }

        };

        loginButton.addEventFilter(
                ActionEvent.ACTION,
                filter
        );

        // Blocks until the filter lets an Edit click through or the user cancels.
        dialog.showAndWait();
    }

}
