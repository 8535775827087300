/*
 * Runs statement-data operations chosen by operation key. confirm sets the confirm status and
 * saves. update_data groups rows by platform and basis and fetches them again through a
 * statement-data service. autoinvoice creates one purchase invoice per confirmed, uninvoiced row.
 * Any other key recomputes the invoice status from whether the invoice number exists in
 * pur_invoice. Each branch reports a count in the operation result message.
 */
package kd.scm.mal.opplugin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.ecapi.enums.EcPlatformEnum;
import kd.scm.mal.business.factory.MalBusinessFactory;
import kd.scm.mal.business.statement.entity.MalStatementDataFetchParam;
import kd.scm.mal.business.statement.enums.MalBaseOnEnum;
import kd.scm.mal.business.statement.enums.MalFetchTypeEnum;
import kd.scm.mal.business.statement.service.MalStatementDataService;

/**
 * 对账数据（mal_statement_data）的操作：确认（confirm）、更新数据（update_data，按单据的平台与订单重新获取）、
 * 自动开票（autoinvoice，已确认未开票的生成采购发票）、更新开票状态（updateinvoice，按采购发票是否存在）。操作结果带提示
 */
public class MalStatementDataOp extends AbstractOperationServicePlugIn {
    /**
     * Value written to confirmstatus; INVOICED has the same text but goes into invoicestatus, a
     * different field.
     */
    private static final String CONFIRMED = "B";
    private static final String INVOICED = "B";
    private static final String NOT_INVOICED = "A";

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] rows = e.getDataEntities();
        // Every key other than the three named cases falls through to the default branch.
        switch (e.getOperationKey()) {
            case "confirm":
                for (DynamicObject row : rows) {
                    // Every row is set to confirmed whatever its current status, and the reported
                    // count is the number of rows selected.
                    row.set("confirmstatus", CONFIRMED);
                }
                SaveServiceHelper.save(rows);
                getOperationResult().setMessage(String.format(ResManager.loadKDString("已确认 %s 条对账数据。",
                        "MalStatementDataOp_0", "scm-mal-opplugin"), rows.length));
                break;
            case "update_data":
                getOperationResult().setMessage(String.format(ResManager.loadKDString("已更新 %s 条对账数据。",
                        "MalStatementDataOp_1", "scm-mal-opplugin"), updateData(rows)));
                break;
            case "autoinvoice":
                getOperationResult().setMessage(String.format(ResManager.loadKDString("已为 %s 条对账数据开票。",
                        "MalStatementDataOp_2", "scm-mal-opplugin"), autoInvoice(rows)));
                break;
            default:
                for (DynamicObject row : rows) {
                    String invoiceNo = row.getString("purinvoiceno");
                    // A row counts as invoiced only when its number is non-blank and a pur_invoice
                    // with that billno exists; otherwise it gets NOT_INVOICED.
                    row.set("invoicestatus", StringUtils.isNotBlank(invoiceNo) && QueryServiceHelper.exists("pur_invoice",
                            new QFilter("billno", "=", invoiceNo).toArray()) ? INVOICED : NOT_INVOICED);
                }
                SaveServiceHelper.save(rows);
                getOperationResult().setMessage(String.format(ResManager.loadKDString("已更新 %s 条对账数据的开票状态。",
                        "MalStatementDataOp_3", "scm-mal-opplugin"), rows.length));
        }
    }

    /**
     * 按平台与对账依据分组，平台按平台订单号、自营按商城订单重新获取并保存，返回保存的条数
     */
    private static int updateData(DynamicObject[] rows) {
        // Groups are keyed by platform + "/" + basis (platform p with basis b gives "p/b"), and
        // LinkedHashMap keeps them in first-seen order.
        Map<String, MalStatementDataFetchParam> params = new LinkedHashMap<>();
        for (DynamicObject row : rows) {
            String platform = row.getString("platform");
            // Each group's parameter is built from the group's first row; later rows only add
            // order ids to it.
            MalStatementDataFetchParam param = params.computeIfAbsent(platform + "/" + row.getString("baseon"), k -> {
                MalStatementDataFetchParam created = new MalStatementDataFetchParam();
                created.setPlatform(platform);
                created.setFetchType(MalFetchTypeEnum.BY_ECORDERID.getVal());
                // Enum valueOf throws if baseon is not the exact name of a constant.
                created.setBaseOnEnum(MalBaseOnEnum.valueOf(row.getString("baseon")));
                created.setSaveOrUpdate(true);
                return created;
            });
            // Self-operated rows are fetched again by mall order id, other platforms by platform
            // order id, although the fetch type is BY_ECORDERID for both.
            if (EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(platform)) {
                param.getMalOrderIds().add(row.getLong("malorderid"));
            } else {
                param.getEcOrderIds().add(row.getString("ecorderid"));
            }
        }
        int count = 0;
        for (MalStatementDataFetchParam param : params.values()) {
            // Self-operated data uses the service registered under "ZJ"; every other platform uses
            // "STANDARD".
            MalStatementDataService service = MalBusinessFactory.getServiceThrowable(MalStatementDataService.class,
                    EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(param.getPlatform()) ? "ZJ" : "STANDARD");
            // The count is the number of records saveOrUpdate returns, which can differ from the
            // number of rows selected.
            count += service.saveOrUpdate(service.fetch(param)).size();
        }
        return count;
    }

    /**
     * 已确认且未开票的对账数据各生成一张采购发票，返回开票的条数；没有可开票的时报错
     */
    private static int autoInvoice(DynamicObject[] rows) {
        List<DynamicObject> invoiced = new ArrayList<>();
        for (DynamicObject row : rows) {
            // Only confirmed rows with a blank invoice number qualify; rows that already have a
            // number are left unchanged.
            if (CONFIRMED.equals(row.getString("confirmstatus")) && StringUtils.isBlank(row.getString("purinvoiceno"))) {
                DynamicObject invoice = BusinessDataServiceHelper.newDynamicObject("pur_invoice");
                // The invoice billno is "IV-" plus the statement's billno; for example, S001 gives
                // "IV-S001".
                invoice.set("billno", "IV-" + row.getString("billno"));
                // Each invoice is saved before its number is written back, so a row only ever
                // refers to a saved invoice.
                SaveServiceHelper.save(new DynamicObject[] {invoice});
                row.set("purinvoiceno", invoice.getString("billno"));
                row.set("invoicestatus", INVOICED);
                invoiced.add(row);
            }
        }
        // When no row qualified, the operation stops with an error instead of reporting zero.
        if (invoiced.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("所选对账数据中没有已确认且未开票的。", "MalStatementDataOp_4",
                    "scm-mal-opplugin"));
        }
        // Only the rows that were changed are saved.
        SaveServiceHelper.save(invoiced.toArray(new DynamicObject[0]));
        return invoiced.size();
    }
}
