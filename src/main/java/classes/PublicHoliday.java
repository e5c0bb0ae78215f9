/*
 * A plain data holder for one holiday with getters and setters only, filled by the no-argument
 * constructor and setters.
 */
package classes;

/**
 * A public holiday. An annual holiday falls on the same day every year.
 */
public class PublicHoliday {
    private int id;
    private String name;
    /**
     * Kept as text; this class parses and checks nothing.
     */
    private String date;
    /**
     * False until set.
     */
    private boolean annual;

    public PublicHoliday() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public boolean isAnnual() {
        return annual;
    }

    public void setAnnual(boolean annual) {
        this.annual = annual;
    }
}
