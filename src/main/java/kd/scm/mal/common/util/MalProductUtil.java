/*
 * Product-level checks for the mall: list the values of one column, find goods whose supplier is
 * disabled, and decide which goods an organization may see. getProdIdsByOrg does the visibility
 * work in two queries, first picking out the self goods and then those of them that the pool lists
 * for all orgs or for this org. setMsgView subtracts those visible ids and shows the numbers of
 * the rest.
 */
package kd.scm.mal.common.util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.MessageTypes;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.ecapi.enums.EcPlatformEnum;

/**
 * 商城商品工具
 */
public class MalProductUtil {
    private MalProductUtil() {
    }

    /**
     * 各行一个属性的值（文本）
     */
    public static List<String> getListByProperty(DynamicObjectCollection rows, String property) {
        List<String> values = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            values.add(row.getString(property));
        }
        return values;
    }

    /**
     * 供应商已冻结（已禁用，enable 为 0）的商品的编码
     */
    public static List<String> checkProdSupplierStates(List<String> goodsIds) {
        // Each id text must parse as a long, or Long.valueOf throws; the numbers come back sorted.
        List<Long> ids = goodsIds.stream().map(Long::valueOf).collect(Collectors.toList());
        QFilter filter = new QFilter("id", "in", ids).and("supplier.enable", "=", "0");
        List<String> numbers = new ArrayList<>();
        for (DynamicObject goods : QueryServiceHelper.query("pmm_prodmanage", "number", filter.toArray(), "number")) {
            numbers.add(goods.getString("number"));
        }
        return numbers;
    }

    /**
     * 商城显示控制：组织能看到的商品。自营商品须在商品池中且全部组织可售或可售组织含此组织，其它来源的商品都可见
     */
    public static List<Long> getProdIdsByOrg(List<Long> prodIds, Long orgId) {
        Set<Long> ownGoods = new HashSet<>();
        QFilter own = new QFilter("id", "in", prodIds).and("source", "=", EcPlatformEnum.ECPLATFORM_SELF.getVal());
        for (DynamicObject goods : QueryServiceHelper.query("pmm_prodmanage", "id", own.toArray())) {
            ownGoods.add(goods.getLong("id"));
        }
        Set<Long> visible = new HashSet<>();
        // Only self goods reach the pool query; status "A" (all orgs, as in MalGoods) or an entry
        // row for this org makes one visible.
        QFilter pool = new QFilter("goods", "in", ownGoods)
                .and(new QFilter("salestatus", "=", "A").or("entryentity.orgname", "=", orgId));
        for (DynamicObject row : QueryServiceHelper.query("pmm_prodpool", "goods", pool.toArray())) {
            visible.add(row.getLong("goods"));
        }
        List<Long> result = new ArrayList<>(prodIds.size());
        for (Long prodId : prodIds) {
            // Keeps the input order and duplicates. Example: for ids [1,2,3], where 1 is a JD
            // good, 2 a pooled self good and 3 a self good not in the pool, the result is [1,2].
            if (!ownGoods.contains(prodId) || visible.contains(prodId)) {
                result.add(prodId);
            }
        }
        return result;
    }

    /**
     * 商品中有组织看不到的（见 getProdIdsByOrg）时提示其编码并返回 true；scene 为使用的场景（如 settle 结算）
     */
    public static Boolean setMsgView(IFormView view, List<Long> prodIds, String scene, long orgId) {
        List<Long> hidden = new ArrayList<>(prodIds);
        // removeAll drops every copy of a visible id, so hidden holds only self goods that the
        // pool does not offer to this org.
        hidden.removeAll(getProdIdsByOrg(prodIds, orgId));
        if (hidden.isEmpty()) {
            return Boolean.FALSE;
        }
        // The message shows the hidden goods by number, sorted and comma-joined.
        List<String> numbers = getListByProperty(QueryServiceHelper.query("pmm_prodmanage", "number",
                new QFilter("id", "in", hidden).toArray(), "number"), "number");
        view.showMessage(ResManager.loadKDString("部分商品在当前组织下不可见，无法操作。", "MalProductUtil_0", "scm-mal-common"),
                String.join(",", numbers), MessageTypes.Default);
        return Boolean.TRUE;
    }
}
