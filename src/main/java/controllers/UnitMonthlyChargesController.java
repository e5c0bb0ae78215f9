/*
 * Holds the controls of a unit monthly-charges screen, injected by FXMLLoader through @FXML. They
 * are property, floor and unit combos, a charges table with description, amount and delete
 * columns, and a charge item, an amount field and an add button. The wildcard generics leave every
 * item type open, and the class defines no handlers.
 */
package controllers;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.StackPane;

import org.controlsfx.control.MaskerPane;
import org.controlsfx.control.NotificationPane;

/**
 * FXML Controller class
 */
public class UnitMonthlyChargesController{
    @FXML
    private ComboBox<?> property;
    @FXML
    private ComboBox<?> floor;
    @FXML
    private ComboBox<?> unit;
    @FXML
    private NotificationPane notificationPane;
    @FXML
    private StackPane holder;
    @FXML
    private TableView<?> allCharges;
    @FXML
    private TableColumn<?, ?> colDescription;
    @FXML
    private TableColumn<?, ?> colAmount;
    @FXML
    private TableColumn<?, ?> colDelete;
    @FXML
    private MaskerPane masker;
    @FXML
    private ComboBox<?> chargeItem;
    @FXML
    private TextField amount;
    @FXML
    private Button addCharge;
}
