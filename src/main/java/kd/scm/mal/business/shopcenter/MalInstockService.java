package kd.scm.mal.business.shopcenter;

/**
 * 预置菜单“入库查询”（pur_instock）的服务
 */
public class MalInstockService extends MalDefaultService {
    /**
     * Fixes form and menu ids; tabs come from the menu.
     */
    public MalInstockService() {
        super("pur_instock", "1626981129221729280");
    }
}
