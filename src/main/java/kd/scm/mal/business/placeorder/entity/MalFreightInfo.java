package kd.scm.mal.business.placeorder.entity;

import java.math.BigDecimal;

/**
 * 一个供应商分组的运费：运费、自营商品离包邮还差的金额与供应商名称
 */
public class MalFreightInfo {
    private BigDecimal freight;
    private BigDecimal differenceAmount = BigDecimal.ZERO;
    private String supplierName;

    public BigDecimal getFreight() {
        return freight;
    }

    public void setFreight(BigDecimal freight) {
        this.freight = freight;
    }

    public BigDecimal getDifferenceAmount() {
        return differenceAmount;
    }

    public void setDifferenceAmount(BigDecimal differenceAmount) {
        this.differenceAmount = differenceAmount;
    }

    public String getSupplierName() {
        return supplierName;
    }

    public void setSupplierName(String supplierName) {
        this.supplierName = supplierName;
    }
}
