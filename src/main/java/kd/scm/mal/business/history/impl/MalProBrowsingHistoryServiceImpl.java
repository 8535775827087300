/*
 * Keeps one browsing record per user and goods item, found by user, platform and goods number, and
 * stamps it with the latest view time on each call.
 */
package kd.scm.mal.business.history.impl;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.mal.business.history.MalProBrowsingHistoryService;
import kd.scm.mal.domain.model.goods.MalGoods;

/**
 * 浏览记录存于 mal_browsinghistory：用户、商品来源与编码（未同步的电商商品无商品 id）、商品、浏览时间
 */
public class MalProBrowsingHistoryServiceImpl implements MalProBrowsingHistoryService {
    private static final String HISTORY = "mal_browsinghistory";

    @Override
    public void addProductToBrowsingHistory(MalGoods goods) {
        long userId = RequestContext.get().getCurrUserId();
        QFilter filter = new QFilter("user", "=", userId).and("source", "=", goods.getPlatform()).and("number", "=", goods.getNumber());
        // Loads only browsetime, which is enough for an update; null means the first view, and
        // only a new row gets the three key fields.
        DynamicObject history = BusinessDataServiceHelper.loadSingle(HISTORY, "browsetime", filter.toArray());
        if (history == null) {
            history = BusinessDataServiceHelper.newDynamicObject(HISTORY);
            history.set("user", userId);
            history.set("source", goods.getPlatform());
            history.set("number", goods.getNumber());
        }
        // Written on both paths, so an existing row always takes the goods id the caller passes
        // now.
        history.set("goods", goods.getId());
        history.set("browsetime", new Date());
        SaveServiceHelper.save(new DynamicObject[] {history});
    }
}
