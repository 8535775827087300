package kd.scm.mal.business.shopcenter;

/**
 * 预置菜单“电商对账”（pur_thirddatafilter）的服务
 */
public class MalStartCheckService extends MalDefaultService {
    /**
     * Fixes form and menu ids; the menu id only drives tab lookup.
     */
    public MalStartCheckService() {
        super("pur_thirddatafilter", "1626983448998996992");
    }
}
