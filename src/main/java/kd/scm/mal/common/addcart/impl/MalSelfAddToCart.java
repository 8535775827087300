/*
 * Counts the current user's mall_shopcartbill rows in the given organization with one query and
 * returns the count as a BigDecimal, zero for an empty cart.
 */
package kd.scm.mal.common.addcart.impl;

import java.math.BigDecimal;

import kd.bos.context.RequestContext;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 自营商品加入购物车（mal_shopcartbill）
 */
public class MalSelfAddToCart {
    /**
     * 当前用户在该组织下的购物车商品行数
     */
    public BigDecimal getShopCartNum(Long orgId) {
        QFilter filter = new QFilter("person", "=", RequestContext.get().getCurrUserId()).and("org", "=", orgId);
        return BigDecimal.valueOf(QueryServiceHelper.query("mal_shopcartbill", "id", filter.toArray()).size());
    }
}
