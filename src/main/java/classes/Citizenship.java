package classes;

/**
 * A country and the citizenship (nationality) name that goes with it, shown by CitizenshipCell.
 */
public class Citizenship {

    private String country;
    private String citizenship;

    public Citizenship() {
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getCitizenship() {
        return citizenship;
    }

    public void setCitizenship(String citizenship) {
        this.citizenship = citizenship;
    }
}
