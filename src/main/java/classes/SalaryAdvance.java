/*
 * A plain data holder for one salary advance, with a getter and setter per field and no other
 * logic. A new object has null references, a zero amount, and both status flags false.
 */
package classes;

/**
 * Salary advance paid to an employee from a bank.
 */
public class SalaryAdvance {
    private String id;
    private Employee employee;
    /**
     * A double, so totals over many advances can show small rounding errors.
     */
    private double amount;
    private String extDocNo;
    private Bank bank;
    /**
     * Stored as text with no parsing or format check here.
     */
    private String date;
    /**
     * Posted and reversed are separate booleans, each set on its own through its setter and each
     * false on a new object.
     */
    private boolean posted;
    private boolean reversed;

    public SalaryAdvance() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Employee getEmployee() {
        return employee;
    }

    public void setEmployee(Employee employee) {
        this.employee = employee;
    }

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    /**
     * External document number, such as a cheque number.
     */
    public String getExtDocNo() {
        return extDocNo;
    }

    public void setExtDocNo(String extDocNo) {
        this.extDocNo = extDocNo;
    }

    public Bank getBank() {
        return bank;
    }

    public void setBank(Bank bank) {
        this.bank = bank;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public boolean isPosted() {
        return posted;
    }

    public void setPosted(boolean posted) {
        this.posted = posted;
    }

    public boolean isReversed() {
        return reversed;
    }

    public void setReversed(boolean reversed) {
        this.reversed = reversed;
    }
}
