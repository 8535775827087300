package kd.scm.mal.business.stock.service;

import java.math.BigDecimal;

import kd.scm.mal.domain.model.goods.MalGoods;

/**
 * 商品库存
 */
public interface MalStockService {
    /**
     * 库存够订货数量：自营看商品档案的库存，电商看平台在收货区划的库存；没有商品（null）时为不够
     */
    boolean validGoodsStock(MalGoods goods, BigDecimal qty);
}
