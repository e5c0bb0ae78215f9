package classes;

/**
 * One of an employee's academic qualifications, a row of masterfetch?type=academicqualification.
 * from and to are ISO dates as sent by the server.
 */
public class AcademicQualification {

    private String certification;
    private String institution;
    private String from;
    private String to;
    private String credit;

    public String getCertification() {
        return certification;
    }

    public String getInstitution() {
        return institution;
    }

    public String getFrom() {
        return from;
    }

    public String getTo() {
        return to;
    }

    public String getCredit() {
        return credit;
    }
}
