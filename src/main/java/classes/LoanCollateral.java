/*
 * Holds one vehicle offered as collateral for a loan and provides table-ready views of its value
 * and its log book flag.
 */
package classes;

import javafx.scene.control.CheckBox;

public class LoanCollateral {

    private int id;
    private Loan loan;
    private String regNumber;
    private String vehicleValueString;
    private double vehicleValue;
    private boolean logBookReceived;

    /**
     * Formats vehicleValue on each call; the vehicleValueString field stored by the setter is not
     * what this returns.
     */
    public String getVehicleValueString() {
        return Config.formatNumber(getVehicleValue());
    }

    public void setVehicleValueString(String vehicleValueString) {
        this.vehicleValueString = vehicleValueString;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public Loan getLoan() {
        return loan;
    }

    public void setLoan(Loan loan) {
        this.loan = loan;
    }

    public String getRegNumber() {
        return regNumber;
    }

    public void setRegNumber(String regNumber) {
        this.regNumber = regNumber;
    }

    public double getVehicleValue() {
        return vehicleValue;
    }

    public void setVehicleValue(double vehicleValue) {
        this.vehicleValue = vehicleValue;
    }

    public boolean isLogBookReceived() {
        return logBookReceived;
    }

    public void setLogBookReceived(boolean logBookReceived) {
        this.logBookReceived = logBookReceived;
    }

    /**
     * Returns a new, disabled check box ticked from logBookReceived, so it shows the flag without
     * letting the user change it.
     */
    public CheckBox getLogReceived() {
        CheckBox checkbox = new CheckBox();
        checkbox.setSelected(isLogBookReceived());
        checkbox.setDisable(true);
        return checkbox;
    }

}
