package kd.scm.common.enums;

/**
 * 单据（基础资料）的数据状态，存于 status / billstatus 字段
 */
public enum BillStatusEnum {
    /**
     * 已审核
     */
    AUDIT("C");

    private final String val;

    BillStatusEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
