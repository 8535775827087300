/*
 * Links purchase types and materials through service attributes. One method turns a purchase type
 * into a material filter, and the other collects a material's service-attribute ids for
 * comparison.
 */
package kd.scm.mal.common.util;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 下单工具
 */
public class MalPlaceOrderUtils {
    private MalPlaceOrderUtils() {
    }

    /**
     * 按采购类型过滤物料：采购类型的行类型的服务属性；没有服务属性时为空
     */
    public static kd.bos.orm.query.QFilter getMaterialFiltersByPurtype(DynamicObject purtype) {
        DynamicObject lineType = purtype == null ? null : purtype.getDynamicObject("linetype");
        long serviceAttribute = lineType == null ? 0L : lineType.getLong("serviceattribute_id");
        // A missing purchase type, a missing line type and a missing service attribute all end at
        // id 0, and in each case the caller gets null instead of a filter.
        return serviceAttribute == 0L ? null : new kd.bos.orm.query.QFilter("serviceattribute.fbasedataid_id", "=", serviceAttribute);
    }

    /**
     * 物料的服务属性（多选基础资料 serviceattribute）的 id；物料为空或没有服务属性时为空集合
     */
    public static Set<Long> getServiceAttrIdSetByMaterial(DynamicObject material) {
        Set<Long> ids = new LinkedHashSet<>();
        // Materials loaded without this property, or holding a non-collection value, return an
        // empty set instead of failing on the cast below.
        if (material == null || !material.containsProperty("serviceattribute")
                || !(material.get("serviceattribute") instanceof Iterable)) {
            return ids;
        }
        for (Object row : (Iterable<?>) material.get("serviceattribute")) {
            long id = ((DynamicObject) row).getLong("fbasedataid_id");
            // Rows with id 0 are skipped, and the LinkedHashSet keeps the first-seen order.
            if (id != 0L) {
                ids.add(id);
            }
        }
        return ids;
    }
}
