package kd.scm.mal.business.receipt.entity;

/**
 * 收货人：收货地址（mal_address）的 id、收货人、电话、邮箱、行政区划、地址与类型（A 个人，B 组织共享）；新建的为空收货人（id 0）
 */
public class MalReceipt {
    private Long receiptId = 0L;
    private String receiptName;
    private String phone;
    private String email;
    private String admindivisionId;
    private String address;
    private String type;

    public Long getReceiptId() {
        return receiptId;
    }

    public void setReceiptId(Long receiptId) {
        this.receiptId = receiptId;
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

    public String getAdmindivisionId() {
        return admindivisionId;
    }

    public void setAdmindivisionId(String admindivisionId) {
        this.admindivisionId = admindivisionId;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * 完整地址文本，空收货人为空文本
     */
    @Override
    public String toString() {
        return address == null ? "" : address;
    }
}
