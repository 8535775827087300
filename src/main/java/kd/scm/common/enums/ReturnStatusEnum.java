/*
 * Holds the letter codes stored in cfmstatus; getVal gives the value to compare with that field.
 */
package kd.scm.common.enums;

/**
 * 售后申请的处理状态（cfmstatus）：A 已申请、B 处理中、C 已完成、D 已取消
 */
public enum ReturnStatusEnum {
    APPLY("A"),
    PROCESSING("B"),
    FINISH("C"),
    CANCELED("D");

    private final String val;

    ReturnStatusEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
