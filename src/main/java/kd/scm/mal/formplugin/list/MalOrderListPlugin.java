package kd.scm.mal.formplugin.list;

import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.list.plugin.AbstractListPlugin;

/**
 * 商城订单列表：行由 {@link MalOrderListDataProvider} 给出，分录行带上其采购订单行的收货、退货、应付与开票数
 */
public class MalOrderListPlugin extends AbstractListPlugin {
    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        args.setListDataProvider(new MalOrderListDataProvider());
    }
}
