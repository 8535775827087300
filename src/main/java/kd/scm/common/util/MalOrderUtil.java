package kd.scm.common.util;

import kd.scm.malcore.util.MalSysParamUtil;

/**
 * 商城订单工具
 */
public class MalOrderUtil {
    private MalOrderUtil() {
    }

    /**
     * 默认币种的 id（文本）：系统参数 currency，未设置时为空文本
     */
    public static String getDefaultCurrency() {
        Object currency = MalSysParamUtil.getParam("currency");
        return currency == null || "0".equals(currency.toString()) ? "" : currency.toString();
    }

    /**
     * 是否启用默认（新版）商城：系统参数 defaultmalversion
     */
    public static boolean getDefaultMalVersion() {
        Object value = MalSysParamUtil.getParam("defaultmalversion");
        return value != null && ("1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString()));
    }
}
