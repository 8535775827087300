/*
 * Keeps each user's comparison list as mal_compare rows and limits each user and type to
 * MAX_COMPARE goods. Adding one goods checks the count and duplicates first and then saves a row.
 * Batch adds call the single add in turn, and reads return goods ids sorted by row id.
 */
package kd.scm.mal.domain.service.impl;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.mal.domain.service.IMalCompareService;

/**
 * 对比列表存于 mal_compare：用户、商品、类型（0 为商品对比）、加入时间；每个用户每种类型至多 10 个商品
 */
public class IMalCompareServiceImpl implements IMalCompareService {
    private static final String COMPARE = "mal_compare";
    private static final int MAX_COMPARE = 10;

    @Override
    public void deleteCompareRecords(Set<Long> goodsIds, long userId) {
        // Filters on user only, so rows of every type are deleted; a null goodsIds removes the
        // user's whole list.
        QFilter filter = new QFilter("user", "=", userId);
        if (goodsIds != null) {
            filter.and("goods", "in", goodsIds);
        }
        DeleteServiceHelper.delete(COMPARE, filter.toArray());
    }

    @Override
    public void addCompareRecords(Set<Long> goodsIds, long userId, int type) {
        // Each goods is added on its own; if the list fills part way through, the goods saved
        // before the exception stay saved.
        for (Long goodsId : goodsIds) {
            addCompareRecord(goodsId, userId, type);
        }
    }

    /**
     * 已在列表中的商品不重复加入；列表已满时抛出业务异常
     */
    @Override
    public int addCompareRecord(Long goodsId, long userId, int type) {
        QFilter mine = new QFilter("user", "=", userId).and("type", "=", type);
        // The count covers only this user and type.
        int count = QueryServiceHelper.query(COMPARE, "id", mine.toArray()).size();
        if (QueryServiceHelper.exists(COMPARE, new QFilter("user", "=", userId).and("type", "=", type).and("goods", "=", goodsId).toArray())) {
            // A goods already in the list is not saved again, and the count comes back unchanged.
            return count;
        }
        // Example: with 10 goods already in the list, an 11th throws; with 9, it is saved and 10
        // is returned.
        if (count >= MAX_COMPARE) {
            throw new KDBizException(String.format(ResManager.loadKDString("对比栏已满，最多对比%s个商品。",
                    "IMalCompareServiceImpl_0", "scm-mal-domain"), MAX_COMPARE));
        }
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject(COMPARE);
        record.set("user", userId);
        record.set("goods", goodsId);
        record.set("type", type);
        record.set("createtime", new Date());
        SaveServiceHelper.save(new DynamicObject[] {record});
        return count + 1;
    }

    @Override
    public List<Long> getCompareGoodsIds(long userId, int type) {
        List<Long> goodsIds = new ArrayList<>();
        // Sorted by record id.
        for (DynamicObject record : QueryServiceHelper.query(COMPARE, "goods", new QFilter("user", "=", userId).and("type", "=", type).toArray(), "id")) {
            goodsIds.add(record.getLong("goods"));
        }
        return goodsIds;
    }
}
