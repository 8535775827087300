/*
 * A plain data holder for one monitor hit on a goods item: goods number and name, rule name,
 * control type and a detail text, with getters and setters and no validation.
 */
package kd.scm.malcore.domain;

/**
 * 商品监控日志：商品触发的监控规则及其管控方式（通知或禁采）
 */
public class GoodsMonitorLog {
    /**
     * 管控方式：通知，提示后可继续下单
     */
    public static final String CONTROL_NOTIFY = "1";
    /**
     * 管控方式：禁采，不能下单
     */
    public static final String CONTROL_DISABLE = "2";

    private String goodsNumber;
    private String goodsName;
    private String ruleName;
    /**
     * Meant to hold CONTROL_NOTIFY or CONTROL_DISABLE, but the setter accepts any string.
     */
    private String controlType;
    private String detail;

    public String getGoodsNumber() {
        return goodsNumber;
    }

    public void setGoodsNumber(String goodsNumber) {
        this.goodsNumber = goodsNumber;
    }

    public String getGoodsName() {
        return goodsName;
    }

    public void setGoodsName(String goodsName) {
        this.goodsName = goodsName;
    }

    public String getRuleName() {
        return ruleName;
    }

    public void setRuleName(String ruleName) {
        this.ruleName = ruleName;
    }

    public String getControlType() {
        return controlType;
    }

    public void setControlType(String controlType) {
        this.controlType = controlType;
    }

    public String getDetail() {
        return detail;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }
}
