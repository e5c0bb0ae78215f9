/*
 * Shows a table of members waiting to be imported and, when the import button is pressed, asks the
 * server to run the member import on a background thread. The owner calls setUser and
 * setDataSource after the FXML is loaded, and initialize has already wired the columns and the
 * button by then. The click handler puts a spinner in the notification pane and calls startTask.
 * startTask's thread makes the request and posts every result back to the FX thread. On a true
 * status it closes the window held by AllMembersController.confirmImport; otherwise the pane shows
 * the server's message or a generic error.
 */
package controllers;

import classes.Config;
import classes.JsonResponses;
import classes.MemberImport;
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
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.AnchorPane;

import org.controlsfx.control.NotificationPane;

public class ConfirmMemberImport implements Initializable {

     /**
      * Read through getUser inside the background task, so it must be set before the import button
      * is pressed.
      */
     private User user;
    @FXML
    private AnchorPane holder;
    @FXML
    private TableView<MemberImport> membersToImport;
    @FXML
    private TableColumn colMemberNumber,colFirstName,colMiddleName,colLastName,colIdNumber,colPhoneNumber,colEmailAddress,colDateOfBirth,colKraPin;
    @FXML
    NotificationPane notificationPane;
    
    @FXML
    private JFXButton importMembers,cancel;
    @FXML
    private ProgressBar progress;

    private ObservableList<MemberImport> dataSource;

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public ObservableList<MemberImport> getDataSource() {
        return dataSource;
    }

    public void setDataSource(ObservableList<MemberImport> dataSource) {
        this.dataSource = dataSource;
        // Needs the FXML fields already injected, so call this only after the loader has run;
        // before that membersToImport is null.
        this.membersToImport.setItems(dataSource);
    }

    
    
    @Override
    public void initialize(URL location, ResourceBundle resources) {
     
        // Each PropertyValueFactory looks up a property or getter on MemberImport by this name,
        // e.g. "memberNo" reads memberNoProperty() or getMemberNo(); a name with no match leaves
        // that column's cells empty.
        colMemberNumber.setCellValueFactory(new PropertyValueFactory("memberNo"));
        colFirstName.setCellValueFactory(new PropertyValueFactory("firstName"));
        colMiddleName.setCellValueFactory(new PropertyValueFactory("middleName"));
        colLastName.setCellValueFactory(new PropertyValueFactory("lastName"));
        colIdNumber.setCellValueFactory(new PropertyValueFactory("idNumber"));
        colPhoneNumber.setCellValueFactory(new PropertyValueFactory("phoneNumber"));
        colEmailAddress.setCellValueFactory(new PropertyValueFactory("emailAddress"));
        colDateOfBirth.setCellValueFactory(new PropertyValueFactory("dob"));
        colKraPin.setCellValueFactory(new PropertyValueFactory("kraPin"));
        importMembers.setOnAction((e) -> {

            notificationPane.setGraphic(new ProgressIndicator());
            notificationPane.setText("Validating your data. Please wait...");
            notificationPane.show();
            startTask();

        });
        // Puts the form inside the notification pane so messages slide over it; the visible close
        // button lets the user dismiss an error and press import again.
        notificationPane.setContent(holder);
        notificationPane.showFromTopProperty();
        notificationPane.getStyleClass().add("dark");
        notificationPane.setCloseButtonVisible(true);
    }
    /**
     * Runs the import on a daemon thread. The server call runs on that thread, and all
     * notificationPane updates are posted with Platform.runLater, so they run on the FX thread,
     * which may touch the controls.
     */
    public void startTask() {

        Task task = new Task<Void>() {

            @Override
            public Void call() throws InterruptedException {

                ObservableList<MemberImport> items = membersToImport.getItems();
                Gson g = new Gson();
                try {
                    // Runs on the FX thread and replaces the handler's validating text, while the
                    // spinner graphic stays.
                    Platform.runLater(new Runnable() {
                        @Override
                        public void run() {

                            notificationPane.setText("Importing members. Please wait...");
                            notificationPane.show();
                        }
                    });
                            try {
                                Map<String, Object> params = new LinkedHashMap<>();

                                // Blocks this background thread until the server replies; an
                                // exception here or in parsing is caught below and shown as the
                                // generic error.
                                String response2 = Config.loadDataFromPhp("mastercreate?type=importmembers", params, getUser());

                                final JsonResponses myResponse = g.fromJson(response2, JsonResponses.class);
                                // Read here, so an empty reply fails into the catch below.
                                final boolean imported = myResponse.isStatus();
                                Platform.runLater(() -> {

                                if (imported) {
                                    // Success closes the confirmation window through the static
                                    // field on AllMembersController, and no message is shown.
                                    AllMembersController.confirmImport.close();
                                } else {
                                   notificationPane.setText(myResponse.getMessage());
                                    // A false status keeps the window open with the server's
                                    // message and swaps the spinner for a red cross icon.
                                    FontAwesomeIconView icon = new FontAwesomeIconView(FontAwesomeIcon.TIMES);
                                    icon.setStyle("-fx-fill: #d32f2f;");
                                   icon.setSize("24.0");
                                   notificationPane.setGraphic(icon);
                                 
                                }

                                });
                            } catch (Exception o) {
                                Platform.runLater(() -> {
                                notificationPane.setText("We encountered an error while importing your member list. Please try again later. ");
                                   FontAwesomeIconView icon = new FontAwesomeIconView(FontAwesomeIcon.BAN);
                                   icon.setStyle("-fx-fill: #d32f2f;");
                                   icon.setSize("24.0");
                                   notificationPane.setGraphic(icon);
                                });
                            }

                } catch (Exception e) {
                    // Reached only if something outside the inner try fails; request and parse
                    // errors are handled by the inner catch.
                    e.printStackTrace();
                }
                return null;
            }

        };
        Thread backgroundThread = new Thread(task);
        // Daemon, so an unfinished request does not keep the JVM alive after the windows close.
        backgroundThread.setDaemon(true);
        // The task never reports progress, so the bound bar keeps the Task's starting value of -1,
        // which a ProgressBar draws as indeterminate.
        progress.progressProperty().bind(task.progressProperty());
        backgroundThread.start();
    }
}
