/*
 * One sale attribute dimension of similar goods, holding its zero-based position, its display name
 * and its value entries.
 */
package kd.scm.mal.domain.model.goods;

import java.util.ArrayList;
import java.util.List;

/**
 * 相似商品的一个销售属性（如颜色），序号 dim 从 0 起，及其各属性值
 */
public class MalSimilarGoods {
    private int dim;
    private String saleName;
    /**
     * Starts as an empty list; setMalSaleAttrs stores the given list itself, so a null argument
     * makes the getter return null.
     */
    private List<MalSaleAttr> malSaleAttrs = new ArrayList<>();

    public int getDim() {
        return dim;
    }

    public void setDim(int dim) {
        this.dim = dim;
    }

    public String getSaleName() {
        return saleName;
    }

    public void setSaleName(String saleName) {
        this.saleName = saleName;
    }

    public List<MalSaleAttr> getMalSaleAttrs() {
        return malSaleAttrs;
    }

    public void setMalSaleAttrs(List<MalSaleAttr> malSaleAttrs) {
        this.malSaleAttrs = malSaleAttrs;
    }
}
