/*
 * Wraps MalGoods with the stock view of a goods. Its batch methods build the goods info for each
 * parameter through MalGoodsBuilder and collect the results keyed by goods id.
 */
package kd.scm.mal.domain.model.goods;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 商品的库存：库存数量与描述已查询的商城商品（自营取商品档案，电商取平台在收货区划的库存）
 */
public class MalStock extends MalGoods {
    public MalStock(MalGoodsInfo goodsInfo) {
        super(goodsInfo);
    }

    /**
     * 各商品的库存，按商品 id；找不到的商品不在结果中
     */
    public static Map<Long, MalStock> batchInstanceOfGoodsInitParam(List<MalMatGoodsInitParam> params) {
        // LinkedHashMap keeps the order of the parameters; if two parameters resolve to the same
        // goods id, the later one replaces the earlier one.
        Map<Long, MalStock> stocks = new LinkedHashMap<>(params.size());
        for (MalMatGoodsInitParam param : params) {
            MalGoodsInfo info = MalGoodsBuilder.build(param, true, false);
            // A parameter whose goods cannot be built gives null and is dropped, so the result can
            // be smaller than the input.
            if (info != null) {
                MalStock stock = new MalStock(info);
                stocks.put(stock.getId(), stock);
            }
        }
        return stocks;
    }

    /**
     * 同上，参数按任意键（如计划分录 id）给出；结果仍按商品 id
     */
    public static Map<Long, MalStock> batchInstanceOfGoodsInitParam(Map<Long, MalMatGoodsInitParam> params) {
        // The map keys are discarded; to go from a key back to its goods, the caller has to match
        // through the parameters.
        return batchInstanceOfGoodsInitParam(new ArrayList<>(params.values()));
    }
}
