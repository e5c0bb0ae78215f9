/*
 * Carries one badge application record: the applicant as a DriverConductor, the employing Member,
 * the Vehicle, the position, the application, issue and expiry dates, three progress flags, and an
 * amount, Bank and external document for each of two payments, the form application and the badge
 * collection. Apart from getPhoneNo, which reads through the employee, every accessor only stores
 * or returns its own field. Nothing here checks dates, flags or amounts against each other.
 */
package classes;

public class EmployeeBadge {
    private String applicationNo;
    private String position;
    private DriverConductor employee;
    private Member employer;
    private Vehicle vehicle;
    /**
     * Dates are kept as plain strings in whatever format the caller supplies, and nothing here
     * parses or compares applicationDate, issuedOn or expiryDate.
     */
    private String applicationDate;
    /**
     * The three flags are independent booleans that start false. A record can be marked issued
     * without being marked applied unless callers set them in order.
     */
    private boolean applied;
    private boolean badgeReceived;
    private boolean badgeIssued;
    private String issuedOn;
    private String expiryDate;
    /**
     * Amounts are boxed Doubles, so unlike the flags they stay null until set. Unboxing an unset
     * amount into a double throws NullPointerException.
     */
    private Double formApplicationAmount;
    private Bank formApplicationBank;
    private String formApplicationExternalDoc;
    private Double badgeCollectionAmount;
    private Bank badgeCollectionBank;
    private String badgeCollectionExternalDoc;

    public String getApplicationNo() {
        return applicationNo;
    }

    public void setApplicationNo(String applicationNo) {
        this.applicationNo = applicationNo;
    }

    public String getPosition() {
        return position;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public DriverConductor getEmployee() {
        return employee;
    }

    public void setEmployee(DriverConductor employee) {
        this.employee = employee;
    }

    public Member getEmployer() {
        return employer;
    }

    public void setEmployer(Member employer) {
        this.employer = employer;
    }

    public Vehicle getVehicle() {
        return vehicle;
    }

    public void setVehicle(Vehicle vehicle) {
        this.vehicle = vehicle;
    }

    public String getApplicationDate() {
        return applicationDate;
    }

    public void setApplicationDate(String applicationDate) {
        this.applicationDate = applicationDate;
    }

    public boolean isApplied() {
        return applied;
    }

    public void setApplied(boolean applied) {
        this.applied = applied;
    }

    public boolean isBadgeReceived() {
        return badgeReceived;
    }

    public void setBadgeReceived(boolean badgeReceived) {
        this.badgeReceived = badgeReceived;
    }

    public boolean isBadgeIssued() {
        return badgeIssued;
    }

    public void setBadgeIssued(boolean badgeIssued) {
        this.badgeIssued = badgeIssued;
    }

    public String getIssuedOn() {
        return issuedOn;
    }

    public void setIssuedOn(String issuedOn) {
        this.issuedOn = issuedOn;
    }

    public String getExpiryDate() {
        return expiryDate;
    }

    public void setExpiryDate(String expiryDate) {
        this.expiryDate = expiryDate;
    }

    public Double getFormApplicationAmount() {
        return formApplicationAmount;
    }

    public void setFormApplicationAmount(Double formApplicationAmount) {
        this.formApplicationAmount = formApplicationAmount;
    }

    public Bank getFormApplicationBank() {
        return formApplicationBank;
    }

    public void setFormApplicationBank(Bank formApplicationBank) {
        this.formApplicationBank = formApplicationBank;
    }

    public String getFormApplicationExternalDoc() {
        return formApplicationExternalDoc;
    }

    public void setFormApplicationExternalDoc(String formApplicationExternalDoc) {
        this.formApplicationExternalDoc = formApplicationExternalDoc;
    }

    public Double getBadgeCollectionAmount() {
        return badgeCollectionAmount;
    }

    public void setBadgeCollectionAmount(Double badgeCollectionAmount) {
        this.badgeCollectionAmount = badgeCollectionAmount;
    }

    public Bank getBadgeCollectionBank() {
        return badgeCollectionBank;
    }

    public void setBadgeCollectionBank(Bank badgeCollectionBank) {
        this.badgeCollectionBank = badgeCollectionBank;
    }

    public String getBadgeCollectionExternalDoc() {
        return badgeCollectionExternalDoc;
    }

    public void setBadgeCollectionExternalDoc(String badgeCollectionExternalDoc) {
        this.badgeCollectionExternalDoc = badgeCollectionExternalDoc;
    }

    /**
     * Delegates to the employee's phone number, so it throws NullPointerException when no employee
     * has been set. Fill the employee before showing this value.
     */
    public String getPhoneNo(){
        return employee.getPhoneNo();
    }
}
