// Stand-in for the pmm application's same-goods rule service (another application, reached through
// DispatchServiceHelper): its rule makes goods with the same barcode the same goods, cheapest first.
package kd.scm.pmm;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.es.storage.EsFilterField;
import kd.scm.malcore.domain.GoodsSameRule;

public class PmmGoodsSameRuleService {
    /** The search filter and sort of the goods' same goods; null when the goods has no barcode to match on. */
    public GoodsSameRule getSameGoodsRuleEsFilterByGoodsId(Long goodsId, String source) {
        DynamicObject goods = QueryServiceHelper.queryOne("pmm_prodmanage", "barcode",
                new QFilter("id", "=", goodsId).and("source", "=", source).toArray());
        if (goods == null || StringUtils.isBlank(goods.getString("barcode"))) {
            return null;
        }
        List<EsFilterField> filters = new ArrayList<>();
        filters.add(new EsFilterField("barcode", "=", new Object[] {goods.getString("barcode")}));
        GoodsSameRule rule = new GoodsSameRule();
        rule.setEsFilterFields(filters);
        rule.setSort("price_true");
        return rule;
    }
}
