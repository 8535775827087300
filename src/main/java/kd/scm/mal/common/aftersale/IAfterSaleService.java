package kd.scm.mal.common.aftersale;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.AbstractFormDataModel;

/**
 * 电商平台的售后服务
 */
public interface IAfterSaleService {
    /**
     * 平台订单的售后服务单号与其能否取消
     */
    Map<String, Boolean> canCancelAfterSale(String ecOrderId);

    /**
     * 售后服务单的物流跟踪写入售后申请界面的跟踪分录（trackentry）
     */
    void updateAfterSaleTrack(AbstractFormDataModel model, String afsServiceNumber);

    /**
     * 按平台的处理进度更新售后申请：各服务单的状态与申请的处理状态，并保存
     */
    void updateAfterServiceSchedule(DynamicObject returnReq);
}
