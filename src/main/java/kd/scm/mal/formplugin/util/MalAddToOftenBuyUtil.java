/*
 * Merges goods into the current user's purchase scheme named by the localized
 * MalAddToOftenBuyUtil_0 text. It creates the scheme when missing and saves it in a single call.
 */
package kd.scm.mal.formplugin.util;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 加入我的常买：当前用户名为“我的常买”的采购方案（mal_purscheme）
 */
public class MalAddToOftenBuyUtil {
    private MalAddToOftenBuyUtil() {
    }

    /**
     * 商品各一件加入我的常买，同 add(Map)
     */
    public static boolean add(List<String> goodsIds) {
        // Insertion order is kept. A goods id listed twice collapses into one entry with quantity
        // 1.
        Map<Long, BigDecimal> goodsId2Qty = new LinkedHashMap<>();
        for (String goodsId : goodsIds) {
            goodsId2Qty.put(Long.valueOf(goodsId), BigDecimal.ONE);
        }
        return add(goodsId2Qty);
    }

    /**
     * 商品按数量加入我的常买，已有的商品加数量；有商品不在商品档案时不加入，返回 false
     */
    public static boolean add(Map<Long, BigDecimal> goodsId2Qty) {
        // An empty map, a null id, or an id missing from pmm_prodmanage returns false before
        // anything is loaded or saved.
        if (goodsId2Qty.isEmpty()) {
            return false;
        }
        for (Long goodsId : goodsId2Qty.keySet()) {
            if (goodsId == null || !QueryServiceHelper.exists("pmm_prodmanage", goodsId)) {
                return false;
            }
        }
        long userId = RequestContext.get().getCurrUserId();
        String name = ResManager.loadKDString("我的常买", "MalAddToOftenBuyUtil_0", "scm-mal-formplugin");
        // The scheme is found by creator and by the name in the current language, so a user
        // working in another language gets a separate scheme.
        DynamicObject scheme = BusinessDataServiceHelper.loadSingle("mal_purscheme", "id,goodsentry",
                new QFilter("creator", "=", userId).and("name", "=", name).toArray());
        if (scheme == null) {
            scheme = BusinessDataServiceHelper.newDynamicObject("mal_purscheme");
            scheme.set("name", name);
            scheme.set("creator", userId);
            scheme.set("enable", "1");
            scheme.set("status", "C");
        }
        DynamicObjectCollection entries = scheme.getDynamicObjectCollection("goodsentry");
        for (Map.Entry<Long, BigDecimal> goods : goodsId2Qty.entrySet()) {
            // A null, zero or negative quantity counts as 1.
            BigDecimal qty = goods.getValue() == null || goods.getValue().signum() <= 0 ? BigDecimal.ONE : goods.getValue();
            // An existing row for the same goods is matched by id. A new row takes its unit from
            // the goods record.
            DynamicObject entry = entries.stream().filter(e -> e.getLong("goods") == goods.getKey()).findFirst().orElse(null);
            if (entry == null) {
                entry = entries.addNew();
                entry.set("goods", goods.getKey());
                entry.set("unit", QueryServiceHelper.queryOne("pmm_prodmanage", "unit", new QFilter("id", "=", goods.getKey()).toArray()).get("unit"));
                entry.set("qty", qty);
            } else {
                // Quantities add up, so a stored 2 plus a new 3 gives 5.
                entry.set("qty", entry.getBigDecimal("qty").add(qty));
            }
        }
        // The modify time is stamped on every call, and the save covers both new and updated
        // schemes.
        scheme.set("modifytime", new Date());
        SaveServiceHelper.save(new DynamicObject[] {scheme});
        return true;
    }
}
