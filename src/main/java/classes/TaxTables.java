/*
 * Holds one band of a tax table: a band number, a description, lower and upper limits and a
 * percentage rate. The public limit and rate getters return text produced by Config.formatNumber
 * instead of the stored doubles, while the setters take raw doubles.
 */
package classes;

public class TaxTables {
    private String bandNo;
    private String bandDescription;
    private double lowerLimit;
    private double upperLimit;
    private double percentageRate;

    public String getBandNo() {
        return bandNo;
    }

    public void setBandNo(String bandNo) {
        this.bandNo = bandNo;
    }

    public String getBandDescription() {
        return bandDescription;
    }

    public void setBandDescription(String bandDescription) {
        this.bandDescription = bandDescription;
    }

    /**
     * Reads lowerLimit but returns a String, so a caller that needs the number for comparison or
     * arithmetic cannot get it through this getter.
     */
    public String getLowerLimit() {
        return Config.formatNumber(this.lowerLimit);
    }

    public void setLowerLimit(double lowerLimit) {
        this.lowerLimit = lowerLimit;
    }

    public String getUpperLimit() {
        return Config.formatNumber(this.upperLimit);
    }

    public void setUpperLimit(double upperLimit) {
        this.upperLimit = upperLimit;
    }

    public String getPercentageRate() {
        return Config.formatNumber(this.percentageRate);
    }

    public void setPercentageRate(double percentageRate) {
        this.percentageRate = percentageRate;
    }

    private String getUpperLimitString() {
        return Config.formatNumber(this.upperLimit);
    }

    private String getLowerLimitString() {
        return Config.formatNumber(this.lowerLimit);
    }

    private String getRateString() {
        return Config.formatNumber(this.percentageRate);
    }
}
