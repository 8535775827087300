/*
 * Holds one platform goods record, filled by fastjson from either the goods list answer or the
 * goods detail answer. Fields the answer lacks keep their Java defaults, which are null for every
 * field here.
 */
package kd.scm.common.ecapi.entity;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

/**
 * 电商平台商品：商品列表与商品详情接口的应答
 */
public class EcGoodsInfo {
    private String sku;
    private String name;
    /**
     * 规格型号
     */
    private String model;
    private String brand;
    /**
     * 平台分类编码
     */
    private String category;
    /**
     * 计量单位名称
     */
    private String unit;
    /**
     * 税率（%）
     */
    private BigDecimal taxRate;
    /**
     * 售价（含税），商品列表接口给出
     */
    private BigDecimal price;
    /**
     * 主图
     */
    private String image;
    /**
     * 图片
     */
    private List<String> images;
    /**
     * 销售属性：属性名对应属性值
     */
    private Map<String, String> saleAttrs;
    /**
     * 最小起订量
     */
    private BigDecimal minBuyNum;
    /**
     * 上下架状态：1 上架，0 下架
     */
    private Integer state;

    /**
     * getGoodsDetail keys its map by this value, so a record without a sku ends up under a null
     * key.
     */
    public String getSku() {
        return sku;
    }

    public void setSku(String sku) {
        this.sku = sku;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getBrand() {
        return brand;
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    /**
     * Percent, so a value of 13 means 13%; divide by 100 before applying it to a price.
     */
    public BigDecimal getTaxRate() {
        return taxRate;
    }

    public void setTaxRate(BigDecimal taxRate) {
        this.taxRate = taxRate;
    }

    /**
     * Tax-inclusive and filled only when the goods list answer supplies it.
     */
    public BigDecimal getPrice() {
        return price;
    }

    public void setPrice(BigDecimal price) {
        this.price = price;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    /**
     * No default list, so this stays null when the answer has no images field.
     */
    public List<String> getImages() {
        return images;
    }

    public void setImages(List<String> images) {
        this.images = images;
    }

    public Map<String, String> getSaleAttrs() {
        return saleAttrs;
    }

    public void setSaleAttrs(Map<String, String> saleAttrs) {
        this.saleAttrs = saleAttrs;
    }

    public BigDecimal getMinBuyNum() {
        return minBuyNum;
    }

    public void setMinBuyNum(BigDecimal minBuyNum) {
        this.minBuyNum = minBuyNum;
    }

    /**
     * Integer rather than int, so a missing state stays null instead of reading as 0, which means
     * off the shelf.
     */
    public Integer getState() {
        return state;
    }

    public void setState(Integer state) {
        this.state = state;
    }
}
