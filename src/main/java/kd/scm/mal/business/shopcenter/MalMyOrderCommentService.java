package kd.scm.mal.business.shopcenter;

/**
 * 预置菜单“订单评价”（mal_order_comment）的服务
 */
public class MalMyOrderCommentService extends MalDefaultService {
    /**
     * Fixes form and menu ids; the form needs no menu lookup, tabs use the menu.
     */
    public MalMyOrderCommentService() {
        super("mal_order_comment", "1697871655000752128");
    }
}
