package kd.scm.mal.business.shopcenter;

/**
 * 预置菜单“对账数据”（pur_thirddata）的服务
 */
public class MalMyCheckDataService extends MalDefaultService {
    /**
     * Fixes form and menu ids; the menu id only drives tab lookup.
     */
    public MalMyCheckDataService() {
        super("pur_thirddata", "1626983225929133056");
    }
}
