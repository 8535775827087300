package kd.scm.common.enums;

/**
 * 单据状态（billstatus）：暂存、已提交
 */
public enum BillStatusEnum {
    SAVE("A"),
    SUBMIT("B");

    private final String val;

    BillStatusEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
