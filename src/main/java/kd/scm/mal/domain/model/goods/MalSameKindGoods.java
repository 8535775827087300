/*
 * Plain holder for one same-kind goods row: goods id, source, price, unit name and supplier name.
 * It is filled through setters and read back for display; there is no logic.
 */
package kd.scm.mal.domain.model.goods;

import java.math.BigDecimal;

/**
 * 同款商品：其它供应商的同一商品，及其价格
 */
public class MalSameKindGoods {
    private Long goodsId;
    private String source;
    /**
     * Holds the price as given; no rounding or unit conversion happens here.
     */
    private BigDecimal price;
    private String unitName;
    private String supplierName;

    public Long getGoodsId() {
        return goodsId;
    }

    public void setGoodsId(Long goodsId) {
        this.goodsId = goodsId;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public BigDecimal getPrice() {
        return price;
    }

    public void setPrice(BigDecimal price) {
        this.price = price;
    }

    public String getUnitName() {
        return unitName;
    }

    public void setUnitName(String unitName) {
        this.unitName = unitName;
    }

    public String getSupplierName() {
        return supplierName;
    }

    public void setSupplierName(String supplierName) {
        this.supplierName = supplierName;
    }
}
