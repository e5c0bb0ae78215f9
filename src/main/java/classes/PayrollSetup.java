/*
 * Holds the payroll configuration: an id, a minimum taxable amount and the codes assigned to basic
 * salary, PAYE, NHIF, NSSF, advances and loans. getSetup fetches the setups from the backend with
 * no parameters and prints the raw reply to standard output. It returns only the first entry Gson
 * parses from the JSON array.
 */
package classes;

import com.google.gson.Gson;

import java.util.LinkedHashMap;
import java.util.Map;

public class PayrollSetup {
    
    private int id;
    private int minTaxableAmount;
    private String basicSalaryCode;
    private String PAYECode;
    private String NHIFCode;
    private String NSSFCode;
    private String advanceCode;
    private String loansCode;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getMinTaxableAmount() {
        return minTaxableAmount;
    }

    public void setMinTaxableAmount(int minTaxableAmount) {
        this.minTaxableAmount = minTaxableAmount;
    }

    public String getBasicSalaryCode() {
        return basicSalaryCode;
    }

    public void setBasicSalaryCode(String basicSalaryCode) {
        this.basicSalaryCode = basicSalaryCode;
    }

    public String getPAYECode() {
        return PAYECode;
    }

    public void setPAYECode(String PAYECode) {
        this.PAYECode = PAYECode;
    }

    public String getNHIFCode() {
        return NHIFCode;
    }

    public void setNHIFCode(String NHIFCode) {
        this.NHIFCode = NHIFCode;
    }

    public String getNSSFCode() {
        return NSSFCode;
    }

    public void setNSSFCode(String NSSFCode) {
        this.NSSFCode = NSSFCode;
    }

    public String getAdvanceCode() {
        return advanceCode;
    }

    public void setAdvanceCode(String advanceCode) {
        this.advanceCode = advanceCode;
    }

    public String getLoansCode() {
        return loansCode;
    }

    public void setLoansCode(String loansCode) {
        this.loansCode = loansCode;
    }
    
    /**
     * Static, so no instance is needed, unlike the list loaders beside it. An empty array makes
     * index 0 throw ArrayIndexOutOfBoundsException, and a null parse result throws
     * NullPointerException; neither is caught here.
     */
    public static PayrollSetup getSetup(User user){
        Map<String, Object> params = new LinkedHashMap<>();
        String response = Config.loadDataFromPhp("masterfetch?type=payrollsetups", params, user);
        
        System.out.println(response);
        
        return new Gson().fromJson(response, PayrollSetup[].class)[0];
    }

    /**
     * Lists all eight fields with string values in single quotes, printing loansCode before
     * advanceCode. For example, id 1 and minTaxableAmount 24000 appear as id=1,
     * minTaxableAmount=24000.
     */
    @Override
    public String toString() {
        return "PayrollSetup{" +
                "id=" + id +
                ", minTaxableAmount=" + minTaxableAmount +
                ", basicSalaryCode='" + basicSalaryCode + '\'' +
                ", PAYECode='" + PAYECode + '\'' +
                ", NHIFCode='" + NHIFCode + '\'' +
                ", NSSFCode='" + NSSFCode + '\'' +
                ", loansCode='" + loansCode + '\'' +
                ", advanceCode='" + advanceCode + '\'' +
                '}';
    }
}
