/*
 * Carries one add-to-cart request into batchAddToCart as plain fields, with no validation of its
 * own. goodsId is used when it is non-null and non-zero; otherwise goodsNumber together with
 * platform locates the goods. A null or non-positive qty is treated as 1, and a null divisionInfo
 * prices the goods with no division.
 */
package kd.scm.mal.business.shopcart.vo;

import java.math.BigDecimal;

import kd.scm.malcore.domain.MalAdminDivisionInfo;

/**
 * 加入购物车的一个商品：商品 id（或平台与商品编码）、数量与收货区划
 */
public class MalAddCartParam {
    private String platform;
    private String goodsNumber;
    private Long goodsId;
    private BigDecimal qty;
    private MalAdminDivisionInfo divisionInfo;

    public String getPlatform() {
        return platform;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public String getGoodsNumber() {
        return goodsNumber;
    }

    public void setGoodsNumber(String goodsNumber) {
        this.goodsNumber = goodsNumber;
    }

    public Long getGoodsId() {
        return goodsId;
    }

    public void setGoodsId(Long goodsId) {
        this.goodsId = goodsId;
    }

    public BigDecimal getQty() {
        return qty;
    }

    public void setQty(BigDecimal qty) {
        this.qty = qty;
    }

    public MalAdminDivisionInfo getDivisionInfo() {
        return divisionInfo;
    }

    public void setDivisionInfo(MalAdminDivisionInfo divisionInfo) {
        this.divisionInfo = divisionInfo;
    }
}
