// Stand-in for the pmm application's material mapping service (another application, reached through
// DispatchServiceHelper): the materials mapped to a goods category in its mapping records (pmm_classmatmapping).
package kd.scm.pmm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class PmmMatMappingService {
    /** Category id to its mapped materials; a category without mapping is not in the map. */
    public Map<Long, List<Long>> getMaterialIdsByGoodsCategoryMapping(Long categoryId) {
        Map<Long, List<Long>> mapping = new HashMap<>(2);
        QFilter filter = new QFilter("goodsclass", "=", categoryId).and("enable", "=", "1");
        for (DynamicObject row : QueryServiceHelper.query("pmm_classmatmapping", "material", filter.toArray(), "id")) {
            mapping.computeIfAbsent(categoryId, k -> new ArrayList<>()).add(row.getLong("material"));
        }
        return mapping;
    }
}
