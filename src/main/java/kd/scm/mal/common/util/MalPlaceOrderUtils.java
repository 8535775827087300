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
     * 物料的服务属性（多选基础资料 serviceattribute）的 id；物料为空或没有服务属性时为空集合
     */
    public static Set<Long> getServiceAttrIdSetByMaterial(DynamicObject material) {
        Set<Long> ids = new LinkedHashSet<>();
        if (material == null || !material.containsProperty("serviceattribute")
                || !(material.get("serviceattribute") instanceof Iterable)) {
            return ids;
        }
        for (Object row : (Iterable<?>) material.get("serviceattribute")) {
            long id = ((DynamicObject) row).getLong("fbasedataid_id");
            if (id != 0L) {
                ids.add(id);
            }
        }
        return ids;
    }
}
