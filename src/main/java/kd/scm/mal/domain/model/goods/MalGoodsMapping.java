/*
 * Finds the goods-to-material mapping row for a goods and material pair in pmm_prodmatmapping, and
 * creates and saves one when none exists, so callers always get back an id.
 */
package kd.scm.mal.domain.model.goods;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 商品与物料的对应关系（pmm_prodmatmapping）
 */
public class MalGoodsMapping {
    private static final String MAPPING_ENTITY = "pmm_prodmatmapping";

    private MalGoodsMapping() {
    }

    /**
     * 商品与物料的对应关系 id；还没有时新建
     */
    public static Long mapping(Long goodsId, Long materialId) {
        // Both goods and material must match, so the same goods mapped to another material counts
        // as a different row.
        QFilter filter = new QFilter("goods", "=", goodsId).and("material", "=", materialId);
        DynamicObject found = QueryServiceHelper.queryOne(MAPPING_ENTITY, "id", filter.toArray());
        if (found != null) {
            return found.getLong("id");
        }
        // Reached only when the lookup returns no row; modifytime is stamped with the current
        // time.
        DynamicObject mapping = BusinessDataServiceHelper.newDynamicObject(MAPPING_ENTITY);
        mapping.set("goods", goodsId);
        mapping.set("material", materialId);
        mapping.set("modifytime", new Date());
        SaveServiceHelper.save(new DynamicObject[] {mapping});
        // The id is read from the new object after the save.
        return mapping.getLong("id");
    }
}
