/*
 * Handles the cancel and service-schedule update operations on after-sale requests. Before the
 * transaction, a cancel is refused when any request is already finished or cancelled. In the
 * transaction, updatesrvschedule only asks the platform's after-sale service to refresh progress.
 * Every other key cancels the request: each linked service bill is cancelled on the platform,
 * progress is refreshed, and the request is saved as cancelled.
 */
package kd.scm.mal.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.ecapi.EcApiClient;
import kd.scm.common.ecapi.EcApiResponse;
import kd.scm.common.enums.ReturnStatusEnum;
import kd.scm.mal.common.aftersale.AfterSaleFactory;
import kd.scm.mal.common.aftersale.IAfterSaleService;

/**
 * 售后申请（mal_returnreq）的操作：取消（未完成的申请；电商的售后服务单在平台取消）、更新服务进度（updatesrvschedule：
 * 按平台的处理进度）
 */
public class MalReturnReqOp extends AbstractOperationServicePlugIn {
    private static final String PROJECT = "scm-mal-opplugin";

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        for (DynamicObject request : e.getDataEntities()) {
            String status = request.getString("cfmstatus");
            // Only the cancel key is checked here, and one finished or cancelled request stops the
            // whole batch.
            if ("cancel".equals(e.getOperationKey())
                    && (ReturnStatusEnum.FINISH.getVal().equals(status) || ReturnStatusEnum.CANCELED.getVal().equals(status))) {
                e.setCancel(true);
                e.setCancelMessage(ResManager.loadKDString("售后申请已完成或已取消。", "MalReturnReqOp_0", PROJECT));
            }
        }
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        for (DynamicObject request : e.getDataEntities()) {
            // The service is chosen by the request's platform; null means no platform-side work is
            // done.
            IAfterSaleService service = AfterSaleFactory.getAfterSaleServiceBySource(request.getString("platform"));
            if ("updatesrvschedule".equals(e.getOperationKey())) {
                if (service != null) {
                    service.updateAfterServiceSchedule(request);
                }
                // A schedule update never changes cfmstatus and does not save the request here.
                continue;
            }
            if (service != null) {
                for (DynamicObject row : request.getDynamicObjectCollection("aftersaleentry")) {
                    DynamicObject bill = row.getDynamicObject("afservicebill");
                    // Rows without a service bill are skipped, and a null response is not treated
                    // as a failure.
                    EcApiResponse response = bill == null ? null : EcApiClient.cancelAfterSale(request.getString("platform"), bill.getString("number"));
                    // The first failed platform cancel throws, which stops the remaining rows and
                    // requests.
                    if (response != null && !response.isSuccess()) {
                        throw new KDBizException(String.format(ResManager.loadKDString("平台未取消售后服务单%1$s：%2$s", "MalReturnReqOp_1", PROJECT),
                                bill.getString("number"), response.getResultMessage()));
                    }
                }
                // Progress is refreshed only after every bill of the request has been cancelled on
                // the platform.
                service.updateAfterServiceSchedule(request);
            }
            // Requests whose platform has no service are still marked cancelled, and each request
            // is saved on its own.
            request.set("cfmstatus", ReturnStatusEnum.CANCELED.getVal());
            SaveServiceHelper.save(new DynamicObject[] {request});
        }
    }
}
