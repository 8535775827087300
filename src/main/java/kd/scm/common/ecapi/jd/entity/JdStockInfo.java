/*
 * Holds one sku's stock in one area, parsed from the stock answer; getStock keys it by skuId.
 */
package kd.scm.common.ecapi.jd.entity;

/**
 * 商品区域库存：库存接口（getNewStockById）的应答
 */
public class JdStockInfo {
    /**
     * Map key in getStock; a repeated skuId in the answer overwrites the earlier entry.
     */
    private String skuId;
    /**
     * 地区编码
     */
    private String areaId;
    /**
     * 库存状态：33 有货，34 无货
     */
    private Integer stockStateId;
    /**
     * 库存状态描述
     */
    private String stockStateDesc;
    /**
     * 剩余数量
     */
    private Integer remainNum;

    public String getSkuId() {
        return skuId;
    }

    public void setSkuId(String skuId) {
        this.skuId = skuId;
    }

    public String getAreaId() {
        return areaId;
    }

    public void setAreaId(String areaId) {
        this.areaId = areaId;
    }

    /**
     * Integer, so a missing value is null and unboxing it would throw; compare with equals.
     */
    public Integer getStockStateId() {
        return stockStateId;
    }

    public void setStockStateId(Integer stockStateId) {
        this.stockStateId = stockStateId;
    }

    public String getStockStateDesc() {
        return stockStateDesc;
    }

    public void setStockStateDesc(String stockStateDesc) {
        this.stockStateDesc = stockStateDesc;
    }

    /**
     * Integer and null when the answer omits it, which is not the same as 0.
     */
    public Integer getRemainNum() {
        return remainNum;
    }

    public void setRemainNum(Integer remainNum) {
        this.remainNum = remainNum;
    }
}
