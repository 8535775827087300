/*
 * Holds the letter codes B to F of order logistics status; there is no reverse lookup from letter
 * to constant.
 */
package kd.scm.common.enums;

/**
 * 订单物流状态
 */
public enum LogisticsStatusEnum {
    CONFIRM("B"),
    PARTOUTSTOCK("C"),
    ALLOUTSTOCK("D"),
    PARTRECIPT("E"),
    PARTINSTOCK("F");

    private final String val;

    LogisticsStatusEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
