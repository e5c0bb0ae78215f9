package classes;

/**
 * Fixed-asset disposal (sale) voucher, filled by Gson from the server's JSON. The field names are
 * the JSON keys; the create call sends disposalNo, assetNo, customerNo, disposalDate and
 * sellingPrice.
 */
public class AssetDisposal {

    private String disposalNo;
    private FixedAssets asset;
    private Customer customer;
    private String disposalDate;
    private double sellingPrice;
    private boolean posted;

    public AssetDisposal() {
    }

    public String getDisposalNo() {
        return disposalNo;
    }

    public void setDisposalNo(String disposalNo) {
        this.disposalNo = disposalNo;
    }

    public FixedAssets getAsset() {
        return asset;
    }

    public void setAsset(FixedAssets asset) {
        this.asset = asset;
    }

    public Customer getCustomer() {
        return customer;
    }

    public void setCustomer(Customer customer) {
        this.customer = customer;
    }

    public String getDisposalDate() {
        return disposalDate;
    }

    public void setDisposalDate(String disposalDate) {
        this.disposalDate = disposalDate;
    }

    public double getSellingPrice() {
        return sellingPrice;
    }

    public void setSellingPrice(double sellingPrice) {
        this.sellingPrice = sellingPrice;
    }

    /**
     * The selling price formatted for the list column.
     */
    public String getSellingPriceString() {
        return Config.formatNumber(sellingPrice);
    }

    public boolean isPosted() {
        return posted;
    }

    public void setPosted(boolean posted) {
        this.posted = posted;
    }
}
