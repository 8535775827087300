/*
 * Holds the goods lines of one order that were settled on one settlement date.
 */
package kd.scm.common.ecapi.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * 电商平台结算数据：一张订单在结算日结算的商品行，结算查询接口的应答
 */
public class EcSettlementInfo {
    /**
     * A platform order id, comparable with EcOrderInfo.getOrderId.
     */
    private String orderId;
    /**
     * 结算日期 yyyy-MM-dd
     */
    private String billDate;
    /**
     * Starts as an empty list, so an answer without lines still yields an iterable list.
     */
    private List<EcOrderSkuInfo> skus = new ArrayList<>();

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getBillDate() {
        return billDate;
    }

    public void setBillDate(String billDate) {
        this.billDate = billDate;
    }

    public List<EcOrderSkuInfo> getSkus() {
        return skus;
    }

    public void setSkus(List<EcOrderSkuInfo> skus) {
        this.skus = skus;
    }
}
