/*
 * Builds statement entities for an e-commerce platform from its settlement records, fetched either
 * for the selected platform order ids or for the date range. The platform order query supplies
 * each order's state and mall order bill number. That number is matched to mall_order rows of the
 * same platform, and those rows are matched to purchase orders. Settlements are grouped per
 * platform order in first-seen order, with one item per settled SKU.
 */
package kd.scm.mal.business.statement.service.impl;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.ecapi.EcApiClient;
import kd.scm.common.ecapi.entity.EcOrderInfo;
import kd.scm.common.ecapi.entity.EcOrderSkuInfo;
import kd.scm.common.ecapi.entity.EcSettlementInfo;
import kd.scm.mal.business.statement.entity.MalStatementDataEntity;
import kd.scm.mal.business.statement.entity.MalStatementDataFetchParam;
import kd.scm.mal.business.statement.enums.MalFetchTypeEnum;

/**
 * 电商平台（STANDARD）的对账数据：平台的结算数据（按订单号，或结算日期在时段内），按平台订单汇总；
 * 平台订单的状态与商城订单号取自平台的订单查询，由商城订单号关联商城订单及其采购订单
 */
public class StandardMalStatementDataServiceImpl extends AbstractMalStatementDataService {

    @Override
    public List<MalStatementDataEntity> fetch(MalStatementDataFetchParam param) {
        String platform = param.getPlatform();
        boolean byOrderId = MalFetchTypeEnum.BY_ECORDERID.getVal().equals(param.getFetchType());
        // Fetching by order id with nothing selected returns empty without calling the platform.
        if (byOrderId && param.getEcOrderIds().isEmpty()) {
            return new ArrayList<>();
        }
        List<EcSettlementInfo> settlements = byOrderId ? EcApiClient.querySettlements(platform, param.getEcOrderIds(), null, null)
                : EcApiClient.querySettlements(platform, null, param.getStartDate(), param.getEndDate());
        if (settlements.isEmpty()) {
            return new ArrayList<>();
        }
        Set<String> orderIds = new LinkedHashSet<>();
        for (EcSettlementInfo settlement : settlements) {
            orderIds.add(settlement.getOrderId());
        }
        Map<String, EcOrderInfo> orders = new HashMap<>();
        Set<String> thirdOrders = new LinkedHashSet<>();
        for (EcOrderInfo order : EcApiClient.queryOrders(platform, orderIds, null, null)) {
            orders.put(order.getOrderId(), order);
            thirdOrders.add(order.getThirdOrder());
        }
        Map<String, Long> malOrders = new HashMap<>();
        for (DynamicObject order : QueryServiceHelper.query("mal_order", "id,billno",
                new QFilter[] {new QFilter("platform", "=", platform), new QFilter("billno", "in", thirdOrders)})) {
            malOrders.put(order.getString("billno"), order.getLong("id"));
        }
        Map<Long, String> purOrderBillNos = getPurOrderBillNos(malOrders.values());
        Map<String, MalStatementDataEntity> byOrder = new LinkedHashMap<>();
        for (EcSettlementInfo settlement : settlements) {
            EcOrderInfo order = orders.get(settlement.getOrderId());
            // With only delivered data on, settlements whose order the platform query did not
            // return are skipped as well as those in another state.
            if (param.isOnlyDeliveredData() && (order == null || !EcOrderInfo.STATE_DELIVERED.equals(order.getState()))) {
                continue;
            }
            // An order missing from the query, or whose mall order number matches no mall_order
            // row, yields an empty bill number and mall order id 0 below.
            String malOrderBillNo = order == null || !malOrders.containsKey(order.getThirdOrder()) ? "" : order.getThirdOrder();
            long malOrderId = malOrders.getOrDefault(malOrderBillNo, 0L);
            // A non-empty mall order id filter also drops unmatched settlements, since 0 is not
            // among the selected ids.
            if (!param.getMalOrderIds().isEmpty() && !param.getMalOrderIds().contains(malOrderId)) {
                continue;
            }
            // The first settlement of an order creates the entity; later settlements of the same
            // order only add a date and items.
            MalStatementDataEntity entity = byOrder.computeIfAbsent(settlement.getOrderId(), id -> {
                MalStatementDataEntity created = new MalStatementDataEntity();
                created.setPlatform(platform);
                created.setEcOrderId(id);
                created.setMalOrderId(malOrderId);
                created.setMalOrderBillNo(malOrderBillNo);
                created.setPurOrderBillNo(purOrderBillNos.getOrDefault(malOrderId, ""));
                created.setBaseOn(param.getBaseOnEnum().name());
                return created;
            });
            // Bill dates are parsed as ISO yyyy-MM-dd at local midnight and the latest is kept, so
            // settlements dated the 3rd and the 5th give the 5th.
            Date billDate = Date.from(LocalDate.parse(settlement.getBillDate()).atStartOfDay(ZoneId.systemDefault()).toInstant());
            if (entity.getBizDate() == null || billDate.after(entity.getBizDate())) {
                entity.setBizDate(billDate);
            }
            for (EcOrderSkuInfo sku : settlement.getSkus()) {
                // Tax amount is price times quantity, e.g. 12.50 × 4 = 50.00; unmatched lines get
                // an empty source type and source id 0.
                entity.addItem(new MalStatementDataEntity.Item(malOrderId == 0L ? "" : "mal_order", malOrderId, malOrderBillNo,
                        sku.getSku(), sku.getNum(), sku.getPrice().multiply(sku.getNum())));
            }
        }
        return new ArrayList<>(byOrder.values());
    }
}
