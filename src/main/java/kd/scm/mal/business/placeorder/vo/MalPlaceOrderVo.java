/*
 * Carries the order-page data from toPlaceOrder to createMalOrder: supplier groups in page order,
 * their total, and whether ordered goods are cleared from the cart afterwards.
 */
package kd.scm.mal.business.placeorder.vo;

import java.math.BigDecimal;
import java.util.LinkedHashMap;

import kd.scm.mal.business.placeorder.entity.MalPlaceOrderEntity;

/**
 * 下单页的数据：按供应商分组（键为供应商 id，顺序即页面的分组号）与下单总金额
 */
public class MalPlaceOrderVo {
    /**
     * Starts empty, so a view with no groups has an empty map rather than null.
     */
    private LinkedHashMap<String, MalPlaceOrderEntity> supplierIdToPlaceOrderEntityMap = new LinkedHashMap<>();
    /**
     * Sum of the group subtotals, freight included; it stays zero until set.
     */
    private BigDecimal sumAmount = BigDecimal.ZERO;
    /**
     * 下单后是否从购物车删除已下单的商品
     */
    private boolean clearOrderedGoodsInShopCart;

    public LinkedHashMap<String, MalPlaceOrderEntity> getSupplierIdToPlaceOrderEntityMap() {
        return supplierIdToPlaceOrderEntityMap;
    }

    public void setSupplierIdToPlaceOrderEntityMap(LinkedHashMap<String, MalPlaceOrderEntity> supplierIdToPlaceOrderEntityMap) {
        this.supplierIdToPlaceOrderEntityMap = supplierIdToPlaceOrderEntityMap;
    }

    public BigDecimal getSumAmount() {
        return sumAmount;
    }

    public void setSumAmount(BigDecimal sumAmount) {
        this.sumAmount = sumAmount;
    }

    public boolean isClearOrderedGoodsInShopCart() {
        return clearOrderedGoodsInShopCart;
    }

    public void setClearOrderedGoodsInShopCart(boolean clearOrderedGoodsInShopCart) {
        this.clearOrderedGoodsInShopCart = clearOrderedGoodsInShopCart;
    }
}
