/*
 * Holds one loan product's terms: amount and installment ranges, interest rate, calculation
 * method, status, guarantor limits, a share multiplication factor and a count of loans using it.
 * getAllLoanProducts reads every product from the masterfetch loanproducts endpoint as a JSON
 * array and returns them as an observable list. The formatted minimum and maximum amount getters
 * run Config.formatNumber on the numeric fields at each call. They are therefore correct whether a
 * product came from the full constructor, the setters or Gson, which writes fields directly
 * without calling setters. toString returns the product name, so text rendering of a product shows
 * its name.
 */
package classes;

import com.google.gson.Gson;

import java.util.LinkedHashMap;
import java.util.Map;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

public class LoanProduct {
    private String loanProductCode;
    private String loanProductName;
    private double loanMinimumAmount;
    private double loanMaximumAmount;
    private int loanMinimumInstallments;
    private int loanMaximumInstallments;
    private double loanInterestRate;
    private String loanCalculationMethod;
    private String status;
    private int loanMinimumGuarantors;
    private int loanMaximumGuarantors;
    private double loanShareMultiplicationFactor;
    /**
     * Filled only from outside; nothing in this class computes it.
     */
    private int usedInLoans;

    public int getUsedInLoans() {
        return usedInLoans;
    }

    public void setUsedInLoans(int usedInLoans) {
        this.usedInLoans = usedInLoans;
    }

    public String getFormatedMinimumAmount() {
        return Config.formatNumber(loanMinimumAmount);
    }

    public void setFormatedMinimumAmount(String formatedMinimumAmount) {
        this.formatedMinimumAmount = formatedMinimumAmount;
    }

    public String getFormatedMaximumAmount() {
        return Config.formatNumber(loanMaximumAmount);
    }

    public void setFormatedMaximumAmount(String formatedMaximumAmount) {
        this.formatedMaximumAmount = formatedMaximumAmount;
    }

    private String formatedMinimumAmount;
    private String formatedMaximumAmount;

    /**
     * Gson uses this no-argument constructor when building products from JSON, leaving unset
     * numbers at 0 and strings null.
     */
    public LoanProduct() {
    }

    public String getLoanProductCode() {
        return loanProductCode;
    }

    public void setLoanProductCode(String loanProductCode) {
        this.loanProductCode = loanProductCode;
    }

    public String getLoanProductName() {
        return loanProductName;
    }

    public void setLoanProductName(String loanProductName) {
        this.loanProductName = loanProductName;
    }

    public double getLoanMinimumAmount() {
        return loanMinimumAmount;
    }

    /**
     * Keeps formatedMinimumAmount in step with the new amount.
     */
    public void setLoanMinimumAmount(double loanMinimumAmount) {
        this.loanMinimumAmount = loanMinimumAmount;
        formatedMinimumAmount = Config.formatNumber(loanMinimumAmount);
    }

    public double getLoanMaximumAmount() {
        return loanMaximumAmount;
    }

    public void setLoanMaximumAmount(double loanMaximumAmount) {
        this.loanMaximumAmount = loanMaximumAmount;
        formatedMaximumAmount = Config.formatNumber(loanMaximumAmount);
    }

    public int getLoanMinimumInstallments() {
        return loanMinimumInstallments;
    }

    public void setLoanMinimumInstallments(int loanMinimumInstallments) {
        this.loanMinimumInstallments = loanMinimumInstallments;
    }

    public int getLoanMaximumInstallments() {
        return loanMaximumInstallments;
    }

    public void setLoanMaximumInstallments(int loanMaximumInstallments) {
        this.loanMaximumInstallments = loanMaximumInstallments;
    }

    public double getLoanInterestRate() {
        return loanInterestRate;
    }

    public void setLoanInterestRate(double loanInterestRate) {
        this.loanInterestRate = loanInterestRate;
    }

    public String getLoanCalculationMethod() {
        return loanCalculationMethod;
    }

    public void setLoanCalculationMethod(String loanCalculationMethod) {
        this.loanCalculationMethod = loanCalculationMethod;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public int getLoanMinimumGuarantors() {
        return loanMinimumGuarantors;
    }

    public void setLoanMinimumGuarantors(int loanMinimumGuarantors) {
        this.loanMinimumGuarantors = loanMinimumGuarantors;
    }

    public int getLoanMaximumGuarantors() {
        return loanMaximumGuarantors;
    }

    public void setLoanMaximumGuarantors(int loanMaximumGuarantors) {
        this.loanMaximumGuarantors = loanMaximumGuarantors;
    }

    public double getLoanShareMultiplicationFactor() {
        return loanShareMultiplicationFactor;
    }

    /**
     * Sets all twelve terms. usedInLoans is left at 0, and the two formatted strings are computed
     * from the amounts at the end.
     */
    public LoanProduct(String loanProductCode, String loanProductName, double loanMinimumAmount, double loanMaximumAmount,
                       int loanMinimumInstallments, int loanMaximumInstallments, double loanInterestRate, String loanCalculationMethod,
                       String status, int loanMinimumGuarantors, int loanMaximumGuarantors, double loanShareMultiplicationFactor) {
        this.loanProductCode = loanProductCode;
        this.loanProductName = loanProductName;
        this.loanMinimumAmount = loanMinimumAmount;
        this.loanMaximumAmount = loanMaximumAmount;
        this.loanMinimumInstallments = loanMinimumInstallments;
        this.loanMaximumInstallments = loanMaximumInstallments;
        this.loanInterestRate = loanInterestRate;
        this.loanCalculationMethod = loanCalculationMethod;
        this.status = status;
        this.loanMinimumGuarantors = loanMinimumGuarantors;
        this.loanMaximumGuarantors = loanMaximumGuarantors;
        this.loanShareMultiplicationFactor = loanShareMultiplicationFactor;
        formatedMaximumAmount = Config.formatNumber(loanMaximumAmount);
        formatedMinimumAmount = Config.formatNumber(loanMinimumAmount);
    }

    public void setLoanShareMultiplicationFactor(double loanShareMultiplicationFactor) {
        this.loanShareMultiplicationFactor = loanShareMultiplicationFactor;
    }

    /**
     * Sends an empty parameter map, so every product the endpoint returns is included. On any
     * exception the stack trace is printed and the empty list built first is returned.
     */
    public ObservableList<LoanProduct> getAllLoanProducts(User user) {
        ObservableList<LoanProduct> allLoanProducts = FXCollections.observableArrayList();
        try {
            Map<String, Object> params = new LinkedHashMap<String, Object>();
            //Get Json Data from Database
            String response = Config.loadDataFromPhp("masterfetch?type=loanproducts", params, user);
            Gson gson = new Gson();
            // Gson maps JSON keys to these field names, such as loanMinimumAmount and
            // loanMaximumInstallments. A key spelled differently is ignored, and its field keeps
            // its default.
            LoanProduct[] loanProductsFromJson = gson.fromJson(response, LoanProduct[].class);
            // The parsed array becomes the list's contents in the order the server sent them.
            allLoanProducts = FXCollections.observableArrayList(loanProductsFromJson);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return allLoanProducts;

    }

    /**
     * Returns null when no name was set.
     */
    @Override
    public String toString() {
        return loanProductName;
    }
}
