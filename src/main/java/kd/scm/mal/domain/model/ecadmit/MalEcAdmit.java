/*
 * Runs one query on the admission table and folds its rows into a map from platform to limit; the
 * private constructor leaves the class as a holder for this static method alone.
 */
package kd.scm.mal.domain.model.ecadmit;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 电商准入（pmm_ecadmit）
 */
public class MalEcAdmit {
    private MalEcAdmit() {
    }

    /**
     * 已启用的电商准入中，一次结算的商品数上限（skulimitnum 大于 0 的），按平台
     */
    public static Map<String, Integer> getEcSkuLimitNum() {
        Map<String, Integer> limits = new HashMap<>(8);
        QFilter filter = new QFilter("enable", "=", Boolean.TRUE).and("skulimitnum", ">", 0);
        for (DynamicObject admit : QueryServiceHelper.query("pmm_ecadmit", "platform,skulimitnum", filter.toArray())) {
            // When two enabled rows name the same platform, put keeps only the row read later, so
            // that platform's limit depends on the query's row order.
            limits.put(admit.getString("platform"), admit.getInt("skulimitnum"));
        }
        return limits;
    }
}
