package kd.scm.mal.business.receipt.entity;

/**
 * 收货信息（mal_address 的一个地址）：id 为 0 表示没有
 */
public class MalReceipt {
    private long receiptId;
    private String mapAddress;
    private String admindivisionId;

    public long getReceiptId() {
        return receiptId;
    }

    public void setReceiptId(long receiptId) {
        this.receiptId = receiptId;
    }

    /**
     * 显示的收货地址
     */
    public String getMapAddress() {
        return mapAddress;
    }

    public void setMapAddress(String mapAddress) {
        this.mapAddress = mapAddress;
    }

    /**
     * 收货行政区划 id（文本）
     */
    public String getAdmindivisionId() {
        return admindivisionId;
    }

    public void setAdmindivisionId(String admindivisionId) {
        this.admindivisionId = admindivisionId;
    }
}
