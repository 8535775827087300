/*
 * Accumulates one statement record: header fields set by the caller, plus lines added through
 * addItem. addItem keeps sumQty and sumTaxAmount equal to the totals over all items. The sums have
 * no setters and the list field is final, so the totals change only through addItem; a line added
 * straight to the list from getItems is not counted. Text fields start as empty strings, while
 * platform and bizDate start as null and malOrderId as 0.
 */
package kd.scm.mal.business.statement.entity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 一条对账数据：一张平台订单（自营商城为一张商城订单）的对账数量与金额，及其明细（来源单据行）
 */
public class MalStatementDataEntity {
    private String platform;
    /**
     * Empty rather than null by default, like the bill-number strings and baseOn, so callers can
     * concatenate or compare them without null checks.
     */
    private String ecOrderId = "";
    private long malOrderId;
    private String malOrderBillNo = "";
    private String purOrderBillNo = "";
    private Date bizDate;
    private String baseOn = "";
    /**
     * The totals start at zero so addItem can add to them at once.
     */
    private BigDecimal sumQty = BigDecimal.ZERO;
    private BigDecimal sumTaxAmount = BigDecimal.ZERO;
    private final List<Item> items = new ArrayList<>();

    public String getPlatform() {
        return platform;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    /**
     * 平台订单号，自营商城为空
     */
    public String getEcOrderId() {
        return ecOrderId;
    }

    public void setEcOrderId(String ecOrderId) {
        this.ecOrderId = ecOrderId;
    }

    public long getMalOrderId() {
        return malOrderId;
    }

    public void setMalOrderId(long malOrderId) {
        this.malOrderId = malOrderId;
    }

    public String getMalOrderBillNo() {
        return malOrderBillNo;
    }

    public void setMalOrderBillNo(String malOrderBillNo) {
        this.malOrderBillNo = malOrderBillNo;
    }

    public String getPurOrderBillNo() {
        return purOrderBillNo;
    }

    public void setPurOrderBillNo(String purOrderBillNo) {
        this.purOrderBillNo = purOrderBillNo;
    }

    /**
     * 对账日期：最近的收货（入库）日期或平台结算日期
     */
    public Date getBizDate() {
        return bizDate;
    }

    public void setBizDate(Date bizDate) {
        this.bizDate = bizDate;
    }

    public String getBaseOn() {
        return baseOn;
    }

    public void setBaseOn(String baseOn) {
        this.baseOn = baseOn;
    }

    public BigDecimal getSumQty() {
        return sumQty;
    }

    public BigDecimal getSumTaxAmount() {
        return sumTaxAmount;
    }

    public List<Item> getItems() {
        return items;
    }

    /**
     * 加一行明细，并计入合计
     */
    public void addItem(Item item) {
        // The item's qty and tax amount must be non-null. For example, items of qty 2 and amount
        // 20.00 plus qty 3 and amount 36.00 give sums of 5 and 56.00.
        items.add(item);
        sumQty = sumQty.add(item.getQty());
        sumTaxAmount = sumTaxAmount.add(item.getTaxAmount());
    }

    /**
     * 明细行：来源单据（类型为其表单标识）、平台商品编码、数量与含税金额
     */
    public static class Item {
        /**
         * All fields are final and set only by the constructor, so a line cannot change after it
         * has been summed into its record.
         */
        private final String srcBillType;
        private final long srcBillId;
        private final String srcBillNo;
        private final String sku;
        private final BigDecimal qty;
        private final BigDecimal taxAmount;

        public Item(String srcBillType, long srcBillId, String srcBillNo, String sku, BigDecimal qty, BigDecimal taxAmount) {
            this.srcBillType = srcBillType;
            this.srcBillId = srcBillId;
            this.srcBillNo = srcBillNo;
            this.sku = sku;
            this.qty = qty;
            this.taxAmount = taxAmount;
        }

        public String getSrcBillType() {
            return srcBillType;
        }

        public long getSrcBillId() {
            return srcBillId;
        }

        public String getSrcBillNo() {
            return srcBillNo;
        }

        public String getSku() {
            return sku;
        }

        public BigDecimal getQty() {
            return qty;
        }

        public BigDecimal getTaxAmount() {
            return taxAmount;
        }
    }
}
