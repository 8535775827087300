/*
 * Maps each basis to the bill entity the self-operated fetch queries; its name() is stored as the
 * statement's baseon.
 */
package kd.scm.mal.business.statement.enums;

/**
 * 对账依据，常量名为拉取界面 baseon 的选项值：自营商城按收货单或入库单汇总订单的对账数量与金额
 */
public enum MalBaseOnEnum {
    /** 按收货 */
    RECEIPT("pur_receipt"),
    /** 按入库 */
    INSTOCK("pur_instock");

    private final String billEntity;

    MalBaseOnEnum(String billEntity) {
        this.billEntity = billEntity;
    }

    /**
     * 依据的单据
     */
    public String getBillEntity() {
        return billEntity;
    }
}
