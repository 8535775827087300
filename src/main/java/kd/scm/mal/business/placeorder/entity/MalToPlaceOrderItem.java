/*
 * Holds what a caller supplies for one line inside MalToPlaceOrderParam: goods, quantity and
 * optional per-line ids. It has no logic, and only extFiledMap has a non-null default.
 */
package kd.scm.mal.business.placeorder.entity;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

/**
 * 去下单的一个商品：商品 id、编码、来源平台与数量，购物车或来源单据带来的采购类型、物料应用、费用项目、比价与来源单据
 */
public class MalToPlaceOrderItem {
    /**
     * Id, number and platform are kept independently; nothing here checks that they name the same
     * goods, and any of them may be null.
     */
    private Long goodsId;
    private String goodsNumber;
    private String platform;
    /**
     * BigDecimal quantity, null until set; compare with compareTo, since equals treats 1 and 1.0
     * as different.
     */
    private BigDecimal qty;
    /**
     * Optional ids from the cart or source bill, each null until set.
     */
    private Long costProjectId;
    private Long goodsUseId;
    private Long purTypeId;
    private Long lineTypeId;
    /**
     * 比价 id；0 为未比价
     */
    private Long compareId;
    /**
     * Source bill type and ids are Strings, not Longs, and are null until set.
     */
    private String erpSourceBillType;
    private String erpSourceId;
    private String erpSourceEntryId;
    /**
     * 扩展字段（下单页分录字段名，不带分组号）与值
     */
    private Map<String, Object> extFiledMap = new HashMap<>();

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

    public Long getCostProjectId() {
        return costProjectId;
    }

    public void setCostProjectId(Long costProjectId) {
        this.costProjectId = costProjectId;
    }

    public Long getGoodsUseId() {
        return goodsUseId;
    }

    public void setGoodsUseId(Long goodsUseId) {
        this.goodsUseId = goodsUseId;
    }

    public Long getPurTypeId() {
        return purTypeId;
    }

    public void setPurTypeId(Long purTypeId) {
        this.purTypeId = purTypeId;
    }

    public Long getLineTypeId() {
        return lineTypeId;
    }

    public void setLineTypeId(Long lineTypeId) {
        this.lineTypeId = lineTypeId;
    }

    public Long getCompareId() {
        return compareId;
    }

    public void setCompareId(Long compareId) {
        this.compareId = compareId;
    }

    public String getErpSourceBillType() {
        return erpSourceBillType;
    }

    public void setErpSourceBillType(String erpSourceBillType) {
        this.erpSourceBillType = erpSourceBillType;
    }

    public String getErpSourceId() {
        return erpSourceId;
    }

    public void setErpSourceId(String erpSourceId) {
        this.erpSourceId = erpSourceId;
    }

    public String getErpSourceEntryId() {
        return erpSourceEntryId;
    }

    public void setErpSourceEntryId(String erpSourceEntryId) {
        this.erpSourceEntryId = erpSourceEntryId;
    }

    public Map<String, Object> getExtFiledMap() {
        return extFiledMap;
    }

    public void setExtFiledMap(Map<String, Object> extFiledMap) {
        this.extFiledMap = extFiledMap;
    }
}
