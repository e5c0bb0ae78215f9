/*
 * One line of a petty cash voucher (a charge item and amount, keyed by code and voucher number),
 * plus the JavaFX controls that edit it in place. getLines loads a voucher's lines and stamps the
 * user on each, because the amount field and delete button later send backend requests with that
 * user. After a successful update or delete, the lines are fetched again, their amounts summed and
 * the total written to PettyCashVoucherController.label; delete also replaces the items in
 * PettyCashVoucherController.publicItems. These static fields are shared state, so they must be
 * set before any control's callback runs.
 */
package classes;

import com.google.gson.Gson;

import controllers.PettyCashVoucherController;

import de.jensd.fx.glyphs.fontawesome.FontAwesomeIcon;
import de.jensd.fx.glyphs.fontawesome.FontAwesomeIconView;

import java.util.LinkedHashMap;
import java.util.Map;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyEvent;

public class PettyCashVoucherLines {
    
    /**
     * Set by getLines after parsing, since the controls' callbacks send it with each request.
     */
    private User user;
    ChargeItem item;
    String pcvNo;
    double amount;
    private int code;
    
    public User getUser(){
        return user;
    }
    
    public void setUser(User user){
        this.user = user;
    }
    
    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public ChargeItem getItem() {
        return item;
    }

    public void setItem(ChargeItem item) {
        this.item = item;
    }

    public String getPcvNo() {
        return pcvNo;
    }

    public void setPcvNo(String pcvNo) {
        this.pcvNo = pcvNo;
    }

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }
    
    /**
     * Returns null rather than an empty list on any exception, so both callers below check for
     * null before using the result.
     */
    public ObservableList<PettyCashVoucherLines> getLines(String pcvNo, User user){
        try{
            Map<String, Object> params = new LinkedHashMap<>();
            params.put("pcvNo", pcvNo);
            String response = Config.loadDataFromPhp("masterfetch?type=pcvlines", params, user);
            
            ObservableList<PettyCashVoucherLines> allLines = FXCollections.observableArrayList(new Gson().fromJson(response, PettyCashVoucherLines[].class));
            ObservableList<PettyCashVoucherLines> toReturn = FXCollections.observableArrayList();
            
            for(PettyCashVoucherLines myLine:allLines){
                myLine.setUser(user);
                toReturn.add(myLine);
            }
                
            return toReturn;
        }catch(Exception e){}
        
        return null;
    }
    
    /**
     * Typed characters other than digits and the dot are consumed. Input like 1.2.3 or an empty
     * field still reaches parseDouble, and its NumberFormatException restores the last saved
     * amount.
     */
    public TextField getAmountTextfield(){
        TextField textField = new TextField();
        textField.setPromptText("Inactive Days");
        textField.setText(getAmount() + "");
        
        textField.addEventFilter(javafx.scene.input.KeyEvent.KEY_TYPED, new EventHandler<KeyEvent>() {
            @Override
            public void handle(KeyEvent event) {
                if (!event.getCharacter().matches("[0123456789.]")){
                    event.consume();
                }
            }
        });

        textField.focusedProperty().addListener((observable, oldValue, newValue) -> {
            // Saving happens when focus leaves the field, not on each key.
            if (newValue == false) {
                try{
                    double tAmount = Double.parseDouble(textField.getText().trim());
                    
                    Map<String, Object> params = new LinkedHashMap<>();
                    params.put("code", getCode());
                    params.put("amount", tAmount);
                    params.put("pcvNo", getPcvNo());
                    
                    String response = Config.loadDataFromPhp("masterupdate?type=pcvlines", params, getUser());
                    
                    JsonResponses jr = new Gson().fromJson(response, JsonResponses.class);
                    
                    // On a false status the field keeps the typed text while amount stays
                    // unchanged. The total is rebuilt from a fresh fetch rather than from this
                    // line alone: lines of 100.0 and 250.5 give 350.5, which is passed to
                    // formatNumber.
                    if(jr.isStatus()){
                        setAmount(tAmount);
                        //Let's update the total
                        ObservableList<PettyCashVoucherLines> lines = new PettyCashVoucherLines().getLines(getPcvNo(), getUser());
                        if(lines == null) return;
                        
                        double tTotal = 0;
                        for(PettyCashVoucherLines line : lines){
                            tTotal += line.getAmount();
                        }
                        
                        PettyCashVoucherController.label.setText(Config.formatNumber(tTotal));
                    }
                    
                    
                }catch(NumberFormatException y){
                    textField.setText(getAmount() + "");
                }
            }
        });
        
        return textField;
        
    }

    /**
     * Each call builds a new button with a red trash icon of size 16.0.
     */
    public Button getDelete(){
        FontAwesomeIconView icon = new FontAwesomeIconView(FontAwesomeIcon.TRASH);
        icon.setStyle("-fx-fill: #d32f2f;");
        icon.setSize("16.0");
        
        Button deleteButton = new Button();
        deleteButton.setGraphic(icon);
        
        deleteButton.setOnAction((event) -> {
            Map<String, Object> params = new LinkedHashMap<>();
            params.put("code", getCode());
            params.put("pcvNo", getPcvNo());
            
            String response = Config.loadDataFromPhp("masterdelete?type=pcvlines", params, getUser());
            
            Gson g = new Gson();
            JsonResponses jr = g.fromJson(response, JsonResponses.class);
            
            // The reload replaces the controller's table items wholesale and recomputes the total
            // the same way as after an amount update. A false status leaves both untouched.
            if(jr.isStatus()){
                // Let's reload the lines
                ObservableList<PettyCashVoucherLines> pvcLines = getLines(getPcvNo(), getUser());
                if(pvcLines == null) return;
                PettyCashVoucherController.publicItems.setItems(pvcLines);
                
                Double tTotal = 0.0;
                for(PettyCashVoucherLines line:pvcLines){
                    tTotal += line.getAmount();
                    
                }
                
                PettyCashVoucherController.label.setText(Config.formatNumber(tTotal));
            }
            
        });
        
        return deleteButton;
    }
    
}
