package classes;

/**
 * Fixed-asset appreciation or depreciation voucher, filled by Gson from the server's JSON, so the
 * field names are the JSON keys. The create call (appreciationController) sends voucherNo,
 * computationDate, computationType, assetNo, description, computationMethod and rateAmount;
 * bookValue and newBookValue are the values the server stored when the voucher was posted.
 */
public class AppreciationDepreciation {

    private String voucherNo;
    private String computationDate;
    private String computationType;
    private FixedAssets asset;
    private String description;
    private String computationMethod;
    private double rateAmount;
    private double bookValue;
    private double newBookValue;
    private boolean posted;

    public AppreciationDepreciation() {
    }

    public String getVoucherNo() {
        return voucherNo;
    }

    public void setVoucherNo(String voucherNo) {
        this.voucherNo = voucherNo;
    }

    public String getComputationDate() {
        return computationDate;
    }

    public void setComputationDate(String computationDate) {
        this.computationDate = computationDate;
    }

    public String getComputationType() {
        return computationType;
    }

    public void setComputationType(String computationType) {
        this.computationType = computationType;
    }

    public FixedAssets getAsset() {
        return asset;
    }

    public void setAsset(FixedAssets asset) {
        this.asset = asset;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getComputationMethod() {
        return computationMethod;
    }

    public void setComputationMethod(String computationMethod) {
        this.computationMethod = computationMethod;
    }

    public double getRateAmount() {
        return rateAmount;
    }

    public void setRateAmount(double rateAmount) {
        this.rateAmount = rateAmount;
    }

    public double getBookValue() {
        return bookValue;
    }

    public void setBookValue(double bookValue) {
        this.bookValue = bookValue;
    }

    public double getNewBookValue() {
        return newBookValue;
    }

    public void setNewBookValue(double newBookValue) {
        this.newBookValue = newBookValue;
    }

    public boolean isPosted() {
        return posted;
    }

    public void setPosted(boolean posted) {
        this.posted = posted;
    }

    /**
     * The rate or amount formatted for display, used once the voucher is posted and read-only.
     */
    public String getRateAmountString() {
        return Config.formatNumber(rateAmount);
    }
}
