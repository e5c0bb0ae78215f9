/*
 * Declares the FXML-injected controls of a form with two combo boxes, an amount field, a date
 * picker, post and reset buttons and a notification pane, but attaches no behaviour to any of
 * them.
 */
package controllers;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXComboBox;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.DatePicker;
import javafx.scene.control.TextField;
import javafx.scene.layout.AnchorPane;

import org.controlsfx.control.NotificationPane;

public class ReceiveInterestController implements Initializable {

    @FXML
    private AnchorPane root;
    @FXML
    private AnchorPane holder;
    @FXML
    private JFXComboBox<?> bankName;
    @FXML
    private JFXComboBox<?> investment;
    @FXML
    private TextField amount;
    @FXML
    private DatePicker receiveInterestDatePicker;
    @FXML
    private JFXButton post;
    @FXML
    private JFXButton reset;
    @FXML
    private NotificationPane notificationPane;

    /**
     * Runs once after injection and is empty, so the controls keep only what the FXML defines.
     */
    @Override
    public void initialize(URL location, ResourceBundle resources) {

    }
}
