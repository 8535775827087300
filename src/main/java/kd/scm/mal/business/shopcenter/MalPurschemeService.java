package kd.scm.mal.business.shopcenter;

/**
 * 预置菜单“采购方案”（mal_purscheme）的服务
 */
public class MalPurschemeService extends MalDefaultService {
    /**
     * Fixes form and menu ids; behaviour is inherited unchanged from MalDefaultService.
     */
    public MalPurschemeService() {
        super("mal_purscheme", "1626982779017655296");
    }
}
