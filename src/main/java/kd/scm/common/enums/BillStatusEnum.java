package kd.scm.common.enums;

/**
 * 单据状态：A 暂存、B 已提交、C 已审核、D 已取消
 */
public enum BillStatusEnum {
    SAVE("A"),
    SUBMIT("B"),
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
