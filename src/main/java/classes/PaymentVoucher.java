/*
 * Holds one payment voucher as parsed from or sent to the backend, with nested vendor, method and
 * bank objects, and wraps the backend calls that list, delete and post vouchers. Each remote call
 * builds an ordered parameter map and passes it with the user to Config.loadDataFromPhp. Gson then
 * turns the reply into vouchers or a JsonResponses status. The show and print methods serialize a
 * whole voucher to JSON and hand it, with the sacco name, to the paymentvoucher.jasper report
 * through Config.
 */
package classes;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

public class PaymentVoucher {
    
    private String pvNo;
    private Vendor vendor;
    /**
     * Dates stay as the strings the backend sends; nothing here parses them.
     */
    private String paymentDate;
    private PaymentMethod paymentMethod;
    private double amount;
    private Bank bank;
    private String externalRef;
    private boolean posted;
    private String paymentDescription;
    private String createdOn;

    public String getPvNo() {
        return pvNo;
    }

    public void setPvNo(String pvNo) {
        this.pvNo = pvNo;
    }

    public Vendor getVendor() {
        return vendor;
    }

    public void setVendor(Vendor vendor) {
        this.vendor = vendor;
    }

    public String getPaymentDate() {
        return paymentDate;
    }

    public void setPaymentDate(String paymentDate) {
        this.paymentDate = paymentDate;
    }

    public PaymentMethod getPaymentMethod() {
        return paymentMethod;
    }

    public void setPaymentMethod(PaymentMethod paymentMethod) {
        this.paymentMethod = paymentMethod;
    }

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public Bank getBank() {
        return bank;
    }

    public void setBank(Bank bank) {
        this.bank = bank;
    }

    public boolean isPosted() {
        return posted;
    }

    public void setPosted(boolean posted) {
        this.posted = posted;
    }

    public String getExternalRef() {
        return externalRef;
    }

    public void setExternalRef(String externalRef) {
        this.externalRef = externalRef;
    }

    public String getPaymentDescription() {
        return paymentDescription;
    }

    public void setPaymentDescription(String paymentDescription) {
        this.paymentDescription = paymentDescription;
    }

    public String getCreatedOn() {
        return createdOn;
    }

    public void setCreatedOn(String createdOn) {
        this.createdOn = createdOn;
    }
    
    /**
     * Amount as text, formatted by Config.formatNumber on every call rather than stored.
     */
    public String getAmountString(){
        return Config.formatNumber(amount);
    }
    
    /**
     * Works on the pv argument, not on this instance. The report receives the voucher as Gson JSON
     * plus a saccoName parameter, and any failure is swallowed with no message to the user.
     */
    public void showPaymentVoucher(PaymentVoucher pv){
        try{
            Gson g = new Gson();
            String json = g.toJson(pv);
            
            Map<String, Object> parameters2 = new HashMap<>();
            parameters2.put("saccoName", Config.saccoName);

            new Config().getReportWithJson("Payment Voucher", json, "paymentvoucher.jasper", parameters2); 
            
        }catch(Exception k){}
    }
    
    /**
     * Same inputs as showPaymentVoucher, but passed to Config.printReportWithJson; failures are
     * likewise swallowed.
     */
    public void printPaymentVoucher(PaymentVoucher pv){
        try{
            Gson g = new Gson();
            String json = g.toJson(pv);
            
            Map<String, Object> parameters2 = new HashMap<>();
            parameters2.put("saccoName", Config.saccoName);

            new Config().printReportWithJson("Payment Voucher", json, "paymentvoucher.jasper", parameters2); 
            
        }catch(Exception k){}
    }
    
    /**
     * The flag is sent as 1 for true and 0 for false. There is no catch here, so fetch or parse
     * exceptions reach the caller.
     */
    public ObservableList<PaymentVoucher> getAllPaymentVouchers(boolean posted, User user){
        Map<String,Object> params = new LinkedHashMap<>();
        params.put("posted", posted ? 1 : 0);
        
        String response = Config.loadDataFromPhp("masterfetch?type=paymentvouchers", params, user);
        Gson g = new Gson();
        
        return FXCollections.observableArrayList(g.fromJson(response, PaymentVoucher[].class));
    }
    
    public JsonResponses deletePV(String pvNo, User user){
        Map<String,Object> params = new LinkedHashMap<>();
        params.put("pvNo", pvNo);
        
        String response = Config.loadDataFromPhp("masterdelete?type=paymentVoucher", params, user);
        Gson g = new Gson();
        JsonResponses jr = g.fromJson(response, JsonResponses.class);
        
        return jr;
    }
    
    public JsonResponses postPV(String PVNo, User user){
        Map<String,Object> params = new LinkedHashMap<>();
        // Sent under the key PVNo, spelled differently from the pvNo key that deletePV sends, so
        // each request keeps its own key.
        params.put("PVNo", PVNo);
        
        String response = Config.loadDataFromPhp("masterpost?type=paymentvoucher", params, user);
        Gson g = new Gson();
        JsonResponses jr = g.fromJson(response, JsonResponses.class);
        
        return jr;
    }
}
