package kd.scm.mal.business.shopcenter;

/**
 * 预置菜单“电商开票”（pur_invoicerequest）的服务
 */
public class MalStartInvoiceService extends MalDefaultService {
    /**
     * Fixes form and menu ids; the form needs no menu lookup, tabs use the menu.
     */
    public MalStartInvoiceService() {
        super("pur_invoicerequest", "1626983671179668480");
    }
}
