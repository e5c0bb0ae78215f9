package classes;

/**
 * Fixed-asset acquisition (purchase) voucher, filled by Gson from the server's JSON. The field
 * names are the JSON keys; the create call sends acquisitionNo, assetNo, vendorNo, purchaseDate
 * and buyingPrice.
 */
public class AssetAcquisition {

    private String acquisitionNo;
    private FixedAssets asset;
    private Vendor vendor;
    private String purchaseDate;
    private double buyingPrice;
    private boolean posted;

    public AssetAcquisition() {
    }

    public String getAcquisitionNo() {
        return acquisitionNo;
    }

    public void setAcquisitionNo(String acquisitionNo) {
        this.acquisitionNo = acquisitionNo;
    }

    public FixedAssets getAsset() {
        return asset;
    }

    public void setAsset(FixedAssets asset) {
        this.asset = asset;
    }

    public Vendor getVendor() {
        return vendor;
    }

    public void setVendor(Vendor vendor) {
        this.vendor = vendor;
    }

    public String getPurchaseDate() {
        return purchaseDate;
    }

    public void setPurchaseDate(String purchaseDate) {
        this.purchaseDate = purchaseDate;
    }

    public double getBuyingPrice() {
        return buyingPrice;
    }

    public void setBuyingPrice(double buyingPrice) {
        this.buyingPrice = buyingPrice;
    }

    /**
     * The buying price formatted for the list column.
     */
    public String getBuyingPriceString() {
        return Config.formatNumber(buyingPrice);
    }

    public boolean isPosted() {
        return posted;
    }

    public void setPosted(boolean posted) {
        this.posted = posted;
    }
}
