package kd.scm.mal.domain.service;

import java.util.List;

import kd.scm.mal.domain.model.goods.MalGoods;

/**
 * 商品价格监控（比价、同款、历史价与组织成交价）。价格监控的数据与界面随详情页的第二部分一起建设，尚未建成：
 * 调用时明确失败
 */
public class MalPriceMonitorService {
    /**
     * 未隐藏的页签中是否有价格监控数据
     */
    public boolean checkIsShowPriceMonitorForm(MalGoods goods, List<String> invisibleTabs) {
        throw new UnsupportedOperationException("The price monitor is not built yet");
    }
}
