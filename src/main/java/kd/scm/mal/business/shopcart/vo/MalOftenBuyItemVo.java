/*
 * Mutable result row that getPurSchemeItems fills, one per scheme entry whose goods could be
 * built; callers read it through plain accessors. Identity fields (id, number, name, model,
 * thumbnail, source, supplier) are copied from the goods. qty and unitId come from the scheme
 * entry. Price, minimum order, lead time, stock text and the three flags are computed per call
 * against the request's org and the receipt's division. The flags are primitives that default to
 * false; the object fields stay null when the goods lacks a value, e.g. supplierId for goods with
 * no supplier.
 */
package kd.scm.mal.business.shopcart.vo;

import java.math.BigDecimal;

/**
 * 方案中的一个商品，及其在收货区划与组织下的价格、库存与可售状态
 */
public class MalOftenBuyItemVo {
    /**
     * 商品 id
     */
    private Long goodsId;
    /**
     * 商品编码
     */
    private String goodsNumber;
    /**
     * 名称
     */
    private String goodsName;
    /**
     * 规格型号
     */
    private String model;
    /**
     * 图片
     */
    private String thumbnail;
    /**
     * 来源平台
     */
    private String source;
    /**
     * 供应商 id
     */
    private Long supplierId;
    /**
     * 计量单位 id
     */
    private Long unitId;
    /**
     * 方案中的数量
     */
    private BigDecimal qty;
    /**
     * 收货区划与组织下的含税单价
     */
    private BigDecimal taxPrice;
    /**
     * 最小起订量
     */
    private BigDecimal minOrderQty;
    /**
     * 交货期（天）
     */
    private Integer leadtime;
    /**
     * 库存描述：自营为数量文本，电商为平台的库存状态
     */
    private String stockDesc;
    /**
     * 组织在收货区划可买
     */
    private boolean dimensionsSaleable;
    /**
     * 已上架
     */
    private boolean mallStatusValid;
    /**
     * 有库存（自营库存不受限时总有）
     */
    private boolean inStock;

    public Long getGoodsId() {
        return goodsId;
    }

    public void setGoodsId(Long goodsId) {
        this.goodsId = goodsId;
    }

    public String getGoodsNumber() {
        return goodsNumber;
    }

    public void setGoodsNumber(String goodsNumber) {
        this.goodsNumber = goodsNumber;
    }

    public String getGoodsName() {
        return goodsName;
    }

    public void setGoodsName(String goodsName) {
        this.goodsName = goodsName;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public Long getSupplierId() {
        return supplierId;
    }

    public void setSupplierId(Long supplierId) {
        this.supplierId = supplierId;
    }

    /**
     * Never 0 when set by getPurSchemeItems from an entry unit, because an entry unit of 0 is
     * replaced by the goods' product unit.
     */
    public Long getUnitId() {
        return unitId;
    }

    public void setUnitId(Long unitId) {
        this.unitId = unitId;
    }

    public BigDecimal getQty() {
        return qty;
    }

    public void setQty(BigDecimal qty) {
        this.qty = qty;
    }

    /**
     * Priced for the entry's quantity, so the same goods can show different prices in different
     * schemes.
     */
    public BigDecimal getTaxPrice() {
        return taxPrice;
    }

    public void setTaxPrice(BigDecimal taxPrice) {
        this.taxPrice = taxPrice;
    }

    public BigDecimal getMinOrderQty() {
        return minOrderQty;
    }

    public void setMinOrderQty(BigDecimal minOrderQty) {
        this.minOrderQty = minOrderQty;
    }

    public Integer getLeadtime() {
        return leadtime;
    }

    public void setLeadtime(Integer leadtime) {
        this.leadtime = leadtime;
    }

    public String getStockDesc() {
        return stockDesc;
    }

    public void setStockDesc(String stockDesc) {
        this.stockDesc = stockDesc;
    }

    /**
     * Checked against the request org and the receipt's division, with division id 0 when no
     * receipt was given.
     */
    public boolean isDimensionsSaleable() {
        return dimensionsSaleable;
    }

    public void setDimensionsSaleable(boolean dimensionsSaleable) {
        this.dimensionsSaleable = dimensionsSaleable;
    }

    public boolean isMallStatusValid() {
        return mallStatusValid;
    }

    public void setMallStatusValid(boolean mallStatusValid) {
        this.mallStatusValid = mallStatusValid;
    }

    /**
     * For goods not sold by the mall itself, this only tells whether one unit is available, not
     * the full scheme quantity.
     */
    public boolean isInStock() {
        return inStock;
    }

    public void setInStock(boolean inStock) {
        this.inStock = inStock;
    }
}
