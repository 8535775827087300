package kd.scm.mal.business.shopcenter;

/**
 * 预置菜单“退库查询”（pur_return）的服务
 */
public class MalReturnService extends MalDefaultService {
    /**
     * Fixes form and menu ids; tabs come from the menu.
     */
    public MalReturnService() {
        super("pur_return", "1626982309054280704");
    }
}
