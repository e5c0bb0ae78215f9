/*
 * Binds the controls of an interest-editing form through FXML injection: two combo boxes with
 * wildcard item types, an amount field, a date picker, two buttons and a notification pane.
 * initialize attaches no handlers and loads no data, so no behaviour is wired here.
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

public class EditInterestController implements Initializable {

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
    private DatePicker editInterestDatePicker;

    @FXML
    private JFXButton post;

    @FXML
    private JFXButton reset;

    @FXML
    private NotificationPane notificationPane;

    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {

    }
}
