/*
 * A plain data holder for one parking receipt, with a getter and setter per field and no other
 * logic. The public no-argument constructor leaves every object field null, amount at 0.0 and
 * posted false, for Gson or a form to fill in.
 */
package classes;

/**
 * Parking fee receipt of a member's vehicle for a month, paid into a bank.
 */
public class ParkingReceipt {
    private String receiptNo;
    /**
     * Kept as text; nothing here parses or checks its date format.
     */
    private String paymentDate;
    /**
     * Free text; this class checks neither its format nor its uniqueness.
     */
    private String externalDocNo;
    /**
     * Month and year are separate objects, so the receipt's period is read from the pair.
     */
    private Month month;
    private Year year;
    private Member member;
    private Vehicle vehicle;
    private Bank bank;
    private PaymentMethod paymentMethod;
    /**
     * Stored as a double, so a sum of many receipt amounts can pick up small binary rounding
     * errors.
     */
    private double amount;
    /**
     * False until set, so a newly built receipt counts as not yet posted.
     */
    private boolean posted;

    public ParkingReceipt() {
    }

    public String getReceiptNo() {
        return receiptNo;
    }

    public void setReceiptNo(String receiptNo) {
        this.receiptNo = receiptNo;
    }

    public String getPaymentDate() {
        return paymentDate;
    }

    public void setPaymentDate(String paymentDate) {
        this.paymentDate = paymentDate;
    }

    public String getExternalDocNo() {
        return externalDocNo;
    }

    public void setExternalDocNo(String externalDocNo) {
        this.externalDocNo = externalDocNo;
    }

    public Month getMonth() {
        return month;
    }

    public void setMonth(Month month) {
        this.month = month;
    }

    public Year getYear() {
        return year;
    }

    public void setYear(Year year) {
        this.year = year;
    }

    public Member getMember() {
        return member;
    }

    public void setMember(Member member) {
        this.member = member;
    }

    public Vehicle getVehicle() {
        return vehicle;
    }

    public void setVehicle(Vehicle vehicle) {
        this.vehicle = vehicle;
    }

    public Bank getBank() {
        return bank;
    }

    public void setBank(Bank bank) {
        this.bank = bank;
    }

    public PaymentMethod getPaymentMethod() {
        return paymentMethod;
    }

    public void setPaymentMethod(PaymentMethod paymentMethod) {
        this.paymentMethod = paymentMethod;
    }

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public boolean isPosted() {
        return posted;
    }

    public void setPosted(boolean posted) {
        this.posted = posted;
    }
}
