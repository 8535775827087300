/*
 * Reads configuration switches through MalSysParamUtil.
 */
package kd.scm.malcore.util;

/**
 * 商城配置
 */
public class MalConfigUtil {
    private MalConfigUtil() {
    }

    /**
     * 是否使用新版（V1）搜索：与新版界面同一开关，系统参数 latestversion
     */
    public static boolean isSearchV1() {
        Object latest = MalSysParamUtil.getParam("latestversion");
        // The switch is on only for "1" or a case-insensitive "true"; an unset parameter or any
        // other value means off.
        return latest != null && ("1".equals(latest.toString()) || "true".equalsIgnoreCase(latest.toString()));
    }
}
