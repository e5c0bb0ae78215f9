/*
 * Sets up a form for reversing a capital withdrawal by filling its bank and investment choice
 * lists with fixed names and preselecting one entry in each; the amount, date, buttons and
 * notification pane get no handlers here.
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

public class ReverseCapitalWithdrawalController implements Initializable {

    @FXML
    private AnchorPane root;

    @FXML
    private AnchorPane holder;

    @FXML
    private JFXComboBox bankName;

    @FXML
    private JFXComboBox investment;

    @FXML
    private TextField amount;

    @FXML
    private DatePicker reversalDatePicker;

    @FXML
    private JFXButton post;

    @FXML
    private JFXButton reset;

    @FXML
    private NotificationPane notificationPane;
    
     @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Passing the list's own items to removeAll empties it, so the fixed names are never added
        // twice.
        bankName.getItems().removeAll(bankName.getItems());
        bankName.getItems().addAll("Equity Bank", "Family Bank", "I&M Bank",
                "Kenya Commercial Bank", "Stanbic Bank Kenya", "Trans National Bank Kenya", "NIC Bank",
                "National Bank of Kenya", "Ecobank Kenya", "Diamond Trust Bank", "Barclays Bank of Kenya",
                "ABC Bank", "Co-op Bank", "Standard Chartered");

        // Selecting by value works because the string exactly matches an item just added.
        bankName.getSelectionModel().select("Equity Bank");

        investment.getItems().removeAll(bankName.getItems());
        investment.getItems().addAll("Direct equity", "Equity mutual funds", "Debt mutual funds", "Real estate",
                "Bank fixed deposit", "Gold", "NIC Bank", "National Pension System", "Public provident fund",
                "Saving scheme", "Taxable bonds", "Stocks and Shares", "Bonds");
        investment.getSelectionModel().select("Direct equity");

    }

}
