/*
 * Reads mall ordering switches from system parameters.
 */
package kd.scm.common.util;

import kd.scm.malcore.util.MalSysParamUtil;

/**
 * 商城下单参数
 */
public class MalOrderParamUtil {
    private MalOrderParamUtil() {
    }

    /**
     * 是否启用默认（新版）商城，同 {@link MalOrderUtil#getDefaultMalVersion()}
     */
    public static boolean getDefaultMalVersion() {
        // This is pure delegation, so both classes always give the same answer.
        return MalOrderUtil.getDefaultMalVersion();
    }

    /**
     * 自营商品库存不受限制（无库存也可下单）：系统参数 selfinventoryunlimited
     */
    public static boolean isSelfInventoryUnlimited() {
        Object value = MalSysParamUtil.getParam("selfinventoryunlimited");
        // Only "1" or "true" in any case count as on; null, "0", "false" or any other text give
        // false.
        return value != null && ("1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString()));
    }
}
