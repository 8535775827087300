package kd.scm.mal.business.shopcenter;

/**
 * 预置菜单“售后查询”（mal_returnreq）的服务
 */
public class MalReturnReqService extends MalDefaultService {
    /**
     * Fixes form and menu ids; the menu id only drives tab lookup.
     */
    public MalReturnReqService() {
        super("mal_returnreq", "1626981673046797312");
    }
}
