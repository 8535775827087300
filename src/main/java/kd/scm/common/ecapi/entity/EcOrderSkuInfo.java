/*
 * Holds one goods line. It is sent to submitOrder and getFreight, where only sku and num are used,
 * and it is parsed from order and settlement answers.
 */
package kd.scm.common.ecapi.entity;

import java.math.BigDecimal;

/**
 * 电商平台订单（或结算单）的商品行
 */
public class EcOrderSkuInfo {
    private String sku;
    private String name;
    /**
     * BigDecimal, so quantities are kept exactly; skuNums sends it as num.
     */
    private BigDecimal num;
    /**
     * 含税单价
     */
    private BigDecimal price;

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

    public BigDecimal getNum() {
        return num;
    }

    public void setNum(BigDecimal num) {
        this.num = num;
    }

    public BigDecimal getPrice() {
        return price;
    }

    public void setPrice(BigDecimal price) {
        this.price = price;
    }
}
