package classes;

/**
 * One employee's remaining leave days, a row of masterfetch?type=leavebalances. employee is the
 * employee's name as sent by the server.
 */
public class LeaveBalance {

    private String employeeNo;
    private String employee;
    private int balance;

    public LeaveBalance() {
    }

    public String getEmployeeNo() {
        return employeeNo;
    }

    public void setEmployeeNo(String employeeNo) {
        this.employeeNo = employeeNo;
    }

    public String getEmployee() {
        return employee;
    }

    public void setEmployee(String employee) {
        this.employee = employee;
    }

    public int getBalance() {
        return balance;
    }

    public void setBalance(int balance) {
        this.balance = balance;
    }
}
