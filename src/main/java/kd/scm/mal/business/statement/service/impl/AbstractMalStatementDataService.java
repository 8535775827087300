/*
 * Writes fetched statement entities into mal_statement_data and gives subclasses the purchase
 * order bill numbers derived from mall orders. saveOrUpdate looks up an existing bill by platform
 * plus platform order id, or plus mall order id when the platform order id is blank. It then
 * overwrites the header, rebuilds the lines and saves one bill per call. getPurOrderBillNos maps
 * mall order entries to their mall orders, then finds purchase order lines whose source entry is
 * one of those entries.
 */
package kd.scm.mal.business.statement.service.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.mal.business.statement.entity.MalStatementDataEntity;
import kd.scm.mal.business.statement.service.MalStatementDataService;

/**
 * 对账数据服务的共同部分：保存为对账数据单，商城订单下推的采购订单
 */
public abstract class AbstractMalStatementDataService implements MalStatementDataService {
    public static final String ENTITY_STATEMENT_DATA = "mal_statement_data";

    /**
     * 同平台同订单（平台订单号，自营为商城订单）已获取过的对账数据单更新其获取的内容与明细，确认、对账与开票信息不变；其余新增
     */
    @Override
    public List<Long> saveOrUpdate(List<MalStatementDataEntity> statementDataEntities) {
        List<Long> ids = new ArrayList<>(statementDataEntities.size());
        for (MalStatementDataEntity entity : statementDataEntities) {
            // A blank platform order id marks a self-operated row, so the mall order id becomes
            // the match key and the bill number suffix.
            boolean self = StringUtils.isBlank(entity.getEcOrderId());
            QFilter filter = new QFilter("platform", "=", entity.getPlatform())
                .and(self ? new QFilter("malorderid", "=", entity.getMalOrderId()) : new QFilter("ecorderid", "=", entity.getEcOrderId()));
            DynamicObject row = BusinessDataServiceHelper.loadSingle(ENTITY_STATEMENT_DATA, "id", filter.toArray());
            if (row == null) {
                row = BusinessDataServiceHelper.newDynamicObject(ENTITY_STATEMENT_DATA);
                // The bill number is set only on creation: for platform order 1001 it is SD, then
                // the platform value, a hyphen and 1001.
                row.set("billno", "SD" + entity.getPlatform() + "-" + (self ? entity.getMalOrderBillNo() : entity.getEcOrderId()));
            }
            row.set("platform", entity.getPlatform());
            row.set("ecorderid", entity.getEcOrderId());
            row.set("malorderid", entity.getMalOrderId());
            row.set("malorderbillno", entity.getMalOrderBillNo());
            row.set("purorderbillno", entity.getPurOrderBillNo());
            row.set("bizdate", entity.getBizDate());
            row.set("baseon", entity.getBaseOn());
            row.set("sumqty", entity.getSumQty());
            row.set("sumtaxamount", entity.getSumTaxAmount());
            DynamicObjectCollection lines = row.getDynamicObjectCollection("entryentity");
            // Existing lines are cleared before adding, so a refetch replaces the lines instead of
            // appending to them.
            lines.clear();
            for (MalStatementDataEntity.Item item : entity.getItems()) {
                DynamicObject line = lines.addNew();
                line.set("srcbilltype", item.getSrcBillType());
                // A source bill id of 0 (no matched mall order) is stored as an empty string.
                line.set("srcbillid", item.getSrcBillId() == 0L ? "" : String.valueOf(item.getSrcBillId()));
                line.set("srcbillno", item.getSrcBillNo());
                line.set("sku", item.getSku());
                line.set("qty", item.getQty());
                line.set("taxamount", item.getTaxAmount());
            }
            SaveServiceHelper.save(new DynamicObject[] {row});
            // The id is read after the save, so a new bill contributes the id assigned while
            // saving.
            ids.add(row.getLong("id"));
        }
        return ids;
    }

    /**
     * 商城订单下推的采购订单号（采购订单行的 srcentryid 为商城订单行），按商城订单 id
     */
    protected static Map<Long, String> getPurOrderBillNos(Collection<Long> malOrderIds) {
        Map<Long, Long> orderOfEntry = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("mal_order", "id,entryentity.id",
                new QFilter("id", "in", malOrderIds).toArray())) {
            // Keyed by entry id, giving one map entry per mall order entry.
            orderOfEntry.put(row.getLong("entryentity.id"), row.getLong("id"));
        }
        Map<Long, String> billNos = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("pur_order", "billno,materialentry.srcentryid",
                new QFilter("materialentry.srcentryid", "in", orderOfEntry.keySet()).toArray())) {
            Long malOrderId = orderOfEntry.get(row.getLong("materialentry.srcentryid"));
            if (malOrderId != null) {
                // putIfAbsent keeps the first purchase order bill number met when several purchase
                // order lines come from one mall order.
                billNos.putIfAbsent(malOrderId, row.getString("billno"));
            }
        }
        return billNos;
    }
}
