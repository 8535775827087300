package kd.scm.mal.business.shopcenter;

/**
 * 预置菜单“我的订单”（mal_order）的服务
 */
public class MalMyOrderService extends MalDefaultService {
    /**
     * Fixes form and menu ids; tabs come from the menu.
     */
    public MalMyOrderService() {
        super("mal_order", "1626980458208588800");
    }
}
