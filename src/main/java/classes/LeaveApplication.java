/*
 * Holds one leave application as mutable fields, each with a getter and setter, plus the
 * no-argument constructor Gson uses to build it. Nothing is checked or derived here: the dates
 * stay as text, the day count is stored as given, and the two flags are plain booleans.
 */
package classes;

/**
 * An employee's leave application, filled by Gson from the server's JSON. The field names match
 * the keys the form sends on create (id, employee, leaveType, startDate, noOfDays, returnDate,
 * leavePhone, leaveReason, reliever1, reliever2); read back, the employee, relievers and leave
 * type are objects.
 */
public class LeaveApplication {

    /**
     * The key is held as text, not as a number.
     */
    private String id;
    private Employee employee;
    private LeaveType leaveType;
    private String startDate;
    /**
     * A whole number of days; a JSON value with a fraction, such as 2.5, makes Gson's parse into
     * this int throw.
     */
    private int noOfDays;
    /**
     * Kept as sent; nothing here checks it against startDate plus noOfDays.
     */
    private String returnDate;
    private String leavePhone;
    private String leaveReason;
    /**
     * Two separate reliever slots; either stays null when the JSON leaves it out.
     */
    private Employee reliever1;
    private Employee reliever2;
    /**
     * Both flags start false and stay false when the JSON omits them, because Gson builds the
     * object through the no-argument constructor.
     */
    private boolean posted;
    private boolean reversed;

    public LeaveApplication() {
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

    public LeaveType getLeaveType() {
        return leaveType;
    }

    public void setLeaveType(LeaveType leaveType) {
        this.leaveType = leaveType;
    }

    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public int getNoOfDays() {
        return noOfDays;
    }

    public void setNoOfDays(int noOfDays) {
        this.noOfDays = noOfDays;
    }

    public String getReturnDate() {
        return returnDate;
    }

    public void setReturnDate(String returnDate) {
        this.returnDate = returnDate;
    }

    public String getLeavePhone() {
        return leavePhone;
    }

    public void setLeavePhone(String leavePhone) {
        this.leavePhone = leavePhone;
    }

    public String getLeaveReason() {
        return leaveReason;
    }

    public void setLeaveReason(String leaveReason) {
        this.leaveReason = leaveReason;
    }

    public Employee getReliever1() {
        return reliever1;
    }

    public void setReliever1(Employee reliever1) {
        this.reliever1 = reliever1;
    }

    public Employee getReliever2() {
        return reliever2;
    }

    public void setReliever2(Employee reliever2) {
        this.reliever2 = reliever2;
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
