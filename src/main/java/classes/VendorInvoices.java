/*
 * Holds a vendor invoice header with its nested vendor, shop location and totals. Its server calls
 * fetch invoices by posted state, delete an invoice and post one. Delete and post return the
 * server's JsonResponses for the caller to check. showInvoice and printInvoice first load the
 * invoice's lines into it and turn the whole object into JSON. They then hand that JSON to Config
 * as the data for the "vendorinvoice.jasper" template, with the sacco name as a parameter.
 */
package classes;

import com.google.gson.Gson;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

public class VendorInvoices {
    private String invoiceNo;
    private Vendor vendor;
    private String createdOn;
    private String invoiceDate;
    private boolean posted;
    private String postedOn;
    private double totalExclVAT;
    private double totalVAT;
    private double totalAmount;
    private ShopLocation location;
    /**
     * Filled by showInvoice and printInvoice just before serialization, so the report JSON carries
     * the lines.
     */
    private ObservableList<VendorInvoiceLines> lines;

    public String getInvoiceNo() {
        return invoiceNo;
    }

    public void setInvoiceNo(String invoiceNo) {
        this.invoiceNo = invoiceNo;
    }

    public Vendor getVendor() {
        return vendor;
    }

    public void setVendor(Vendor vendor) {
        this.vendor = vendor;
    }

    public String getCreatedOn() {
        return createdOn;
    }

    public void setCreatedOn(String createdOn) {
        this.createdOn = createdOn;
    }

    public boolean isPosted() {
        return posted;
    }

    public void setPosted(boolean posted) {
        this.posted = posted;
    }

    public String getPostedOn() {
        return postedOn;
    }

    public void setPostedOn(String postedOn) {
        this.postedOn = postedOn;
    }

    public double getTotalExclVAT() {
        return totalExclVAT;
    }

    public void setTotalExclVAT(double totalExclVAT) {
        this.totalExclVAT = totalExclVAT;
    }

    public double getTotalVAT() {
        return totalVAT;
    }

    public void setTotalVAT(double totalVAT) {
        this.totalVAT = totalVAT;
    }

    public double getTotalAmount() {
        return totalAmount;
    }

    public void setTotalAmount(double totalAmount) {
        this.totalAmount = totalAmount;
    }

    public String getTotalExclVATString() {
        return Config.formatNumber(totalExclVAT);
    }

    public String getTotalVATString() {
        return Config.formatNumber(totalVAT);
    }

    public ObservableList<VendorInvoiceLines> getLines() {
        return lines;
    }

    public void setLines(ObservableList<VendorInvoiceLines> lines) {
        this.lines = lines;
    }

    public String getTotalAmountString() {
        return Config.formatNumber(totalAmount);
    }

    public String getInvoiceDate() {
        return invoiceDate;
    }

    public void setInvoiceDate(String invoiceDate) {
        this.invoiceDate = invoiceDate;
    }

    public ShopLocation getLocation() {
        return location;
    }

    public void setLocation(ShopLocation location) {
        this.location = location;
    }

    /**
     * The posted flag goes to the server as a boolean, and the server picks the matching invoices.
     * Errors are not caught here.
     */
    public ObservableList<VendorInvoices> getAllInvoices(boolean posted, User user) {
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("posted", posted);
        String response = Config.loadDataFromPhp("masterfetch?type=vendorinvoices", params, user);

        Gson g = new Gson();

        return FXCollections.observableArrayList(g.fromJson(response, VendorInvoices[].class));
    }

    /**
     * Errors are not caught here either. Callers read isStatus on the result to learn whether the
     * delete happened.
     */
    public JsonResponses deleteInvoice(String invoiceNo, User user) {
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("invoiceNo", invoiceNo);
        String response = Config.loadDataFromPhp("masterdelete?type=vendorinvoice", params, user);

        Gson g = new Gson();
        JsonResponses jr = g.fromJson(response, JsonResponses.class);
        return jr;
    }

    /**
     * Posts through the "masterpost" type and echoes the raw reply to stdout before decoding it.
     */
    public JsonResponses postInvoice(String invoiceNo, User user) {
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("invoiceNo", invoiceNo);
        String response = Config.loadDataFromPhp("masterpost?type=vendorinvoice", params, user);

        System.out.println(response);
        Gson g = new Gson();
        JsonResponses jr = g.fromJson(response, JsonResponses.class);
        return jr;
    }

    /**
     * Works on the invoice passed in, not on this. It mutates that invoice by attaching its lines.
     * Every failure is logged to stderr, and no report appears.
     */
    public void showInvoice(VendorInvoices invoice, User user) {
        try {

            Gson g = new Gson();
            // The fetched lines replace any lines already on the invoice.
            invoice.setLines(new VendorInvoiceLines().getAllLines(invoice.getInvoiceNo(), user));
            // Gson writes every field of the invoice, its vendor, location and lines. Each line's
            // user field holds the User that getAllLines set, so that object is part of the report
            // JSON too.
            String json = g.toJson(invoice);

            Map<String, Object> parameters2 = new HashMap<String, Object>();
            // The only report parameter is the static Config.saccoName.
            parameters2.put("saccoName", Config.saccoName);

            // showInvoice and printInvoice differ only in this call and the title given to it.
            new Config().getReportWithJson("Vendor Invoice", json, "vendorinvoice.jasper", parameters2);

            InputStream is = new ByteArrayInputStream(json.getBytes());

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Same preparation as showInvoice, but it passes the JSON to printReportWithJson. Failures are
     * logged to stderr.
     */
    public void printInvoice(VendorInvoices invoice, User user) {
        try {

            Gson g = new Gson();
            invoice.setLines(new VendorInvoiceLines().getAllLines(invoice.getInvoiceNo(), user));
            String json = g.toJson(invoice);

            Map<String, Object> parameters2 = new HashMap<String, Object>();
            parameters2.put("saccoName", Config.saccoName);

            // Same data and template as showInvoice; only the Config method and the title differ.
            new Config().printReportWithJson("Print Invoice", json, "vendorinvoice.jasper", parameters2);


        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
