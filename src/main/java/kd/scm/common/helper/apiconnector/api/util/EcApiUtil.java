/*
 * Looks up platform admission settings in pmm_ecadmit through QueryServiceHelper.
 */
package kd.scm.common.helper.apiconnector.api.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 电商接入配置工具
 */
public class EcApiUtil {
    private EcApiUtil() {
    }

    /**
     * 来源平台接入（pmm_ecadmit）所用商品分类标准的 id；未配置时为 "0"
     */
    public static String getStandard(String source) {
        // Only enabled admissions for this platform code are considered, and only classstandard is
        // loaded.
        DynamicObject admit = QueryServiceHelper.queryOne("pmm_ecadmit", "classstandard",
                new QFilter("platform", "=", source).and("enable", "=", Boolean.TRUE).toArray());
        // If no enabled admission is found, the string "0" is returned; otherwise the method
        // returns the classstandard value as text.
        return admit == null ? "0" : String.valueOf(admit.get("classstandard"));
    }
}
