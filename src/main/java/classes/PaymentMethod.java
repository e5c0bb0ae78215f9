/*
 * Models a payment method row (numeric code, display name, flag for needing a reference) and loads
 * the full list from the backend. It calls Config.loadDataFromPhp and lets Gson parse the JSON
 * reply into an observable list for JavaFX controls. toString returns the name, so list and combo
 * box cells show it.
 */
package classes;

import com.google.gson.Gson;

import java.util.LinkedHashMap;
import java.util.Map;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

public class PaymentMethod {
    
    private int code;
    private String paymentMethod;
    private boolean requiresRef;

    public PaymentMethod(int code, String paymentMethod, boolean requiresRef) {
        this.code = code;
        this.paymentMethod = paymentMethod;
        this.requiresRef = requiresRef;
    }
    
    /**
     * Leaves code 0, the name null and requiresRef false until setters or Gson fill the fields.
     */
    public PaymentMethod() {
        
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getPaymentMethod() {
        return paymentMethod;
    }

    public void setPaymentMethod(String paymentMethod) {
        this.paymentMethod = paymentMethod;
    }

    public boolean isRequiresRef() {
        return requiresRef;
    }

    public void setRequiresRef(boolean requiresRef) {
        this.requiresRef = requiresRef;
    }
    
    /**
     * Sends an empty parameter map. Any exception while fetching or parsing is swallowed, and the
     * empty list created first is returned instead.
     */
    public ObservableList<PaymentMethod> getAllPaymentMethods(User user){
        ObservableList<PaymentMethod> allPaymentMethods = FXCollections.observableArrayList();
        
        try{
            Map<String, Object> params = new LinkedHashMap<>();
            
            String response = Config.loadDataFromPhp("masterfetch?type=paymentmethod", params, user);
            Gson g = new Gson();
            PaymentMethod[] myMethods = g.fromJson(response, PaymentMethod[].class);
            
            allPaymentMethods = FXCollections.observableArrayList(myMethods);
        }catch(Exception e){
            
        }
        
        return allPaymentMethods;
    }
    
    @Override
    public String toString(){
        return this.getPaymentMethod();
    }
    
}
