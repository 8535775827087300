package kd.scm.mal.business.shopcenter;

/**
 * 预置菜单“收货查询”（pur_receipt）的服务
 */
public class MalReceiptService extends MalDefaultService {
    /**
     * Fixes form and menu ids; tabs come from the menu.
     */
    public MalReceiptService() {
        super("pur_receipt", "1626981398219222016");
    }
}
