/*
 * Request object for opening the order page or order request, holding the department, the goods
 * lines and optional defaults. Only the line list and the validation flag have defaults; dptOrgId,
 * businessType, personId and receiptId stay null until set.
 */
package kd.scm.mal.business.placeorder.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * 去下单（下单页或订单申请）的参数：需求组织、商品与下单的默认值；以 JSON 作为参数 MAL_TO_PLACEORDER_PARAM 传给下单页
 */
public class MalToPlaceOrderParam {
    private Long dptOrgId;
    /**
     * Created empty; the setter keeps the caller's list by reference, so it may also become null.
     */
    private List<MalToPlaceOrderItem> malToPlaceOrderItemList = new ArrayList<>();
    /**
     * 下单页取价时是否校验商品（上架、可售、库存）；购物车结算前已校验过时为 false。校验时不存在、下架或区划不可售的商品报错，
     * 不校验时找不到的商品略去
     */
    private boolean validateGoodsForPlaceOrder = true;
    private Long businessType;
    private Long personId;
    /**
     * 收货人（收货地址 id）；为空时取需求组织的默认收货人
     */
    private Long receiptId;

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

    public Long getBusinessType() {
        return businessType;
    }

    public void setBusinessType(Long businessType) {
        this.businessType = businessType;
    }

    public Long getPersonId() {
        return personId;
    }

    public void setPersonId(Long personId) {
        this.personId = personId;
    }

    public Long getReceiptId() {
        return receiptId;
    }

    public void setReceiptId(Long receiptId) {
        this.receiptId = receiptId;
    }
}
