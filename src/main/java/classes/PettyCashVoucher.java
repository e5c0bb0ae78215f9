/*
 * A petty cash voucher as the backend reports it: the bank it draws on, its total and posted
 * total, reference and date, and posted and reversed status with who did each and when.
 * getAllVouchers lists vouchers matching both a posted and a reversed flag, and deleteVoucher asks
 * the backend to delete one by number. Both go through Config.loadDataFromPhp with an ordered
 * parameter map and the user, and read the JSON reply with Gson.
 */
package classes;

import com.google.gson.Gson;

import java.util.LinkedHashMap;
import java.util.Map;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

public class PettyCashVoucher {
    
    private String pcvNo;
    private Bank bank;
    private boolean posted;
    private String createdOn;
    private String createdBy;
    private String postedOn;
    private String postedBy;
    /**
     * Kept separately from total; nothing in this class derives one from the other.
     */
    private double totalPosted;
    private double total;
    private String refNo;
    private String pcvDate;
    private boolean reversed;
    private String reversedBy;
    private String reversedOn;

    public String getRefNo() {
        return refNo;
    }

    public void setRefNo(String refNo) {
        this.refNo = refNo;
    }

    public String getPcvNo() {
        return pcvNo;
    }

    public void setPcvNo(String pcvNo) {
        this.pcvNo = pcvNo;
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

    public String getCreatedOn() {
        return createdOn;
    }

    public void setCreatedOn(String createdOn) {
        this.createdOn = createdOn;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    public String getPostedOn() {
        return postedOn;
    }

    public void setPostedOn(String postedOn) {
        this.postedOn = postedOn;
    }

    public String getPostedBy() {
        return postedBy;
    }

    public void setPostedBy(String postedBy) {
        this.postedBy = postedBy;
    }

    public double getTotalPosted() {
        return totalPosted;
    }

    public void setTotalPosted(double totalPosted) {
        this.totalPosted = totalPosted;
    }

    public String getPcvDate() {
        return pcvDate;
    }

    public void setPcvDate(String pcvDate) {
        this.pcvDate = pcvDate;
    }

    public double getTotal() {
        return total;
    }

    public void setTotal(double total) {
        this.total = total;
    }
    
    /**
     * Gives total as text through Config.formatNumber, computed on each call.
     */
    public String getTotalString(){
        return Config.formatNumber(total);
    }

    public boolean isReversed() {
        return reversed;
    }

    public void setReversed(boolean reversed) {
        this.reversed = reversed;
    }

    public String getReversedBy() {
        return reversedBy;
    }

    public void setReversedBy(String reversedBy) {
        this.reversedBy = reversedBy;
    }

    public String getReversedOn() {
        return reversedOn;
    }

    public void setReversedOn(String reversedOn) {
        this.reversedOn = reversedOn;
    }
    
    /**
     * Both flags are Boolean objects that the ternaries unbox, so passing null throws
     * NullPointerException. They go out as 1 or 0: posted true and reversed false sends posted=1
     * and reversed=0.
     */
    public ObservableList<PettyCashVoucher> getAllVouchers(Boolean posted, Boolean reversed, User user){
        ObservableList<PettyCashVoucher> allVouchers = FXCollections.observableArrayList();
        Map<String, Object> params = new LinkedHashMap<>();
        
        params.put("posted", posted ? 1 : 0);
        params.put("reversed", reversed ? 1 : 0);
        
        String response = Config.loadDataFromPhp("masterfetch?type=pettycashvouchers", params, user);
        
        Gson g = new Gson();
        PettyCashVoucher[] myPCV = g.fromJson(response, PettyCashVoucher[].class);
        
        allVouchers = FXCollections.observableArrayList(myPCV);
        
        return allVouchers;
    }
    
    /**
     * Failures here do not propagate, unlike in the list loader. Any exception falls through to a
     * JsonResponses with status false and a retry message, so callers get a status object instead
     * of an exception.
     */
    public JsonResponses deleteVoucher(String voucherNo, User user){
        
        try{
            Map<String, Object> params = new LinkedHashMap<>();
            params.put("voucherNo", voucherNo);
            
            String response = Config.loadDataFromPhp("masterdelete?type=pettycashvouchers", params, user);
            Gson g = new Gson();
            
            return g.fromJson(response, JsonResponses.class);
        }catch(Exception r){}
        
        // Reached only when the try block threw, because a successful parse returns early.
        JsonResponses jr = new JsonResponses();
        jr.setMessage("We encountered an error while processing your request. Please try again");
        jr.setStatus(false);
        
        return jr;
        
    }
    
}
