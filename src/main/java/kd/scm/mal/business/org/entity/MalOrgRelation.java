/*
 * Plain holder of the org ids that MalOrgRelationServiceImpl fills for an order; there the cost
 * and expense ids equal the department id and the invoice id equals the settle id, but this class
 * enforces no such link.
 */
package kd.scm.mal.business.org.entity;

/**
 * 下单的组织：申请部门与其成本、采购、收货、结算、收票和费用承担组织；没有的为 0
 */
public class MalOrgRelation {
    /**
     * Each id is a boxed Long initialized to 0L, so a fresh relation never returns null, though a
     * setter can still store null.
     */
    private Long depOrgId = 0L;
    private Long costOrgId = 0L;
    private Long purOrgId = 0L;
    private Long rcvOrgId = 0L;
    private Long settleOrgId = 0L;
    private Long invoiceOrgId = 0L;
    private Long expenseOrgId = 0L;

    public Long getDepOrgId() {
        return depOrgId;
    }

    public void setDepOrgId(Long depOrgId) {
        this.depOrgId = depOrgId;
    }

    public Long getCostOrgId() {
        return costOrgId;
    }

    public void setCostOrgId(Long costOrgId) {
        this.costOrgId = costOrgId;
    }

    public Long getPurOrgId() {
        return purOrgId;
    }

    public void setPurOrgId(Long purOrgId) {
        this.purOrgId = purOrgId;
    }

    public Long getRcvOrgId() {
        return rcvOrgId;
    }

    public void setRcvOrgId(Long rcvOrgId) {
        this.rcvOrgId = rcvOrgId;
    }

    public Long getSettleOrgId() {
        return settleOrgId;
    }

    public void setSettleOrgId(Long settleOrgId) {
        this.settleOrgId = settleOrgId;
    }

    public Long getInvoiceOrgId() {
        return invoiceOrgId;
    }

    public void setInvoiceOrgId(Long invoiceOrgId) {
        this.invoiceOrgId = invoiceOrgId;
    }

    public Long getExpenseOrgId() {
        return expenseOrgId;
    }

    public void setExpenseOrgId(Long expenseOrgId) {
        this.expenseOrgId = expenseOrgId;
    }
}
