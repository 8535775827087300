package kd.scm.mal.business.receipt.entity;

/**
 * 收货信息（mal_address 的一个地址）：id 为 0 表示没有；收货人、电话、邮箱、行政区划、地址与类型（A 个人，B 组织共享）
 */
public class MalReceipt {
    private long receiptId;
    private String mapAddress;
    private String admindivisionId;
    private String receiptName;
    private String phone;
    private String email;
    private String type;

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

    public String getReceiptName() {
        return receiptName;
    }

    public void setReceiptName(String receiptName) {
        this.receiptName = receiptName;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * 完整地址文本，空收货信息为空文本
     */
    @Override
    public String toString() {
        return mapAddress == null ? "" : mapAddress;
    }
}
