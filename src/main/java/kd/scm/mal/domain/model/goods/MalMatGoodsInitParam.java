/*
 * Carries the inputs for building one mall goods. A caller fills it in one of two ways: with a
 * goods id or sku for a plain lookup, or from a mall plan entry row when stocking from a plan. The
 * plan route also fills the plan, source bill, line type, unit and organization fields. The
 * pricing organization falls back to the demand organization when no organization is given.
 */
package kd.scm.mal.domain.model.goods;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 构建商城商品的参数：商品 id（或来源平台的 sku）、来源、订货数量、收货区划与采购组织；进货单的一行还带计划分录、
 * 物料、商品映射与来源单据
 */
public class MalMatGoodsInitParam {
    private Long goodsId;
    private String sku;
    private String platform;
    private BigDecimal qty;
    private String addressId;
    private Long orgId;
    /**
     * Set only through setCompareId; no getter is shown here.
     */
    private Long compareId;
    private Long materialId;
    private String materialName;
    private Long planId;
    private Long planEntryId;
    private String srcBillId;
    private String srcEntryId;
    private String srcBillType;
    private Long linetypeId;
    private Long unitId;
    private Long entryReqOrgId;
    private Long entryRcvOrgId;
    /**
     * Stays null until setGoodsMappingId is called.
     */
    private Long goodsMappingId;
    /**
     * Set only through setGoodsUnitId.
     */
    private Long goodsUnitId;
    /**
     * Kept apart from qty so a stock query can use a different quantity from the order quantity.
     */
    private BigDecimal qtyForQueryStock;

    public MalMatGoodsInitParam() {
    }

    /**
     * 进货单一行：物料、数量、收货区划与计划分录
     */
    public MalMatGoodsInitParam(long materialId, BigDecimal qty, String addressId, Long planEntryId) {
        this.materialId = materialId;
        this.qty = qty;
        this.addressId = addressId;
        this.planEntryId = planEntryId;
    }

    /**
     * 商城计划分录（MalPlan 查询的一行）的进货参数：数量、计划与来源单据、行类型、单位、需求与收货组织、物料；
     * 需求组织为定价组织
     */
    public static MalMatGoodsInitParam getParamForInitPurchase(DynamicObject planRow, String addressId) {
        // Reads the plan query row using the entryentity.* aliases that MalPlan.ENTRY_FIELDS
        // selects, so a row from another query without those fields will not fit. planEntryId is
        // the entry id and planId is the header id.
        MalMatGoodsInitParam param = new MalMatGoodsInitParam(planRow.getLong("entryentity.material.id"),
                planRow.getBigDecimal("entryentity.qty"), addressId, planRow.getLong("entryentity.id"));
        // orgId is left null on purpose, so getOrgId returns entryReqOrgId; for example
        // entryreqorg 5 gives a pricing organization of 5.
        param.planId = planRow.getLong("id");
        param.srcBillId = planRow.getString("entryentity.srcbillid");
        param.srcEntryId = planRow.getString("entryentity.srcentryid");
        param.srcBillType = planRow.getString("entryentity.srcbilltype");
        param.linetypeId = planRow.getLong("entryentity.linetype.id");
        param.unitId = planRow.getLong("entryentity.unit.id");
        param.entryReqOrgId = planRow.getLong("entryentity.entryreqorg.id");
        param.entryRcvOrgId = planRow.getLong("entryentity.entryrcvorg.id");
        return param;
    }

    public static MalMatGoodsInitParam buildGeneralParam(Long goodsId, String platform, BigDecimal qty, String addressId, Long orgId) {
        // Passes a null sku, so only the goods id identifies the goods.
        return buildGeneralParamWithSku(goodsId, null, platform, qty, addressId, orgId);
    }

    /**
     * 商品 id 为空或 0 时按 sku 与来源找商品
     */
    public static MalMatGoodsInitParam buildGeneralParamWithSku(Long goodsId, String sku, String platform, BigDecimal qty,
            String addressId, Long orgId) {
        // Only the six lookup fields are set; every plan and source field stays null.
        MalMatGoodsInitParam param = new MalMatGoodsInitParam();
        param.setGoodsId(goodsId);
        param.setSku(sku);
        param.setPlatform(platform);
        param.setQty(qty);
        param.setAddressId(addressId);
        param.setOrgId(orgId);
        return param;
    }

    public Long getGoodsId() {
        return goodsId;
    }

    public void setGoodsId(Long goodsId) {
        this.goodsId = goodsId;
    }

    public String getSku() {
        return sku;
    }

    public void setSku(String sku) {
        this.sku = sku;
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

    public String getAddressId() {
        return addressId;
    }

    public void setAddressId(String addressId) {
        this.addressId = addressId;
    }

    /**
     * 定价组织：未给出时为需求组织
     */
    public Long getOrgId() {
        // An explicit orgId always wins. If orgId is null and entryReqOrgId is 5, the result is 5;
        // if both are null, the result is null.
        return orgId == null ? entryReqOrgId : orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    /**
     * 比价 id（0 为不比价）
     */
    public void setCompareId(Long compareId) {
        this.compareId = compareId;
    }

    public Long getMaterialId() {
        return materialId;
    }

    public String getMaterialName() {
        return materialName;
    }

    public void setMaterialName(String materialName) {
        this.materialName = materialName;
    }

    public Long getPlanId() {
        return planId;
    }

    public Long getPlanEntryId() {
        return planEntryId;
    }

    public String getSrcBillId() {
        return srcBillId;
    }

    public String getSrcEntryId() {
        return srcEntryId;
    }

    public String getSrcBillType() {
        return srcBillType;
    }

    public Long getLinetypeId() {
        return linetypeId;
    }

    public Long getUnitId() {
        return unitId;
    }

    public Long getEntryReqOrgId() {
        return entryReqOrgId;
    }

    public void setEntryReqOrgId(Long entryReqOrgId) {
        this.entryReqOrgId = entryReqOrgId;
    }

    public Long getEntryRcvOrgId() {
        return entryRcvOrgId;
    }

    /**
     * 商品映射（pmm_prodmatmapping）id；没有映射时为 null
     */
    public Long getGoodsMappingId() {
        return goodsMappingId;
    }

    public void setGoodsMappingId(Long goodsMappingId) {
        this.goodsMappingId = goodsMappingId;
    }

    public void setGoodsUnitId(Long goodsUnitId) {
        this.goodsUnitId = goodsUnitId;
    }

    /**
     * 查库存的数量（结算时为行的数量）
     */
    public void setQtyForQueryStock(BigDecimal qtyForQueryStock) {
        this.qtyForQueryStock = qtyForQueryStock;
    }
}
