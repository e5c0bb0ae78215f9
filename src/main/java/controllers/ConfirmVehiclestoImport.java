/*
 * Shows a table of vehicles waiting to be imported and, on the import button, asks the server to
 * run the vehicle import. initialize wires the columns, the notification pane around the form and
 * the button; the owner then calls setUser and setDataSource. startTask fetches the reply on a
 * daemon thread and keeps either the reply text or the thrown exception. It hands both to one
 * Platform.runLater block, which parses the reply and updates the pane. A true status closes the
 * window held by AllVehiclesController.confirmImport; a false status shows the server's message,
 * and any failure shows a generic error.
 */
package controllers;

import classes.Config;
import classes.JsonResponses;
import classes.User;
import classes.VehicleImport;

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

public class ConfirmVehiclestoImport implements Initializable {

    /**
     * Read through getUser inside the background task, so set it before the import button is used.
     */
    private User user;
    private ObservableList<VehicleImport> dataSource;
    
    @FXML
    private AnchorPane holder;
    @FXML
    private TableView<VehicleImport> vehiclesToImport;
    @FXML
    private TableColumn colRegNo,colFleetNo,colMemberNo,colOwner,colMake,colModel,colAlias;
    @FXML
    private ProgressBar progress;
    @FXML
    private JFXButton importVehicles,cancel;
    @FXML
    private NotificationPane notificationPane;

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public ObservableList<VehicleImport> getDataSource() {
        return dataSource;
    }

    public void setDataSource(ObservableList<VehicleImport> dataSource) {
        this.dataSource = dataSource;
       // Call only after FXML loading, when vehiclesToImport has been injected.
       this.vehiclesToImport.setItems(dataSource);
    }

    
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Each name is matched to a property or getter on VehicleImport, e.g. "memberName" fills
        // the owner column through memberNameProperty() or getMemberName().
        colRegNo.setCellValueFactory(new PropertyValueFactory("regNo"));
        colFleetNo.setCellValueFactory(new PropertyValueFactory("fleetNumber"));
        colMemberNo.setCellValueFactory(new PropertyValueFactory("memberNo"));
        colOwner.setCellValueFactory(new PropertyValueFactory("memberName"));
        colMake.setCellValueFactory(new PropertyValueFactory("vehicleMake"));
        colModel.setCellValueFactory(new PropertyValueFactory("vehicleModel"));
        colAlias.setCellValueFactory(new PropertyValueFactory("alias"));
        
        // The pane wraps the form holder so notifications overlay the table; the close button lets
        // the user dismiss an error and try again.
        notificationPane.setContent(holder);
        notificationPane.showFromTopProperty();
        notificationPane.getStyleClass().add("dark");
        notificationPane.setCloseButtonVisible(true);
        
        importVehicles.setOnAction((e) -> {

            notificationPane.setGraphic(new ProgressIndicator());
            notificationPane.setText("Validating your data. Please wait...");
            notificationPane.show();
            startTask();

        });
        
    }    
    /**
     * This text replaces the handler's "Validating" text at once; the spinner graphic stays. The
     * server call runs on the background thread; the pane updates run on the FX thread through
     * Platform.runLater.
     */
    public void startTask() {
        
         notificationPane.setText("Importing vehicles. Please wait...");
         notificationPane.show();

        Task task = new Task<Void>() {

            @Override
            public Void call() throws InterruptedException {

                ObservableList<VehicleImport> items = vehiclesToImport.getItems();
                new Gson();
                // Both are assigned inside the try below, so neither is effectively final; they
                // are copied into final locals before the Runnable captures them.
                String fetched = null;
                Exception failure = null;
                try {
                    Map<String, Object> params = new LinkedHashMap<>();
                    // Blocking server call, kept on the background thread; on failure fetched
                    // stays null and the exception is kept for the FX thread to report.
                    fetched = Config.loadDataFromPhp("mastercreate?type=importvehicles", params, getUser());
                } catch (Exception o) {
                    failure = o;
                }
                final String response2 = fetched;
                final Exception loadError = failure;
                try {
                    Platform.runLater(new Runnable() {
                        @Override
                        public void run() {

                            try {
                                if (loadError != null) {
                                    // Rethrowing sends a failed request into the same catch as a
                                    // parse failure, so both show the one generic error.
                                    throw loadError;
                                }
                                Gson g = new Gson();

                                // Parsing runs on the FX thread; an empty reply gives null here,
                                // so isStatus throws and the catch shows the generic error.
                                final JsonResponses myResponse = g.fromJson(response2, JsonResponses.class);

                                if (myResponse.isStatus()) {
                                    // Success closes the confirmation window through the static
                                    // field on AllVehiclesController.
                                    AllVehiclesController.confirmImport.close();
                                } else {
                                   notificationPane.setText(myResponse.getMessage());
                                   // A false status keeps the window open with the server's text
                                   // and a red cross in place of the spinner.
                                   FontAwesomeIconView icon = new FontAwesomeIconView(FontAwesomeIcon.TIMES);
                                   icon.setStyle("-fx-fill: #d32f2f;");
                                   icon.setSize("24.0");
                                   notificationPane.setGraphic(icon);
                                  
                                }

                            } catch (Exception o) {
                                notificationPane.setText("We encountered an error while importing your vehicle list. Please try again later. ");
                                FontAwesomeIconView icon = new FontAwesomeIconView(FontAwesomeIcon.BAN);
                                icon.setStyle("-fx-fill: #d32f2f;");
                                icon.setSize("24.0");
                                notificationPane.setGraphic(icon);
                            }

                        }

                    });
                } catch (Exception e) {
                    // Only a failure to post the Runnable lands here; request and parse errors are
                    // handled inside it.
                    e.printStackTrace();
                }
                return null;
            }

        };
        Thread backgroundThread = new Thread(task);
        // Daemon thread, so a pending request won't keep the JVM running.
        backgroundThread.setDaemon(true);
        // No progress is ever reported, so the bar keeps the Task's initial -1 and shows as
        // indeterminate.
        progress.progressProperty().bind(task.progressProperty());
        backgroundThread.start();
    }
    
}
