package kd.scm.mal.business.shopcart.service;

import java.util.List;

import kd.scm.mal.business.shopcart.vo.MalAddCartParam;

/**
 * 购物车
 */
public interface MalShopCartService {
    /**
     * 把商品加入当前用户在当前组织的购物车（mal_shopcartbill）：已在车中的商品加数量，按新数量重新取价；
     * 商品不在商品档案时抛出业务异常
     */
    void batchAddToCart(List<MalAddCartParam> params);
}
