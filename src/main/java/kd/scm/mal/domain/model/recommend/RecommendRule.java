/*
 * Holds the goods that recommendations are made for.
 */
package kd.scm.mal.domain.model.recommend;

import kd.scm.mal.domain.model.goods.MalGoods;

/**
 * 推荐规则：为哪个商品推荐
 */
public class RecommendRule {
    private MalGoods malGoods;

    public MalGoods getMalGoods() {
        return malGoods;
    }

    public void setMalGoods(MalGoods malGoods) {
        this.malGoods = malGoods;
    }
}
