/*
 * Builds statement entities for the self-operated mall from receipt or instock bills. It first
 * loads the self-platform mall orders, narrowed to the selected ids. It then reads bill entries
 * tagged with those orders within the period, sorted by business time, and groups them per mall
 * order in first-seen order. The delivered filter and the purchase order bill numbers are applied
 * after grouping.
 */
package kd.scm.mal.business.statement.service.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.ecapi.enums.EcPlatformEnum;
import kd.scm.common.util.DateUtil;
import kd.scm.mal.business.statement.entity.MalStatementDataEntity;
import kd.scm.mal.business.statement.entity.MalStatementDataFetchParam;

/**
 * 自营商城（ZJ）的对账数据：自营商城订单的收货单（或入库单，按对账依据），时段内的单据按订单汇总
 */
public class ZjMalStatementDataServiceImpl extends AbstractMalStatementDataService {

    @Override
    public List<MalStatementDataEntity> fetch(MalStatementDataFetchParam param) {
        QFilter orderFilter = new QFilter("platform", "=", EcPlatformEnum.ECPLATFORM_SELF.getVal());
        if (!param.getMalOrderIds().isEmpty()) {
            orderFilter.and(new QFilter("id", "in", param.getMalOrderIds()));
        }
        Map<Long, String> malOrders = new HashMap<>();
        for (DynamicObject order : QueryServiceHelper.query("mal_order", "id,billno", orderFilter.toArray())) {
            malOrders.put(order.getLong("id"), order.getString("billno"));
        }
        // No matching mall orders means the bill query is never run.
        if (malOrders.isEmpty()) {
            return new ArrayList<>();
        }
        // 时段含结束日当天
        String billEntity = param.getBaseOnEnum().getBillEntity();
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("billentry.malorderid", "in", malOrders.keySet()));
        if (param.getStartDate() != null) {
            filters.add(new QFilter("biztime", ">=", param.getStartDate()));
        }
        if (param.getEndDate() != null) {
            // The upper bound is exclusive on the day after the end date: with end date D at
            // 00:00, bills before D+1 00:00 qualify.
            filters.add(new QFilter("biztime", "<", DateUtil.addDays(param.getEndDate(), 1)));
        }
        Map<Long, MalStatementDataEntity> byOrder = new LinkedHashMap<>();
        for (DynamicObject line : QueryServiceHelper.query(billEntity,
                "id,billno,biztime,billentry.malorderid,billentry.qty,billentry.taxamount",
                filters.toArray(new QFilter[0]), "biztime")) {
            long malOrderId = line.getLong("billentry.malorderid");
            if (!malOrders.containsKey(malOrderId)) {
                continue;
            }
            MalStatementDataEntity entity = byOrder.computeIfAbsent(malOrderId, id -> {
                MalStatementDataEntity created = new MalStatementDataEntity();
                created.setPlatform(EcPlatformEnum.ECPLATFORM_SELF.getVal());
                created.setMalOrderId(id);
                created.setMalOrderBillNo(malOrders.get(id));
                created.setBaseOn(param.getBaseOnEnum().name());
                return created;
            });
            // Each bill entry row becomes one item, so a bill with two entries for one order
            // yields two items with the same bill id; no SKU is recorded.
            entity.addItem(new MalStatementDataEntity.Item(billEntity, line.getLong("id"), line.getString("billno"), "",
                    line.getBigDecimal("billentry.qty"), line.getBigDecimal("billentry.taxamount")));
            // Rows come sorted by ascending biztime, so the last write leaves the latest business
            // time among the order's bills.
            entity.setBizDate(line.getDate("biztime"));
        }
        if (param.isOnlyDeliveredData()) {
            // retainAll on the key set view removes undelivered orders from the map itself.
            byOrder.keySet().retainAll(getDeliveredOrders(byOrder.keySet()));
        }
        // Purchase order numbers are looked up only for the orders that remain.
        Map<Long, String> purOrderBillNos = getPurOrderBillNos(byOrder.keySet());
        for (MalStatementDataEntity entity : byOrder.values()) {
            entity.setPurOrderBillNo(purOrderBillNos.getOrDefault(entity.getMalOrderId(), ""));
        }
        return new ArrayList<>(byOrder.values());
    }

    /**
     * 已送达的订单：收货数量合计不少于订购数量合计
     */
    private static List<Long> getDeliveredOrders(Collection<Long> malOrderIds) {
        // Starts from each order's summed entry quantity and subtracts receipt quantities. For
        // example, entries 10 and 5 with receipts 8 and 7 leave 0, which counts as delivered,
        // while a lone receipt of 8 leaves 7.
        Map<Long, BigDecimal> undelivered = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("mal_order", "id,entryentity.qty",
                new QFilter("id", "in", malOrderIds).toArray())) {
            undelivered.merge(row.getLong("id"), row.getBigDecimal("entryentity.qty"), BigDecimal::add);
        }
        // Receipts are always read from pur_receipt, whatever the basis; computeIfPresent ignores
        // receipts of orders that had no entry rows.
        for (DynamicObject row : QueryServiceHelper.query("pur_receipt", "billentry.malorderid,billentry.qty",
                new QFilter("billentry.malorderid", "in", malOrderIds).toArray())) {
            undelivered.computeIfPresent(row.getLong("billentry.malorderid"), (id, qty) -> qty.subtract(row.getBigDecimal("billentry.qty")));
        }
        List<Long> delivered = new ArrayList<>();
        for (Map.Entry<Long, BigDecimal> order : undelivered.entrySet()) {
            if (order.getValue().signum() <= 0) {
                delivered.add(order.getKey());
            }
        }
        return delivered;
    }
}
