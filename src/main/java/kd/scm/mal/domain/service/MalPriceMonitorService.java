/*
 * Decides whether the price monitor page is worth showing for a goods. It checks each tab that is
 * not hidden, history first and then same-kind goods, and stops at the first tab that has data.
 */
package kd.scm.mal.domain.service;

import java.util.List;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.mal.domain.model.goods.MalGoods;

/**
 * 商品价格监控（价格监控页 mal_pricemonitordetail 的页签：历史价格、同款商品）
 */
public class MalPriceMonitorService {
    /**
     * 历史价格页签：供应商调价记录（pmm_goodspricelog）
     */
    public static final String TAB_HISTORY_PRICE = "historypricetab";
    /**
     * 同款商品页签：国标码相同的其它启用商品
     */
    public static final String TAB_SAME_GOODS = "samegoodstab";

    /**
     * 未隐藏的页签中是否有价格监控数据
     */
    public boolean checkIsShowPriceMonitorForm(MalGoods goods, List<String> invisibleTabs) {
        // A hidden tab is not queried at all. The && stops early, so the price log query runs only
        // when the history tab is visible.
        if (!invisibleTabs.contains(TAB_HISTORY_PRICE)
                && QueryServiceHelper.exists("pmm_goodspricelog", new QFilter("goods", "=", goods.getId()).toArray())) {
            return true;
        }
        // A blank barcode returns false without a query. Otherwise it looks for another enabled
        // goods that has the same barcode.
        return !invisibleTabs.contains(TAB_SAME_GOODS) && StringUtils.isNotBlank(goods.getBarcode())
                && QueryServiceHelper.exists(MalGoods.GOODS_ENTITY, new QFilter("barcode", "=", goods.getBarcode())
                        .and("id", "!=", goods.getId()).and("enable", "=", "1").toArray());
    }
}
