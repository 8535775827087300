/*
 * One sale attribute value, such as a colour, with the ids of the similar goods that carry it.
 * Goods ids are normalized to Long so they compare equal however they were parsed.
 */
package kd.scm.mal.domain.model.goods;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * 一个销售属性值，及有此值的相似商品（自营为商品 id，电商为 sku）
 */
public class MalSaleAttr {
    private String saleValue;
    private boolean selected;
    /**
     * Starts empty, so getSkuIds never returns null unless setSkuIds is given null elements.
     */
    private List<Object> skuIds = new ArrayList<>();

    public String getSaleValue() {
        return saleValue;
    }

    public void setSaleValue(String saleValue) {
        this.saleValue = saleValue;
    }

    /**
     * 是否当前商品的属性值
     */
    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * Returns the live list, not a copy.
     */
    public Collection<Object> getSkuIds() {
        return skuIds;
    }

    /**
     * 商品 id 为 Long（读自 JSON 时的整数也转为 Long），sku 为文本
     */
    public void setSkuIds(List<Object> skuIds) {
        // Copies into a new list, so later changes to the caller's list do not reach this object;
        // a null argument throws NullPointerException.
        this.skuIds = new ArrayList<>(skuIds.size());
        for (Object id : skuIds) {
            // For example, Integer 123 becomes Long 123L, while a text sku such as "A1" is kept as
            // it is.
            this.skuIds.add(id instanceof Number ? (Object) ((Number) id).longValue() : id);
        }
    }
}
