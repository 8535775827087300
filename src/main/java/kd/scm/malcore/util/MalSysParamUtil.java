/*
 * Reads mall system parameters from mal_sysparam. Every call queries the store again, and the
 * boolean switches treat "1" or "true" as on.
 */
package kd.scm.malcore.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 商城系统参数（mal_sysparam）读取
 */
public class MalSysParamUtil {
    public static final String SYS_PARAM_FORM = "mal_sysparam";

    private MalSysParamUtil() {
    }

    /**
     * 启用订单申请：结算生成申请单而非直接下单
     */
    public static boolean enableOrderRequest() {
        return getBoolean("enableorderrequest");
    }

    /**
     * 启用新版电商对账开票
     */
    public static boolean enableNewEcCheckInvoice() {
        return getBoolean("enable_new_eccheckinvoice");
    }

    /**
     * 启用统一对账
     */
    public static boolean enableUnifiedStatement() {
        return getBoolean("enable_unifiedstatement");
    }

    /**
     * 启用电商自动开票
     */
    public static boolean enableAutoEcInvoice() {
        return getBoolean("enable_auto_ecinvoice");
    }

    /**
     * 搜索方式：db 为数据库搜索，其它为搜索服务
     */
    public static String getSearchMode() {
        Object value = getParam("searchmode");
        // An unset parameter yields an empty string instead of null.
        return value == null ? "" : value.toString();
    }

    /**
     * 取一个系统参数的保存值，未保存时为 null
     */
    public static Object getParam(String key) {
        // Only the requested field is selected and no filter is given, so the value comes from the
        // single record that queryOne returns.
        DynamicObject param = QueryServiceHelper.queryOne(SYS_PARAM_FORM, key, null);
        return param == null ? null : param.get(key);
    }

    private static boolean getBoolean(String key) {
        Object value = getParam(key);
        // "1" or a case-insensitive "true" is on; null, "0", "yes" and everything else are off.
        return value != null && ("1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString()));
    }
}
