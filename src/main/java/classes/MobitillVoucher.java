/*
 * Represents a voucher with its number, creation time, total and posted flag, and talks to the
 * server to list and post vouchers. getAllVouchers asks the mobitillvouchers endpoint for posted
 * or unposted vouchers and parses a JSON array. postVoucher sends one voucher number to the
 * masterpost endpoint and parses the reply as JsonResponses. Neither method catches exceptions, so
 * parse failures reach the caller.
 */
package classes;

import com.google.gson.Gson;

import java.util.LinkedHashMap;
import java.util.Map;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

public class MobitillVoucher {
    private String voucherNo;
    private String createdOn;
    private double totalAmount;
    private boolean posted;
    private String totalString;

    public String getVoucherNo() {
        return voucherNo;
    }

    public void setVoucherNo(String voucherNo) {
        this.voucherNo = voucherNo;
    }

    public String getCreatedOn() {
        return createdOn;
    }

    public void setCreatedOn(String createdOn) {
        this.createdOn = createdOn;
    }

    public double getTotalAmount() {
        return totalAmount;
    }

    public void setTotalAmount(double totalAmount) {
        this.totalAmount = totalAmount;
    }

    public boolean isPosted() {
        return posted;
    }

    public void setPosted(boolean posted) {
        this.posted = posted;
    }

    public String getTotalString() {

        return Config.formatNumber(totalAmount);
    }

    public void setTotalString(String totalString) {
        this.totalString = totalString;
    }

    public ObservableList<MobitillVoucher> getAllVouchers(boolean posted, User user) {

        Map<String, Object> params = new LinkedHashMap<String, Object>();
        // The flag is sent as 1 or 0; posted=true becomes 1.
        params.put("posted", posted?1:0);
        //Get Json Data from Database
        String response = Config.loadDataFromPhp("masterfetch?type=mobitillvouchers", params, user);
        System.out.println(response);
        Gson gson = new Gson();
        return FXCollections.observableArrayList(gson.fromJson(response, MobitillVoucher[].class));
    }

    public JsonResponses postVoucher(String voucherNo,User user) {

        Map<String, Object> params = new LinkedHashMap<String, Object>();
        // The voucher is identified to the server solely by its number, under the key vNo.
        params.put("vNo", voucherNo);
        String response = Config.loadDataFromPhp("masterpost?type=mobitillvoucher", params, user);
        System.out.println(response);
        Gson gson = new Gson();
        return gson.fromJson(response, JsonResponses.class);
    }

}
