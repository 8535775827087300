package kd.scm.mal.domain.service;

import java.util.List;
import java.util.Set;

/**
 * 用户的商品对比列表
 */
public interface IMalCompareService {
    /**
     * 删除用户的对比商品；goodsIds 为 null 时全部删除
     */
    void deleteCompareRecords(Set<Long> goodsIds, long userId);

    /**
     * 把商品加入用户的对比列表
     */
    void addCompareRecords(Set<Long> goodsIds, long userId, int type);

    /**
     * 把一个商品加入用户的对比列表，返回列表中的商品数
     */
    int addCompareRecord(Long goodsId, long userId, int type);

    /**
     * 用户某类型对比列表中的商品 id，按加入先后
     */
    List<Long> getCompareGoodsIds(long userId, int type);
}
