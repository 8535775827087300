/*
 * Operation plugin that cancels mall orders, either whole or by entry. Before the transaction, any
 * order that is already cancelled stops the whole operation. Inside the transaction, cancel
 * handles each order: it chooses the target entries, and for e-commerce platforms asks the
 * platform to cancel each distinct platform order behind them. It then voids the matching entries
 * and marks the order cancelled once every entry is void. The per-platform outcomes are counted,
 * summarised and serialised into custom data, and the result message reports the total number of
 * voided rows.
 */
package kd.scm.mal.opplugin;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.ecapi.EcApiClient;
import kd.scm.common.ecapi.EcApiResponse;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.util.mal.MalNewOrderUtils;
import kd.scm.mal.business.order.entity.MalCancelEcOrdersAllResult;
import kd.scm.mal.business.order.entity.MalEcOrderCancelResult;

/**
 * 取消商城订单（cancelorder）：选项 entryIds（分录 id 的 JSON 列表）给出时，已审核的自营、京东、京东工业品订单只取消这些分录，
 * 否则（或分录对应的采购订单为暂存、已提交时）整单取消。电商订单在平台取消其平台订单（拆单后为子订单），
 * 平台取消了的平台订单的分录作废；分录全部作废时订单为已取消。各平台订单的取消结果在 customData malCancelEcOrdersAllResult
 */
public class MalOrderCancelOp extends AbstractOperationServicePlugIn {
    private static final String PROJECT = "scm-mal-opplugin";

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        for (DynamicObject order : e.getDataEntities()) {
            // One cancelled order cancels the operation for all selected orders; the message is
            // reset for each such order, so the last one's number is shown.
            if (BillStatusEnum.CANCELED.getVal().equals(order.getString("billstatus"))) {
                e.setCancel(true);
                e.setCancelMessage(String.format(ResManager.loadKDString("%s：订单已取消。", "MalOrderCancelOp_0", PROJECT),
                        order.getString("billno")));
            }
        }
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // With no option the whole order is cancelled; when present, the option must be a JSON
        // array of entry id strings.
        String entryIdsJson = getOption().getVariableValue("entryIds", null);
        List<String> entryIds = entryIdsJson == null ? null : JSON.parseArray(entryIdsJson, String.class);
        MalCancelEcOrdersAllResult result = new MalCancelEcOrdersAllResult();
        // Sum over all orders of the entries this operation voided.
        int voided = 0;
        for (DynamicObject order : e.getDataEntities()) {
            voided += cancel(order, entryIds, result);
        }
        List<String> errors = new ArrayList<>();
        for (MalEcOrderCancelResult one : result.getMalEcOrderCancelResults()) {
            // The success count rises by one per successful platform order, and each failure
            // becomes a "number：message" line.
            if (one.isSuccess()) {
                result.setSuccessNum(result.getSuccessNum() + 1);
            } else {
                errors.add(one.getEcOrderId() + "：" + one.getMessage());
            }
        }
        result.setCancelResultMessageTitle(String.format(ResManager.loadKDString("电商订单取消：成功 %1$s 张，失败 %2$s 张。",
                "MalOrderCancelOp_1", PROJECT), result.getSuccessNum(), errors.size()));
        result.setErrorMessage(String.join("\n", errors));
        getOperationResult().getCustomData().put("malCancelEcOrdersAllResult", SerializationUtils.toJsonString(result));
        getOperationResult().setMessage(String.format(ResManager.loadKDString("已取消 %s 行商品。", "MalOrderCancelOp_2", PROJECT), voided));
    }

    /**
     * 取消一张订单的目标分录，返回作废的分录数
     */
    private static int cancel(DynamicObject order, List<String> entryIds, MalCancelEcOrdersAllResult result) {
        String platform = order.getString("platform");
        // Cancelling by entry needs an id list, a platform accepted by isEntryCancelPlatform and
        // an audited order; the loop below can still switch it off.
        boolean byEntry = entryIds != null && MalOrderOp.isEntryCancelPlatform(platform)
                && BillStatusEnum.AUDIT.getVal().equals(order.getString("billstatus"));
        List<DynamicObject> targets = new ArrayList<>();
        for (DynamicObject row : order.getDynamicObjectCollection(MalOrderOp.ENTRY)) {
            // The targets are non-void entries that are listed, or every non-void entry when no
            // list was given or the platform does not support entry cancel.
            if (!MalOrderOp.VOIDED.equals(row.getString("entrystatus"))
                    && (entryIds == null || !MalOrderOp.isEntryCancelPlatform(platform) || entryIds.contains(row.getString("id")))) {
                targets.add(row);
                // 采购订单暂存、已提交的分录只能整单取消
                String erpStatus = row.getString("erpbillstatus");
                // A single target whose purchase order is saved or submitted switches the whole
                // order to a full cancel.
                byEntry = byEntry && !BillStatusEnum.SAVE.getVal().equals(erpStatus) && !BillStatusEnum.SUBMIT.getVal().equals(erpStatus);
            }
        }
        if (!byEntry) {
            // Full cancel: the targets become every entry not yet void.
            targets.clear();
            for (DynamicObject row : order.getDynamicObjectCollection(MalOrderOp.ENTRY)) {
                if (!MalOrderOp.VOIDED.equals(row.getString("entrystatus"))) {
                    targets.add(row);
                }
            }
        }
        Set<Long> cancelled = new LinkedHashSet<>();
        // A null platform entity means there is no platform order, so entries are voided directly
        // without a remote call.
        String entity = MalNewOrderUtils.getPlatformId(platform);
        if (entity != null) {
            Set<Long> recordIds = new LinkedHashSet<>();
            // Distinct platform order ids in entry order, so several entries on one platform order
            // cause a single cancel call.
            targets.forEach(row -> recordIds.add(row.getLong("order_id")));
            for (Long recordId : recordIds) {
                // Id 0 (an entry without a platform order) or a missing record gives a failed
                // result with the "no platform order" message, and the raw id serves as the
                // number.
                DynamicObject record = recordId == 0L ? null : BusinessDataServiceHelper.loadSingle(recordId, entity);
                String number = record == null ? String.valueOf(recordId) : record.getString(MalNewOrderUtils.getPlatformOrderNumberField(platform));
                EcApiResponse response = record == null ? null : EcApiClient.cancelOrder(platform, number);
                boolean success = response != null && response.isSuccess();
                result.getMalEcOrderCancelResults().add(new MalEcOrderCancelResult(number, success,
                        response == null ? ResManager.loadKDString("没有平台订单。", "MalOrderCancelOp_3", PROJECT) : response.getResultMessage()));
                if (success) {
                    cancelled.add(recordId);
                    // After a successful cancel, the local platform order record is refreshed from
                    // the platform.
                    MalOrderOp.syncRecord(order, recordId);
                }
            }
        }
        int voided = 0;
        for (DynamicObject row : order.getDynamicObjectCollection(MalOrderOp.ENTRY)) {
            if (!MalOrderOp.VOIDED.equals(row.getString("entrystatus"))
                    && (entity == null ? targets.contains(row) : cancelled.contains(row.getLong("order_id")))) {
                row.set("entrystatus", MalOrderOp.VOIDED);
                voided++;
            }
        }
        boolean allVoided = true;
        for (DynamicObject row : order.getDynamicObjectCollection(MalOrderOp.ENTRY)) {
            // An order with no entries also counts as all voided.
            allVoided = allVoided && MalOrderOp.VOIDED.equals(row.getString("entrystatus"));
        }
        if (allVoided) {
            order.set("billstatus", BillStatusEnum.CANCELED.getVal());
        }
        // The order is saved even when nothing changed.
        SaveServiceHelper.save(new DynamicObject[] {order});
        return voided;
    }
}
