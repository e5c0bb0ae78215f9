/*
 * Models a driver or conductor record with identity, contact, licence, employer, vehicle and badge
 * details plus the nhif and nssf numbers, all read from one server endpoint. The String
 * constructor fetches a single record by employeeNo and copies it into the new object, while
 * allEmployees calls the same endpoint with no parameters to get a list. Both swallow any failure,
 * so callers get default values or an empty list instead of an exception.
 */
package classes;

import com.google.gson.Gson;

import java.util.LinkedHashMap;
import java.util.Map;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

public class DriverConductor 
{
    private String employeeNo;
    private String name;
    private String idNo;
    private String phoneNo;
    private String email;
    private String position;
    private String licenseNo;
    /**
     * Member and Vehicle are nested objects that Gson fills from the same JSON record.
     */
    private Member employer;
    private Vehicle vehicle;
    private boolean applied;
    private boolean badgeReceived;
    private boolean badgeIssued;
    private String issuedOn;
    private String expiry;
    private String nhifNumber;
    private String nssfNumber;
    
    /**
     * Used by the fetching constructor for its temporary instance; Gson also uses a no-argument
     * constructor when one is present.
     */
    public DriverConductor()
    {
        
    }
    
    /**
     * Fetches the matching records and keeps only the first. A constructor cannot replace this, so
     * every field is copied across one by one, and a field added to the class must also be added
     * to this list. If the response is empty or fails to parse, the exception is caught (for
     * example an index error on an empty array) and every field keeps its default of null or
     * false.
     */
    public DriverConductor(String employeeNo,User user)
    {
        DriverConductor employee = new DriverConductor();
        try {
            Map<String,Object> params = new LinkedHashMap<>();
            params.put("employeeNo", employeeNo);
            String response = Config.loadDataFromPhp("masterfetch?type=driverconductor", params, user);
            DriverConductor[] employees = new Gson().fromJson(response,DriverConductor[].class);
            employee = employees[0];
            this.employeeNo =   employee.employeeNo;
            this.name = employee.name;
            this.idNo = employee.idNo;
            this.phoneNo = employee.phoneNo;
            this.email = employee.email;
            this.position = employee.position;
            this.licenseNo = employee.licenseNo;
            this.employer = employee.employer;
            this.vehicle = employee.vehicle;
            this.applied = employee.applied;
            this.badgeReceived = employee.badgeReceived;
            this.badgeIssued = employee.badgeIssued;
            this.issuedOn = employee.issuedOn;
            this.expiry = employee.expiry;
            this.nhifNumber = employee.nhifNumber;
            this.nssfNumber = employee.nssfNumber;
        } catch (Exception e) {
        }
        
    }

    public String getEmployeeNo() {
        return employeeNo;
    }

    public void setEmployeeNo(String employeeNo) {
        this.employeeNo = employeeNo;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIdNo() {
        return idNo;
    }

    public void setIdNo(String idNo) {
        this.idNo = idNo;
    }

    public String getPhoneNo() {
        return phoneNo;
    }

    public void setPhoneNo(String phoneNo) {
        this.phoneNo = phoneNo;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPosition() {
        return position;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public String getLicenseNo() {
        return licenseNo;
    }

    public void setLicenseNo(String licenseNo) {
        this.licenseNo = licenseNo;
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

    public String getExpiry() {
        return expiry;
    }

    public void setExpiry(String expiry) {
        this.expiry = expiry;
    }

    public String getNhifNumber() {
        return nhifNumber;
    }

    public void setNhifNumber(String nhifNumber) {
        this.nhifNumber = nhifNumber;
    }

    public String getNssfNumber() {
        return nssfNumber;
    }

    public void setNssfNumber(String nssfNumber) {
        this.nssfNumber = nssfNumber;
    }
    
    
    
    /**
     * Sends an empty parameter map to the same endpoint the constructor uses with employeeNo. On
     * any exception the empty list created first is returned.
     */
    public ObservableList<DriverConductor> allEmployees(User user)
    {
        ObservableList<DriverConductor> allEmployees = FXCollections.observableArrayList();
        try {
            Map<String, Object> params = new LinkedHashMap<>();
            String response = Config.loadDataFromPhp("masterfetch?type=driverconductor",params, user);
            allEmployees = FXCollections.observableArrayList(new Gson().fromJson(response,DriverConductor[].class));
        } catch (Exception e) {
        }
        return allEmployees;
    }
    
    /**
     * Shows the person's name when the object is placed in a JavaFX control; returns null if name
     * was never set.
     */
    @Override
    public String toString()
    {
        return this.name;
    }
}
