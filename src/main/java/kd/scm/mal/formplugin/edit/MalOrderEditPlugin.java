/*
 * Drives the edit form of a mall order bill, reacting to form events, entry-grid hyperlinks, F7
 * lookups and toolbar clicks. Submit is checked against goods monitor logs, and cancelorder passes
 * through a confirm dialog that carries the chosen entry ids to the operation and splits the order
 * first. Both re-invoke their operation after a Yes answer, with page-cache flags ("continue",
 * "cancel", "hasBeenSplit") marking the second pass. Quantity and goods edits reprice and
 * recalculate the rows. After binding, entry quantities are copied from linked purchase-order
 * entries and platform statuses are shown, and toolbar items trace upstream and downstream bills.
 * After-sale holds a mutex lock from form open until the after-sale form closes or the page is
 * released.
 */
package kd.scm.mal.formplugin.edit;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.BFRowLinkDownNode;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.IEntryOperate;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.MutexHelper;
import kd.bos.form.plugin.YzjContextMenuClickPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.Entity;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.MulComboField;
import kd.bos.mvc.bill.BillModel;
import kd.bos.mvc.bill.BillView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.scm.common.ecapi.enums.EcPlatformEnum;
import kd.scm.common.ecapi.util.EmalStatusUtil;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.util.ApiConfigUtil;
import kd.scm.common.util.BillFormUtil;
import kd.scm.common.util.BizTypeHelper;
import kd.scm.common.util.CommonUtil;
import kd.scm.common.util.MalOrderParamUtil;
import kd.scm.common.util.MalOrderUtil;
import kd.scm.common.util.OpenFormUtil;
import kd.scm.common.util.SupplierChatEngineUtil;
import kd.scm.common.util.cal.Cal4DynamicObj;
import kd.scm.common.util.mal.MalNewOrderUtils;
import kd.scm.mal.business.factory.MalBusinessFactory;
import kd.scm.mal.business.order.entity.MalCancelEcOrdersAllResult;
import kd.scm.mal.business.receipt.entity.MalReceipt;
import kd.scm.mal.business.receipt.service.MalReceiptService;
import kd.scm.mal.business.service.MalGoodsMonitorLogService;
import kd.scm.mal.common.aftersale.bean.AfterSaleValidateInfo;
import kd.scm.mal.common.util.MainPageUtils;
import kd.scm.mal.common.util.MalBizFowUtil;
import kd.scm.mal.common.util.MalPlaceOrderUtils;
import kd.scm.mal.domain.model.goods.MalGoods;
import kd.scm.mal.domain.model.goods.MalMatGoodsInitParam;
import kd.scm.mal.domain.service.MalPriceMonitorService;
import kd.scm.mal.formplugin.util.MalOrderEntityUtil;
import kd.scm.malcore.domain.GoodsMonitorLog;
import kd.scm.malcore.util.MalSysParamUtil;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.collections4.CollectionUtils;

/**
 * Implements the hyperlink and F7 listener interfaces so that registerListener can attach this
 * same instance to the entry grid and to the purtype and material basedata fields, and the
 * matching callbacks below then dispatch on the clicked field name.
 */
@SdkDeprecated
public class MalOrderEditPlugin extends AbstractBillPlugIn implements HyperLinkClickListener,
        BeforeF7SelectListener {
    private static final Log log = LogFactory.getLog(MalOrderEditPlugin.class);
    /**
     * Used in three roles that must stay equal: the operation key handled in afterDoOperation, the
     * action id of the after-sale form's CloseCallBack matched in closedCallBack, and the mutex
     * group name passed to MutexHelper.require and release.
     */
    private static final String AFTERSALE = "aftersale";
    /**
     * Key read from the map returned by the after-sale form; its value is cast to Long and opened
     * as a mal_returnreq bill.
     */
    public static final String BILLID = "billid";
    /**
     * Entity number compared with each entry's erpsourcebilltype and also queried directly when
     * tracing upstream and downstream bills and when filtering purchase types.
     */
    private static final String PM_PURAPPLYBILL = "pm_purapplybill";

    @Override
    public void initialize() {
        // The base initialize runs first so the controls exist before the grid lookup below.
        super.initialize();
        EntryGrid grid = this.getControl("entryentity");
        // Every entry row the grid packages for the client passes through packageData, which can
        // switch off the compareresult link on a row by row basis.
        grid.addPackageDataListener(this::packageData);
    }

    @Override
    public void afterCreateNewData(EventObject event) {
        // Adds nothing beyond the base class behaviour.
        super.afterCreateNewData(event);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // 向单据体指定的单据体控件中追加单据体超链接监听者
        EntryGrid grid = this.getView().getControl("entryentity");
        // One listener serves every hyperlink column of the grid; hyperLinkClick tells the columns
        // apart by field name.
        grid.addHyperClickListener(this);
        BasedataEdit purType = this.getView().getControl("purtype");
        // Both F7 fields share beforeF7Select, which branches on the property name to build
        // purtype or material filters.
        purType.addBeforeF7SelectListener(this);
        BasedataEdit materialEdit = this.getControl("material");
        materialEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // The operation key decides which check runs; any other key passes through untouched, and
        // each check may cancel the operation by setting args.setCancel(true).
        String operateKey = ((AbstractOperate) args.getSource()).getOperateKey();
        if ("cancelorder".equals(operateKey)) {
            this.cancelOrder(args);
        }
        if ("submit".equals(operateKey)) {
            this.checkSubmit(args);
        }
    }

    // 取消前先自动拆单
    private void checkIsNeedSplitOrderBeforeCancel() {
        // Header ecorderid is compared with each entry's order_id. Example: header 100 and entries
        // 100, 100 means no split yet, so splitecorder runs; entries 100, 101 means the order was
        // already split and nothing is done. An entry order_id of 0 is ignored in the comparison.
        long pEcOrderId = (long) this.getModel().getValue("ecorderid_id");
        boolean hasBeenSplit = false;
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        for (DynamicObject entry : entryEntity) {
            // Any one differing row is enough; the loop keeps going but the flag can only turn
            // true.
            if (entry.getLong("order_id") != 0 && entry.getLong("order_id") != pEcOrderId) {
                hasBeenSplit = true;
            }
        }
        if (!hasBeenSplit) {
            OperateOption option = OperateOption.create();
            //执行参数（忽略必填项校验）
            option.setVariableValue("ignoreValidation", String.valueOf(Boolean.TRUE));
            option.setVariableValue("ishasright", String.valueOf(Boolean.TRUE));

            try {
                // Runs the split on the saved bill by its id, so the split acts on stored data
                // rather than on unsaved edits in the form.
                OperationResult operationResult =
                        OperationServiceHelper.executeOperate("splitecorder", "mal_order", new Object[]{this.getModel().getValue("id")}, option);
                // CommonUtil.check turns a failed result into an exception, which lands in the
                // catch below.
                CommonUtil.check(operationResult);
                // The operation reports through its custom data whether a split really happened;
                // only then is the view refreshed.
                if ("true".equals(operationResult.getCustomData().get("doSplitOrder"))) {
                    EntryGrid grid = this.getView().getControl("entryentity");
                    // Selected rows are captured before refresh and reapplied after it, so the
                    // entries the user picked for cancelling stay selected for cancelOrder.
                    int[] selectedRows = grid.getEntryState().getSelectedRows();
                    this.getView().invokeOperation("refresh");
                    // Marks the page so cancelOrder does not run the split a second time during
                    // the same cancel.
                    this.getPageCache().put("hasBeenSplit", "true");
                    grid.getEntryState().selectRow(selectedRows);
                }
            } catch (Exception e) {
                log.info("拆单失败：getMessage:" + e.getMessage());
                log.info("拆单失败：getStackTrace:" + Arrays.toString(e.getStackTrace()));
            }
        }

    }


    private void checkSubmit(BeforeDoOperationEventArgs args) {
        // Second pass after the user chose to continue in the notify dialog: the flag is consumed
        // and the monitor checks are skipped once, so a later submit is checked again.
        if (null != getPageCache().get("continue")) {
            getPageCache().remove("continue");
            return;
        }
        DynamicObject dataEntity =
                this.getModel().getDataEntity(true);
        DynamicObjectCollection entryCols =
                dataEntity.getDynamicObjectCollection("entryentity");
        // The delivery org overrides the login org for goods pricing and visibility.
        long orgId = RequestContext.get().getOrgId();
        Object deporg = this.getModel().getValue("deporg");
        if (null != deporg) {
            orgId = ((DynamicObject) deporg).getLong("id");
        }
        List<MalMatGoodsInitParam> malMatGoodsInitParams = new ArrayList<>(16);
        for (DynamicObject row : entryCols) {
            // Rows without goods, such as material rows, are not checked against the monitor logs.
            if (null != row.get("goods")) {
                MalMatGoodsInitParam param = MalMatGoodsInitParam.buildGeneralParam(row.getLong("goods.id"), dataEntity.getString("platform"), BigDecimal.ONE, null, orgId);
                malMatGoodsInitParams.add(param);
            }
        }
        // Builds goods objects for all rows in one batch; the result map is keyed by goods id and
        // may hold null values, which the loop below skips.
        Map<Long, MalGoods> malGoodsMap = MalGoods.batchInstance(malMatGoodsInitParams, false, false);
        List<String> goodIds = new ArrayList<>(16);
        List<Long> goodsPoolIds = new ArrayList<>(16);
        for (Map.Entry<Long, MalGoods> goodsEntry : malGoodsMap.entrySet()) {
            MalGoods malGoods = goodsEntry.getValue();
            if (null != malGoods) {
                goodIds.add(malGoods.getProductId());
                // Only goods whose product source is the self platform value contribute a product
                // pool id to the log query.
                if (EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(malGoods.getProductSource())) {
                    goodsPoolIds.add(Long.valueOf(malGoods.getGoodsInfo().getProdPoolId()));
                }
            }
        }

        // With no goods on the order the monitor service is not called at all and submit proceeds.
        if (goodIds.size() > 0) {
            MalGoodsMonitorLogService malGoodsMonitorLogService = new MalGoodsMonitorLogService();
            Collection<GoodsMonitorLog> goodsMonitorLogs = malGoodsMonitorLogService.getGoodsMonitorLogs(goodIds, goodsPoolIds);
            if (null != goodsMonitorLogs && goodsMonitorLogs.size() > 0) {
                //判断警告日志表是否有该商品，如果有，那么提示不能下单
                String disableDeatialMsg = malGoodsMonitorLogService.getDisableDetailMsg(goodsMonitorLogs);
                // Disable-level logs block the submit outright, with no option to continue.
                if (!StringUtils.isEmpty(disableDeatialMsg)) {
                    String msg = ResManager
                            .loadKDString("部分商品超出了企业规定的监控阈值，禁止下单。可联系您所在企业的商城运营人员确认。",
                                    "MalOrderEditPlugin_23", "scm-mal-formplugin",
                                    new Object[0]);
                    this.getView().showMessage(msg, disableDeatialMsg, MessageTypes.Default);
                    args.setCancel(true);
                    return;
                }
                //判断通知日志表中的商品,提示确认后才能下单
                String notifyDeatialMsg = malGoodsMonitorLogService.getNotifyDetailMsg(goodsMonitorLogs);
                // Notify-level logs only warn; submit is cancelled now and a confirm is shown
                // whose callback id is notifymsg.
                if (!StringUtils.isEmpty(notifyDeatialMsg)) {
                    String msg = ResManager.loadKDString("部分商品超出了企业规定的监控阈值，请谨慎操作。可联系您所在企业的商城运营人员确认。", "MalOrderEditPlugin_24", "scm-mal-formplugin", new Object[0]);
                    Map<Integer, String> btnNameMaps = new HashMap<>(16);
                    // 继续下单
                    btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("继续下单", "MalOrderEditPlugin_25", "scm-mal-formplugin", new Object[0]));
                    // confirmCallBack handles the notifymsg answer: a Yes result sets the continue
                    // flag and invokes submit again.
                    this.getView().showConfirm(msg, notifyDeatialMsg, MessageBoxOptions.OKCancel, ConfirmTypes.Default, new ConfirmCallBackListener("notifymsg", this), btnNameMaps);
                    // Cancelled even when the user will continue, because the continuation happens
                    // through a fresh submit from the callback.
                    args.setCancel(true);
                }
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // The cancel flag is put into the page cache before invoking cancelorder, because
        // cancelOrder reads it on that re-entry to skip the confirm and let the operation run.
        if (StringUtils.equals("cancel", messageBoxClosedEvent.getCallBackId()) && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            getPageCache().put("cancel", "true");
            // Splits the order before the operation starts; if a split happened it also sets
            // hasBeenSplit, so cancelOrder does not repeat it.
            checkIsNeedSplitOrderBeforeCancel();
            this.getView().invokeOperation("cancelorder");
        }
        if (StringUtils.equals("notifymsg", messageBoxClosedEvent.getCallBackId()) && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            // The continue flag tells checkSubmit to skip the monitor checks on this re-invoked
            // submit.
            getPageCache().put("continue", "true");
            this.getView().invokeOperation("submit");
        }
    }

    private void cancelOrder(BeforeDoOperationEventArgs args) {

        // True when a pur_updateparamconfig row has paramkey ispartcancel with value N; that turns
        // off the per-entry cancel path except under the CQ config.
        boolean isallcancelFlag = QueryServiceHelper.exists("pur_updateparamconfig", new QFilter[]{new QFilter("paramkey", "=", "ispartcancel").and(new QFilter("paramvalue", "=", "N"))});
        DynamicObject order = this.getModel().getDataEntity(true);
        String platform = order.getString("platform");
        String msg = ResManager.loadKDString("订单取消后将无法恢复，确认要取消吗？", "MalOrderEditPlugin_16", "scm-mal-formplugin", new Object[0]);
        // Per-entry cancel applies when the CQ config exists, or when per-entry cancel is not
        // switched off and the platform is the self, ECPLATFORM_JD or ECPLATFORM_JDPRO value.
        // Otherwise only the whole-order message is set and no entryIds option is passed.
        if (ApiConfigUtil.hasCQScmConfig() || (!isallcancelFlag && (EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(platform)
                || EcPlatformEnum.ECPLATFORM_JD.getVal().equals(platform)
                || EcPlatformEnum.ECPLATFORM_JDPRO.getVal().equals(platform)))) {
            msg = ResManager.loadKDString("只有自建、京东、京东工业品才支持按分录取消，其他电商将整单取消，是否继续？", "MalOrderEditPlugin_17", "scm-mal-formplugin", new Object[0]);

            // 取更多操作的 OperateOption，并添加变量 entryIds 数据
            FormOperate source = (FormOperate) args.getSource();
            OperateOption option = source.getOption();

            EntryGrid grid = this.getView().getControl("entryentity");
            int[] selectrows = grid.getEntryState().getSelectedRows();

            List<String> entryIdList = new ArrayList<>(16);
            DynamicObjectCollection entryCol =
                    order.getDynamicObjectCollection("entryentity");
            // Selected rows contribute their entry id unless the id is empty or entrystatus is F.
            for (int index : selectrows) {
                DynamicObject row = entryCol.get(index);
                String entryId = row.getString("id");
                String entrystatus = row.getString("entrystatus");
                if (!StringUtils.isEmpty(entryId) && !"F".equals(entrystatus)) {
                    entryIdList.add(entryId);
                }
            }

            // With nothing selected, every row is taken under the same rule. Example: three rows
            // with statuses A, F, A and no selection give the ids of rows one and three.
            if (selectrows.length == 0) {
                for (DynamicObject row : entryCol) {
                    String entryId = row.getString("id");
                    String entrystatus = row.getString("entrystatus");
                    if (!StringUtils.isEmpty(entryId) && !"F".equals(entrystatus)) {
                        entryIdList.add(entryId);
                    }
                }
            }

            // Refuses only when rows were selected and every one of them was filtered out.
            if (selectrows.length > 0 && entryIdList.size() == 0) {
                this.getView().showTipNotification(ResManager
                        .loadKDString("订单分录为“已作废”状态时，不允许取消。", "MalOrderEditPlugin_15",
                                "scm-mal-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }

            // Header billstatus A or B replaces the message with a whole-order warning; the entry
            // ids are still passed on.
            String billsatus = order.getString("billstatus");
            if ("A".equals(billsatus)) {
                msg = ResManager.loadKDString("采购订单状态为“已保存”的商城订单只能整单取消，确定进行取消操作吗？", "MalOrderEditPlugin_26", "scm-mal-formplugin", new Object[0]);
            }

            if ("B".equals(billsatus)) {
                msg = ResManager.loadKDString("已提交的订单只能整单取消，是否继续？", "MalOrderEditPlugin_20", "scm-mal-formplugin", new Object[0]);
            }

            Set<String> submitOrderNos = new HashSet<>(16);
            Set<String> confirmOrderNos = new HashSet<>(16);
            // 未作废 且 订单状态为已确认，则只能整单
            for (DynamicObject row : entryCol) {
                if (!entryIdList.contains(row.getString("id"))) {
                    continue;
                }

                if (StringUtils.isEmpty(row.getString("erpbillnumber"))) {
                    continue;
                }

                String erplogstatus = row.getString("erplogstatus");
                String erpbillstatus = row.getString("erpbillstatus");
                if (("A".equals(erpbillstatus) || "B".equals(erpbillstatus))) {
                    submitOrderNos.add(row.getString("erpbillnumber"));
                    continue;
                }

                if ("H".equals(erplogstatus)) {
                    confirmOrderNos.add(row.getString("erpbillnumber"));
                    continue;
                }
            }

            // 不支持同时取消多张不同状态的采购订单
            if (confirmOrderNos.size() > 0
                    && submitOrderNos.size() > 0) {
                this.getView().showTipNotification(ResManager
                        .loadKDString("不支持同时取消多张不同状态的采购订单。", "MalOrderEditPlugin_21",
                                "scm-mal-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }

            // The first chosen row whose status matches decides the message, and erpbillstatus A
            // or B is tested before erplogstatus H within a row; later rows cannot change it after
            // the break.
            for (DynamicObject row : entryCol) {
                if (!entryIdList.contains(row.getString("id"))) {
                    continue;
                }

                String erplogstatus = row.getString("erplogstatus");
                String erpbillstatus = row.getString("erpbillstatus");
                // 采购订单为已提交 ，分录不能单独取消
                if (("A".equals(erpbillstatus) || "B".equals(erpbillstatus))) {
                    msg = ResManager.loadKDString("采购订单状态为“已提交”的分录对应的商城订单将被整单取消，确定进行取消操作吗？", "MalOrderEditPlugin_19", "scm-mal-formplugin", new Object[0]);
                    break;
                }

                if ("H".equals(erplogstatus)) {
                    msg = ResManager.loadKDString("只有自建、京东、京东工业品才支持按分录取消，其他电商将整单取消，是否继续？", "MalOrderEditPlugin_17", "scm-mal-formplugin", new Object[0]);
                    break;
                }
            }

            // 通过传递 OperateOption 的方式向插件传值 List<String> entryIds
            option.setVariableValue("entryIds", SerializationUtils.toJsonString(entryIdList));
            // 取消操作来源 商城分录列表
            option.setVariableValue("opSource", "mal_order");
            source.setOption(option);
        }

        // First pass: show the confirm and cancel this run; confirmCallBack answers Yes by setting
        // the cancel flag and invoking cancelorder again, and that second run goes past this
        // check.
        if (null == getPageCache().get("cancel")) {
            ConfirmCallBackListener confirmCallBack = new ConfirmCallBackListener("cancel", this);
            this.getView().showConfirm(msg,
                    MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBack);
            args.setCancel(true);
        }
        // Only the confirmed run gets here; the split runs unless an earlier split on this page
        // already set hasBeenSplit.
        if (!args.isCancel()) {
            if (!"true".equals(getPageCache().get("hasBeenSplit"))) {
                this.checkIsNeedSplitOrderBeforeCancel();
            }
        }

    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent args) {
        // 指定的是单据体，不是单据体实体
        IEntryOperate entryOperate = (IEntryOperate) this.getModel();
        // The clicked row index is read once and reused by every column branch below.
        int selectRowIndex = args.getRowIndex();
        // 建议先判断用户点击的是哪一列的超链接按钮，减少不必要的编码
        if (StringUtils.equals("erpbillnumber", args.getFieldName())) {
            String billNo = entryOperate.getEntryRowEntity("entryentity", selectRowIndex)
                    .getString("erpbillnumber");
            if (ApiConfigUtil.hasCQScmConfig() && StringUtils.isNotBlank(billNo)
                    && !MalNewOrderUtils.checkIsGoodsBizType(this.getModel().getDataEntity().getDynamicObject("businesstype"))) {
                showOrder(billNo, "pm_purorderbill");
            } else {
                showOrder(billNo, "pur_order");
            }
        }

        // This runs for every hyperlink column; a material row carries no goods. The goods and
        // its source are reused by the goods and compareresult branches.
        DynamicObject row = entryOperate.getEntryRowEntity("entryentity", selectRowIndex);
        DynamicObject goods = (DynamicObject) row.get("goods");
        String source = goods == null ? null : goods.getString("source");

        if (StringUtils.equals("goods", args.getFieldName())) {
            String goodsId = null;
            // Self-platform goods are addressed by their id, goods from other platforms by their
            // number; the detail page receives the matching source.
            if (EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(source)) {
                goodsId = goods.getString("id");
            } else {
                goodsId = goods.getString("number");
            }
            String caption = goods.getString("name");
            boolean defaultMalVersion = MalOrderUtil.getDefaultMalVersion();
            // The new mall version always opens a new window; the old one derives the show type
            // from this form's own show parameter.
            if (defaultMalVersion) {
                MainPageUtils.showNewDetailPage(this.getView(), goodsId, source, caption, ShowType.NewWindow);
            } else {
                MainPageUtils.showDetailPage(this.getView(), goodsId, source, caption, MainPageUtils.getShowType(this.getView().getFormShowParameter()));
            }
        }

        // Blank protocol numbers are ignored; otherwise the pmm_protocol bill with that billno is
        // opened.
        if (StringUtils.equals("protocolno", args.getFieldName())) {
            String billNo = entryOperate.getEntryRowEntity("entryentity", selectRowIndex)
                    .getString("protocolno");
            if (StringUtils.isNotBlank(billNo)) {
                showProtocol(billNo, "pmm_protocol");
            }
        }

        if (StringUtils.equals("compareresult", args.getFieldName())) {
            // Price monitoring runs for the delivery org when one is set, else the login org.
            Long orgId = RequestContext.get().getOrgId();
            if (null != this.getModel().getValue("deporg")) {
                orgId = ((DynamicObject) this.getModel().getValue("deporg")).getLong("id");
            }
            Long goodsId = goods.getLong("id");

            Object pricemonitortab = this.getModel().getValue("pricemonitortab");
            List<String> invisibletabs = new ArrayList<>(16);

            // 如果字段处于未保存状态，则无法获取默认值，这里通过实体获取
            EntityMetadata entityMetadata = (EntityMetadata) MetadataDao.readRuntimeMeta(MetadataDao.getIdByNumber("mal_order", MetaCategory.Entity), MetaCategory.Entity);
            List<Entity<?, ?>> entitys = entityMetadata.getEntitys();
            for (Entity<?, ?> entity : entitys) {
                if ("mal_order".equals(entity.getKey())) {
                    List<EntityItem<?>> items = entity.getItems();
                    for (EntityItem<?> item : items) {
                        if (item instanceof MulComboField && "pricemonitortab".equals(item.getKey())) {
                            MulComboField comboField = (MulComboField) item;
                            pricemonitortab = comboField.getDefValue();
                        }
                    }
                }
            }

            // Splits the comma list of tab keys and drops empty pieces. Example: "x,,y" gives the
            // keys x and y, which are sent to the detail form as tabs to hide.
            if (null != pricemonitortab && !StringUtils.isEmpty(String.valueOf(pricemonitortab))) {
                String[] tabs = String.valueOf(pricemonitortab).split(",");
                for (String tab : tabs) {
                    if (!StringUtils.isEmpty(tab)) {
                        invisibletabs.add(tab);
                    }
                }
            }

            MalPriceMonitorService service = new MalPriceMonitorService();
            List<MalMatGoodsInitParam> malMatGoodsInitParams = new ArrayList<>();
            // A single-goods request carrying the row's compareid; the batch result is looked up
            // by goodsId.
            MalMatGoodsInitParam param = MalMatGoodsInitParam.buildGeneralParam(goodsId, source, BigDecimal.ONE, null, orgId);
            param.setCompareId(row.getLong("compareid"));
            malMatGoodsInitParams.add(param);
            Map<Long, MalGoods> malGoodsMap = MalGoods.batchInstance(malMatGoodsInitParams, true, false);
            // When the service finds nothing to show, a tip replaces the form and no dialog opens.
            if (!service.checkIsShowPriceMonitorForm(malGoodsMap.get(goodsId), invisibletabs)) {
                this.getView().showTipNotification(ResManager.loadKDString("价格监控相关数据为空。", "MalOrderEditPlugin_22", "scm-mal-formplugin", new Object[0]));
                return;
            }
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("mal_pricemonitordetail");

            // 页面打开方式
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            Map<String, Object> detailParamMap = new HashMap<>();
            detailParamMap.put("goodsId", goodsId);
            detailParamMap.put("source", source);
            detailParamMap.put("org", orgId);

            // Filled with the receipt's administrative division id only when the order has a
            // receipt; otherwise it stays empty.
            String admindivisionId = "";
            DynamicObject receiptDyn = (DynamicObject) this.getModel().getValue("receipt");
            if (receiptDyn != null) {
                MalReceiptService malReceiptService = MalBusinessFactory.serviceOf(MalReceiptService.class);
                MalReceipt malReceipt = malReceiptService.getReceiptById(receiptDyn.getLong("id"));
                admindivisionId = malReceipt.getAdmindivisionId();
            }
            detailParamMap.put("addressId", admindivisionId);

            detailParamMap.put("compareid", row.getLong("compareid"));
            // The entity name of this bill tells the detail form which form opened it.
            detailParamMap.put("sourceForm", this.getModel().getDataEntity().getDataEntityType().getName());
            detailParamMap.put("invisibletabs", SerializationUtils.toJsonString(invisibletabs));
            // Forwards purchase_org from this form's own custom params, which may be absent.
            detailParamMap.put("purchase_org", this.getView().getFormShowParameter().getCustomParams().get("purchase_org"));
            showParameter.setCustomParams(detailParamMap);
            this.getView().showForm(showParameter);
        }
    }

    private void packageData(PackageDataEvent event) {
        // Rows whose compareresult is A lose the hyperlink on that cell, so hyperLinkClick never
        // gets a compareresult click from them; all other values stay clickable.
        String compareresult = event.getRowData().getString("compareresult");
        if ("A".equals(compareresult)) {
            event.getNoLinkKey().add("compareresult");
        }
    }

    private void showProtocol(String billNo, String entityKey) {
        // Looks up only the id by bill number; when no row matches, a tip is shown and nothing
        // opens.
        DynamicObject protocol =
                QueryServiceHelper.queryOne(entityKey, "id",
                        new QFilter[]{new QFilter("billno", "=", billNo)});
        if (protocol == null) {
            this.getView().showTipNotification(ResManager
                    .loadKDString("未找到对应的协议签订。", "MalOrderEditPlugin_10",
                            "scm-mal-formplugin", new Object[0]));
            return;
        }

        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setFormId(entityKey);
        showParameter.setPkId(protocol.getLong("id"));
        // Opens the protocol in a new main tab as a normal bill page.
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(showParameter);
    }

    private void showOrder(String billNo, String entityKey) {
        // Same lookup as showProtocol; entityKey is pur_order or pm_purorderbill, as chosen in
        // hyperLinkClick.
        DynamicObject purOrder =
                QueryServiceHelper.queryOne(entityKey, "id",
                        new QFilter[]{new QFilter("billno", "=", billNo)});
        if (purOrder == null) {
            this.getView().showTipNotification(ResManager
                    .loadKDString("未找到对应的采购订单。", "MalOrderEditPlugin_0",
                            "scm-mal-formplugin", new Object[0]));
            return;
        }

        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setFormId(entityKey);
        showParameter.setPkId(purOrder.getLong("id"));
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(showParameter);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        IDataModel model = this.getModel();
        String fieldKey = e.getProperty().getName();
        ChangeData[] changedData = e.getChangeSet();
        // Only the first change of the set is used, and its row index serves both the qty and
        // goods branches.
        int rowIndex = changedData[0].getRowIndex();

        if (StringUtils.equals("qty", fieldKey)) {
            DynamicObject rowEntity = model.getEntryRowEntity("entryentity", rowIndex);
            BigDecimal oldVal = CommonUtil.getBigDecimalPro(changedData[0].getOldValue());
            BigDecimal newVal = CommonUtil.getBigDecimalPro(changedData[0].getNewValue());
            // 修改后的采购数量不为0和负数
            if (oldVal.compareTo(newVal) == 0) {
                return;
            }
            // Zero or negative quantities are refused by writing the old value back onto the row
            // object.
            if (newVal.compareTo(BigDecimal.ZERO) == 0 || newVal.compareTo(BigDecimal.ZERO) < 0) {
                rowEntity.set("qty", oldVal);
                return;
            }

            // The cache holds the value of this row restored after a refused change. Example: 5 changed to 7
            // on a row with fees caches 5 for the row and puts 5 back. A later change of the row whose new
            // value is 5 returns here without another fee check.
            String qtyStr = this.getPageCache().get("qty" + rowIndex);
            if (null != qtyStr) {
                BigDecimal cacheQty = CommonUtil.getBigDecimalPro(qtyStr);
                // 修改后的采购数量与修改后存在缓存的采购数量相同
                if (newVal.compareTo(cacheQty) == 0) {
                    return;
                }
            }

            // Fees come from the product's surcharge or a nonzero header freight; a row with fees
            // keeps its old quantity and shows an error.
            boolean isExistFee = getIsExistFee(rowEntity);
            if (isExistFee) {
                // Caches the refused value as text under a key per row index, for the early return
                // above.
                this.getPageCache().put("qty" + rowIndex, String.valueOf(changedData[0].getOldValue()));
                rowEntity.set("qty", oldVal);
                String msg = ResManager.loadKDString("该商品附加费运费已分摊，你不支持重新修改数量，请重新下单。", "MalOrderEditPlugin_13", "scm-mal-formplugin", new Object[0]);
                this.getView().showErrorNotification(msg);
                return;
            } else {
                // A successful change clears the row's cached value, then reprices the row before
                // CalBill so amounts use the new tax price.
                this.getPageCache().remove("qty" + rowIndex);
                setLadPrice(rowEntity, rowIndex);
                CalBill();
            }
        }


        if (StringUtils.equals("goods", fieldKey)) {
            DynamicObject oldValue = (DynamicObject) changedData[0].getOldValue();
            DynamicObject newValue = (DynamicObject) changedData[0].getNewValue();
            DynamicObject rowEntity = model.getEntryRowEntity("entryentity", rowIndex);
            // Clearing the goods leaves the copied row fields as they are.
            if (null == newValue) {
                return;
            }
            // Re-selecting the same goods by id copies nothing and does not recalculate.
            if (oldValue != null && StringUtils.equals(oldValue.getString("id"), newValue.getString("id"))) {
                return;
            }

            // Copies description, image, supplier, unit, prices and tax rate from the goods
            // record, then recalculates the whole bill.
            rowEntity.set("goodsdesc", newValue.get("description"));
            rowEntity.set("goodsimg", newValue.get("thumbnail"));
            rowEntity.set("supplier", newValue.get("supplier"));
            rowEntity.set("unit", newValue.get("unit"));
            rowEntity.set("taxprice", newValue.get("shopprice"));
            rowEntity.set("price", newValue.get("price"));
            rowEntity.set("taxrate", newValue.get("taxrate"));
            CalBill();
        }
    }

    private void setLadPrice(DynamicObject rowEntity, int rowIndex) {
        DynamicObject goods = rowEntity.getDynamicObject("goods");
        DynamicObject deporg = (DynamicObject) this.getModel().getValue("deporg");
        Object platform = this.getModel().getValue("platform");
        // Only goods on a self-built order get a quantity-dependent price, for the delivery org or,
        // when deporg is empty, the login org.
        if (null != goods && EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(platform)) {

            BigDecimal taxprice = rowEntity.getBigDecimal("taxprice");
            // Builds the goods with the row's quantity so the price returned can depend on
            // quantity, for self-platform goods only.
            MalGoods malGoods = MalGoods.of(
                    MalMatGoodsInitParam.buildGeneralParam(goods.getLong("id"), EcPlatformEnum.ECPLATFORM_SELF.getVal(), rowEntity.getBigDecimal("qty"), null, null == deporg ? RequestContext.get().getOrgId() : deporg.getLong("id")), false, false);
            if (null == malGoods) {
                return;
            }
            // Sets the price only when it differs. Example: the row holds 10.00 and the goods at
            // quantity 20 return 9.50, so taxprice becomes 9.50 through the model, which also
            // raises a taxprice change event.
            if (taxprice.compareTo(malGoods.getTaxPrice()) == 0) {
                return;
            }

            this.getModel().setValue("taxprice", malGoods.getTaxPrice(), rowIndex);
        }
    }

    private boolean getIsExistFee(DynamicObject rowEntity) {
        DynamicObject goods = rowEntity.getDynamicObject("goods");
        // Header freight counts for every row: any nonzero freight makes each self-platform goods
        // row count as having fees.
        BigDecimal freight = CommonUtil.getBigDecimalPro(this.getModel().getValue("freight"));
        Object platform = this.getModel().getValue("platform");
        if (null != goods && EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(platform)) {
            long goodsId = goods.getLong("id");
            QFilter qFilter = new QFilter("id", "=", goodsId);
            // Queries pmm_prodmanage by the goods id and reads surchargeid only from the first row
            // returned.
            DynamicObjectCollection prods = QueryServiceHelper.query("pmm_prodmanage", "surchargeid", qFilter.toArray());

            boolean existFee = false;
            if (prods.size() > 0) {
                DynamicObject prod = prods.get(0);
                if (!prod.getString("surchargeid").isEmpty()) {
                    existFee = true;
                }
            }
            // Example: surchargeid empty and freight 0 gives false; freight 5 gives true whatever
            // the surcharge.
            if (freight.compareTo(BigDecimal.ZERO) != 0) {
                existFee = true;
            }
            return existFee;
        } else {
            // Goods from other platforms, and rows without goods, never block a quantity change
            // here.
            return false;
        }
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        String status = (String) this.getModel().getValue("billstatus");
        // A cancelled bill is switched to view status through its show parameter, and the cancel
        // and print toolbar items are hidden.
        if (StringUtils.equals(status, BillStatusEnum.CANCELED.getVal())) {
            FormShowParameter param = ((BillView) e.getSource()).getFormShowParameter();
            param.setStatus(OperationStatus.VIEW);

            this.getView().setVisible(Boolean.FALSE, new String[]{"tblcancel"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"bar_print"});
        }
    }

    public void CalBill() {
        // 获取数据包
        DynamicObject bill = this.getModel().getDataEntity(true);
        // Recalculates every entry from its quantity on the full data entity, then refreshes the
        // whole view so the new amounts show.
        Cal4DynamicObj.calByQty(bill, "entryentity");
        this.getView().updateView();
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        BillModel model = (BillModel) getModel();
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // A failed cancelorder drops the cancel flag so the next click shows the confirm again;
        // every failure returns before the switch below.
        if (null == operationResult || !operationResult.isSuccess()) {
            if (operateKey.equals("cancelorder")) {
                getPageCache().remove("cancel");
            }
            return;
        }
        // A successful audit reloads the bill from storage by its primary key and refreshes the
        // entry grid before the switch handles audit.
        if ("audit".equals(operateKey)) {
            model.load(model.getPKValue());
            this.getView().updateView("entryentity");
        }

        switch (operateKey) {
            case "aftersale": {
                // 申请售后
                Map<String, Object> paramMap = new HashMap<>();
                EntryGrid grid = this.getView().getControl("entryentity");
                int[] selectrows = grid.getEntryState().getSelectedRows();

                // After-sale needs at least one selected entry; their primary keys are sent to the
                // after-sale check.
                if (null == selectrows || selectrows.length < 1) {
                    this.getView().showTipNotification(ResManager
                            .loadKDString("请至少选择一条分录申请售后。", "MalOrderEditPlugin_1",
                                    "scm-mal-formplugin", new Object[0]));
                    return;
                }

                List<String> entryIDs = new ArrayList<>(selectrows.length);
                for (int index : selectrows) {
                    DynamicObject entryprod = model.getEntryRowEntity("entryentity", index);
                    entryIDs.add(entryprod.getPkValue().toString());
                }

                AfterSaleValidateInfo afterSaleValidateInfo = MalOrderEntityUtil.afterSaleCheck(entryIDs);
                Map<String, List<String>> afterSaleCheckMap = afterSaleValidateInfo.getMalOrderIdEntryIdsMap();
                // Only the first error is shown, and nothing is locked when any error exists.
                if (!afterSaleValidateInfo.getErrorInfos().isEmpty()) {
                    this.getView().showTipNotification(afterSaleValidateInfo.getErrorInfos().get(0));
                    return;
                }

                // Locks this order for after-sale; an order another user holds is refused. The lock
                // id is kept in the page cache so closedCallBack and pageRelease can release it.
                if (!MutexHelper.require("mal_order", this.getModel().getDataEntity().getPkValue(), AFTERSALE, new StringBuilder("lock"))) {
                    this.getView().showTipNotification(ResManager.loadKDString("该订单正在被其他用户申请售后，请稍后再试。", "MalOrderEditPlugin_27", "scm-mal-formplugin", new Object[0]));
                    return;
                }
                this.getPageCache().put("lockId", this.getModel().getDataEntity().getPkValue().toString());

                // Takes the first entry of the check result map: its key becomes malOrderId and
                // its entry ids are joined with commas into malOrderEntry.
                Map.Entry<String, List<String>> afterSaleCheckEntry = afterSaleCheckMap.entrySet().iterator().next();
                String malOrderEntryIds = String.join(",", afterSaleCheckEntry.getValue());
                paramMap.put("malOrderId", afterSaleCheckEntry.getKey());
                paramMap.put("malOrderEntry", malOrderEntryIds);

                // Opens the after-sale form modally; its close reaches closedCallBack with the
                // AFTERSALE action id, which releases the lock.
                this.getView().showForm(BillFormUtil.assembleShowDynamicFormParam("mal_aftersale", paramMap,
                        new CloseCallBack(this, AFTERSALE), ShowType.Modal));
                break;
            }
            case "audit": {
                // 以模态方式打开时，审核后跳转到订单页面
                if (ShowType.Modal == this.getView().getFormShowParameter().getOpenStyle().getShowType()) {
                    MainPageUtils.jumpToOrder(this.getView(), ShowType.NewWindow);
                }
                break;
            }
            case "wechat": {
                // 选中分录，获取供应商代表的开放人员id。
                EntryGrid grids = this.getView().getControl("entryentity");
                int[] rowCollection = grids.getSelectRows();
                if (rowCollection.length == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "MalOrderEditPlugin_2", "scm-mal-formplugin", new Object[0]));
                    return;
                }
                DynamicObject dynamicObject = new DynamicObject();
                Long id = 0L;
                int index = 0;
                // The first selected row sets the supplier id and every later row must match it.
                // Example: suppliers 7, 7, 8 stop at the third row with a message.
                for (int row : rowCollection) {
                    dynamicObject = this.getView().getModel().getEntryRowEntity("entryentity", row);
                    if (index == 0) {
                        id = dynamicObject.getLong("supplier.id");
                    }
                    if (!id.equals(dynamicObject.getLong("supplier.id"))) {
                        this.getView().showMessage(ResManager.loadKDString("你选择的订单所属商家不同，请重新选择。", "MalOrderEditPlugin_3", "scm-mal-formplugin", new Object[0]));
                        return;
                    }
                    index++;
                }

                // After the loop, the row object is the last selected row, which carries the
                // shared supplier.
                DynamicObject supplier = (DynamicObject) dynamicObject.get("supplier");

                Map<String, Object> resultMap = SupplierChatEngineUtil.createSupplierChat(supplier);
                // The chat util reports success as the strings true or false under succed; a false
                // result shows its message.
                if ("false".equals(resultMap.get("succed"))) {//返回信息为fasle 弹出提示单据 并返回。
                    this.getView().showMessage(resultMap.get("message").toString());
                }
                if ("true".equals(resultMap.get("succed"))) {//返回信息为true 打开会话窗口。
                    YzjContextMenuClickPlugin yzj = new YzjContextMenuClickPlugin();
                    // The chat plugin is given this view before its interface is called, and the
                    // returned data is passed as the open id.
                    yzj.setView(this.getView());//必须要有setview，否则这个类调用不了这个类的方法
                    Map<String, Object> mData = new HashMap<>();
                    mData.put("openId", resultMap.get("data"));
                    mData.put("userName", "");
                    mData.put("chattype", "chat_pc");
                    yzj.yzjInterface("createAndChat", mData);
                }
                break;
            }
            case "cancelorder": {

                Map<String, String> customData = operationResult.getCustomData();
                // When the cancel reports per-order results and fewer succeeded than were
                // attempted, the standard message is suppressed and the detailed error is shown.
                // Example: three results with two successes show the detail.
                if (customData.get("malCancelEcOrdersAllResult") != null) {
                    MalCancelEcOrdersAllResult malCancelEcOrdersAllResult = SerializationUtils.
                            fromJsonString(customData.get("malCancelEcOrdersAllResult"), MalCancelEcOrdersAllResult.class);
                    if (malCancelEcOrdersAllResult.getMalEcOrderCancelResults().size() != malCancelEcOrdersAllResult.getSuccessNum()) {
                        operationResult.setShowMessage(false);
                        this.getView().showMessage(malCancelEcOrdersAllResult.getCancelResultMessageTitle(), malCancelEcOrdersAllResult.getErrorMessage(), MessageTypes.Default);
                    }
                }

                // Clears the flag set in confirmCallBack and reloads the bill, so the next cancel
                // starts from the confirm again.
                if (null != this.getPageCache().get("cancel")) {
                    this.getPageCache().remove("cancel");
                    this.getView().invokeOperation("refresh");
                }
                break;
            }
            default:
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Returns when the action id is blank, so the switch never gets an empty key.
        if (!StringUtils.isNotBlank(closedCallBackEvent.getActionId())) {
            return;
        }

        switch (closedCallBackEvent.getActionId()) {
            case AFTERSALE: {
                // Released with the id cached when the lock was taken, whether or not the
                // after-sale form returns data.
                MutexHelper.release("mal_order", AFTERSALE, this.getPageCache().get("lockId"));
                Object returnData = closedCallBackEvent.getReturnData();
                if (returnData == null) {
                    return;
                }
                // Any return value that is not a map is read as an empty map; billid is then read
                // from it and the return request opens in edit status.
                Map<String, Object> map = returnData instanceof Map ? (Map) returnData : new HashMap<>();
                Long billId = (Long) map.get(BILLID);
                this.getView().showForm(BillFormUtil.assembleShowBillFormParam("mal_returnreq", ShowType.MainNewTabPage, OperationStatus.EDIT, billId, null, null));
                break;
            }
            default:
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // 根据系统参数来隐藏平台下单
        this.getView().setVisible(!MalSysParamUtil.enableOrderRequest(),new String[]{"bar_save","barsubmit","bar_check"});

        List<String> rowIds = new ArrayList<>(10);
        Map<String, Map<String, BigDecimal>> entryIDmatFieldMapping = new HashMap<>(16);
        DynamicObjectCollection entryentity = this.getModel().getDataEntity().getDynamicObjectCollection("entryentity");
        for (DynamicObject row : entryentity) {
            rowIds.add(row.getString("id"));
        }

        // One query row per pur_order material entry whose srcentryid is one of this order's entry
        // ids; the nine received, returned, payable and invoiced figures are read from each.
        String selector =
                "materialentry.srcentryid,materialentry.sumreceiptqty,materialentry.sumrecretqty,materialentry.suminstockretqty," +
                        "materialentry.sumrefundqty,materialentry.payableqty,materialentry.payableamt,materialentry.invoiceqty,materialentry.invoiceamt,materialentry.suminstockqty";
        QFilter qFilter = new QFilter("materialentry.srcentryid", "in", rowIds);
        DynamicObjectCollection purorders = QueryServiceHelper.query("pur_order", selector, qFilter.toArray());
        for (DynamicObject purorder : purorders) {
            BigDecimal sumreceiptqty = (BigDecimal) purorder.get("materialentry.sumreceiptqty");
            BigDecimal sumrecretqty = (BigDecimal) purorder.get("materialentry.sumrecretqty");
            BigDecimal suminstockretqty = (BigDecimal) purorder.get("materialentry.suminstockretqty");
            BigDecimal sumrefundqty = (BigDecimal) purorder.get("materialentry.sumrefundqty");
            BigDecimal payableqty = (BigDecimal) purorder.get("materialentry.payableqty");
            BigDecimal payableamt = (BigDecimal) purorder.get("materialentry.payableamt");
            BigDecimal invoiceqty = (BigDecimal) purorder.get("materialentry.invoiceqty");
            BigDecimal invoiceamt = (BigDecimal) purorder.get("materialentry.invoiceamt");
            BigDecimal suminstockqty = (BigDecimal) purorder.get("materialentry.suminstockqty");

            // Entries with all nine figures at zero are skipped, so matching order rows keep
            // whatever values they already had.
            if (sumreceiptqty.compareTo(BigDecimal.ZERO) == 0 && sumrecretqty.compareTo(BigDecimal.ZERO) == 0 && suminstockretqty.compareTo(BigDecimal.ZERO) == 0
                    && sumrefundqty.compareTo(BigDecimal.ZERO) == 0 && payableqty.compareTo(BigDecimal.ZERO) == 0 && payableamt.compareTo(BigDecimal.ZERO) == 0
                    && invoiceqty.compareTo(BigDecimal.ZERO) == 0 && invoiceamt.compareTo(BigDecimal.ZERO) == 0 && suminstockqty.compareTo(BigDecimal.ZERO) == 0) {
                continue;
            }

            Map<String, BigDecimal> fieldMap = new HashMap<>();
            fieldMap.put("sumreceiptqty", sumreceiptqty);
            fieldMap.put("sumrecretqty", sumrecretqty);
            fieldMap.put("suminstockretqty", suminstockretqty);
            fieldMap.put("sumrefundqty", sumrefundqty);
            fieldMap.put("payableqty", payableqty);
            fieldMap.put("payableamt", payableamt);
            fieldMap.put("invoiceqty", invoiceqty);
            fieldMap.put("invoiceamt", invoiceamt);
            fieldMap.put("suminstockqty", suminstockqty);

            // Keyed by source entry id; a later purchase-order entry for the same source replaces
            // an earlier one.
            entryIDmatFieldMapping.put(purorder.getString("materialentry.srcentryid"), fieldMap);
        }

        log.info(entryIDmatFieldMapping.toString());

        // Writes by row index through the model; invoiceamt goes into suminvamt and suminstockqty
        // into suminstockqtynew, the other names match.
        for (int i = 0; i < entryentity.size(); i++) {
            String entryId = entryentity.get(i).getString("id");
            Map<String, BigDecimal> fieldMap = entryIDmatFieldMapping.get(entryId);
            if (fieldMap != null) {
                IDataModel model = this.getModel();
                model.setValue("sumreceiptqty", fieldMap.get("sumreceiptqty"), i);
                model.setValue("sumrecretqty", fieldMap.get("sumrecretqty"), i);
                model.setValue("suminstockretqty", fieldMap.get("suminstockretqty"), i);
                model.setValue("sumrefundqty", fieldMap.get("sumrefundqty"), i);
                model.setValue("payableqty", fieldMap.get("payableqty"), i);
                model.setValue("payableamt", fieldMap.get("payableamt"), i);
                model.setValue("invoiceqty", fieldMap.get("invoiceqty"), i);
                model.setValue("suminvamt", fieldMap.get("invoiceamt"), i);
                model.setValue("suminstockqtynew", fieldMap.get("suminstockqty"), i);
            }
        }

        // The two field groups are mutually exclusive: the jd-prefixed fields show in the old
        // version, the general ones in the new version.
        this.getView().setVisible(MalOrderUtil.getDefaultMalVersion() ? Boolean.FALSE : Boolean.TRUE, new String[]{"jdorderid", "jdorderstatus", "paytype", "jdorder",
                "jdchildorderid", "jdchildorderstatus", "jdstate", "jdinvoicestate", "jdinvoiceresult",
                "paycodeid"});

        this.getView().setVisible(MalOrderUtil.getDefaultMalVersion() ? Boolean.TRUE : Boolean.FALSE, new String[]{"ecorderid", "orderstatus", "malpaytype", "order",
                "childorderid", "childorderstatus", "state", "invoicestate", "invoiceresult",
                "paycode","note"});


        // In the new version malinvtype is read-only and hidden for the self platform; in the old
        // version it is editable and its visibility is left as is.
        if (MalOrderUtil.getDefaultMalVersion()) {
            this.getView().setEnable(Boolean.FALSE, new String[]{"malinvtype"});
            Object platform = this.getModel().getValue("platform");
            if (EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(platform)) {
                this.getView().setVisible(Boolean.FALSE, new String[]{"malinvtype"});
            } else {
                this.getView().setVisible(Boolean.TRUE, new String[]{"malinvtype"});
            }
        } else {
            this.getView().setEnable(Boolean.TRUE, new String[]{"malinvtype"});
        }

        if (MalOrderUtil.getDefaultMalVersion()) {
            //贵金属业务类型必录判断物料字段的必录
            DynamicObject malOrder = this.getModel().getDataEntity();
            // The new version makes material mandatory unless the business type is the goods type.
            if (!MalNewOrderUtils.checkIsGoodsBizType(malOrder.getDynamicObject("businesstype"))) {
                BasedataEdit matEdit = getControl("material");
                matEdit.setMustInput(true);
            }
            DynamicObjectCollection entity = (DynamicObjectCollection) malOrder.get("entryentity");
            // 获取采购平台
            String source = malOrder.getString("platform");
            if (!StringUtils.isEmpty(source) && !source.equalsIgnoreCase(EcPlatformEnum.ECPLATFORM_SELF.getVal())) {

                // 如果为京东或者是京东工业品，则特殊处理
                if (!source.equalsIgnoreCase(EcPlatformEnum.ECPLATFORM_JD.getVal()) && !source.equalsIgnoreCase(EcPlatformEnum.ECPLATFORM_JDPRO.getVal())
                        && !EcPlatformEnum.ECPLATFORM_XY.getVal().equalsIgnoreCase(source)
                ) {
                    this.getView().setVisible(Boolean.FALSE, new String[]{"state"});
                }

                // Each entry's order_id is used as a key to the platform order records queried
                // below.
                List<Long> pkIds = new ArrayList<>(entity.size());
                for (DynamicObject dynamicObject : entity) {
                    pkIds.add(dynamicObject.getLong("order_id"));
                }
                // Every platform query uses the aliases sku, status, invoicestate and
                // invoiceresult, and adds state for JD, JDPRO and XY, so the reading loop below
                // needs no per-platform branches.
                String selectFields = "entryentity.goods.number sku,"
                        + "suborderstate status,"
                        + "invoicestate,"
                        + "invoiceresult";

                if (EcPlatformEnum.ECPLATFORM_JD.getVal().equalsIgnoreCase(source) || EcPlatformEnum.ECPLATFORM_JDPRO.getVal().equalsIgnoreCase(source)) {
                    selectFields = "entryentity.goods.number sku,"
                            + "jdchildorderstatus status,"
                            + "invoicestate,"
                            + "jdstate state,"
                            + "invoiceresult";
                }

                if (EcPlatformEnum.ECPLATFORM_XY.getVal().equalsIgnoreCase(source)) {
                    selectFields = "entryentity.goods.number sku,"
                            + "orderstate status,"
                            + "invoicestate,"
                            + "state,"
                            + "invoiceresult";
                }


                if (EcPlatformEnum.ECPLATFORM_CG.getVal().equalsIgnoreCase(source)) {
                    selectFields = "entryentity.goods.number sku,"
                            + "state status,"
                            + "invoicestate,"
                            + "invoiceresult";
                }

                if (EcPlatformEnum.ECPLATFORM_DL.getVal().equalsIgnoreCase(source)) {
                    selectFields = "entryentity.goods.number sku,"
                            + "state status,"
                            + "invoicestate,"
                            + "invoiceresult";
                }


                if (EcPlatformEnum.ECPLATFORM_XFS.getVal().equalsIgnoreCase(source)) {
                    selectFields = "entryentity.goods.number sku,"
                            + "state status,"
                            + "invoicestate,"
                            + "invoiceresult";
                }

                if (EcPlatformEnum.ECPLATFORM_ZKH.getVal().equalsIgnoreCase(source)) {
                    selectFields = "entryentity.goods.number sku,"
                            + "state status,"
                            + "invoicestate,"
                            + "invoiceresult";
                }


                QFilter[] qFilters = {new QFilter("id", "in", pkIds)};
                // The platform order entity is chosen from the source, with one row per platform
                // order entry.
                DynamicObjectCollection orderCol = QueryServiceHelper.query(MalNewOrderUtils.getPlatformId(source), selectFields, qFilters);
                Map<String, Map<String, String>> map = new HashMap<>(entity.size());
                for (DynamicObject order : orderCol) {
                    // Rows are grouped by goods number; when two rows share a sku, the later row's
                    // values replace the earlier ones.
                    Map<String, String> detail = map.get(order.getString("sku"));
                    if (MapUtils.isEmpty(detail)) {
                        detail = new HashMap<>(2);
                    }
                    detail.put("status", order.getString("status"));
                    detail.put("invoicestate", order.getString("invoicestate"));
                    detail.put("invoiceresult", order.getString("invoiceresult"));

                    if (EcPlatformEnum.ECPLATFORM_JD.getVal().equalsIgnoreCase(source) || EcPlatformEnum.ECPLATFORM_JDPRO.getVal().equalsIgnoreCase(source)
                            || EcPlatformEnum.ECPLATFORM_XY.getVal().equalsIgnoreCase(source)) {
                        detail.put("state", order.getString("state"));
                    }

                    map.put(order.getString("sku"), detail);
                }
                // Order rows are matched to platform data by goods number, and only non-empty
                // values are written.
                for (DynamicObject dynamicObject : entity) {
                    String sku = dynamicObject.getString("goods.number");
                    if (null != map.get(sku) && !StringUtils.isEmpty(map.get(sku).get("status"))) {
                        // Status codes become display names through EmalStatusUtil, using the type
                        // argument 1 for status and 3 for invoice state.
                        dynamicObject.set("childorderstatus", EmalStatusUtil.getEmalStatusName(map.get(sku).get("status"), "1", source));
                    }
                    if (null != map.get(sku) && !StringUtils.isEmpty(map.get(sku).get("invoicestate"))) {
                        String invoiceStateName = EmalStatusUtil.getCqNameByCqNumber(map.get(sku).get("invoicestate"), "3", source);
                        dynamicObject.set("invoicestate", invoiceStateName);
                        dynamicObject.set("invoiceresult", map.get(sku).get("invoiceresult"));
                    }
                    if (null != map.get(sku) && !StringUtils.isEmpty(map.get(sku).get("state"))) {
                        // State codes 0, 1 and 2 become localised names; any other code leaves the
                        // field untouched.
                        switch (map.get(sku).get("state")) {
                            case "0":
                                dynamicObject.set("state", ResManager.loadKDString("新建", "MalOrderEditPlugin_4", "scm-mal-formplugin", new Object[0]));
                                break;
                            case "1":
                                dynamicObject.set("state", ResManager.loadKDString("妥投", "MalOrderEditPlugin_5", "scm-mal-formplugin", new Object[0]));
                                break;
                            case "2":
                                dynamicObject.set("state", ResManager.loadKDString("拒收", "MalOrderEditPlugin_6", "scm-mal-formplugin", new Object[0]));
                                break;
                            default:
                        }
                    }
                }
            }


            // The direct sets on the row objects above only reach the client after the entry grid
            // is refreshed.
            this.getView().updateView("entryentity");
        }
        // Resets the dirty flag raised by the setValue calls and row updates above, so binding
        // alone does not mark the bill as changed, in either version.
        this.getModel().setDataChanged(false);

        // The compare result and remark columns are shown only in the new version.
        boolean defaultMalVersion = MalOrderParamUtil.getDefaultMalVersion();
        if (defaultMalVersion) {
            this.getView().setVisible(Boolean.TRUE, new String[]{"compareresult", "compareremark"});
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{"compareresult", "compareremark"});
        }
    }

    public void beforeItemClick(BeforeItemClickEvent evt) {
        String key = evt.getItemKey();
        if (StringUtils.equals(key, "tbllogistics")) {
            // Logistics opens with this bill's number and platform.
            showLogistics((String) this.getModel().getValue("billno"), (String) this.getModel().getValue("platform"));
        }
        if (StringUtils.equals(key, "bar_trackup")) { // 查看上游已根据相应的单据关联生成了的单据
            //先查询上游是否有单据，如果有则打开单据界面
            DynamicObject dataEntity = this.getModel().getDataEntity();
            Long[] idList = new Long[1];
            idList[0] = dataEntity.getLong("id");

            OperateOption operateOption = OperateOption.create();
            // Asks BOTP only for directly linked source rows of this order.
            operateOption.setVariableValue("botp_track_only_dirt_link", "true");
            List<BFRow> bfRowList = BFTrackerServiceHelper.loadSourceRowIds("mal_order", idList, operateOption);
            // Only when BOTP knows no source does the manual fallback run; otherwise the event is
            // left uncancelled and the standard handling of the item goes ahead.
            if (bfRowList.isEmpty()) {
                List<Long> erpSourceIdList = new ArrayList<>();
                QFilter idFilter = new QFilter("id", "in", idList);
                DynamicObjectCollection dyoCollection = QueryServiceHelper.query("mal_order",
                        "id,entryentity.erpsourceid erpsourceid,entryentity.erpsourcebilltype erpsourcebilltype,deporg", new QFilter[]{idFilter});
                // The query returns one row per entry; only entries whose source bill type is
                // pm_purapplybill with a nonzero source id are kept.
                if (null != dyoCollection && !dyoCollection.isEmpty()) {
                    for (DynamicObject dyo : dyoCollection) {
                        if (PM_PURAPPLYBILL.equals(dyo.getString("erpsourcebilltype")) && 0 != dyo.getLong("erpsourceid")) {
                            erpSourceIdList.add(dyo.getLong("erpsourceid"));
                        }
                    }
                }

                if (!erpSourceIdList.isEmpty()) {
                    List<Long> noPermissionList = new ArrayList<>();
                    List<Long> purApplyBillIdSet = new ArrayList<>(erpSourceIdList.size());
                    DynamicObjectCollection dyoCol = QueryServiceHelper.query(PM_PURAPPLYBILL, "id,org", new QFilter[]{new QFilter("id", "in", erpSourceIdList)});
                    if (dyoCol != null && !dyoCol.isEmpty()) {
                        // Each request is checked against the current user's rights in its own
                        // org, using fixed permission arguments and the app id of pm_purapplybill.
                        for (DynamicObject dyo : dyoCol) {
                            // 校验当前用户当前组织是否有该单据的查看权限
                            String appId = MalBizFowUtil.getPcAppId(PM_PURAPPLYBILL);
                            long applyOrgId = dyo.getLong("org");
                            int hasPermResult = PermissionServiceHelper.checkPermission(UserServiceHelper.getCurrentUserId(),
                                    applyOrgId, "15", appId, PM_PURAPPLYBILL, "47150e89000000ac");
                            if (hasPermResult != 1) { // 没有该单据的查看权限
                                noPermissionList.add(dyo.getLong("id"));
                                continue;
                            }
                            purApplyBillIdSet.add(dyo.getLong("id"));
                        }
                    }

                    // When nothing remains, the tip tells "no permission" apart from "source gone"
                    // by whether any request failed the permission check.
                    if (purApplyBillIdSet.isEmpty()) {
                        if (!noPermissionList.isEmpty()) {
                            // 都是没有当前单据的查看权限
                            this.getView().showTipNotification(ResManager.loadKDString("无“采购申请单”申请组织的“查看”权限，请联系管理员。", "MalOrderEditPlugin_11", "scm-mal-formplugin", new Object[0]));
                        } else {
                            // 原单据被删除了
                            this.getView().showTipNotification(ResManager.loadKDString("没有关联数据。", "MalOrderEditPlugin_12", "scm-mal-formplugin", new Object[0]));
                        }
                        evt.setCancel(true);
                        return;
                    }

                    // One permitted request opens as a bill in view status; several open as a list
                    // filtered to their ids.
                    if (purApplyBillIdSet.size() == 1) {
                        OpenFormUtil.openBillPage(this.getView(), PM_PURAPPLYBILL, purApplyBillIdSet.get(0), BillOperationStatus.VIEW, ShowType.MainNewTabPage, null, null);
                    } else {
                        OpenFormUtil.openListPage(this.getView(), PM_PURAPPLYBILL, ShowType.MainNewTabPage, null,
                                new QFilter("id", "in", purApplyBillIdSet), new CloseCallBack());
                    }
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("没有关联数据。", "MalOrderEditPlugin_12", "scm-mal-formplugin", new Object[0]));
                }

                evt.setCancel(true);
            }
        }
        if (StringUtils.equals(key, "bar_trackdown")) {
            //先查询下游是否有单据，如果有则打开单据界面
            DynamicObject dataEntity = this.getModel().getDataEntity();
            Long[] idList = new Long[1];
            idList[0] = dataEntity.getLong("id");
            // BOTP downstream nodes for this order; entries linked by ERP bill number or by source
            // bill id are added as manual nodes below.
            Map<Long, BFRowLinkDownNode> map = BFTrackerServiceHelper.loadBillLinkDownNodes("mal_order", idList, false);

            DynamicObjectCollection order =
                    QueryServiceHelper.query("mal_order", "id,billno,entryentity.erpbillnumber,entryentity.erpsourcebilltype erpsourcebilltype,entryentity.erpbillnumber erpbillnumber",
                            new QFilter[]{new QFilter("id", "in", idList)});
            List<String> list = new ArrayList<>(order.size());
            Map<String, Long> purOrderNumAndMalIdMap = new HashMap<>();
            List<Long> malBillIdList = new ArrayList<>();
            for (DynamicObject dyn : order) {
                String erpbillnumber = dyn.getString("entryentity.erpbillnumber");
                // Entries with an ERP bill number are mapped from that number to this order's id,
                // for the pur_order lookup.
                if (!StringUtils.isBlank(erpbillnumber)) {
                    list.add(erpbillnumber);
                    purOrderNumAndMalIdMap.put(erpbillnumber, dyn.getLong("id"));
                }
                // Entries sourced from a purchase request whose ERP bill number is not empty point
                // at pm_purorderbill rows that name this order as their source bill.
                if (PM_PURAPPLYBILL.equals(dyn.getString("erpsourcebilltype")) && !"".equals(dyn.getString("erpbillnumber"))) {
                    malBillIdList.add(dyn.getLong("id"));
                }
            }
            boolean open = false;
            //如果没有则 提示用户没有下游单据。
            List<BFRowLinkDownNode> nodes = new ArrayList<>();
            Long malOrderMainTableId = MalBizFowUtil.getMainTableId(this.getClass().getName(), "mal_order");
            // Here open turns true whenever any ERP bill number exists, even if the pur_order
            // query finds no bill.
            if (!list.isEmpty()) { // 采购订单
                DynamicObjectCollection purOrders =
                        QueryServiceHelper.query("pur_order", "id,billno",
                                new QFilter[]{new QFilter("billno", "in", list)});

                Map<Long, List<Long>> malIdAndPurOrderIdMap = new HashMap<>();

                // Groups pur_order ids under the mall order they came from, giving one link node
                // per mall order.
                for (DynamicObject dyn : purOrders) {
                    Long malOrderId = purOrderNumAndMalIdMap.get(dyn.getString("billno"));

                    List<Long> purOrderList = malIdAndPurOrderIdMap.get(malOrderId);
                    if (purOrderList == null) {
                        purOrderList = new ArrayList<>();
                        malIdAndPurOrderIdMap.put(malOrderId, purOrderList);
                    }
                    purOrderList.add(dyn.getLong("id"));

                }
                open = true;
                Long purOrderMainTableId = MalBizFowUtil.getMainTableId(this.getClass().getName(), "pur_order");
                for (Map.Entry<Long, List<Long>> malIdAndPurOrderId : malIdAndPurOrderIdMap.entrySet()) {
                    // 商城订单
                    Long malId = malIdAndPurOrderId.getKey();
                    // 采购订单
                    List<Long> purOrderList = malIdAndPurOrderId.getValue();

                    BFRowLinkDownNode bfRowLinkDownNode = MalBizFowUtil.getBFRowLinkDownNode(malOrderMainTableId, malId, purOrderMainTableId, purOrderList);
                    nodes.add(bfRowLinkDownNode);
                }
            }

            if (!malBillIdList.isEmpty()) { // 采购订单(新)
                DynamicObjectCollection pmOrder =
                        QueryServiceHelper.query("pm_purorderbill", "id,billentry.soubillid soubillid",
                                new QFilter[]{new QFilter("billentry.soubillid", "in", malBillIdList)});

                Map<Long, List<Long>> malIdAndPmOrderMap = new HashMap<>();

                // Groups pm_purorderbill ids by their source bill id, which is this order's id.
                for (DynamicObject dyn : pmOrder) {
                    long malId = dyn.getLong("soubillid");

                    List<Long> pmOrderList = malIdAndPmOrderMap.get(malId);
                    if (pmOrderList == null) {
                        pmOrderList = new ArrayList<>();
                        malIdAndPmOrderMap.put(malId, pmOrderList);
                    }
                    pmOrderList.add(dyn.getLong("id"));
                }

                open = true;
                Long pmPurOrderBillMainTableId = MalBizFowUtil.getMainTableId(this.getClass().getName(), "pm_purorderbill");
                for (Map.Entry<Long, List<Long>> malIdAndPmOrder : malIdAndPmOrderMap.entrySet()) {
                    // 商城订单
                    Long malId = malIdAndPmOrder.getKey();
                    // 采购订单(新)
                    List<Long> pmOrderList = malIdAndPmOrder.getValue();

                    BFRowLinkDownNode bfRowLinkDownNode = MalBizFowUtil.getBFRowLinkDownNode(malOrderMainTableId, malId, pmPurOrderBillMainTableId, pmOrderList);
                    nodes.add(bfRowLinkDownNode);
                }
            }


            // BOTP nodes are pruned recursively to the bill types in mainIdList and then added
            // after the manual nodes.
            if (null != map && map.size() > 0) {
                List<Long> mainIdList = new ArrayList<>();
                mainIdList.add(MalBizFowUtil.getMainTableId(this.getClass().getName(), "pur_order"));
                mainIdList.add(MalBizFowUtil.getMainTableId(this.getClass().getName(), "pm_purorderbill"));
                mainIdList.add(MalBizFowUtil.getMainTableId(this.getClass().getName(), "mal_returnreq"));
                mainIdList.add(MalBizFowUtil.getMainTableId(this.getClass().getName(), "pm_purorderbill"));
                mainIdList.add(MalBizFowUtil.getMainTableId(this.getClass().getName(), "mal_order"));
                //返回结果中，只保留采购订单、售后、商城订单，其他的都去除
                open = true;
                for (BFRowLinkDownNode bfRowLinkDownNode : map.values()) {
                    deleteUnRelativeEntity(bfRowLinkDownNode, mainIdList);
                }
                nodes.addAll(map.values());
            }

            if (!open) {
                this.getView().showTipNotification(ResManager
                        .loadKDString("没有关联数据。", "MalOrderEditPlugin_12",
                                "scm-mal-formplugin", new Object[0]));
            } else {
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("botp_lookuptracker");
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                showParameter.setStatus(OperationStatus.VIEW);
                // The page id, caption and the Base64-serialised node list configure the standard
                // lookup tracker form in downstream mode.
                showParameter.setPageId(setPageId(nodes));
                showParameter.setCaption(setCaption(order));
                showParameter.getCustomParams().put("linknodes", SerializationUtils.serializeToBase64(nodes));
                showParameter.getCustomParams().put("lookuptype", "lookdown");
                showParameter.getCustomParams().put("track_checkrightappids", "");
                this.getView().showForm(showParameter);
            }
            evt.setCancel(true);
        }

    }

    /**
     * 设置查看下游单据的pageId
     *
     * @param nodes 查询结果
     */
    private String setPageId(List<BFRowLinkDownNode> nodes) {
        // Example: page id p1 and a node list hash of 2 give p1_lookDown_62; the int
        // multiplication wraps on overflow, which can make the last part negative.
        String pageId = this.getView().getPageId();
        String operation = "lookDown"; // 查看下游的操作
        String hashCode = String.valueOf(nodes.hashCode() * 31);
        return String.format("%s_%s_%s", pageId, operation, hashCode);
    }

    /**
     * 设置查看下游单据页面的caption
     *
     * @param order
     */
    private String setCaption(DynamicObjectCollection order) {
        // Uses the bill number of the first query row, so the downstream query must return at
        // least one row.
        return String.format(ResManager
                .loadKDString("商城订单(%1$s)-下查", "MalOrderEditPlugin_9",
                        "scm-mal-formplugin", new Object[0]),
                order.get(0).getString("billno"));
    }

    /**
     * 去除不相关的节点
     *
     * @param bfRowLinkDownNode
     * @param mainIdList
     */
    private void deleteUnRelativeEntity(BFRowLinkDownNode bfRowLinkDownNode, List<Long> mainIdList) {
        // Walks the child map with an explicit iterator so entries can be removed while iterating;
        // removed subtrees are not visited, while kept children are pruned recursively.
        Map<BFRowId, BFRowLinkDownNode> tNodes = bfRowLinkDownNode.getTNodes();
        Iterator<Map.Entry<BFRowId, BFRowLinkDownNode>> iterator = tNodes.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<BFRowId, BFRowLinkDownNode> bfRowIdBFRowLinkDownNodeEntry = iterator.next();
            BFRowId bfRowId = bfRowIdBFRowLinkDownNodeEntry.getKey();
            Long mainTableId = bfRowId.getMainTableId();
            if (!mainIdList.contains(mainTableId)) {
                iterator.remove();
            } else {
                deleteUnRelativeEntity(bfRowIdBFRowLinkDownNodeEntry.getValue(), mainIdList);
            }
        }

    }

    public void showLogistics(String billno, String platform) {
        FormShowParameter showParameter = new FormShowParameter();
        // The new version uses the mall logistics form for every platform except self; the old
        // version and self-platform orders use pbd_logistics.
        if (MalOrderUtil.getDefaultMalVersion() && !EcPlatformEnum.ECPLATFORM_SELF.getVal().equalsIgnoreCase(platform)) {
            showParameter.setFormId("pbd_mal_orderlogistics");
        } else {
            showParameter.setFormId("pbd_logistics");
        }

        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("billno", billno);
        paramMap.put("platform", platform);

        showParameter.setCustomParams(paramMap);
        this.getView().showForm(showParameter);
    }

    @Override
    public void pageRelease(EventObject e) {
        // Releases the after-sale lock when the page goes away, using the id cached when the lock
        // was taken.
        MutexHelper.release("mal_order", AFTERSALE, this.getPageCache().get("lockId"));
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        // The row index is that of the grid row whose F7 opened; purtype and material are entry
        // fields read per row.
        String fieldKey = event.getProperty().getName(); //当前操作字段的key
        ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
        int rowIndex = event.getRow();
        if (StringUtils.equals(fieldKey, "purtype")) {
            //采购类型与业务类型的关联
            DynamicObject bizType = (DynamicObject) this.getModel().getValue("businesstype");
            // Without a business type no purchase-type filter is added at all.
            if (bizType != null) {
                List<QFilter> filters = showParameter.getListFilterParameter().getQFilters();
                //如果业务类型是贵金属购销，采购类型编码开头为060
                if (MalNewOrderUtils.checkIsGoodsBizType(bizType)) {
                    // For the goods business type, purchase types must also have a line type
                    // number starting with 060.
                    filters.add(new QFilter("linetype.number", "like", "060%"));
                }
                //通过业务类型获得所有对应的采购类型
                Set<Long> lineTypeIds = BizTypeHelper.getAllLineTypeIds(bizType.getLong("id"));
                if (!CollectionUtils.isEmpty(lineTypeIds)) {
                    filters.add(new QFilter("linetype", "in", lineTypeIds));
                }
                //过滤合同类型
                //如果是从物资类别申请单下推的商城订单，需要过滤采购类型（合同类型），从物料获取到物资类别，然后找到满足的采购类型，再根据物资类别关联的采购类型做交集
                if (isFromScmcReq()) {
                    DynamicObject materialDyn = (DynamicObject) this.getModel().getValue("material", rowIndex);
                    Set<Long> serviceAttrIdSet = MalPlaceOrderUtils.getServiceAttrIdSetByMaterial(materialDyn);
                    if (!serviceAttrIdSet.isEmpty()) {
                        filters.add(new QFilter("linetype.serviceattribute.id", "in", serviceAttrIdSet));
                    } else {
                        filters.add(new QFilter("linetype", "is null", null));
                    }
                }
            }
        }

        if (StringUtils.equals(fieldKey, "material")) {
            //获取采购组织
            DynamicObject purOrg = (DynamicObject) this.getModel().getValue("org");
            // Material lookup is skipped unfiltered when the order has no purchasing org.
            if (purOrg == null) {
                return;
            }
            //查找物料基础资料的过滤条件（跨组织录入）
            Long purOrgId = purOrg.getLong("id");
            // Materials visible to the purchasing org under base data sharing, limited to those
            // with enablepur set to 1.
            QFilter filter = BaseDataServiceHelper.getBaseDataFilter("bd_material", purOrgId)
                    .and(new QFilter("enablepur", "=", "1"));
            //过滤条件；根据采购类型过滤
            DynamicObject bizType = (DynamicObject) this.getModel().getValue("businesstype");
            if (bizType != null) {
                Object purTypeDyn = this.getModel().getValue("purtype", rowIndex);
                // A row purchase type narrows materials by service attribute, except for the goods
                // business type; with no attribute filter, only materials without a service
                // attribute remain.
                if (purTypeDyn != null && !MalNewOrderUtils.checkIsGoodsBizType(bizType)) {
                    QFilter serAttrfilter = MalPlaceOrderUtils.getMaterialFiltersByPurtype((DynamicObject) purTypeDyn);
                    if (serAttrfilter != null) {
                        filter.and(serAttrfilter);
                    } else {
                        filter.and("serviceattribute.fbasedataid_id", "is null", null);
                    }
                }
            }

            showParameter.getListFilterParameter().getQFilters().add(filter);
        }
    }

    /**
     * 订单是否从服务类申请引用下推，只取第一行，根据单据类型为"pm_purapplybill"进行判断
     *
     * @return
     */
    private boolean isFromScmcReq() {
        // Only the first entry row is read, so the order must have at least one entry row.
        return PM_PURAPPLYBILL.equals(this.getModel().getEntryRowEntity("entryentity", 0).getString("erpsourcebilltype"));
    }
}
