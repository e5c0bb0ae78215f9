/*
 * Holds one vehicle exit as a plain bean: the exit number and date as text, the owning member, the
 * vehicle leaving, the fee charged and the bank that receives it, plus a posted flag. Each setter
 * stores its value unchanged, and the no-argument constructor leaves the objects null, the fee
 * zero and posted false.
 */
package classes;

/**
 * Exit of a vehicle from the sacco. The no objection fee is received into a bank.
 */
public class VehicleExit {
    private String exitNumber;
    private String exitDate;
    private Member owner;
    private Bank receivingBank;
    private Vehicle vehicle;
    private double noObjectionFee;
    /**
     * False unless setPosted is called; nothing in this class changes it.
     */
    private boolean posted;

    public VehicleExit() {
    }

    public String getExitNumber() {
        return exitNumber;
    }

    public void setExitNumber(String exitNumber) {
        this.exitNumber = exitNumber;
    }

    public String getExitDate() {
        return exitDate;
    }

    public void setExitDate(String exitDate) {
        this.exitDate = exitDate;
    }

    public Member getOwner() {
        return owner;
    }

    public void setOwner(Member owner) {
        this.owner = owner;
    }

    public Bank getReceivingBank() {
        return receivingBank;
    }

    public void setReceivingBank(Bank receivingBank) {
        this.receivingBank = receivingBank;
    }

    public Vehicle getVehicle() {
        return vehicle;
    }

    public void setVehicle(Vehicle vehicle) {
        this.vehicle = vehicle;
    }

    public double getNoObjectionFee() {
        return noObjectionFee;
    }

    public void setNoObjectionFee(double noObjectionFee) {
        this.noObjectionFee = noObjectionFee;
    }

    public boolean isPosted() {
        return posted;
    }

    public void setPosted(boolean posted) {
        this.posted = posted;
    }
}
