/*
 * The standard fetch compares getVal with the param's fetch type; any other value fetches by date
 * range.
 */
package kd.scm.mal.business.statement.enums;

/**
 * 对账数据拉取方式，值为拉取界面 fetchtype 的选项值
 */
public enum MalFetchTypeEnum {
    /** 按时段拉取 */
    BY_DATERANGE("1"),
    /** 按平台订单号拉取 */
    BY_ECORDERID("2");

    private final String val;

    MalFetchTypeEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
