/*
 * Operation plugin for mall orders that handles submit, audit, splitecorder and aftersale.
 * beforeExecuteOperationTransaction checks the status each operation needs, and on submit the rows
 * as well, and cancels everything at the first failing order. beginOperationTransaction then works
 * on each order: submit records and syncs platform orders, audit creates an audited purchase order
 * with a tracking link, and splitecorder reads the platform's child orders and repoints entries to
 * them. The platform entity and its number, parent, state and delivery field names all come from
 * MalNewOrderUtils for each platform. MalOrderCancelOp also uses syncRecord,
 * isEntryCancelPlatform, ENTRY and VOIDED.
 */
package kd.scm.mal.opplugin;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.ecapi.EcApiClient;
import kd.scm.common.ecapi.entity.EcOrderInfo;
import kd.scm.common.ecapi.entity.EcOrderSkuInfo;
import kd.scm.common.ecapi.enums.EcPlatformEnum;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.util.mal.MalNewOrderUtils;

/**
 * 商城订单（mal_order）的操作：提交（暂存的订单；电商订单记下平台订单与其状态）、审核（已提交的订单，生成采购订单
 * pur_order 并记下关联）、电商订单拆单（splitecorder：按平台拆出的子订单记下子订单，分录指向其子订单，
 * customData doSplitOrder）、申请售后（aftersale：已审核的订单）
 */
public class MalOrderOp extends AbstractOperationServicePlugIn {
    static final String ENTRY = "entryentity";
    /**
     * Entry status for a voided entry; this class and MalOrderCancelOp both compare against it.
     */
    static final String VOIDED = "F";
    private static final String PROJECT = "scm-mal-opplugin";

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        for (DynamicObject order : e.getDataEntities()) {
            String status = order.getString("billstatus");
            String error = null;
            // Operations not listed here, including splitecorder, pass with no check.
            switch (e.getOperationKey()) {
                case "submit":
                    error = BillStatusEnum.SAVE.getVal().equals(status) ? checkRows(order)
                            : ResManager.loadKDString("只有暂存的订单可以提交。", "MalOrderOp_0", PROJECT);
                    break;
                case "audit":
                    error = BillStatusEnum.SUBMIT.getVal().equals(status) ? null
                            : ResManager.loadKDString("只有已提交的订单可以审核。", "MalOrderOp_1", PROJECT);
                    break;
                case "aftersale":
                    error = BillStatusEnum.AUDIT.getVal().equals(status) ? null
                            : ResManager.loadKDString("只有已审核的订单可以申请售后。", "MalOrderOp_2", PROJECT);
                    break;
                default:
            }
            if (error != null) {
                e.setCancel(true);
                e.setCancelMessage(String.format("%s：%s", order.getString("billno"), error));
                // Returns at the first failing order, so later orders are not checked and only
                // that order's number is reported.
                return;
            }
        }
    }

    private static String checkRows(DynamicObject order) {
        // An order without entries cannot be submitted; otherwise every quantity must be present
        // and positive, and the first bad row's goods name is reported.
        if (order.getDynamicObjectCollection(ENTRY).isEmpty()) {
            return ResManager.loadKDString("订单没有商品。", "MalOrderOp_3", PROJECT);
        }
        for (DynamicObject row : order.getDynamicObjectCollection(ENTRY)) {
            if (row.getBigDecimal("qty") == null || row.getBigDecimal("qty").signum() <= 0) {
                return String.format(ResManager.loadKDString("商品“%s”的数量须大于 0。", "MalOrderOp_4", PROJECT), row.getString("goodsname"));
            }
        }
        return null;
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        for (DynamicObject order : e.getDataEntities()) {
            switch (e.getOperationKey()) {
                case "submit":
                    recordPlatformOrder(order);
                    break;
                case "audit":
                    pushPurOrder(order);
                    break;
                case "splitecorder":
                    // With several orders each one writes the same key, so the stored flag is the
                    // last order's split result.
                    getOperationResult().getCustomData().put("doSplitOrder", String.valueOf(split(order)));
                    break;
                default:
            }
        }
    }

    /**
     * 电商订单：表头记下下单时的平台订单（分录共同的平台订单），平台订单记下平台应答的状态与商品行
     */
    private static void recordPlatformOrder(DynamicObject order) {
        String platform = order.getString("platform");
        String entity = MalNewOrderUtils.getPlatformId(platform);
        // Orders whose platform has no platform order entity are left unchanged.
        if (entity == null) {
            return;
        }
        Set<Long> recordIds = new LinkedHashSet<>();
        for (DynamicObject row : order.getDynamicObjectCollection(ENTRY)) {
            // Entries with order_id 0 have no platform order and are skipped.
            if (row.getLong("order_id") != 0L) {
                recordIds.add(row.getLong("order_id"));
            }
        }
        // The header link is set only when it is empty and all entries share exactly one platform
        // order; with two or more it stays empty.
        if (order.getLong("ecorderid_id") == 0L && recordIds.size() == 1) {
            order.set("ecsource", entity);
            order.set("ecorderid", recordIds.iterator().next());
        }
        for (Long recordId : recordIds) {
            // Each distinct platform order is refreshed once.
            syncRecord(order, recordId);
        }
    }

    /**
     * 按平台的应答更新平台订单（或子订单）：状态、配送状态与商品行（商品按商城订单分录的 sku）
     */
    static void syncRecord(DynamicObject order, long recordId) {
        String platform = order.getString("platform");
        // A missing record is skipped without any message.
        DynamicObject record = BusinessDataServiceHelper.loadSingle(recordId, MalNewOrderUtils.getPlatformId(platform));
        if (record == null) {
            return;
        }
        String number = record.getString(MalNewOrderUtils.getPlatformOrderNumberField(platform));
        String parent = record.getString(MalNewOrderUtils.getPlatformOrderParentField(platform));
        EcOrderInfo info = null;
        // A child order is looked up through its parent's number; for example, child C1 of parent
        // P is found by querying P and then matching C1 among P's child orders.
        for (EcOrderInfo found : EcApiClient.queryOrders(platform,
                Collections.singletonList(StringUtils.isBlank(parent) ? number : parent), null, null)) {
            // If the query returns several orders the last one wins; no match leaves info null,
            // and nothing is saved.
            info = StringUtils.isBlank(parent) ? found : child(found, number);
        }
        if (info != null) {
            fill(record, order, info);
            SaveServiceHelper.save(new DynamicObject[] {record});
        }
    }

    private static EcOrderInfo child(EcOrderInfo parent, String number) {
        for (EcOrderInfo child : parent.getChildOrders()) {
            if (child.getOrderId().equals(number)) {
                return child;
            }
        }
        // No child with that number gives null.
        return null;
    }

    private static void fill(DynamicObject record, DynamicObject order, EcOrderInfo info) {
        String platform = order.getString("platform");
        record.set(MalNewOrderUtils.getPlatformOrderStateField(platform), info.getState());
        String delivery = MalNewOrderUtils.getPlatformOrderDeliveryField(platform);
        if (delivery != null) {
            // The delivery flag is "1" only when the state equals STATE_DELIVERED and "0"
            // otherwise; platforms without a delivery field skip it.
            record.set(delivery, EcOrderInfo.STATE_DELIVERED.equals(info.getState()) ? "1" : "0");
        }
        DynamicObjectCollection lines = record.getDynamicObjectCollection(ENTRY);
        // Lines are rebuilt from scratch on every fill, so local lines missing from the reply are
        // dropped.
        lines.clear();
        for (EcOrderSkuInfo sku : info.getSkus()) {
            DynamicObject line = lines.addNew();
            for (DynamicObject row : order.getDynamicObjectCollection(ENTRY)) {
                // The goods id comes from the mall order entry whose goodsnum equals the sku; with
                // no match the line has only a quantity, and with several matches the last wins.
                if (sku.getSku().equals(row.getString("goodsnum"))) {
                    line.set("goods", row.getLong("goods_id"));
                }
            }
            line.set("qty", sku.getNum());
        }
    }

    /**
     * 拆单：平台已把表头的平台订单拆成子订单时，记下各子订单，分录改指向其商品所在的子订单；返回是否拆了
     */
    private static boolean split(DynamicObject order) {
        String platform = order.getString("platform");
        long parentId = order.getLong("ecorderid_id");
        String entity = MalNewOrderUtils.getPlatformId(platform);
        // Without a header platform order or a platform entity there is nothing to split, and
        // false is returned.
        DynamicObject parent = parentId == 0L || entity == null ? null : BusinessDataServiceHelper.loadSingle(parentId, entity);
        if (parent == null) {
            return false;
        }
        String numberField = MalNewOrderUtils.getPlatformOrderNumberField(platform);
        String parentNumber = parent.getString(numberField);
        Map<String, Long> skuToChild = new LinkedHashMap<>();
        // The parent itself is refreshed from the reply before its children are handled.
        for (EcOrderInfo info : EcApiClient.queryOrders(platform, Collections.singletonList(parentNumber), null, null)) {
            fill(parent, order, info);
            for (EcOrderInfo childInfo : info.getChildOrders()) {
                // A child is found by its platform number; since this lookup loads only the id, a
                // found child is reloaded in full before it changes, and an unknown number creates
                // a new record.
                DynamicObject child = BusinessDataServiceHelper.loadSingle(entity, "id",
                        new QFilter(numberField, "=", childInfo.getOrderId()).toArray());
                child = child == null ? BusinessDataServiceHelper.newDynamicObject(entity)
                        : BusinessDataServiceHelper.loadSingle(child.getPkValue(), entity);
                child.set(numberField, childInfo.getOrderId());
                // The parent field holds the parent's platform number, which syncRecord later uses
                // to query the parent.
                child.set(MalNewOrderUtils.getPlatformOrderParentField(platform), parentNumber);
                fill(child, order, childInfo);
                SaveServiceHelper.save(new DynamicObject[] {child});
                for (EcOrderSkuInfo sku : childInfo.getSkus()) {
                    // A sku that appears in several children maps to the last one saved.
                    skuToChild.put(sku.getSku(), (Long) child.getPkValue());
                }
            }
        }
        SaveServiceHelper.save(new DynamicObject[] {parent});
        boolean split = false;
        for (DynamicObject row : order.getDynamicObjectCollection(ENTRY)) {
            Long child = skuToChild.get(row.getString("goodsnum"));
            // Only entries still pointing at the header platform order move; an entry already on a
            // child, or whose sku is unmapped, stays.
            if (row.getLong("order_id") == parentId && child != null) {
                row.set("order_id", child);
                split = true;
            }
        }
        if (split) {
            // The mall order is saved only when some entry moved; its header link to the parent is
            // kept.
            SaveServiceHelper.save(new DynamicObject[] {order});
        }
        return split;
    }

    /**
     * 审核：未生成采购订单的有效分录生成一张已审核的采购订单（分录的源分录为商城订单分录），商城订单分录记下其单号与状态，
     * 并记下两单的关联
     */
    private static void pushPurOrder(DynamicObject order) {
        // The purchase order is created already audited, dated now, with the mall order's org and
        // supplier.
        DynamicObject purOrder = BusinessDataServiceHelper.newDynamicObject("pur_order");
        purOrder.set("billstatus", BillStatusEnum.AUDIT.getVal());
        purOrder.set("billdate", new Date());
        purOrder.set("org", order.getLong("org_id"));
        purOrder.set("supplier", order.getLong("supplier_id"));
        DynamicObjectCollection lines = purOrder.getDynamicObjectCollection("materialentry");
        for (DynamicObject row : order.getDynamicObjectCollection(ENTRY)) {
            // Entries that already carry a purchase order number or are voided are skipped, so a
            // repeated audit adds lines only for new entries.
            if (StringUtils.isBlank(row.getString("erpbillnumber")) && !VOIDED.equals(row.getString("entrystatus"))) {
                DynamicObject line = lines.addNew();
                line.set("srcentryid", row.getPkValue());
                line.set("material", row.getLong("material_id"));
                line.set("qty", row.getBigDecimal("qty"));
                line.set("taxprice", row.getBigDecimal("taxprice"));
                // A null tax amount becomes zero; price and quantity are copied as they are.
                line.set("taxamount", row.getBigDecimal("taxamount") == null ? BigDecimal.ZERO : row.getBigDecimal("taxamount"));
            }
        }
        if (lines.isEmpty()) {
            return;
        }
        // The first save assigns the primary key that the bill number needs, and the second save
        // stores that number; for example, id 123 gives "PO-123".
        SaveServiceHelper.save(new DynamicObject[] {purOrder});
        purOrder.set("billno", "PO-" + purOrder.getPkValue());
        SaveServiceHelper.save(new DynamicObject[] {purOrder});
        for (DynamicObject row : order.getDynamicObjectCollection(ENTRY)) {
            for (DynamicObject line : lines) {
                // Matched by comparing each line's source entry id with the entry id; every copied
                // entry gets the new number and the audited status, which MalOrderCancelOp reads
                // as erpbillstatus.
                if (line.getLong("srcentryid") == row.getLong("id")) {
                    row.set("erpbillnumber", purOrder.getString("billno"));
                    row.set("erpbillstatus", BillStatusEnum.AUDIT.getVal());
                }
            }
        }
        // The tracker record links the source mal_order to the target pur_order by their ids.
        DynamicObject link = BusinessDataServiceHelper.newDynamicObject("botp_billtracker");
        link.set("sentity", "mal_order");
        link.set("sbillid", order.getPkValue());
        link.set("tentity", "pur_order");
        link.set("tbillid", purOrder.getPkValue());
        SaveServiceHelper.save(new DynamicObject[] {link});
    }

    /**
     * 平台是否支持按分录取消（自营、京东、京东工业品）
     */
    static boolean isEntryCancelPlatform(String platform) {
        // Compares against the values of three platform enum constants; every other platform can
        // only be cancelled as a whole order in MalOrderCancelOp.
        return EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(platform) || EcPlatformEnum.ECPLATFORM_JD.getVal().equals(platform)
                || EcPlatformEnum.ECPLATFORM_JDPRO.getVal().equals(platform);
    }
}
