/*
 * Backs the form for entering an investment: number, name, description, start date and G/L
 * account. initialize fills the account list, sets up the notification pane and wires both
 * buttons. The add button validates every field, sends them with the user to the server's
 * add-investment endpoint, and shows the JSON reply. The investment number label is the shared
 * state: when it is empty, a number is drawn from a NumberSeries. Once the server accepts that
 * number, it is written back to the label so further clicks send the same one. setInvestment loads
 * an existing investment into the controls, and clear() resets most of them.
 */
package controllers;

import classes.Account;
import classes.Config;
import classes.Investment;
import classes.JsonResponses;
import classes.NumberSeries;
import classes.User;

import com.google.gson.Gson;
import com.jfoenix.controls.JFXButton;

import java.net.URL;
import java.time.LocalDate;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.animation.PauseTransition;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Stage;
import javafx.util.Duration;

import org.controlsfx.control.NotificationPane;
import org.controlsfx.validation.ValidationSupport;
import org.controlsfx.validation.Validator;

public class AddInvestmentController implements Initializable {

    private User user;

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    @FXML private AnchorPane root;
    @FXML private AnchorPane holder;
    @FXML private ComboBox<Account> glAccount;
    @FXML private Label investmentNo;
    @FXML private NotificationPane notificationPane;
    @FXML private TextField investmentName;
    @FXML private TextArea investmentDescription;
    @FXML private DatePicker startDate;
    @FXML private JFXButton addInvestment;
    @FXML private JFXButton cancel;
    
    /**
     * Set only through setInvestment. The add handler reads the controls, not this field.
     */
    private Investment investment;
    
    public Investment getInvestment() {
        
        return investment;
    }
    
    /**
     * Each field is copied in its own try block with an empty catch. A value that fails to load,
     * such as a start date Config cannot convert, leaves that control as it was while the others
     * are still filled.
     */
    public void setInvestment(Investment investment) {
        
        this.investment = investment;
        
        try {
            
            this.glAccount.setValue(investment.getGlAccount());
            
        } catch (Exception e) {
            
            ;
        }
        
        try {
            
            this.investmentNo.setText(investment.getInvestmentNo());
            
        } catch (Exception e) {
            
            ;
        }
        
        try {
            
            this.investmentName.setText(investment.getInvestmentName());
            
        } catch (Exception e) {
            
            ;
        }
        
        try {
            
            this.investmentDescription.setText(investment.getDescription());
            
        } catch (Exception e) {
            
            ;
        }
        
        try {
            
            this.startDate.setValue(new Config().stringToLocalDate(investment.getStartDate()));
            
        } catch (Exception e) {
            
            ;
        }
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {

        // A new form starts with today's date; setInvestment or clear() may replace it later.
        startDate.setValue(new Config().getCurrentLocaldate());

        ValidationSupport validationSupport = new ValidationSupport();

        validationSupport.registerValidator(investmentNo, Validator.createEmptyValidator("Investment Number is required"));
        validationSupport.registerValidator(investmentDescription, Validator.createEmptyValidator("Description is required"));
        validationSupport.registerValidator(investmentName, Validator.createEmptyValidator("Investment Name is required"));
        validationSupport.registerValidator(startDate, Validator.createEmptyValidator("Start Date is required"));
        validationSupport.registerValidator(glAccount, Validator.createEmptyValidator("G/L Account is required"));
        
        glAccount.setItems(Account.getAccounts(getUser()));

        // The pane is given the holder as its content, with the dark style class and a visible
        // close button.
        notificationPane.setContent(holder);
        notificationPane.showFromTopProperty();

        notificationPane.getStyleClass().add("dark");

        notificationPane.setCloseButtonVisible(true);

        cancel.setOnAction((event) -> {

            // Closes the stage directly. Unlike the close-request event the other forms fire,
            // Stage.close() runs no close-request handler.
            Stage stage = (Stage) cancel.getScene().getWindow();

            stage.close();
        });

        addInvestment.setOnAction((event) -> {

            String tInvestmentNo = investmentNo.getText().trim();
            String tInvestmentDescription = investmentDescription.getText().trim();
            String tInvestmentName = investmentName.getText().trim();
            LocalDate statD = startDate.getValue();
            String tGlAccount = "";
            String date = "";

            boolean error = false;

            boolean newInvestment = false;

            String message = "";

            // A new series object is created on each click. Here it is only read; it is advanced
            // further down, after the server accepts a new number.
            NumberSeries ns = new NumberSeries(24, getUser());

            // An empty number label means a new investment. The thrown exception routes to the
            // catch, which takes the next number from the series and marks the investment as new.
            try {

                if (tInvestmentNo.length() < 1) {

                    throw new Exception();
                }

            } catch (Exception t) {

                tInvestmentNo = ns.getNextNumber();

                newInvestment = true;
            }

            // This is the first check, so a failed conversion sets the message with plain
            // assignment.
            try{

                date = new Config().localDateToString(statD);

            }catch (Exception t){

                error = true;
                message = "Please select a valid value for start date";
            }

            if (tInvestmentDescription.length() < 1) {

                error = true;
                // Later messages are joined by newlines. With both name and description empty, the
                // pane shows two lines, description first.
                message += message.length() > 0 ? "\n" : "";
                message += "Please enter some value for description";
            }

            if (tInvestmentName.length() < 1) {

                error = true;
                message += message.length() > 0 ? "\n" : "";
                message += "Please enter some value for investment name";
            }

            try{

                // With no account chosen, getValue() is null, so the call throws and is reported
                // as a missing account.
                tGlAccount = glAccount.getValue().getAccountNumber();

            }catch (Exception y){

                error = true;
                message += message.length() > 0 ? "\n" : "";
                message += "Please select the G/L Account for this investment";
            }

            // On any error, nothing is sent and the label stays empty. The next click therefore
            // draws the number from the series again.
            if (error) {

                notificationPane.setText(message);
                notificationPane.setGraphic(Config.getTimesIcon());
                notificationPane.show();
                
                

            } else {

                try {
                    
                    Map<String, Object> params = new LinkedHashMap<>();
                    
                    params.put("investmentNo", tInvestmentNo);
                    params.put("investmentName", tInvestmentName);
                    params.put("investmentDescription", tInvestmentDescription);
                    params.put("startDate", date);
                    params.put("glAccount", tGlAccount);

                    String response2 = new Config().loadDataFromPhp("mastercreate?type=addinvestment", params, getUser());

                    Gson g = new Gson();

                    JsonResponses myResponse = g.fromJson(response2, JsonResponses.class);

                    notificationPane.setText(myResponse.getMessage());
                    notificationPane.setGraphic(myResponse.getIconFromStatus());
                    notificationPane.show();
                        
                    // Only a new number that the server accepted advances the series and is shown
                    // in the label. A failed reply leaves both alone, so no number is used up.
                    if (myResponse.isStatus() && newInvestment) {
                            
                            ns.updateLastUsed(tInvestmentNo);
                            
                            investmentNo.setText(tInvestmentNo);
                            
                        }

                } catch (Exception t) {

                    // Any exception while sending the request or parsing the reply ends here, with
                    // a general message and the ban icon.
                    notificationPane.setText("We encountered an error while processing your request. Please try again later");
                    notificationPane.setGraphic(Config.getBanIcon());
                    notificationPane.show();
                }
                
            }
        });
    }
    
    
    /**
     * Emptying the number label makes the next save draw a new number. The G/L account selection
     * is kept.
     */
    public void clear(){
        
        investmentNo.setText("");
        investmentDescription.setText("");
        investmentName.setText("");
        startDate.setValue(null);
        
    }
    
    /**
     * Hides the notification pane two seconds after this call. The PauseTransition waits without
     * blocking the FX thread.
     */
    public void notificationPaneHide() {
        
        PauseTransition show_time = new PauseTransition(Duration.seconds(2));
        
        show_time.setOnFinished((ActionEvent event) -> {
            
            notificationPane.hide();
        });
        
        show_time.play();
    }
}
