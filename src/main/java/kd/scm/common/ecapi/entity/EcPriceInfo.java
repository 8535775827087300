/*
 * Holds one sku's prices from the price answer.
 */
package kd.scm.common.ecapi.entity;

import java.math.BigDecimal;

/**
 * 电商平台商品价格：价格接口的应答
 */
public class EcPriceInfo {
    /**
     * The field is named skuId, not sku as in the other entities; getPrice keys its map by it, so
     * the answer must use that name.
     */
    private String skuId;
    /**
     * 协议价（含税）
     */
    private BigDecimal price;
    /**
     * 市场价
     */
    private BigDecimal marketPrice;

    public String getSkuId() {
        return skuId;
    }

    public void setSkuId(String skuId) {
        this.skuId = skuId;
    }

    public BigDecimal getPrice() {
        return price;
    }

    public void setPrice(BigDecimal price) {
        this.price = price;
    }

    public BigDecimal getMarketPrice() {
        return marketPrice;
    }

    public void setMarketPrice(BigDecimal marketPrice) {
        this.marketPrice = marketPrice;
    }
}
