/*
 * Gives string access to application parameters and supports only the mall application.
 */
package kd.scm.common.util;

import kd.scm.malcore.util.MalSysParamUtil;

/**
 * 应用参数读取
 */
public class ParamUtil {
    /**
     * 采购商城应用
     */
    public static final String MAL_APP_ID = "UUPIH+47DAK";

    private ParamUtil() {
    }

    /**
     * 应用的系统控制参数的值（文本，如 "true"）；同 getParam
     */
    public static String getSysCtrlParam(String appId, String key) {
        return getParam(appId, key);
    }

    /**
     * 应用参数的值；未设置或不是商城应用的参数时为 null
     */
    public static String getParam(String appId, String key) {
        // Any other app id, including null, returns null without reading anything.
        if (!MAL_APP_ID.equals(appId)) {
            return null;
        }
        Object value = MalSysParamUtil.getParam(key);
        // Empty text is reported as null, so callers cannot tell an empty setting from a missing
        // one.
        return value == null || value.toString().isEmpty() ? null : value.toString();
    }
}
