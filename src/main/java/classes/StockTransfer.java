/*
 * A plain data holder for one stock transfer header with getters and setters only. Both ends are
 * ShopLocation objects, and nothing here compares them.
 */
package classes;

/**
 * Stock transfer header: items move from one shop location to another. The lines are
 * StockTransferLine, linked by code.
 */
public class StockTransfer {
    private String code;
    /**
     * Kept as text; nothing here parses or checks it.
     */
    private String dateCreated;
    /**
     * The source location and the destination below are full objects, so their ids and names come
     * with the header.
     */
    private ShopLocation transferFrom;
    private ShopLocation transferTo;

    public StockTransfer() {
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getDateCreated() {
        return dateCreated;
    }

    public void setDateCreated(String dateCreated) {
        this.dateCreated = dateCreated;
    }

    public ShopLocation getTransferFrom() {
        return transferFrom;
    }

    public void setTransferFrom(ShopLocation transferFrom) {
        this.transferFrom = transferFrom;
    }

    public ShopLocation getTransferTo() {
        return transferTo;
    }

    public void setTransferTo(ShopLocation transferTo) {
        this.transferTo = transferTo;
    }
}
