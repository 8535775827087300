/*
 * Holds one price tier: a quantity range and its unit price. contains decides whether a quantity
 * falls in the range.
 */
package kd.scm.malcore.domain;

import java.math.BigDecimal;

/**
 * 阶梯价：订货数量在 [qtyFrom, qtyTo) 时的含税单价；qtyTo 为 0 时无上限
 */
public class LadderPriceInfo {
    private BigDecimal qtyFrom;
    private BigDecimal qtyTo;
    private BigDecimal ladprice;

    public BigDecimal getQtyFrom() {
        return qtyFrom;
    }

    public void setQtyFrom(BigDecimal qtyFrom) {
        this.qtyFrom = qtyFrom;
    }

    public BigDecimal getQtyTo() {
        return qtyTo;
    }

    public void setQtyTo(BigDecimal qtyTo) {
        this.qtyTo = qtyTo;
    }

    public BigDecimal getLadprice() {
        return ladprice;
    }

    public void setLadprice(BigDecimal ladprice) {
        this.ladprice = ladprice;
    }

    /**
     * 数量是否落在本阶梯
     */
    public boolean contains(BigDecimal qty) {
        // qtyFrom is inclusive and qtyTo exclusive, and a null or zero qtyTo means no upper bound.
        // For example, with 10 and 50, the quantities 10 and 49.9 match but 50 does not. compareTo
        // ignores scale, so 10.00 counts as 10.
        return qty.compareTo(qtyFrom) >= 0 && (qtyTo == null || qtyTo.signum() == 0 || qty.compareTo(qtyTo) < 0);
    }
}
