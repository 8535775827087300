package kd.scm.mal.domain.service;

import java.math.BigDecimal;

import kd.scm.mal.domain.model.goods.MalGoods;

/**
 * 阶梯价区间的展示
 */
public interface MalLadderPriceRangeService {
    /**
     * 商品各阶梯的数量区间与价格（HTML），订货数量所在的阶梯标为当前
     */
    String getLadderPriceContent(MalGoods goods, BigDecimal qty, String unitName, String currencySign);
}
