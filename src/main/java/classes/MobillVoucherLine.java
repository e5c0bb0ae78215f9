/*
 * Holds one uploaded ticketing transaction, and its two instance methods fetch either a voucher's
 * lines or its per-product totals from the server. Both put the voucher number in a parameter map,
 * call Config.loadDataFromPhp with a masterfetch type and let Gson turn the reply into an array
 * wrapped in an ObservableList. Neither method reads a field of the object it is called on, so
 * even an empty line object can make the call. The nested summary class is static, so Gson can
 * build it without an outer line object.
 */
package classes;

import com.google.gson.Gson;

import java.util.LinkedHashMap;
import java.util.Map;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/**
 * One Mobitill (mobile ticketing) transaction uploaded into a Mobitill voucher. memberNo,
 * memberName and loanNo are filled by the server's validation, and error holds why a line was
 * rejected.
 */
public class MobillVoucherLine {
    private int id;
    private String deviceName;
    private String mode;
    private String productName;
    private int quantity;
    private String ticketNo;
    private String timeStamp;
    /**
     * The line's amount as sent; nothing here multiplies quantity by a price.
     */
    private double total;
    private String vehicleNo;
    private String memberNo;
    private String memberName;
    private String loanNo;
    private String error;

    public MobillVoucherLine() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public String getTicketNo() {
        return ticketNo;
    }

    public void setTicketNo(String ticketNo) {
        this.ticketNo = ticketNo;
    }

    public String getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(String timeStamp) {
        this.timeStamp = timeStamp;
    }

    public double getTotal() {
        return total;
    }

    public void setTotal(double total) {
        this.total = total;
    }

    public String getVehicleNo() {
        return vehicleNo;
    }

    public void setVehicleNo(String vehicleNo) {
        this.vehicleNo = vehicleNo;
    }

    public String getMemberNo() {
        return memberNo;
    }

    public void setMemberNo(String memberNo) {
        this.memberNo = memberNo;
    }

    public String getMemberName() {
        return memberName;
    }

    public void setMemberName(String memberName) {
        this.memberName = memberName;
    }

    public String getLoanNo() {
        return loanNo;
    }

    public void setLoanNo(String loanNo) {
        this.loanNo = loanNo;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    /**
     * Fetches the lines of one voucher. Any failure gives an empty list.
     */
    public ObservableList<MobillVoucherLine> getLines(String voucherNo, User user) {
        // Created before the try so that the catch below returns this empty list, never null.
        ObservableList<MobillVoucherLine> allLines = FXCollections.observableArrayList();
        try {
            Map<String, Object> params = new LinkedHashMap<>();
            params.put("voucherNo", voucherNo);
            // Any exception from the request or the parse is swallowed, and the empty list from
            // above is returned.
            String response = Config.loadDataFromPhp("masterfetch?type=mobitillvoucherlines", params, user);
            allLines = FXCollections.observableArrayList(new Gson().fromJson(response, MobillVoucherLine[].class));
        } catch (Exception e) {
        }
        return allLines;
    }

    /**
     * Fetches the voucher's lines totalled per product, one row per product. Any failure gives an
     * empty list.
     */
    public ObservableList<MobitillVoucherSummary> getSummary(String voucherNo, User user) {
        ObservableList<MobitillVoucherSummary> allSummaries = FXCollections.observableArrayList();
        try {
            Map<String, Object> params = new LinkedHashMap<>();
            params.put("voucherNo", voucherNo);
            // Same request shape as getLines, with only the masterfetch type differing; the
            // grouping is done by the server, and nothing is summed here.
            String response = Config.loadDataFromPhp("masterfetch?type=mobitillvouchersummary", params, user);
            allSummaries = FXCollections.observableArrayList(new Gson().fromJson(response, MobitillVoucherSummary[].class));
        } catch (Exception e) {
        }
        return allSummaries;
    }

    /**
     * One product's total over a voucher's lines and the number of lines behind it.
     */
    public static class MobitillVoucherSummary {
        private String productName;
        /**
         * Taken as sent by the server; getTotalString only formats it.
         */
        private double totalAmount;
        /**
         * The number of lines behind the total; for example, three tickets of 50.0 for one product
         * give count 3 and totalAmount 150.0.
         */
        private int count;

        /**
         * The no-argument constructor Gson uses to build each summary row.
         */
        public MobitillVoucherSummary() {
        }

        public String getProductName() {
            return productName;
        }

        public void setProductName(String productName) {
            this.productName = productName;
        }

        public double getTotalAmount() {
            return totalAmount;
        }

        public void setTotalAmount(double totalAmount) {
            this.totalAmount = totalAmount;
        }

        /**
         * Formats through Config.formatNumber, the same helper GLEntry and Member use for amounts.
         */
        public String getTotalString() {
            return Config.formatNumber(totalAmount);
        }

        public int getCount() {
            return count;
        }

        public void setCount(int count) {
            this.count = count;
        }
    }
}
