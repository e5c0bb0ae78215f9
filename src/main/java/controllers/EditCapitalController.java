/*
 * Fills an edit form for a capital entry. initialize loads a fixed list of investment types and
 * preselects the first one. setCapital then loads the banks for the user, adds autocompletion to
 * the bank editor and shows the entry's amount, bank, investment type and date. setCapital reads
 * getUser, so setUser has to be called first.
 */
package controllers;

import classes.Bank;
import classes.Capital;
import classes.Config;
import classes.User;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXComboBox;

import java.net.URL;
import java.time.LocalDate;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.DatePicker;
import javafx.scene.control.TextField;
import javafx.scene.layout.AnchorPane;

import org.controlsfx.control.NotificationPane;
import org.controlsfx.control.textfield.TextFields;

public class EditCapitalController implements Initializable {

    private User user;

    @FXML
    private AnchorPane root;
    @FXML
    private AnchorPane holder;

    @FXML
    private JFXComboBox<Bank> editBankName;
    @FXML
    private JFXComboBox editInvestment;
    @FXML
    private TextField editAmount;
    @FXML
    private DatePicker editInvestmentDatePicker;
    @FXML
    private JFXButton editPost;
    @FXML
    private JFXButton editReset;
    @FXML
    private NotificationPane notificationPane;
    /**
     * Entry passed to setCapital.
     */
    private Capital capital;
    
    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public Capital getCapital() {
        return capital;
    }

    public void setCapital(Capital iCapital) {
        this.capital = iCapital;
        editBankName.setItems(Bank.getAllBanks(getUser()));
        editBankName.setEditable(true);
        TextFields.bindAutoCompletion(editBankName.getEditor(), editBankName.getItems());
        editAmount.setText(Config.formatNumber(iCapital.getAmount()));
        editBankName.setValue(iCapital.getBankName());
        editInvestment.setValue(iCapital.getInvestment().getInvestmentName());
        String date = iCapital.getInvestmentDate();
        // LocalDate.parse only accepts ISO text such as 2020-01-31. Any other format throws
        // DateTimeParseException out of setCapital.
        LocalDate localDate = LocalDate.parse(date);
        editInvestmentDatePicker.setValue(localDate);
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // Clearing first means running this again does not add the list twice.
        editInvestment.getItems().removeAll(editInvestment.getItems());
        editInvestment.getItems().addAll("Direct equity", "Equity mutual funds", "Debt mutual funds", "Real estate", "Bank fixed deposit", "Gold", "NIC Bank", "National Pension System", "Public provident fund", "Saving scheme", "Taxable bonds", "Stocks and Shares", "Bonds");
        // This is only a default. setCapital replaces it with the entry's own investment name.
        editInvestment.getSelectionModel().select("Direct equity");
    }

}
