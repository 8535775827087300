/*
 * Drives the after-sale request form for mall orders. On load, for non-self platforms it finds the
 * linked e-commerce order id and asks the platform's after-sale service whether it can be
 * cancelled. If it can, the cancel button is shown; otherwise, for PRODUCTSOURCE_JD, logistics
 * tracking is refreshed. Before cancel or refresh it syncs service progress from the platform, and
 * it blocks return or progress operations the platform does not support. After successful return
 * operations it hands off to downstream forms, and a modal matching form's close triggers a
 * refresh. Row clicks re-track logistics and the toolbar opens an upstream tracker.
 */
package kd.scm.mal.formplugin.edit;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.ecapi.enums.EcPlatformEnum;
import kd.scm.common.enums.ProductSourceEnum;
import kd.scm.common.enums.ReturnStatusEnum;
import kd.scm.common.util.ApiConfigUtil;
import kd.scm.common.util.BillFormUtil;
import kd.scm.common.util.ExceptionUtil;
import kd.scm.common.util.MutexUtil;
import kd.scm.mal.common.aftersale.AfterSaleFactory;
import kd.scm.mal.common.aftersale.IAfterSaleService;

/**
 * @Description: 售后申请
 *
 */
public class MalReturnReqEditPlugin extends AbstractFormPlugin implements RowClickEventListener {

    private final Log log = LogFactory.getLog(this.getClass().getName());
    private static final String OP_CANCEL = "cancel";
    private static final String OP_RETURN = "return";
    private static final String OP_REFRESH = "refresh";
    private static final String UPDATESRVSCHEDULE = "updatesrvschedule";
    /**
     * Value sent to the matching form as returnType: the receivereturn operation passes "2", the
     * instockreturn operation passes "1".
     */
    private static final String RECEIVE_RETURN_TYPE = "2";
    private static final String INSTOCK_RETURN_TYPE = "1";
    private static final String RECEIVE_RETURN = "receivereturn";
    private static final String INSTOCK_RETURN = "instockreturn";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registering the toolbar is what lets itemClick receive the bar_trackup click.
        this.addItemClickListeners("tbmain");
        EntryGrid afterSaleEntryGrid = this.getControl("aftersaleentry");
        // The plugin itself is the row listener, so clicks on after-sale rows reach entryRowClick.
        afterSaleEntryGrid.addRowClickListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        String source = String.valueOf(this.getModel().getValue("platform"));
        // Only non-self platforms query an external after-sale service; any KDBizException inside
        // is logged so the form still loads.
        if (!ProductSourceEnum.PRODUCTSOURCE_SELF.getVal().equals(source)) {
            try {
                DynamicObjectCollection entryCol = this.getModel().getEntryEntity("entryentity");
                DynamicObjectCollection asEntryCol = this.getModel().getEntryEntity("aftersaleentry");
                // With no after-sale rows there is nothing to cancel or track; the tracking step
                // below also reads row 0 of this entry.
                if (asEntryCol.isEmpty()) {
                    return;
                }
                // The e-commerce order is taken from the first goods row only.
                String ecPorderPk = entryCol.get(0).getString("ecorder.id");
                DynamicObject ecOrderDyn = null;
                String ecsource = (String) this.getModel().getValue("ecsource");
                if (StringUtils.isNotEmpty(ecPorderPk) && StringUtils.isNotEmpty(ecsource)) {
                    // pbd_jdorder stores the ids under other names, so the aliases map number to
                    // orderid and jdorderid to porderid and later code reads orderid the same way
                    // for every source.
                    if ("pbd_jdorder".equals(ecsource)) {
                        ecOrderDyn = QueryServiceHelper.queryOne(ecsource, "number orderid,jdorderid porderid",
                                new QFilter[] {new QFilter("id", "=", Long.valueOf(ecPorderPk))});
                    } else {
                        ecOrderDyn = QueryServiceHelper.queryOne(ecsource, "orderid,porderid",
                                new QFilter[] {new QFilter("id", "=", Long.valueOf(ecPorderPk))});
                    }
                }
                String ecOrderId = ecOrderDyn == null ? "" : ecOrderDyn.getString("orderid");
                if (StringUtils.isEmpty(ecOrderId)) {
                    // Fallback when no order was found or its orderid is blank: the first row's
                    // jdchildorderid.
                    ecOrderId = (String) this.getModel().getValue("jdchildorderid", 0);
                }
                if (StringUtils.isEmpty(ecOrderId)) {
                    return;
                }

                IAfterSaleService afterSaleService = AfterSaleFactory.getAfterSaleServiceBySource(source);
                // 可取消售后时显示取消按钮
                Map<String, Boolean> cancelResult = afterSaleService.canCancelAfterSale(ecOrderId);
                // Returns on the first true value, so logistics tracking below runs only when no
                // entry can be cancelled; for example {A:false, B:true} shows the button and skips
                // tracking.
                for (Boolean canCancel : cancelResult.values()) {
                    if (canCancel) {
                        this.getView().setVisible(Boolean.TRUE, new String[] {"tblcancel"});
                        return;
                    }
                }

                // 京东商城需要查询物流信息
                if (ProductSourceEnum.PRODUCTSOURCE_JD.getVal().equals(source)) {
                    String afservicebillid = asEntryCol.get(0).getString("afservicebill.number");
                    afterSaleService.updateAfterSaleTrack((AbstractFormDataModel) this.getModel(), afservicebillid);
                }
            } catch (KDBizException kde) {
                // Errors are only logged, leaving the form usable with the cancel button in its
                // default state.
                log.error(ExceptionUtil.getStackTrace(kde));
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if ("bar_trackup".equals(itemKey)) {
            this.trackUp();
        }
    }

    /**
     * 追踪上游
     */
    private void trackUp() {
        // Tracing needs the mall order bill number; with none set the click does nothing.
        Object number = this.getModel().getValue("malorderno");
        if (null != number) {
            Map<String, HashSet<Long>> result = getTrackUpBill(String.valueOf(number));
            if (result.isEmpty()) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("没有关联数据。", "MalReturnReqEditPlugin_0", "scm-mal-formplugin", new Object[] {}));
                return;
            }
            Map<String, Object> customParams = new HashMap();
            customParams.put("param", result);
            FormShowParameter formParam = BillFormUtil.assembleShowDynamicFormParam("sou_lookuptracker",
                    customParams, null, ShowType.MainNewTabPage);
            this.getView().showForm(formParam);
        }

    }

    /**
     * Builds the entity-to-ids map the tracker form reads: it holds mal_order with the one matched
     * id, or is empty when no order has this bill number, which trackUp reports as no related
     * data.
     */
    private Map<String, HashSet<Long>> getTrackUpBill(String billNo) {
        Map<String, HashSet<Long>> resultMap = new HashMap<>();
        HashSet<Long> set = new HashSet<>(1);
        DynamicObject dyo = QueryServiceHelper.queryOne("mal_order", "id,billno",
                new QFilter[] {new QFilter("billno", "in", billNo)});
        if (dyo != null) {
            set.add(dyo.getLong("id"));
            resultMap.put("mal_order", set);
        }
        return resultMap;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        OperationResult result = args.getOperationResult();
        // Follow-up actions run only for operations that returned a successful result.
        if (null != result && result.isSuccess()) {
            String opKey = args.getOperateKey();
            switch (opKey) {
                case OP_RETURN:
                    // EAS config takes precedence over CQ SCM config; with neither, the return
                    // button is hidden.
                    if (ApiConfigUtil.hasEASConfig()) {
                        Map<String, Object> param = new HashMap();
                        // The batch-return form receives this bill's primary key and "mall" as its
                        // source.
                        param.put("billid", this.getModel().getDataEntity().getPkValue().toString());
                        param.put("source", "mall");
                        this.getView().showForm(BillFormUtil.assembleShowDynamicFormParam("pur_batreturn", param, null,
                                ShowType.MainNewTabPage));
                    } else if (ApiConfigUtil.hasCQScmConfig()) {
                        this.getView().invokeOperation("push");
                    } else {
                        this.getView().setVisible(Boolean.FALSE, new String[] {"bar_return"});
                    }
                    break;

                case RECEIVE_RETURN:
                    // toReturn can throw when the bill is locked by a running quick return,
                    // surfacing the message to the user.
                    this.toReturn(this.getModel().getDataEntity(), RECEIVE_RETURN_TYPE);
                    break;
                case INSTOCK_RETURN:
                    this.toReturn(this.getModel().getDataEntity(), INSTOCK_RETURN_TYPE);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Refuses with KDBizException while a mutex lock exists on this bill for pur_return_match /
     * baritemap1; otherwise opens that form modally with the bill id list, the return type and the
     * business type id, and registers the "toReturn" callback so closing it refreshes this form.
     */
    protected void toReturn(DynamicObject returnReqDyn, String returnType) {

        String billId = returnReqDyn.getString("id");
        Map<String, String> lockInfo = MutexUtil.getLockInfo(billId, "pur_return_match", "baritemap1");
        if (lockInfo != null) {
            throw new KDBizException(ResManager.loadKDString("单据已经在快速退货中，请稍后执行。", "MalReturnReqEditPlugin_1", "scm-mal-formplugin", new Object[] {}));
        }

        List<String> pkIds = new ArrayList<String>();
        // The matching form takes bill ids as a list, here with one element.
        pkIds.add(returnReqDyn.getString("id"));
        FormShowParameter fsp = new FormShowParameter();
        fsp.setCustomParam("billid", pkIds);
        fsp.setCustomParam("returnType", returnType);
        fsp.setCustomParam("businesstype", returnReqDyn.getString("businesstype.id"));
        fsp.setFormId("pur_return_match");
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setCloseCallBack(new CloseCallBack(this, "toReturn"));
        this.getView().showForm(fsp);

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Action id must match the one given to CloseCallBack in toReturn; other callbacks are
        // passed over.
        if (closedCallBackEvent.getActionId().equals("toReturn")) {
            this.getView().invokeOperation(OP_REFRESH);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String operateKey = ((AbstractOperate) args.getSource()).getOperateKey();
        // 电商售后渠道
        String source = String.valueOf(this.getModel().getValue("platform"));
        // The factory picks the service by platform; a null service means no integration and no
        // sync.
        IAfterSaleService afterSaleService = AfterSaleFactory.getAfterSaleServiceBySource(source);
        // 点取消、刷新按钮时，如果对接渠道，需要更新售后单后台状态
        if (afterSaleService != null && (OP_CANCEL.equals(operateKey) || OP_REFRESH.equals(operateKey))) {
            // Requests whose cfmstatus is FINISH are not re-synced with the platform.
            if (!ReturnStatusEnum.FINISH.getVal().equals(this.getModel().getDataEntity().getString("cfmstatus"))) {
                afterSaleService.updateAfterServiceSchedule(this.getModel().getDataEntity(true));
            }
        }

        // Replenish type "3" bypasses the platform check; otherwise only ECPLATFORM_SELF may start
        // receive or instock returns, e.g. a PRODUCTSOURCE_JD request with type "1" is cancelled
        // with a tip.
        if ((RECEIVE_RETURN.equals(operateKey) || INSTOCK_RETURN.equals(operateKey))
                && !"3".equals(this.getModel().getValue("replenishtype"))) {
            if (!EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(this.getModel().getValue("platform"))) {
                args.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("当前售后申请单不支持发起退补处理。", "MalReturnReqEditPlugin_2", "scm-mal-formplugin", new Object[] {}));
                return;
            }
        }
        // Progress updates are blocked for ECPLATFORM_XFS and ECPLATFORM_SELF; both checks run
        // independently, each cancelling the operation and showing its own tip.
        if (UPDATESRVSCHEDULE.equals(operateKey)) {
            if (this.getModel().getValue("platform").equals(EcPlatformEnum.ECPLATFORM_XFS.getVal())) {
                args.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("鑫方盛不支持进度更新。", "MalReturnReqEditPlugin_3", "scm-mal-formplugin", new Object[] {}));
            }
            if (this.getModel().getValue("platform").equals(EcPlatformEnum.ECPLATFORM_SELF.getVal())) {
                args.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("仅对电商支持进度更新。", "MalReturnReqEditPlugin_4", "scm-mal-formplugin", new Object[] {}));
            }
        }
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        int rowIdx = evt.getRow();
        // Negative row indexes are ignored; only PRODUCTSOURCE_JD requests trigger tracking.
        if (ProductSourceEnum.PRODUCTSOURCE_JD.getVal().equals(this.getModel().getValue("platform")) && rowIdx >= 0) {
            DynamicObject aftersaleentryDyn = this.getModel().getEntryRowEntity("aftersaleentry", rowIdx);
            String afservicebillid = aftersaleentryDyn.getString("afservicebill.number");
            // 当售后受理单号存在时，点击即触发跟踪物流信息
            if (StringUtils.isNotEmpty(afservicebillid)) {
                IAfterSaleService afterSaleService = AfterSaleFactory
                        .getAfterSaleServiceBySource(ProductSourceEnum.PRODUCTSOURCE_JD.getVal());
                afterSaleService.updateAfterSaleTrack((AbstractFormDataModel) this.getModel(), afservicebillid);
            }
        }
    }
}
