package kd.scm.mal.business.placeorder.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * 去下单（下单页或订单申请）的参数：需求组织与商品；以 JSON 作为参数 MAL_TO_PLACEORDER_PARAM 传给下单页
 */
public class MalToPlaceOrderParam {
    private Long dptOrgId;
    private List<MalToPlaceOrderItem> malToPlaceOrderItemList = new ArrayList<>();
    /**
     * 下单页取价时是否校验商品（上架、可售、库存）；购物车结算前已校验过时为 false
     */
    private boolean validateGoodsForPlaceOrder = true;

    public Long getDptOrgId() {
        return dptOrgId;
    }

    public void setDptOrgId(Long dptOrgId) {
        this.dptOrgId = dptOrgId;
    }

    public List<MalToPlaceOrderItem> getMalToPlaceOrderItemList() {
        return malToPlaceOrderItemList;
    }

    public void setMalToPlaceOrderItemList(List<MalToPlaceOrderItem> malToPlaceOrderItemList) {
        this.malToPlaceOrderItemList = malToPlaceOrderItemList;
    }

    public boolean isValidateGoodsForPlaceOrder() {
        return validateGoodsForPlaceOrder;
    }

    public void setValidateGoodsForPlaceOrder(boolean validateGoodsForPlaceOrder) {
        this.validateGoodsForPlaceOrder = validateGoodsForPlaceOrder;
    }
}
