/*
 * Holds one after-sale service order parsed from the platform's answer; fastjson fills the fields
 * by name through the setters.
 */
package kd.scm.common.ecapi.entity;

import java.math.BigDecimal;

/**
 * 电商平台的售后服务单：状态 10 已申请、20 审核中（这两种可取消）、30 处理中、40 已完成、60 已取消
 */
public class EcAfterSaleInfo {
    /**
     * Constants exist only for the finished and canceled codes of state; the other codes in the
     * class comment are compared as literals where needed.
     */
    public static final String STATE_FINISHED = "40";
    public static final String STATE_CANCELED = "60";
    private String afsServiceId;
    private String orderId;
    private String sku;
    /**
     * BigDecimal, so a fractional quantity in the answer is kept exactly.
     */
    private BigDecimal num;
    private String state;
    /**
     * This is the platform's own cancel flag, read from the answer; the class does not derive it
     * from state.
     */
    private boolean canCancel;

    public String getAfsServiceId() {
        return afsServiceId;
    }

    public void setAfsServiceId(String afsServiceId) {
        this.afsServiceId = afsServiceId;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getSku() {
        return sku;
    }

    public void setSku(String sku) {
        this.sku = sku;
    }

    public BigDecimal getNum() {
        return num;
    }

    public void setNum(BigDecimal num) {
        this.num = num;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public boolean isCanCancel() {
        return canCancel;
    }

    public void setCanCancel(boolean canCancel) {
        this.canCancel = canCancel;
    }
}
