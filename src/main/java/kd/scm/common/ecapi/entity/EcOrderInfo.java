/*
 * Holds one platform order parsed from the order query answer, or returned by submitOrder. An
 * order can carry split child orders of the same type, each with its own lines and state.
 */
package kd.scm.common.ecapi.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * 电商平台订单：订单查询接口的应答
 */
public class EcOrderInfo {
    /** 订单状态已妥投（送达）；其余为 0 已取消、1 已下单、2 已发货 */
    public static final String STATE_DELIVERED = "3";

    /**
     * This is the platform's id, which is used for cancel, track and after-sale calls; thirdOrder
     * holds the mall's own number.
     */
    private String orderId;
    /**
     * 商城订单号（下单时传给平台的第三方单号）
     */
    private String thirdOrder;
    /**
     * Kept as the text the platform sends; it is not parsed here.
     */
    private String orderTime;
    /**
     * A string code compared against STATE_DELIVERED and the other codes in the field comment, not
     * an integer.
     */
    private String state;
    /**
     * Starts as an empty list, so a freshly built order can be iterated without a null check.
     */
    private List<EcOrderSkuInfo> skus = new ArrayList<>();
    /**
     * 平台拆出的子订单（拆单后各有其商品行与状态）
     */
    private List<EcOrderInfo> childOrders = new ArrayList<>();

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getThirdOrder() {
        return thirdOrder;
    }

    public void setThirdOrder(String thirdOrder) {
        this.thirdOrder = thirdOrder;
    }

    public String getOrderTime() {
        return orderTime;
    }

    public void setOrderTime(String orderTime) {
        this.orderTime = orderTime;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    /**
     * Each child is a full EcOrderInfo, so children can be walked with the same code as the parent
     * order.
     */
    public List<EcOrderInfo> getChildOrders() {
        return childOrders;
    }

    public void setChildOrders(List<EcOrderInfo> childOrders) {
        this.childOrders = childOrders;
    }

    public List<EcOrderSkuInfo> getSkus() {
        return skus;
    }

    public void setSkus(List<EcOrderSkuInfo> skus) {
        this.skus = skus;
    }
}
