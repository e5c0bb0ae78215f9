/*
 * Holds one loan's interest line within an interest voucher, with display getters that read
 * through the linked Loan. getAllLines fetches the lines for a voucher number from the server with
 * Gson, and any failure reaches the caller.
 */
package classes;

import com.google.gson.Gson;

import java.util.LinkedHashMap;
import java.util.Map;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

public class InterestLine {
    private int lineNo;
    private String headerNo;
    private Loan loan;
    private double interest;
    private boolean posted;

    public int getLineNo() {
        return lineNo;
    }

    public void setLineNo(int lineNo) {
        this.lineNo = lineNo;
    }

    public String getHeaderNo() {
        return headerNo;
    }

    public void setHeaderNo(String headerNo) {
        this.headerNo = headerNo;
    }

    public Loan getLoan() {
        return loan;
    }

    public void setLoan(Loan loan) {
        this.loan = loan;
    }

    public double getInterest() {
        return interest;
    }

    public void setInterest(double interest) {
        this.interest = interest;
    }

    public boolean isPosted() {
        return posted;
    }

    public void setPosted(boolean posted) {
        this.posted = posted;
    }

    /**
     * Has no try/catch, unlike the fetchers in ExpressSaleLine and GroupMember, so a request or
     * parsing error propagates to the caller.
     */
    public ObservableList<InterestLine> getAllLines(String voucherNo, User user){
        ObservableList<InterestLine> allLines = FXCollections.observableArrayList();
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("voucherNo", voucherNo);
        String response = Config.loadDataFromPhp("masterfetch?type=interestline", params, user);
        allLines = FXCollections.observableArrayList(new Gson().fromJson(response, InterestLine[].class));
        return allLines;
    }

    public String getInterestString(){
        return Config.formatNumber(interest);
    }
    
    /**
     * Every getter from here down dereferences loan. The member and product getters also
     * dereference its Member or LoanProduct, and each throws NullPointerException if a link is
     * missing.
     */
    public String getLoanNo(){
        return loan.getLoanNumber();
    }

    public String getMemberNo(){
        return loan.getMember().getMemberNumber();
    }

    public String getMemberName(){
        return loan.getMember().getFullName();
    }

    public String getLoanProduct(){
        return loan.getLoanProduct().getLoanProductName();
    }

    /**
     * The issued amount and the balance are passed through Config.formatNumber for display.
     */
    public String getAmountIssued(){
        return Config.formatNumber(loan.getLoanAmount());
    }

    public String getLoanBalance(){
        return Config.formatNumber(loan.getLoanBalance());
    }
}
