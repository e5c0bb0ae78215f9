/*
 * Holds one vehicle transfer as a plain bean: a number and a date kept as text, the vehicle, the
 * member giving it up and the member taking it over, and a posted flag. Each setter stores its
 * value unchanged, and the no-argument constructor leaves the objects null and posted false.
 */
package classes;

/**
 * Transfer of a vehicle from its owner to another member.
 */
public class TransferVehicle {
    private String transferNo;
    private String transferDate;
    private Member previousOwner;
    private Vehicle vehicle;
    private Member newOwner;
    /**
     * False unless setPosted is called; nothing in this class changes it.
     */
    private boolean posted;

    public TransferVehicle() {
    }

    public String getTransferNo() {
        return transferNo;
    }

    public void setTransferNo(String transferNo) {
        this.transferNo = transferNo;
    }

    public String getTransferDate() {
        return transferDate;
    }

    public void setTransferDate(String transferDate) {
        this.transferDate = transferDate;
    }

    public Member getPreviousOwner() {
        return previousOwner;
    }

    public void setPreviousOwner(Member previousOwner) {
        this.previousOwner = previousOwner;
    }

    public Vehicle getVehicle() {
        return vehicle;
    }

    public void setVehicle(Vehicle vehicle) {
        this.vehicle = vehicle;
    }

    public Member getNewOwner() {
        return newOwner;
    }

    public void setNewOwner(Member newOwner) {
        this.newOwner = newOwner;
    }

    public boolean isPosted() {
        return posted;
    }

    public void setPosted(boolean posted) {
        this.posted = posted;
    }
}
