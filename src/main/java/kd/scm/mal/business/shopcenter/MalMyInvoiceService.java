package kd.scm.mal.business.shopcenter;

/**
 * 预置菜单“发票签收”（pur_invoice）的服务
 */
public class MalMyInvoiceService extends MalDefaultService {
    /**
     * Fixes form and menu ids; behaviour is inherited unchanged from MalDefaultService.
     */
    public MalMyInvoiceService() {
        super("pur_invoice", "1626983868018355200");
    }
}
