package kd.scm.mal.business.history;

import kd.scm.mal.domain.model.goods.MalGoods;

/**
 * 商品浏览记录
 */
public interface MalProBrowsingHistoryService {
    /**
     * 记下当前用户浏览了此商品（同一商品只留一条，记最近浏览时间）
     */
    void addProductToBrowsingHistory(MalGoods goods);
}
