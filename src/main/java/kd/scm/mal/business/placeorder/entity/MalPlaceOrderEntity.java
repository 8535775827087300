package kd.scm.mal.business.placeorder.entity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import kd.scm.mal.business.org.entity.MalOrgRelation;
import kd.scm.mal.business.receipt.entity.MalReceipt;

/**
 * 一个供应商分组的下单数据：商品行、平台、币别、发票与结算方式、金额与运费，以及组织、收货人、业务类型等表头默认值
 */
public class MalPlaceOrderEntity {
    private String platform;
    private List<MalPlaceOrderItem> placeOrderItemList = new ArrayList<>();
    private Long curr;
    /**
     * 开票类型（pbd_invoicetype 的 id）、发票类型与结算方式
     */
    private String invoiceTypeId;
    private String invoiceType;
    private String payType;
    private BigDecimal totalGoodsAmt;
    private BigDecimal freight;
    private BigDecimal subTotalAmount;
    private BigDecimal totalExtAmount;
    private MalFreightInfo malFreightInfo;
    private String remark;
    private Long personId;
    private Long reqPersonId;
    private MalReceipt malReceipt;
    private MalOrgRelation malOrgRelation;
    private Date deliDate;
    private Long businessTypeId;

    public String getPlatform() {
        return platform;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public List<MalPlaceOrderItem> getPlaceOrderItemList() {
        return placeOrderItemList;
    }

    public void setPlaceOrderItemList(List<MalPlaceOrderItem> placeOrderItemList) {
        this.placeOrderItemList = placeOrderItemList;
    }

    public Long getCurr() {
        return curr;
    }

    public void setCurr(Long curr) {
        this.curr = curr;
    }

    public String getInvoiceTypeId() {
        return invoiceTypeId;
    }

    public void setInvoiceTypeId(String invoiceTypeId) {
        this.invoiceTypeId = invoiceTypeId;
    }

    public String getInvoiceType() {
        return invoiceType;
    }

    public void setInvoiceType(String invoiceType) {
        this.invoiceType = invoiceType;
    }

    public String getPayType() {
        return payType;
    }

    public void setPayType(String payType) {
        this.payType = payType;
    }

    public BigDecimal getTotalGoodsAmt() {
        return totalGoodsAmt;
    }

    public void setTotalGoodsAmt(BigDecimal totalGoodsAmt) {
        this.totalGoodsAmt = totalGoodsAmt;
    }

    public BigDecimal getFreight() {
        return freight;
    }

    public void setFreight(BigDecimal freight) {
        this.freight = freight;
    }

    public BigDecimal getSubTotalAmount() {
        return subTotalAmount;
    }

    public void setSubTotalAmount(BigDecimal subTotalAmount) {
        this.subTotalAmount = subTotalAmount;
    }

    public BigDecimal getTotalExtAmount() {
        return totalExtAmount;
    }

    public void setTotalExtAmount(BigDecimal totalExtAmount) {
        this.totalExtAmount = totalExtAmount;
    }

    public MalFreightInfo getMalFreightInfo() {
        return malFreightInfo;
    }

    public void setMalFreightInfo(MalFreightInfo malFreightInfo) {
        this.malFreightInfo = malFreightInfo;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public Long getPersonId() {
        return personId;
    }

    public void setPersonId(Long personId) {
        this.personId = personId;
    }

    public Long getReqPersonId() {
        return reqPersonId;
    }

    public void setReqPersonId(Long reqPersonId) {
        this.reqPersonId = reqPersonId;
    }

    public MalReceipt getMalReceipt() {
        return malReceipt;
    }

    public void setMalReceipt(MalReceipt malReceipt) {
        this.malReceipt = malReceipt;
    }

    public MalOrgRelation getMalOrgRelation() {
        return malOrgRelation;
    }

    public void setMalOrgRelation(MalOrgRelation malOrgRelation) {
        this.malOrgRelation = malOrgRelation;
    }

    public Date getDeliDate() {
        return deliDate;
    }

    public void setDeliDate(Date deliDate) {
        this.deliDate = deliDate;
    }

    public Long getBusinessTypeId() {
        return businessTypeId;
    }

    public void setBusinessTypeId(Long businessTypeId) {
        this.businessTypeId = businessTypeId;
    }
}
