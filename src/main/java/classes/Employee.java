/*
 * Holds one employee as parsed by Gson from the server's JSON and fetches employees through
 * Config.loadDataFromPhp. The list fetches pass a filter map to the "employees" endpoint, and the
 * details fetch sends one employee number to the "employeedetails" endpoint. The fetch methods
 * read no field of the receiver, so a bare new Employee() can make the calls. On failure the list
 * methods return an empty list, while the details fetch returns null. getFullName gives the
 * display name behind toString and falls back to the name parts when the server sends no full
 * name.
 */
package classes;

import com.google.gson.Gson;

import java.util.LinkedHashMap;
import java.util.Map;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/**
 * An HR and payroll employee (caretakers are employees too, told apart by the server's caretaker
 * filter). Filled by Gson, so the field names are the JSON keys; nested in Department.hod,
 * FixedAssets.assignedTo, Property.salesAgent/propertyManager and
 * AllowanceDeductionMatrix.employee. toString gives the full name, so combo boxes and object
 * columns show it directly.
 */
public class Employee {

    private String employeeNumber;
    private String firstName;
    /**
     * Read through getMidddleName(), the name the employee cards call; the JSON key is middleName.
     */
    private String middleName;
    private String lastName;
    /**
     * Sent by the server; getFullName() builds it from the name parts when it is missing.
     */
    private String fullName;
    private String payrollNumber;
    /**
     * Held as an int, so a JSON value that is not a number makes the Gson parse throw, and leading
     * zeros do not survive.
     */
    private int idNumber;
    private String phoneNumber;
    private String email;
    private String gender;
    private String dateOfBirth;
    private String employmentDate;
    private String kraPin;
    private String nssfNo;
    private String nhifNo;
    /**
     * Gson fills this from a nested JSON object, so the department arrives as a full Department
     * rather than a code.
     */
    private Department department;
    private String jobTitle;
    private boolean hod;
    private Property property;
    private boolean disabled;
    private String disabilityDescription;
    private boolean entitledToLeave;
    /**
     * The photo as Base64 text.
     */
    private String photoBlob;
    /**
     * A plain bank name string, unlike the Bank object that vouchers nest.
     */
    private String bank;
    private String bankBranch;
    private String bankAccountNumber;
    /**
     * Kept as a raw double; getBasicSalaryString gives the text form for display.
     */
    private double basicSalary;
    private String paymentMethod;
    private boolean paysPAYE;
    private boolean paysNHIF;
    private boolean paysNSSF;
    private boolean suspendPay;

    public Employee() {
    }

    public String getEmployeeNumber() {
        return employeeNumber;
    }

    public void setEmployeeNumber(String employeeNumber) {
        this.employeeNumber = employeeNumber;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getMidddleName() {
        return middleName;
    }

    public void setMiddleName(String middleName) {
        this.middleName = middleName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    /**
     * There is no plain getter. A null or blank value set here makes getFullName build the name
     * from the parts.
     */
    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public String getPayrollNumber() {
        return payrollNumber;
    }

    public void setPayrollNumber(String payrollNumber) {
        this.payrollNumber = payrollNumber;
    }

    public int getIdNumber() {
        return idNumber;
    }

    public void setIdNumber(int idNumber) {
        this.idNumber = idNumber;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getDateOfBirth() {
        return dateOfBirth;
    }

    public void setDateOfBirth(String dateOfBirth) {
        this.dateOfBirth = dateOfBirth;
    }

    public String getEmploymentDate() {
        return employmentDate;
    }

    public void setEmploymentDate(String employmentDate) {
        this.employmentDate = employmentDate;
    }

    public String getKraPin() {
        return kraPin;
    }

    public void setKraPin(String kraPin) {
        this.kraPin = kraPin;
    }

    public String getNssfNo() {
        return nssfNo;
    }

    public void setNssfNo(String nssfNo) {
        this.nssfNo = nssfNo;
    }

    public String getNhifNo() {
        return nhifNo;
    }

    public void setNhifNo(String nhifNo) {
        this.nhifNo = nhifNo;
    }

    public Department getDepartment() {
        return department;
    }

    public void setDepartment(Department department) {
        this.department = department;
    }

    public String getJobTitle() {
        return jobTitle;
    }

    public void setJobTitle(String jobTitle) {
        this.jobTitle = jobTitle;
    }

    public boolean isHod() {
        return hod;
    }

    public void setHod(boolean hod) {
        this.hod = hod;
    }

    public Property getProperty() {
        return property;
    }

    public void setProperty(Property property) {
        this.property = property;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    public String getDisabilityDescription() {
        return disabilityDescription;
    }

    public void setDisabilityDescription(String disabilityDescription) {
        this.disabilityDescription = disabilityDescription;
    }

    public boolean isEntitledToLeave() {
        return entitledToLeave;
    }

    public void setEntitledToLeave(boolean entitledToLeave) {
        this.entitledToLeave = entitledToLeave;
    }

    public String getPhotoBlob() {
        return photoBlob;
    }

    public void setPhotoBlob(String photoBlob) {
        this.photoBlob = photoBlob;
    }

    public String getBank() {
        return bank;
    }

    public void setBank(String bank) {
        this.bank = bank;
    }

    public String getBankBranch() {
        return bankBranch;
    }

    public void setBankBranch(String bankBranch) {
        this.bankBranch = bankBranch;
    }

    public String getBankAccountNumber() {
        return bankAccountNumber;
    }

    public void setBankAccountNumber(String bankAccountNumber) {
        this.bankAccountNumber = bankAccountNumber;
    }

    public double getBasicSalary() {
        return basicSalary;
    }

    public void setBasicSalary(double basicSalary) {
        this.basicSalary = basicSalary;
    }

    public String getPaymentMethod() {
        return paymentMethod;
    }

    public void setPaymentMethod(String paymentMethod) {
        this.paymentMethod = paymentMethod;
    }

    public boolean isPaysPAYE() {
        return paysPAYE;
    }

    public void setPaysPAYE(boolean paysPAYE) {
        this.paysPAYE = paysPAYE;
    }

    public boolean isPaysNHIF() {
        return paysNHIF;
    }

    public void setPaysNHIF(boolean paysNHIF) {
        this.paysNHIF = paysNHIF;
    }

    public boolean isPaysNSSF() {
        return paysNSSF;
    }

    public void setPaysNSSF(boolean paysNSSF) {
        this.paysNSSF = paysNSSF;
    }

    public boolean isSuspendPay() {
        return suspendPay;
    }

    public void setSuspendPay(boolean suspendPay) {
        this.suspendPay = suspendPay;
    }

    /**
     * The full name as sent by the server or, when the server sent none, the first, middle and
     * last names joined by single spaces.
     */
    public String getFullName() {
        // Blank counts as missing: a fullName of only spaces falls through to the name parts.
        if (fullName != null && !fullName.trim().isEmpty()) {
            return fullName;
        }
        StringBuilder name = new StringBuilder();
        // The order is fixed as first, middle, last; a null or blank part is skipped entirely.
        for (String part : new String[]{firstName, middleName, lastName}) {
            if (part != null && !part.trim().isEmpty()) {
                // A space goes in only before a part that follows another kept part, so the result
                // has no leading, trailing or doubled spaces. For example, "Ann", null and " Lee "
                // give "Ann Lee".
                if (name.length() > 0) {
                    name.append(' ');
                }
                name.append(part.trim());
            }
        }
        // When every part is blank this is the empty string, not null.
        return name.toString();
    }

    public String getBasicSalaryString() {
        // Formatting is left to Config.formatNumber, so it matches the other amounts the program
        // shows.
        return Config.formatNumber(basicSalary);
    }

    @Override
    public String toString() {
        // The result is never null, so combo boxes and table cells always get text, though it may
        // be empty.
        return getFullName();
    }

    /**
     * Fetches every employee with no filters. Any failure of the fetch or the parse leaves the
     * empty list.
     */
    public ObservableList<Employee> getAllEmployees(User user) {
        // An empty map sends no filters, so the server decides what an unfiltered list holds.
        return getAllEmployees(new LinkedHashMap<>(), user);
    }

    /**
     * Fetches the employees that match the filters (keys the callers send: exited, caretaker,
     * department). Any failure of the fetch or the parse leaves the empty list.
     */
    public ObservableList<Employee> getAllEmployees(Map<String, Object> params, User user) {
        // This is created before the try, so a failed request or parse returns this empty list and
        // callers never get null.
        ObservableList<Employee> employees = FXCollections.observableArrayList();
        try {
            // The caller's map goes straight to the request, so its keys must be ones the endpoint
            // understands.
            String response = Config.loadDataFromPhp("masterfetch?type=employees", params, user);
            // Gson reads a JSON array of employee objects. Each element becomes an Employee with
            // only the keys it carries set, and the rest keep their defaults.
            Employee[] myEmployees = new Gson().fromJson(response, Employee[].class);
            employees = FXCollections.observableArrayList(myEmployees);
        } catch (Exception e) {
        }
        // Callers cannot tell an empty result from a failure, because the exception is swallowed
        // without a trace.
        return employees;
    }

    /**
     * Reloads one employee's full record, photo and payroll details included. Returns null when
     * the fetch or the parse fails.
     */
    public Employee getEmployeeDetails(String employeeNumber, User user) {
        try {
            Map<String, Object> params = new LinkedHashMap<>();
            // The only parameter; the server matches on this key name.
            params.put("employeeNumber", employeeNumber);
            String response = Config.loadDataFromPhp("masterfetch?type=employeedetails", params, user);
            // The result is a new instance; the receiver and any list entry for the same employee
            // are not updated.
            return new Gson().fromJson(response, Employee.class);
        } catch (Exception e) {
            // Unlike the list fetches, failure here returns null, so callers must check before
            // reading fields.
            return null;
        }
    }
}
