/*
 * Customer invoice header parsed from server JSON, with its customer, location and totals. It also
 * has calls that list, delete and post invoices and that render one invoice through
 * customerinvoice.jasper. showInvoice and printInvoice first fetch the invoice's lines and attach
 * them to the invoice before serializing it, so the report gets the header and lines in one JSON
 * document. Fetch, delete and post results are the server's reply as parsed by Gson.
 */
package classes;

import com.google.gson.Gson;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

public class CustomerInvoices {
    private String invoiceNo;
    private Customer customer;
    private String createdOn;
    private boolean posted;
    private String postedOn;
    private double totalExclVAT;
    private double totalVAT;
    private double totalAmount;
    private String invoiceDate;
    /**
     * The three *String fields are not read by their getters, which format the double totals
     * instead.
     */
    private String totalExclVATString;
    private String totalVATString;
    private String totalAmountString;
    private ShopLocation location;
    private ObservableList<CustomerInvoiceLines> lines;

    public CustomerInvoices() {
    }

    public String getInvoiceNo() {
        return invoiceNo;
    }

    public void setInvoiceNo(String invoiceNo) {
        this.invoiceNo = invoiceNo;
    }

    public Customer getCustomer() {
        return customer;
    }

    public void setCustomer(Customer customer) {
        this.customer = customer;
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

    public ObservableList<CustomerInvoiceLines> getLines() {
        return lines;
    }

    public void setLines(ObservableList<CustomerInvoiceLines> lines) {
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
     * The flag is sent as a boolean value, whereas the receipt query sends 1 or 0.
     */
    public ObservableList<CustomerInvoices> getAllInvoices(boolean posted, User user) {
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("posted", posted);
        String response = Config.loadDataFromPhp("masterfetch?type=customerinvoices", params, user);
        Gson g = new Gson();
        return FXCollections.observableArrayList(g.fromJson(response, CustomerInvoices[].class));
    }

    /**
     * Has no exception handling, so a failing fetch or a reply that cannot be parsed propagates to
     * the caller. Whether the deletion happened is read from the returned status.
     */
    public JsonResponses deleteInvoice(String invoiceNo, User user) {
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("invoiceNo", invoiceNo);

        String response = Config.loadDataFromPhp("masterdelete?type=customerinvoice", params,
                user);

        Gson g = new Gson();
        JsonResponses jr = g.fromJson(response, JsonResponses.class);

        return jr;
    }

    /**
     * Sends the same request shape as deleteInvoice but to the post endpoint. The raw reply is
     * printed to standard output before it is parsed.
     */
    public JsonResponses postInvoice(String invoiceNo, User user) {
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("invoiceNo", invoiceNo);

        String response = Config.loadDataFromPhp("masterpost?type=customerinvoice",
                params, user);
        System.out.println(response);
        Gson g = new Gson();
        JsonResponses jr = g.fromJson(response, JsonResponses.class);

        return jr;
    }

    /**
     * Changes the passed invoice by replacing its lines with a fresh fetch, so the caller's object
     * carries them afterwards. Any failure is rethrown unchecked with the invoice number in the
     * message.
     */
    public void showInvoice(CustomerInvoices invoice, User user) {
        try {
            Gson g = new Gson();

            invoice.setLines(new CustomerInvoiceLines().getAllLines(invoice.getInvoiceNo(), user));
            String json = g.toJson(invoice);
            Map<String, Object> parameters = new HashMap<>();
            // saccoName and companyAddress come from static Config fields and fill report
            // parameters; the data itself is the invoice JSON.
            parameters.put("saccoName", Config.saccoName);
            parameters.put("companyAddress", Config.companyAddress);

            new Config().getReportWithJson("Customer Invoice", json, "customerinvoice.jasper", parameters);
            new ByteArrayInputStream(json.getBytes());
        } catch (Exception t) {
            throw new RuntimeException("Could not show invoice " + invoice.getInvoiceNo(), t);
        }
    }


    /**
     * Prepares the data the same way as showInvoice but sends the report to printReportWithJson
     * instead of displaying it.
     */
    public void printInvoice(CustomerInvoices invoice, User user) {
        try {
            Gson g = new Gson();

            invoice.setLines(new CustomerInvoiceLines().getAllLines(invoice.getInvoiceNo(), user));
            String json = g.toJson(invoice);
            Map<String, Object> parameters = new HashMap<>();
            parameters.put("saccoName", Config.saccoName);
            parameters.put("companyAddress", Config.companyAddress);

            new Config().printReportWithJson("Print Invoice", json, "customerinvoice.jasper",
                    parameters);
        } catch (Exception t) {
            throw new RuntimeException("Could not print invoice " + invoice.getInvoiceNo(), t);
        }
    }
}
