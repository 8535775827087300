package kd.scm.mal.business.shopcart.service;

import java.util.List;

import kd.scm.mal.business.shopcart.vo.MalAddCartParam;
import kd.scm.mal.business.shopcart.vo.MalOftenBuyVo;

/**
 * 购物车
 */
public interface MalShopCartService {
    /**
     * 把商品加入当前用户在当前组织的购物车（mal_shopcartbill）：已在车中的商品加数量，按新数量重新取价；
     * 商品不在商品档案时抛出业务异常
     */
    void batchAddToCart(List<MalAddCartParam> params);

    /**
     * 采购方案（或我的常买）的商品，按收货地址（可为空）的区划与当前组织取价格、库存与可售状态；
     * 方案不存在时没有商品，已不在商品档案的商品略去
     */
    MalOftenBuyVo getPurSchemeItems(Long schemeId, Long receiptId);
}
