package kd.scm.common.util;

import kd.scm.malcore.util.MalSysParamUtil;

/**
 * 商城订单工具
 */
public class MalOrderUtil {
    private MalOrderUtil() {
    }

    /**
     * 是否启用默认（新版）商城：系统参数 defaultmalversion
     */
    public static boolean getDefaultMalVersion() {
        Object value = MalSysParamUtil.getParam("defaultmalversion");
        return value != null && ("1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString()));
    }
}
