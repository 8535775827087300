/*
 * Implements the after-sale operations through the platform API, for the platform given at
 * construction. The schedule update queries the platform's service orders for each platform order
 * and writes each state onto the linked pbd_afservicebill. It then derives the return request's
 * cfmstatus from all collected states and saves the request.
 */
package kd.scm.mal.common.aftersale.impl;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.ecapi.EcApiClient;
import kd.scm.common.ecapi.entity.EcAfterSaleInfo;
import kd.scm.common.ecapi.entity.EcTrackInfo;
import kd.scm.common.enums.ReturnStatusEnum;

/**
 * 按标准电商接口的售后服务：服务单能否取消、服务单跟踪、处理进度（服务单状态与售后申请的处理状态）
 */
public class StandardAfterSaleServiceImpl implements kd.scm.mal.common.aftersale.IAfterSaleService {
    private final String platform;

    public StandardAfterSaleServiceImpl(String platform) {
        this.platform = platform;
    }

    @Override
    public Map<String, Boolean> canCancelAfterSale(String ecOrderId) {
        Map<String, Boolean> result = new LinkedHashMap<>();
        for (EcAfterSaleInfo service : EcApiClient.queryAfterSales(platform, ecOrderId)) {
            result.put(service.getAfsServiceId(), service.isCanCancel());
        }
        return result;
    }

    @Override
    public void updateAfterSaleTrack(AbstractFormDataModel model, String afsServiceNumber) {
        List<EcTrackInfo> tracks = EcApiClient.getAfterSaleTrack(platform, afsServiceNumber);
        // Existing track rows are deleted first, so the entry shows only the latest tracks.
        model.deleteEntryData("trackentry");
        for (EcTrackInfo track : tracks) {
            int row = model.createNewEntryRow("trackentry");
            model.setValue("tracktime", track.getMsgTime(), row);
            model.setValue("trackcontent", track.getContent(), row);
        }
    }

    @Override
    public void updateAfterServiceSchedule(DynamicObject returnReq) {
        Map<String, String> states = new LinkedHashMap<>();
        for (DynamicObject row : returnReq.getDynamicObjectCollection("aftersaleentry")) {
            DynamicObject bill = row.getDynamicObject("afservicebill");
            // One query returns every service of the bill's platform order; a row whose bill
            // number already has a state from an earlier query is skipped entirely.
            if (bill != null && !states.containsKey(bill.getString("number"))) {
                for (EcAfterSaleInfo service : EcApiClient.queryAfterSales(platform, bill.getString("orderid"))) {
                    states.put(service.getAfsServiceId(), service.getState());
                }
                bill = BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "pbd_afservicebill");
                // The bill is reloaded in full before saving. Its number is looked up as a service
                // id, so a number the platform did not return sets the state to null.
                bill.set("state", states.get(bill.getString("number")));
                SaveServiceHelper.save(new DynamicObject[] {bill});
                row.set("afservicebill", bill);
            }
        }
        // With no states collected, the request is left unchanged and is not saved.
        if (states.isEmpty()) {
            return;
        }
        String status = ReturnStatusEnum.APPLY.getVal();
        // If every state is finished or cancelled, the status is finish when at least one finished
        // and cancelled otherwise. Failing that, any state comparing as a string at or above 30
        // gives processing, else apply.
        if (states.values().stream().allMatch(s -> EcAfterSaleInfo.STATE_FINISHED.equals(s) || EcAfterSaleInfo.STATE_CANCELED.equals(s))) {
            status = states.containsValue(EcAfterSaleInfo.STATE_FINISHED) ? ReturnStatusEnum.FINISH.getVal() : ReturnStatusEnum.CANCELED.getVal();
        } else if (states.values().stream().anyMatch(s -> s.compareTo("30") >= 0)) {
            status = ReturnStatusEnum.PROCESSING.getVal();
        }
        returnReq.set("cfmstatus", status);
        SaveServiceHelper.save(new DynamicObject[] {returnReq});
    }
}
