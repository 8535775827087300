/*
 * Reads boolean switches from the parameter configuration entity.
 */
package kd.scm.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 参数配置（scm_paramconfig：配置项编码与值）读取
 */
public class ParamConfigUtil {
    private ParamConfigUtil() {
    }

    /**
     * 布尔配置项；未配置时为 false
     */
    public static Boolean getCacheBooleanParamConfig(String key) {
        DynamicObject config = QueryServiceHelper.queryOne("scm_paramconfig", "value",
                new QFilter("number", "=", key).toArray());
        // Queries the entity on every call, and no caching happens here. Only "1" or "true" in any
        // case are true, so the returned Boolean is never null.
        return config != null && ("1".equals(config.getString("value")) || "true".equalsIgnoreCase(config.getString("value")));
    }
}
