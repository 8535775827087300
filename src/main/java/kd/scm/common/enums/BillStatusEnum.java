/*
 * Holds the stored letter codes of document status; getVal gives the value to compare with the
 * field.
 */
package kd.scm.common.enums;

/**
 * 单据（基础资料）的数据状态，存于 status / billstatus 字段：A 暂存、B 已提交、C 已审核、D 已取消
 */
public enum BillStatusEnum {
    SAVE("A"),
    SUBMIT("B"),
    /**
     * 已审核
     */
    AUDIT("C"),
    CANCELED("D");

    private final String val;

    BillStatusEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
