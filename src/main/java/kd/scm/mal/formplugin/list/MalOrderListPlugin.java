/*
 * Narrows the order list using two optional open parameters, and swaps in the custom data provider
 * before the list is built.
 */
package kd.scm.mal.formplugin.list;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.mal.formplugin.util.MalOrderEntityUtil;

/**
 * 商城订单列表：行由 {@link MalOrderListDataProvider} 给出，分录行带上其采购订单行的收货、退货、应付与开票数；
 * 待收货订单（logStatus：有分录的物流状态在其中，空值为尚无物流状态）与售后申请（aftersaleReq=1：可申请售后）只列对应的订单
 */
public class MalOrderListPlugin extends AbstractListPlugin {
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
        Object logStatus = params.get("logStatus");
        // Only a Collection value adds the filter; a value of any other type is ignored.
        if (logStatus instanceof Collection) {
            e.getQFilters().add(new QFilter("entryentity.erplogstatus", "in", logStatus));
        }
        // Only the String "1" turns this on. Every mal_order entry id is read with no filter, rows
        // whose entry id is 0 are skipped, and the remaining ids go to
        // MalOrderEntityUtil.afterSaleCheck.
        if ("1".equals(params.get("aftersaleReq"))) {
            List<String> entryIds = new ArrayList<>();
            for (DynamicObject row : QueryServiceHelper.query("mal_order", "entryentity.id", null)) {
                if (row.getLong("entryentity.id") != 0L) {
                    entryIds.add(row.getString("entryentity.id"));
                }
            }
            List<Long> orderIds = new ArrayList<>();
            // The result map's keys are order ids as text. When there are none, the filter becomes
            // id in an empty list.
            MalOrderEntityUtil.afterSaleCheck(entryIds).getMalOrderIdEntryIdsMap().keySet().forEach(id -> orderIds.add(Long.valueOf(id)));
            e.getQFilters().add(new QFilter("id", "in", orderIds));
        }
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        // Rows come from MalOrderListDataProvider instead of the default provider.
        args.setListDataProvider(new MalOrderListDataProvider());
    }
}
