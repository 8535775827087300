package kd.scm.mal.business.shopcenter;

/**
 * 预置菜单“退货查询”（pur_receipt_return）的服务
 */
public class MalReceiptReturnService extends MalDefaultService {
    /**
     * Fixes form and menu ids; the form needs no menu lookup, tabs use the menu.
     */
    public MalReceiptReturnService() {
        super("pur_receipt_return", "1626981964819360768");
    }
}
