/*
 * Plain record of an express sale header: a code, sale date, ShopLocation, a Bank with an external
 * document number, and posting and reversal status with who reversed it and when. Each accessor
 * only stores or returns its field, so no rule ties posted to postedOn or reversed to reversedOn.
 */
package classes;

public class ExpressSale {
    private String code;
    private String saleDate;
    private String postedOn;
    private ShopLocation location;
    /**
     * posted and reversed start false and are set independently. Nothing here stops a sale from
     * being marked reversed while it is not posted.
     */
    private boolean posted;
    private boolean reversed;
    /**
     * The reversal date and user are strings that stay null until set.
     */
    private String reversedOn;
    private String reversedBy;
    private Bank bank;
    private String extDocNo;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public ShopLocation getLocation() {
        return location;
    }

    public void setLocation(ShopLocation location) {
        this.location = location;
    }

    public String getPostedOn() {
        return postedOn;
    }

    public void setPostedOn(String postedOn) {
        this.postedOn = postedOn;
    }

    public boolean isPosted() {
        return posted;
    }

    public void setPosted(boolean posted) {
        this.posted = posted;
    }

    public String getSaleDate() {
        return saleDate;
    }

    public void setSaleDate(String saleDate) {
        this.saleDate = saleDate;
    }

    public boolean isReversed() {
        return reversed;
    }

    public void setReversed(boolean reversed) {
        this.reversed = reversed;
    }

    public String getReversedOn() {
        return reversedOn;
    }

    public void setReversedOn(String reversedOn) {
        this.reversedOn = reversedOn;
    }

    public String getReversedBy() {
        return reversedBy;
    }

    public void setReversedBy(String reversedBy) {
        this.reversedBy = reversedBy;
    }

    public Bank getBank() {
        return bank;
    }

    public void setBank(Bank bank) {
        this.bank = bank;
    }

    public String getExtDocNo() {
        return extDocNo;
    }

    public void setExtDocNo(String extDocNo) {
        this.extDocNo = extDocNo;
    }
}
