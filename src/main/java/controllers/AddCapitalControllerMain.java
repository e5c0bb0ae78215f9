/*
 * A capital screen whose add and edit buttons each open a modal dialog and pass on the stored
 * user. Only these two buttons get handlers in initialize. Each dialog is loaded from FXML when
 * its button is clicked, so setUser must run before a click but not before initialize.
 */
package controllers;

import classes.User;

import com.jfoenix.controls.JFXButton;

import java.io.InputStream;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

import org.controlsfx.control.MaskerPane;

public class AddCapitalControllerMain implements Initializable {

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
    private TableView<?> allCapitalTable;

    @FXML
    private TableColumn<?, ?> bankName;

    @FXML
    private TableColumn<?, ?> investment;

    @FXML
    private TableColumn<?, ?> amount;

    @FXML
    private TableColumn<?, ?> investmentDate;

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

        addCapital.setOnAction(e->{

            // This local root hides the injected root field inside this handler.
            Parent root=null;

            try {

                // An instance loader gives a handle on the controller, so the user reaches the add form.
                FXMLLoader loader=new FXMLLoader(getClass().getResource("/fxml/addCapital.fxml"));
                root=loader.load();
                ((AddCapitalController) loader.getController()).setUser(getUser());
                // A fixed 455 by 265 scene, and the stage below is made non-resizable.
                Scene scene=new Scene(root,455,265);

                Stage stage=new Stage(); scene.setOnKeyPressed(new EventHandler<KeyEvent>() { @Override public void handle(KeyEvent event) {

                    // Pressing Escape anywhere in the dialog's scene closes it, as long as the
                    // focused control does not consume the key.
                    KeyCode key=event.getCode(); if(key== KeyCode.ESCAPE) stage.close();

                }  });

                // APPLICATION_MODAL blocks input to every other window of the application until
                // this one closes. initModality must run before show.
                stage.setScene(scene); stage.setResizable(false); stage.initModality(Modality.APPLICATION_MODAL); stage.setTitle("Add Capital");

                stage.show();

            } catch (Exception y) {
                // A load failure is only printed, and no window opens.
                y.printStackTrace();
            }

        });
        editCapital.setOnAction(e->{

            try {

                // This loader has no location and reads from the opened stream instead. The
                // try-with-resources block closes the stream once loading is done.
                FXMLLoader loader=new FXMLLoader();

                AnchorPane itemPane;
                try (InputStream fxmlStream=getClass().getResource("/fxml/editCapital.fxml").openStream()) {
                    itemPane=loader.load(fxmlStream);
                }
                EditCapitalController controller=loader.getController();
                controller.setUser(getUser());
                // With no size given, the scene takes the pane's preferred size.
                Scene scene=new Scene(itemPane);

                Stage stage=new Stage(); scene.setOnKeyPressed(new EventHandler<KeyEvent>() { @Override public void handle(KeyEvent event) {

                    KeyCode key=event.getCode(); if(key== KeyCode.ESCAPE) stage.close();

                }  });

                stage.setScene(scene); stage.setResizable(false); stage.initModality(Modality.APPLICATION_MODAL); stage.setTitle("Edit Capital");

                stage.show();

            } catch (Exception y) {
                y.printStackTrace();
            }

        });


    }
}
