/*
 * Form plugin for a goods-picking dialog. The user selects a row in the search grid and runs the
 * add_purchase operation. Before the operation runs, the goods in that row are validated for
 * purchase against the purchase_org and administrative division passed in by the opener, and any
 * error cancels it. After the operation, stock is checked for one unit. Depending on the platform
 * and the self-inventory setting, the code then maps the goods to the opener's material and
 * returns, blocks with a tip, or asks for confirmation; a Yes answer comes back through
 * confirmCallBack. A child form closing with this form's entity id as action id can also return a
 * goods id to add, or trigger a refresh of the comparison.
 */
package kd.scm.mal.formplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.scm.common.ecapi.enums.EcPlatformEnum;
import kd.scm.common.util.MalOrderParamUtil;
import kd.scm.mal.business.factory.MalBusinessFactory;
import kd.scm.mal.business.placeorder.entity.MalPlaceOrderValidateOption;
import kd.scm.mal.business.placeorder.entity.MalPlaceOrderValidateParam;
import kd.scm.mal.business.placeorder.entity.MalPlaceOrderValidateResult;
import kd.scm.mal.business.placeorder.service.MalPlaceOrderService;
import kd.scm.mal.business.receipt.service.MalReceiptService;
import kd.scm.mal.business.stock.service.MalStockService;
import kd.scm.mal.domain.model.goods.MalGoods;
import kd.scm.mal.domain.model.goods.MalGoodsMapping;
import kd.scm.mal.domain.model.goods.MalMatGoodsInitParam;
import kd.scm.malcore.domain.MalAdminDivisionInfo;

public class MalPickGoodsPlugin extends AbstractFormPlugin {

    /**
     * Serves both as the operate key checked in beforeDoOperation and afterDoOperation and as the
     * confirmation callback id, so the Yes answer is routed back to confirmCallBack.
     */
    private final static String ADD_PURCHASE = "add_purchase";

    /**
     * Control made visible again when the child form closes without returning data.
     */
    private final static String SCMSEARCH = "scmsearch";

    /**
     * Grid whose selected rows supply the goods primary key; every lookup reads only the first
     * selected row.
     */
    private final static String SEARCH_ENTRYENTITY = "search_entryentity";

    /**
     * Entry field whose value is passed as the goods source when building the validation
     * parameter.
     */
    private static final String PRODUCT_SOURCE = "productgoods_source";

    /**
     * 初始化：将行政区划字段设为 不可用
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        getView().setEnable(Boolean.FALSE, new String[]{"header_admindivision"});
    }

    /**
     * 加入选购事件
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {

        // Only a Yes answer to this form's own confirmation proceeds; No, or any other callback
        // id, leaves the dialog open unchanged.
        if (StringUtils.equals(ADD_PURCHASE, messageBoxClosedEvent.getCallBackId())
                && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {

            // The callback carries no data, so the pk is read again from the first selected row,
            // where it is stored as a string.
            Long pk = Long.valueOf((String) getModel().getValue("searchgoods_pk", getSelectIndex()[0]));
            addPurchase(pk);
        }
    }

    /**
     * 在确认添加选购的确认框中检查库存，如果不足，给出提示
     */
    private void checkStock(long pk) {
        MalGoods malGoods = MalGoods.of(pk);
        // Stock is validated for a quantity of exactly one unit; sufficient stock goes straight to
        // addPurchase.
        if (MalBusinessFactory.serviceOf(MalStockService.class).validGoodsStock(malGoods,BigDecimal.ONE)){
            // 库存充足
            addPurchase(pk);
        } else {
            // With short stock, self-operated goods are blocked outright when self inventory is
            // limited. Goods on other platforms get a Yes/No confirmation, and self goods with
            // unlimited inventory fall through to addPurchase. Example: self platform with limited
            // inventory shows only the tip, and nothing is returned to the parent.
            if (EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(malGoods.getPlatform())
                    && !MalOrderParamUtil.isSelfInventoryUnlimited()) {
                getView().showTipNotification(ResManager.loadKDString("商品库存不足，无法加入选购。", "MalPickGoodsPlugin_1", "scm-mal-formplugin"));
            } else if (!EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(malGoods.getPlatform())) {

                // The listener ties the dialog's answer to the ADD_PURCHASE callback id handled in
                // confirmCallBack.
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(ADD_PURCHASE, this);
                String confirmTip = ResManager.loadKDString("该商品库存不足，确定要加入选购吗？", "MalPickGoodsPlugin_0", "scm-mal-formplugin");
                getView().showConfirm(confirmTip, MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
            } else {
                // 自营商品且库存不限制
                addPurchase(pk);
            }
        }
    }

    /**
     * 校验下是否可购买 ，避免加入购物车 提交时才报错
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        Object source = args.getSource();
        // Assumes the event source is an AbstractOperate; the cast throws otherwise.
        AbstractOperate operate = (AbstractOperate) source;
        String operateKey = operate.getOperateKey();
        if(ADD_PURCHASE.equals(operateKey)){
            String purchaseOrg = getView().getFormShowParameter().getCustomParam("purchase_org");
            // Pre-validation runs only when the opener passed purchase_org; without it the
            // operation proceeds unchecked.
            if(purchaseOrg!=null){
                DynamicObject selectDObject = getSelectedDyObject(getSelectIndex());
                List<MalMatGoodsInitParam> malMatGoodsInitParams = new ArrayList<>();
                MalAdminDivisionInfo userCurrentAdminDivision = getUserCurrentAdminDivision();
                // One init parameter is built for the first selected row only. The division id is
                // passed as a string and purchase_org is parsed as a Long, so a non-numeric org
                // value throws NumberFormatException.
                malMatGoodsInitParams.add(MalMatGoodsInitParam.buildGeneralParamWithSku(Long.parseLong(selectDObject.getString("searchgoods_pk")), "", String.valueOf(selectDObject.getString(PRODUCT_SOURCE)), BigDecimal.ZERO, String.valueOf(userCurrentAdminDivision.getAdminDivisionId()), Long.valueOf(purchaseOrg)));
                MalPlaceOrderValidateOption malPlaceOrderValidateOption = new MalPlaceOrderValidateOption();
                // The returned map is keyed by goods id; each entry becomes one validation
                // parameter carrying the same org and division.
                Map<Long, MalGoods> malGoodsMap = MalGoods.batchInstance(malMatGoodsInitParams, false, false);

                List<MalPlaceOrderValidateParam> malPlaceOrderValidateParams = new ArrayList<>(malGoodsMap.size());
                for (Map.Entry<Long, MalGoods> entry : malGoodsMap.entrySet()) {
                    MalPlaceOrderValidateParam malPlaceOrderValidateParam = new MalPlaceOrderValidateParam();
                    malPlaceOrderValidateParam.setGoodsId(entry.getKey());
                    malPlaceOrderValidateParam.setMalGoods(entry.getValue());
                    malPlaceOrderValidateParam.setOrgId(Long.valueOf(purchaseOrg));
                    malPlaceOrderValidateParam.setMalAdminDivisionInfo(userCurrentAdminDivision);
                    malPlaceOrderValidateParams.add(malPlaceOrderValidateParam);
                }
                MalPlaceOrderValidateResult malPlaceOrderValidateResult = MalBusinessFactory.serviceOf(MalPlaceOrderService.class).validateGoods(malPlaceOrderValidateParams, malPlaceOrderValidateOption);
                // Any error message cancels the operation, and all messages are shown joined by a
                // semicolon and a line separator.
                if (!malPlaceOrderValidateResult.getErrorInfos().isEmpty()) {
                    args.setCancel(true);
                    // 校验异常则显示所有错误信息
                    getView().showErrorNotification(String.join(";" + System.lineSeparator(), malPlaceOrderValidateResult.getErrorInfos()));
                }
            }
        }
    }

    /**
     * Prefers the division JSON passed by the opener under header_admindivision; when that is
     * blank, it falls back to the receipt service's current division for the user. The initial
     * empty instance is replaced in both branches.
     */
    private MalAdminDivisionInfo getUserCurrentAdminDivision(){
        MalAdminDivisionInfo userCurrentAdminDivision = new MalAdminDivisionInfo();
        String header_admindivision = getView().getFormShowParameter().getCustomParam("header_admindivision");
        if(StringUtils.isNotBlank(header_admindivision)){
            userCurrentAdminDivision = SerializationUtils.fromJsonString(header_admindivision,MalAdminDivisionInfo.class);
        }else{
            MalReceiptService malReceiptService = MalBusinessFactory.serviceOf(MalReceiptService.class);
            userCurrentAdminDivision = malReceiptService.getUserCurrentAdminDivision();
        }
        return userCurrentAdminDivision;
    }


    /**
     * Returns the entry row entity for the first selected index; it expects at least one selected
     * row.
     */
    private DynamicObject getSelectedDyObject(int[] selectedIndexs) {
        EntryGrid grid = getView().getControl(SEARCH_ENTRYENTITY);
        IDataModel gridModel = grid.getModel();
        String entryKey = grid.getKey();
        return gridModel.getEntryRowEntity(entryKey,selectedIndexs[0]);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        if (ADD_PURCHASE.equals(afterDoOperationEventArgs.getOperateKey())) {
            // 点击 选购 按钮后 检查 库存
            long pk = Long.parseLong((String) getModel().getValue("searchgoods_pk", getSelectIndex()[0]));
            checkStock(pk);
        }
    }

    /**
     * 加入选购方法
     */
    private void addPurchase(Long pk) {

        // 先获取物料
        Long materialId = getView().getFormShowParameter().getCustomParam("material");
        // Without a material custom parameter, no mapping is built and the dialog stays open.
        if(ObjectUtils.isEmpty(materialId)) {
            return;
        }
        Map<String, Object> returnDataMap = new HashMap<>();

        // The parent receives the goods-to-material mapping under the key goodsmapping.
        returnDataMap.put("goodsmapping", MalGoodsMapping.mapping(pk, materialId));

        // 关闭比价框 弹回父页面
        getView().returnDataToParent(returnDataMap);
        // Closing right after returning data hands control back to the parent with the mapping.
        getView().close();
    }

    /**
     * Selected row indexes come from the grid's entry state; callers use only index 0.
     */
    private int[] getSelectIndex() {
        EntryGrid grid = getView().getControl(SEARCH_ENTRYENTITY);
        return grid.getEntryState().getSelectedRows();
    }

    /**
     * 添加商品比较 成功添加到选购 返回父页面
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {

        super.closedCallBack(closedCallBackEvent);
        // Reacts only to child forms whose action id equals this form's entity id.
        if (getView().getEntityId().equals(closedCallBackEvent.getActionId())) {

            // Non-empty return data is treated as a goods pk of type Long and added directly,
            // without the stock check.
            if (!ObjectUtils.isEmpty(closedCallBackEvent.getReturnData())) {

                addPurchase((Long)closedCallBackEvent.getReturnData());
                getView().close();
            } else {
                // 比价界面关闭时，刷新比较结果
                getView().setVisible(Boolean.TRUE, SCMSEARCH);
                getView().invokeOperation("refresh_compare");
                getView().invokeOperation("update_compare_checkstatus");
            }
        }
    }
}
