/*
 * The list starts empty and non-null, so callers can add items directly without calling setItems
 * first.
 */
package kd.scm.mal.business.shopcart.vo;

import java.util.ArrayList;
import java.util.List;

/**
 * 我的常买或采购方案的商品，按方案分录的顺序
 */
public class MalOftenBuyVo {
    private List<MalOftenBuyItemVo> items = new ArrayList<>();

    public List<MalOftenBuyItemVo> getItems() {
        return items;
    }

    public void setItems(List<MalOftenBuyItemVo> items) {
        this.items = items;
    }
}
