/*
 * Checks order quantities against purchase request entries. For each source entry, the limit is
 * the requested quantity minus what mall orders already draw from that entry. It returns only the
 * entries that would go over, together with their remaining limit.
 */
package kd.scm.mal.domain.service;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 来源单据分录的最大可采购数量：申请数量减去已下单（商城订单中以该分录为来源）的数量
 */
public class MalMaxPurchaseQtyService {
    /**
     * 有最大可采购数量的来源单据：采购申请单
     */
    private static final String PURAPPLYBILL = "pm_purapplybill";

    private MalMaxPurchaseQtyService() {
    }

    /**
     * 来源单据类型的服务；不控制最大可采购数量的单据类型为 null
     */
    public static MalMaxPurchaseQtyService getInstance(String erpSourceBillType) {
        // Any other bill type gives null, so callers must check for null before calling
        // checkMaxPurchaseQty.
        return PURAPPLYBILL.equals(erpSourceBillType) ? new MalMaxPurchaseQtyService() : null;
    }

    /**
     * 下单数量超过最大可采购数量的来源分录与其最大可采购数量
     */
    public Map<String, BigDecimal> checkMaxPurchaseQty(Map<String, BigDecimal> srcEntryIdQtyMap) {
        // An empty result means every entry fits its limit.
        Map<String, BigDecimal> exceeded = new HashMap<>();
        for (Map.Entry<String, BigDecimal> entry : srcEntryIdQtyMap.entrySet()) {
            // Keys must be numeric text; any other key throws NumberFormatException.
            long srcEntryId = Long.parseLong(entry.getKey());
            DynamicObject applied = QueryServiceHelper.queryOne(PURAPPLYBILL, "billentry.qty qty",
                    new QFilter("billentry.id", "=", srcEntryId).toArray());
            // An entry not found in the purchase request is skipped, so it is never reported.
            if (applied == null) {
                continue;
            }
            BigDecimal max = applied.getBigDecimal("qty");
            // The string key is used to match the order lines' source entry id.
            QFilter ordered = new QFilter("entryentity.erpsourcebilltype", "=", PURAPPLYBILL)
                    .and("entryentity.erpsourceentryid", "=", entry.getKey());
            for (DynamicObject row : QueryServiceHelper.query("mal_order", "entryentity.qty qty", ordered.toArray())) {
                max = max.subtract(row.getBigDecimal("qty"));
            }
            // Example: requested 100 and ordered 30 and 50 leaves 20. An order quantity of 25 is
            // reported as 20; 20 itself passes, since only a larger quantity is reported.
            if (entry.getValue().compareTo(max) > 0) {
                exceeded.put(entry.getKey(), max);
            }
        }
        return exceeded;
    }
}
