/*
 * Holds loan-wide settings and asks the server for them and for insurance amounts. The settings
 * are disbursement methods, penalty, charges, grace period and insurance. populate fetches the
 * masterfetch loansetups record and returns a new LoanSetups parsed by Gson rather than filling
 * the instance it is called on. computeInsurance sends the loan amount and installment count to
 * the loaninsurance endpoint and reads a number back.
 */
package classes;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class LoanSetups {
    /**
     * Package-private, unlike the other fields; Gson still fills it from a disbursementMethods
     * array in the reply.
     */
    ArrayList<LoanDisbursementMethods> disbursementMethods;
    private double defaultPenalty;
    private double withdrawalCharge;
    private double balancingCharge;
    private double crb;
    private double chequeCommission;
    private double loanForm;
    private double gracePeriod;
    /**
     * Kept as text, unlike the numeric charges; computeInsurance does not read it.
     */
    private String insurance;

    public double getGracePeriod() {
        return gracePeriod;
    }

    public void setGracePeriod(double gracePeriod) {
        this.gracePeriod = gracePeriod;
    }

    public ArrayList<LoanDisbursementMethods> getDisbursementMethods() {
        return disbursementMethods;
    }

    public void setDisbursementMethods(ArrayList<LoanDisbursementMethods> disbursementMethods) {
        this.disbursementMethods = disbursementMethods;
    }

    public double getDefaultPenalty() {
        return defaultPenalty;
    }

    public void setDefaultPenalty(double defaultPenalty) {
        this.defaultPenalty = defaultPenalty;
    }

    public double getWithdrawalCharge() {
        return withdrawalCharge;
    }

    public void setWithdrawalCharge(double withdrawalCharge) {
        this.withdrawalCharge = withdrawalCharge;
    }

    public double getBalancingCharge() {
        return balancingCharge;
    }

    public void setBalancingCharge(double balancingCharge) {
        this.balancingCharge = balancingCharge;
    }

    public double getCrb() {
        return crb;
    }

    public void setCrb(double crb) {
        this.crb = crb;
    }

    public double getChequeCommission() {
        return chequeCommission;
    }

    public void setChequeCommission(double chequeCommission) {
        this.chequeCommission = chequeCommission;
    }

    public double getLoanForm() {
        return loanForm;
    }

    public void setLoanForm(double loanForm) {
        this.loanForm = loanForm;
    }

    public String getInsurance() {
        return insurance;
    }

    public void setInsurance(String insurance) {
        this.insurance = insurance;
    }

    /**
     * Returns a default instance if the request or parse throws, with zero charges and a null list
     * and insurance. If the reply is empty it returns null, since Gson returns null for empty
     * input.
     */
    public LoanSetups populate(User user) {
        LoanSetups myLoans = new LoanSetups();
        try {
            Map<String, Object> params = new LinkedHashMap<String, Object>();

            Gson gson = new Gson();

            //Get Json Data from Database
            String response = Config.loadDataFromPhp("masterfetch?type=loansetups", params, user);
            LoanSetups loanSetups = gson.fromJson(response, LoanSetups.class);
            myLoans = loanSetups;
        } catch (Exception e) {
            e.printStackTrace();

        }
        return myLoans;
    }

    /**
     * The server computes the amount. Only the first array element is used. Any failure, including
     * an empty array or a null element, throws an IllegalStateException instead of returning 0.
     */
    public double computeInsurance(double loanAmount, double installments, User user) {
        try {
            Map<String, Object> params = new LinkedHashMap<String, Object>();
            // Both values go in as Doubles; LinkedHashMap keeps loanAmount ahead of installments
            // in iteration order.
            params.put("loanAmount", loanAmount);
            params.put("installments", installments);

            //Get Json Data from Database
            String response = Config.loadDataFromPhp("masterfetch?type=loaninsurance", params, user);
            Gson gson = new Gson();
            Double[] entries = gson.fromJson(response, Double[].class);
            return entries[0];
        } catch (Exception e) {
            // Wrapping keeps the original exception as the cause, so callers catching
            // IllegalStateException can still see whether the request or the parse failed.
            throw new IllegalStateException("Loan insurance could not be computed", e);
        }
    }
}
