/*
 * A form that posts a capital payment from a bank toward an investment. It works in two modes:
 * new, where setUser fills the bank and investment lists, and viewing, where setCapital shows an
 * existing entry with its fields locked. A non-empty entry-number label means the entry is already
 * posted, and the post handler refuses to send it again. A successful post writes the server's
 * returned entry number into that label and locks the fields the same way.
 */
package controllers;

import classes.Bank;
import classes.Capital;
import classes.Config;
import classes.Investment;
import classes.JsonResponses;
import classes.User;

import com.google.gson.Gson;
import com.jfoenix.controls.JFXButton;

import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Stage;

import org.controlsfx.control.NotificationPane;
import org.controlsfx.validation.ValidationSupport;
import org.controlsfx.validation.Validator;

public class AddCapitalController implements Initializable {

    /**
     * capital is only set through setCapital and is used to fill the fields for display.
     */
    private User user; private Capital capital;

    @FXML
    private Label entryNo;

    @FXML
    private TextField amount;

    @FXML
    private TextField paymentRef;

    @FXML
    private AnchorPane root;

    @FXML
    private AnchorPane holder;

    @FXML
    private ComboBox<Bank> bankName;

    @FXML
    private ComboBox<Investment> investment;

    @FXML
    private DatePicker investmentDatePicker;

    @FXML
    private JFXButton post;

    @FXML
    private JFXButton reset;

    @FXML
    private NotificationPane notificationPane;

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
        // Both lists load on the calling thread before the method returns.
        bankName.setItems(Bank.getAllBanks(getUser()));
        investment.setItems(new Investment().getAllInvestments(getUser()));
    }

    public Capital getCapital() {
        return capital;
    }

    public void setCapital(Capital capital) {
        this.capital = capital;

        // The entry number is turned into text. Because the label is then non-empty, any later
        // click on post is refused.
        entryNo.setText(capital.getEntryNo()+"");
        amount.setText(Config.formatNumber(capital.getAmount()));
        paymentRef.setText(capital.getPaymentRef());
        bankName.setValue(capital.getBankName());
        investment.setValue(capital.getInvestment());
        // The stored date string is converted back to a LocalDate for the picker.
        investmentDatePicker.setValue(Config.stringToLocalDate(capital.getInvestmentDate()));

        disableFields();
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {

        // A new entry defaults to today's date.
        investmentDatePicker.setValue(Config.getCurrentLocaldate());

        // The returned field replaces the injected reference, so later reads of amount go to
        // whatever setDoubleTextField returns.
        amount=new Config().setDoubleTextField(amount);

        ValidationSupport vs=new ValidationSupport();
        vs.registerValidator(amount, Validator.createEmptyValidator("Amount is Required"));
        vs.registerValidator(bankName, Validator.createEmptyValidator("Bank is Required"));
        vs.registerValidator(investment, Validator.createEmptyValidator("Investment is Required"));
        vs.registerValidator(investmentDatePicker, Validator.createEmptyValidator("Investment Date is Required"));

        reset.setOnAction(e->{

            // Closes whichever window holds this form, whether it was opened for adding or for
            // viewing.
            Stage stage = (Stage) reset.getScene().getWindow();
            stage.close();

        });
        // Also reassigned from the helper's return value, so the pane used by the handlers is the
        // one set up around holder.
        notificationPane=new Config().setUpNotificationPane(notificationPane,holder);

        post.setOnAction(e->{

            String tEntryNo=entryNo.getText().trim();
            double tAmount=0;
            String tPaymentRef=paymentRef.getText().trim();
            int tBank=0;
            String tInvestmentNo="";
            String tInvestmentDate="";

            boolean error=false;
            String message="";

            if(tEntryNo.length()>0){

                notificationPane.setText("The capital addition has already been posted. ");
                notificationPane.setGraphic(Config.getBanIcon());
                notificationPane.show();

            }else{

                // The first check assigns the message rather than appending, because nothing is in
                // it yet. For example, "abc" as the amount and no bank give the amount message, a
                // line break, then the bank message.
                try{tAmount=Double.parseDouble(amount.getText().trim());}catch (Exception t){error=true; message="Please enter a valid value for amount";}

                // An unselected combo box returns null, and the NullPointerException here becomes
                // the "select the bank" message. The same happens for the investment below.
                try{tBank=bankName.getValue().getCode();}catch (Exception t){error=true; message+=(message.length()>0?"\n":""); message+="Please select the bank making the payment";}

                try{tInvestmentNo=investment.getValue().getInvestmentNo();}catch (Exception t){error=true; message+=(message.length()>0?"\n":""); message+="Please select the investment";}

                try{tInvestmentDate=Config.localDateToString(investmentDatePicker.getValue());}catch (Exception t){error=true; message+=(message.length()>0?"\n":""); message+="Please select the payment date";}

                if(error){

                    notificationPane.setText(message);
                    notificationPane.setGraphic(Config.getTimesIcon());
                    notificationPane.show();

                }else{

                    try{

                        Map<String,Object> params=new LinkedHashMap<>();

                        // The amount goes as a double and the bank as its integer code, not its
                        // name.
                        params.put("amount",tAmount);
                        params.put("paymentRef",tPaymentRef);
                        params.put("bank",tBank);
                        params.put("investmentNo",tInvestmentNo);
                        params.put("investmentDate",tInvestmentDate);

                        String response=Config.loadDataFromPhp("mastercreate?type=investmentcapital",params,getUser());

                        // The raw reply is printed to standard output before parsing.
                        System.out.println(response);

                        JsonResponses jr=new Gson().fromJson(response,JsonResponses.class);

                        notificationPane.setText(jr.getMessage());
                        notificationPane.setGraphic(jr.getIconFromStatus());
                        notificationPane.show(); if(jr.isStatus()){

                            // The entry number comes back in overLoad1. Writing it into the label
                            // is what marks the entry as posted.
                            entryNo.setText(jr.getOverLoad1());
                            disableFields();

                        }

                    }catch (Exception t){

                        // Any exception during the request or parsing shows this generic message,
                        // and no fields are locked.
                        notificationPane.setText("We encountered an error while processing your request");
                        notificationPane.setGraphic(Config.getBanIcon());
                        notificationPane.show();

                    }

                }

            }

        });


    }

    /**
     * Reset is left enabled, so the window can still be closed after the fields are locked.
     */
    private void disableFields(){

        post.setDisable(true);
        amount.setDisable(true);
        paymentRef.setDisable(true);
        bankName.setDisable(true);
        investment.setDisable(true);
        investmentDatePicker.setDisable(true);

    }
}
