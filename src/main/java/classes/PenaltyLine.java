/*
 * One loan's penalty line within a penalty voucher, identified by header number and line number
 * and loaded per voucher from the backend. Its string getters reach through the nested Loan, its
 * member and its loan product to give flat values, formatting money with Config.formatNumber.
 * getExemptCheckbox builds an editable control that writes back into the exempt flag.
 */
package classes;

import com.google.gson.Gson;

import java.util.LinkedHashMap;
import java.util.Map;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.scene.control.CheckBox;

public class PenaltyLine {
    
    private int lineNo;
    private String headerNo;
    private Loan loan;
    private double penalty;
    private boolean posted;
    private boolean exempt;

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

    public double getPenalty() {
        return penalty;
    }

    public void setPenalty(double penalty) {
        this.penalty = penalty;
    }

    public boolean isPosted() {
        return posted;
    }

    public void setPosted(boolean posted) {
        this.posted = posted;
    }

    public boolean isExempt() {
        return exempt;
    }

    public void setExempt(boolean exempt) {
        this.exempt = exempt;
    }
    
    /**
     * Sends the voucher number under the key voucherNo. There is no catch, so fetch and parse
     * exceptions reach the caller. The empty list made first is always replaced by the parsed one.
     */
    public ObservableList<PenaltyLine> getAllLines(String voucherNo, User user){
        ObservableList<PenaltyLine> allLines = FXCollections.observableArrayList();
        
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("voucherNo", voucherNo);
        
        String response = Config.loadDataFromPhp("masterfetch?type=penaltyline", params, user);
        allLines = FXCollections.observableArrayList(new Gson().fromJson(response,PenaltyLine[].class));
        
        return allLines;
    }
    
    public String getPenaltyString(){
        return Config.formatNumber(this.penalty);
    }
    
    /**
     * These delegates assume loan is non-null, and the member getters also assume its member is; a
     * missing one throws NullPointerException.
     */
    public String getLoanNo(){
        return this.loan.getLoanNumber();
    }
    
    public String getMemberNo(){
        return this.loan.getMember().getMemberNumber();
    }
    
    public String getMemberName(){
        return this.loan.getMember().getFullName();
    }
    
    public String getLoanProduct(){
        return this.loan.getLoanProduct().getLoanProductName();
    }
    
    public String getAmountIssued(){
        return Config.formatNumber(this.loan.getLoanAmount());
    }
    
    public String getLoanBalance(){
        return Config.formatNumber(this.loan.getLoanBalance());
    }
    
    /**
     * Each call makes a new CheckBox, checked from exempt and disabled once the line is posted.
     * Ticking it only changes this object's exempt field; nothing here sends the change to the
     * backend.
     */
    public CheckBox getExemptCheckbox(){
        CheckBox box = new CheckBox();
        box.setSelected(this.isExempt());
        box.setDisable(this.isPosted());
        
        box.setOnAction((ActionEvent event) -> {
            this.setExempt(box.isSelected());
        });
        
        return box;
    }
    
    
}
