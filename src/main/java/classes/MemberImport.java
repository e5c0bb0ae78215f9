/*
 * Holds one member row from an import sheet, each cell as a String field with a getter, a setter
 * and the no-argument constructor. Fields start null, so a cell that is never set stays null
 * rather than becoming empty text.
 */
package classes;

/**
 * One row of a members Excel import, read cell by cell and shown for confirmation before import.
 * Every cell is kept as text.
 */
public class MemberImport {
    private String memberNo;
    private String firstName;
    private String middleName;
    private String lastName;
    /**
     * Kept as the cell text, unlike Member's int idNumber, so leading zeros such as 01234 stay as
     * typed here.
     */
    private String idNumber;
    private String phoneNumber;
    /**
     * Named emailAddress here, while Member names the same kind of value email.
     */
    private String emailAddress;
    private String dob;
    /**
     * Kept exactly as read from the cell, with no format check.
     */
    private String kraPin;

    public MemberImport() {
    }

    public String getMemberNo() {
        return memberNo;
    }

    public void setMemberNo(String memberNo) {
        this.memberNo = memberNo;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getMiddleName() {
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

    public String getIdNumber() {
        return idNumber;
    }

    public void setIdNumber(String idNumber) {
        this.idNumber = idNumber;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    /**
     * Date of birth as the cell text.
     */
    public String getDob() {
        return dob;
    }

    public void setDob(String dob) {
        this.dob = dob;
    }

    public String getKraPin() {
        return kraPin;
    }

    public void setKraPin(String kraPin) {
        this.kraPin = kraPin;
    }
}
