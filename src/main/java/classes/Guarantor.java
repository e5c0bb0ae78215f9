/*
 * Represents one member guaranteeing a loan and builds the editable amount cell that saves a new
 * guarantee amount. The member-related getters read through the member object and fall back to an
 * empty string when it is missing. getEditAmount returns a TextField that accepts typed digits and
 * dots only. When the field loses focus, it sends the loan number, the guarantor's member number
 * and the parsed amount to the server and reports the outcome in
 * LoanApplication.publicNotificationPane. loan and member must both be set before the field is
 * edited, or the save ends with a generic error message.
 */
package classes;

import com.google.gson.Gson;

import controllers.LoanApplication;

import java.util.LinkedHashMap;
import java.util.Map;

import javafx.event.EventHandler;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyEvent;

public class Guarantor {
    private User user;
    public Member getMember() {
        return member;
    }

    public void setMember(Member member) {
        this.member = member;
    }
    /**
     * Source for getFullName, getMemberNumber and getFreeShares, each of which returns an empty
     * string instead of failing when member is null.
     */
    public Member member;
    public String getAmountToGuarantee() {
        return amountToGuarantee;
    }
    public int id;
    public void setAmountToGuarantee(String amountToGuarantee) {
        this.amountToGuarantee = amountToGuarantee;
    }

    public String getPercentage() {
        return percentage;
    }

    public void setPercentage(String percentage) {
        this.percentage = percentage;
    }
    /**
     * The string forms of the amount and percentage are kept apart from amountDouble and
     * percentageDouble. Nothing here keeps the two pairs in step.
     */
    public String amountToGuarantee;
    public String percentage;
    public Loan loan;

    public double getPercentageDouble() {
        return percentageDouble;
    }

    public void setPercentageDouble(double percentageDouble) {
        this.percentageDouble = percentageDouble;
    }

    public double percentageDouble;
    public double amountDouble;

    public double getAmountDouble() {
        return amountDouble;
    }

    public void setAmountDouble(double amountDouble) {
        this.amountDouble = amountDouble;
    }

    public Loan getLoan() {
        return loan;
    }

    public void setLoan(Loan loan) {
        this.loan = loan;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * getMemberNumber and getFreeShares read from member, not from these fields, so values stored
     * through their setters are not returned.
     */
    private String memberNumber;
    private String freeShares;

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    /**
     * Catches any exception, not only a missing member, so an error inside Member.getFullName also
     * yields an empty name.
     */
    public String getFullName(){
        try{
            return getMember().getFullName();
        }catch (Exception t){
            return  "";
        }
    }

    public String getAmountString(){
        return Config.formatNumber(amountDouble);
    }

    /**
     * Only NullPointerException is caught, for example when member is null.
     */
    public String getMemberNumber() {
        try{
            return member.getMemberNumber();
        }catch (NullPointerException r){
            return "";
        }
    }

    public void setMemberNumber(String memberNumber) {
        this.memberNumber = memberNumber;
    }

    public String getFreeShares() {
        try{
            return Config.formatNumber(member.getFreeShares());
        }catch (NullPointerException r){
            return "";
        }
    }

    public TextField getEditAmount(){
        TextField textField = new TextField();
        textField.setPromptText("Amount ");
        // Shows the stored amountDouble the way Java prints a double, so 5000 appears as 5000.0.
        textField.setText(getAmountDouble()+"");
        textField.addEventFilter(KeyEvent.KEY_TYPED, new EventHandler<KeyEvent>()
        {
            @Override
            public void handle(final KeyEvent keyEvent)
            {
                // Checks each typed character on its own and does not count dots. Text such as
                // 1.2.3 can be typed and is then rejected by parseDouble when focus is lost.
                if (!keyEvent.getCharacter().matches("[0123456789.]"))
                {
                    keyEvent.consume();
                }
            }
        });
        // Save the guarantee amount when the field loses focus
        textField.focusedProperty().addListener((observable, oldValue, newValue) -> {
            // Runs only when focus is lost (newValue false); gaining focus does nothing.
            if (!newValue) {
                try{
                    // Empty or malformed text throws NumberFormatException. Nothing is sent, the
                    // field is reset to the saved amount and a message is shown.
                    Double amount = Double.parseDouble(textField.getText().trim());
                    Map<String, Object> params = new LinkedHashMap<>();
                    params.put("loanNo", getLoan().getLoanNumber());
                    params.put("guarantor", getMember().getMemberNumber());
                    params.put("amountToGuarantee", amount);
                    // Every save uses the create endpoint. The message is shown whatever the
                    // status, with the icon chosen from that status.
                    String response = Config.loadDataFromPhp("mastercreate?type=guarantor", params, getUser());
                    JsonResponses jr = new Gson().fromJson(response, JsonResponses.class);
                    LoanApplication.publicNotificationPane.setText(jr.getMessage());
                    LoanApplication.publicNotificationPane.setGraphic(jr.getIconFromStatus());
                    LoanApplication.publicNotificationPane.show();
                }catch (NumberFormatException e){
                    // Resets the text to amountDouble. This method never updates amountDouble
                    // after a successful save, so the field falls back to the value the object was
                    // loaded with.
                    textField.setText(getAmountDouble()+"");
                    LoanApplication.publicNotificationPane.setText("Please enter a valid amount to guarantee");
                    LoanApplication.publicNotificationPane.setGraphic(Config.getBanIcon());
                    LoanApplication.publicNotificationPane.show();

                }catch (Exception t){
                    // Reached for other failures, such as a null loan or member or an unparseable
                    // response. The message does not say which one occurred.
                    LoanApplication.publicNotificationPane.setText("We experienced an error while updating the guarantor");
                    LoanApplication.publicNotificationPane.setGraphic(Config.getBanIcon());
                    LoanApplication.publicNotificationPane.show();
                }
            }
        });
        return textField;
    }

    public void setFreeShares(String freeShares) {
        this.freeShares = freeShares;
    }
}
