/*
 * Input for checking one goods line; it carries both goodsId and a MalGoods object, plus org,
 * quantity and receiving division, with no checks of its own.
 */
package kd.scm.mal.business.placeorder.entity;

import java.math.BigDecimal;

import kd.scm.mal.domain.model.goods.MalGoods;
import kd.scm.malcore.domain.MalAdminDivisionInfo;

/**
 * 要校验的一个下单商品：商品、数量、采购组织与收货区划
 */
public class MalPlaceOrderValidateParam {
    /**
     * The id and the loaded MalGoods are separate fields; nothing here keeps them consistent, and
     * either may be null.
     */
    private Long goodsId;
    private MalGoods malGoods;
    private Long orgId;
    /**
     * BigDecimal, so compare with compareTo rather than equals; zero or negative values are not
     * rejected here.
     */
    private BigDecimal qty;
    private MalAdminDivisionInfo malAdminDivisionInfo;

    public Long getGoodsId() {
        return goodsId;
    }

    public void setGoodsId(Long goodsId) {
        this.goodsId = goodsId;
    }

    public MalGoods getMalGoods() {
        return malGoods;
    }

    public void setMalGoods(MalGoods malGoods) {
        this.malGoods = malGoods;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public BigDecimal getQty() {
        return qty;
    }

    public void setQty(BigDecimal qty) {
        this.qty = qty;
    }

    public MalAdminDivisionInfo getMalAdminDivisionInfo() {
        return malAdminDivisionInfo;
    }

    public void setMalAdminDivisionInfo(MalAdminDivisionInfo malAdminDivisionInfo) {
        this.malAdminDivisionInfo = malAdminDivisionInfo;
    }
}
