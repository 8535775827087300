package kd.scm.mal.business.placeorder.entity;

import java.math.BigDecimal;

/**
 * 去下单的一个商品：商品 id、编码、来源平台与数量
 */
public class MalToPlaceOrderItem {
    private Long goodsId;
    private String goodsNumber;
    private String platform;
    private BigDecimal qty;
    /**
     * 比价 id；0 为未比价
     */
    private Long compareId;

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

    public String getPlatform() {
        return platform;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public BigDecimal getQty() {
        return qty;
    }

    public void setQty(BigDecimal qty) {
        this.qty = qty;
    }

    public Long getCompareId() {
        return compareId;
    }

    public void setCompareId(Long compareId) {
        this.compareId = compareId;
    }
}
