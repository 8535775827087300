package kd.scm.mal.domain.model.goods;

import java.math.BigDecimal;

/**
 * 构建商城商品的参数：商品 id（或来源平台的 sku）、来源、订货数量、收货区划与采购组织
 */
public class MalMatGoodsInitParam {
    private Long goodsId;
    private String sku;
    private String platform;
    private BigDecimal qty;
    private String addressId;
    private Long orgId;
    private Long compareId;

    public static MalMatGoodsInitParam buildGeneralParam(Long goodsId, String platform, BigDecimal qty, String addressId, Long orgId) {
        return buildGeneralParamWithSku(goodsId, null, platform, qty, addressId, orgId);
    }

    /**
     * 商品 id 为空或 0 时按 sku 与来源找商品
     */
    public static MalMatGoodsInitParam buildGeneralParamWithSku(Long goodsId, String sku, String platform, BigDecimal qty,
            String addressId, Long orgId) {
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

    public Long getOrgId() {
        return orgId;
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
}
