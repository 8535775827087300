package kd.scm.mal.business.shopcenter;

/**
 * 预置菜单“常购清单”（mal_oftenbuybill）的服务
 */
public class MalOftenBuyBillService extends MalDefaultService {
    /**
     * Fixes form and menu ids; the menu id only drives tab lookup.
     */
    public MalOftenBuyBillService() {
        super("mal_oftenbuybill", "1626982601095279616");
    }
}
