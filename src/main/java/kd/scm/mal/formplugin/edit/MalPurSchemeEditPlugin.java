/*
 * Edits a purchase list whose goodsentry rows hold goods, quantity, unit, tax price and tax
 * amount. After binding, each row is priced through MalGoods.batchInstance and the amounts are
 * summed into sumtaxamount. Goods arrive in three ways: through the goods F7, through the modal
 * picker opened by the addgoods operation, or through a goodsInfos parameter when the form opens
 * as new. addGoods merges picked goods into existing rows by goods id. The addcart and toorder
 * operations pass the selected rows' goods ids to the operation, and a successful toorder then
 * opens an order page with the selected rows, or with all rows when none are selected.
 */
package kd.scm.mal.formplugin.edit;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.IntStream;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.enums.ProductSourceEnum;
import kd.scm.common.es.storage.EsFilterField;
import kd.scm.common.util.CommonUtil;
import kd.scm.mal.business.placeorder.entity.MalToPlaceOrderItem;
import kd.scm.mal.business.placeorder.entity.MalToPlaceOrderParam;
import kd.scm.mal.domain.model.goods.MalGoods;
import kd.scm.mal.domain.model.goods.MalMatGoodsInitParam;
import kd.scm.mal.domain.model.productdetail.MalProductDetail;
import kd.scm.malcore.util.MalSysParamUtil;

/**
 * @description 采购清单编辑插件
 */
public class MalPurSchemeEditPlugin extends AbstractBasePlugIn
        implements BeforeF7SelectListener, HyperLinkClickListener {

    private static final String OP_ADDCART = "addcart";
    /**
     * Key of the goods entry that every method reads and writes; rows are matched to goods by
     * goods.id.
     */
    private static final String GOODSENTRY = "goodsentry";
    private static final String OP_TO_ORDER = "toorder";
    private static final String OP_ADD_GOODS = "addgoods";
    /**
     * Action id that routes the close of the addgoods picker back to closedCallBack.
     */
    private static final String CCB_SELECTGOODS = "ccb_selectgoods";

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        BaseShowParameter formShowParameter = (BaseShowParameter) getView().getFormShowParameter();
        // Only a new bill reads the goodsInfos parameter. Each map in it needs a Long "goodsId"
        // and a BigDecimal "qty", because addGoods casts them to those types.
        if(BillOperationStatus.ADDNEW == formShowParameter.getBillStatus()){
            Object goodsInfos = formShowParameter.getCustomParam("goodsInfos");
            if(ObjectUtils.isEmpty(goodsInfos)){
                return;
            }
            getModel().setValue("name", formShowParameter.getCustomParam("schemeName"));
            addGoods((List<Map<String, Object>>) goodsInfos);
        }
    }

    /**
     * Listeners are attached without a null check, so the goods field and the goodsentry grid must
     * exist on the form.
     */
    @Override
    public void registerListener(EventObject e) {
        BasedataEdit goods = this.getControl("goods");
        goods.addBeforeF7SelectListener(this);

        EntryGrid goodsEntry = this.getControl(GOODSENTRY);
        goodsEntry.addHyperClickListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 动态计算
        dynamicFill();

        // The prices and totals written by dynamicFill are derived values, so the form is marked
        // unchanged afterwards and they are not counted as user edits.
        getModel().setDataChanged(false);
    }

    /**
     * Works in two passes. The first copies each row's unit and gathers one pricing parameter per
     * row that has goods, using the row quantity and the current org. The second looks up the
     * batch result by goods id and writes the prices. Rows without goods, or whose goods got no
     * MalGoods, keep their old values and add nothing to the total.
     */
    private void dynamicFill() {
        int entryRowCount = getModel().getEntryEntity(GOODSENTRY).size();
        List<MalMatGoodsInitParam> malMatGoodsInitParams = new ArrayList<>(entryRowCount);
        for (int i = 0; i < entryRowCount; i++) {
            DynamicObject goods = (DynamicObject) getModel().getValue("goods", i);
            if(goods != null){
                getModel().setValue("unit", goods.get("unit"), i);
                String source = goods.getString("source");
                Long goodsId = goods.getLong("id");
                String goodsNumber = goods.getString("number");
                // The quantity is cast straight to BigDecimal, so any row with goods must carry a
                // qty value.
                malMatGoodsInitParams.add(MalMatGoodsInitParam.buildGeneralParamWithSku(goodsId,
                        goodsNumber, source, ((BigDecimal) getModel().getValue("qty", i)), "",
                        Long.valueOf(RequestContext.get().getOrgId())));
            }
        }

        if (!malMatGoodsInitParams.isEmpty()) {
            Map<Long, MalGoods> malGoodsMap = MalGoods.batchInstance(malMatGoodsInitParams, false, false);
            getModel().beginInit();
            BigDecimal sumTaxAmount = BigDecimal.ZERO;
            for (int i = 0; i < entryRowCount; i++) {
                DynamicObject goods = (DynamicObject) getModel().getValue("goods", i);
                if(goods != null){
                    MalGoods malGoods = malGoodsMap.get(goods.getLong("id"));
                    if(malGoods != null){
                        getModel().setValue("taxprice", malGoods.getTaxPrice(), i);

                        // Tax amount is the unit tax price times the row quantity. A price of
                        // 12.50 and qty 4 give 50.00, and with a second row of 30.00 sumtaxamount
                        // becomes 80.00.
                        BigDecimal taxAmount = malGoods.getTaxPrice().multiply(((BigDecimal) getModel().getValue("qty", i)));
                        sumTaxAmount = sumTaxAmount.add(taxAmount);
                        getModel().setValue("taxamount", taxAmount, i);
                    }
                }
            }
            getModel().endInit();

            // The total is written after endInit, and only when at least one row had goods; with
            // none, the stored total stays as it was.
            getModel().setValue("sumtaxamount", sumTaxAmount);
            getView().updateView(GOODSENTRY);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        IDataModel dataModel = getModel();
        List<Long> goodsIdList = new ArrayList<>();
        DynamicObjectCollection entryEntityCol = dataModel.getEntryEntity(GOODSENTRY);
        // Goods already in the list are collected so that the F7 cannot offer them again.
        for(DynamicObject dyo : entryEntityCol){
            if(null != dyo.get("goods")){
                goodsIdList.add(dyo.getLong("goods.id"));
            }
        }
        ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        List<QFilter> filters = formShowParameter.getListFilterParameter().getQFilters();
        // These filters are added to the list's own filter list. Together they limit the picker to
        // goods not yet listed, from the mall's own source, with mallstatus "B", audited and
        // enabled.
        filters.add(new QFilter("id", "not in", goodsIdList));
        // 商城自有商品
        filters.add(new QFilter("source", "=", ProductSourceEnum.PRODUCTSOURCE_SELF.getVal()));
        filters.add(new QFilter("mallstatus", "=", "B"));
        // 审核通过
        filters.add(new QFilter("status", "=", BillStatusEnum.AUDIT.getVal()));
        // 已启用
        filters.add(new QFilter("enable", "=", "1"));
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        // Both addcart and toorder receive the selection. For example, selected rows holding goods
        // 101 and 205 produce "101,205" under selectedGoodsIds. With no rows selected, the
        // variable is not set at all.
        if(OP_ADDCART.equals(operateKey) || OP_TO_ORDER.equals(operateKey)){
            OperateOption option = operate.getOption();
            EntryGrid entryGrid = this.getControl(GOODSENTRY);
            int[] selectedRows = entryGrid.getEntryState().getSelectedRows();
            if(selectedRows.length > 0){
                List<String> selectedGoodsIds = new ArrayList<>(selectedRows.length);
                for(int index : selectedRows){
                    DynamicObject goodsEntry = getModel().getEntryRowEntity(GOODSENTRY, index);
                    selectedGoodsIds.add(goodsEntry.getString("goods.id"));
                }
                option.setVariableValue("selectedGoodsIds", StringUtils.join(selectedGoodsIds.toArray(), ","));
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);

        // Each branch below runs only for a successful operation with its own key; a failed or
        // missing result opens nothing.
        if(afterDoOperationEventArgs.getOperationResult() != null
                && afterDoOperationEventArgs.getOperationResult().isSuccess()
                && OP_TO_ORDER.equals(afterDoOperationEventArgs.getOperateKey())){ // 去下单页面
            MalToPlaceOrderParam malToPlaceOrderParam = new MalToPlaceOrderParam();
            EntryGrid entryGrid = this.getControl(GOODSENTRY);
            int[] selectedRows = entryGrid.getEntryState().getSelectedRows();
            List<MalToPlaceOrderItem> malToPlaceOrderItems = new ArrayList<>(selectedRows.length);
            // 取所有行下单
            if(selectedRows.length <= 0){
                // No selection means every row is used. With 3 rows, rangeClosed(0, 2) gives [0,
                // 1, 2]. With 0 rows, rangeClosed(0, -1) is empty, and the next check returns
                // without opening a page.
                selectedRows = IntStream.rangeClosed(0, getModel().getEntryRowCount(GOODSENTRY) - 1)
                        .toArray();
            }
            if(selectedRows.length <= 0){
                return;
            }
            for(int index : selectedRows){
                DynamicObject entry = getModel().getEntryRowEntity(GOODSENTRY, index);

                // The department org is the current request's org and is the same for every item,
                // so setting it on each row gives the same value as setting it once.
                malToPlaceOrderParam.setDptOrgId(RequestContext.get().getOrgId());
                String goodsId = entry.getString("goods.id");
                String goodsNumber = entry.getString("goods.number");
                String source = entry.getString("goods.source");
                BigDecimal qty = entry.getBigDecimal("qty");

                MalToPlaceOrderItem malToPlaceOrderItem = new MalToPlaceOrderItem();
                // goods.id is read as a string and parsed back to Long, so every row used here
                // must have goods set.
                malToPlaceOrderItem.setGoodsId(Long.valueOf(goodsId));
                malToPlaceOrderItem.setGoodsNumber(goodsNumber);
                malToPlaceOrderItem.setPlatform(source);
                malToPlaceOrderItem.setQty(qty);
                malToPlaceOrderItems.add(malToPlaceOrderItem);
            }
            malToPlaceOrderParam.setMalToPlaceOrderItemList(malToPlaceOrderItems);

            FormShowParameter parameter = new FormShowParameter();
            // The system parameter chooses the target form: the order-request form when enabled,
            // otherwise the place-order form. Both receive the same JSON under
            // MAL_TO_PLACEORDER_PARAM.
            if(MalSysParamUtil.enableOrderRequest()){
                // 需求单
                parameter.setFormId("mal_orderrequest");
            }else{
                // 去下单页
                parameter.setFormId("mal_placeorder");
            }
            parameter.setCustomParam("MAL_TO_PLACEORDER_PARAM", JSON.toJSONString(malToPlaceOrderParam));
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setShowTitle(false);
            getView().showForm(parameter);
        }

        if(afterDoOperationEventArgs.getOperationResult() != null
                && afterDoOperationEventArgs.getOperationResult().isSuccess()
                && OP_ADD_GOODS.equals(afterDoOperationEventArgs.getOperateKey())){ // 添加商品按钮
            FormShowParameter parameter = new FormShowParameter();
            // The picker receives its search filter as JSON under "esfilter", and CCB_SELECTGOODS
            // routes its close to closedCallBack.
            String esFilter = getEsFilter();
            parameter.setFormId("mal_selectgoods_scheme");
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setCloseCallBack(new CloseCallBack(this, CCB_SELECTGOODS));
            parameter.setCustomParam("esfilter", esFilter);
            getView().showForm(parameter);
        }

        if (afterDoOperationEventArgs.getOperationResult() != null
                && afterDoOperationEventArgs.getOperationResult().isSuccess()
                && OP_ADDCART.equals(afterDoOperationEventArgs.getOperateKey())) {
            // After adding to the cart, the grandparent view is refreshed only when it is
            // mal_newshopcenter, and sendFormAction pushes that view's pending actions out with
            // this request.
            IFormView parentView = getView().getParentView();
            if(parentView != null){
                if(parentView.getParentView() != null){
                    if("mal_newshopcenter".equals(parentView.getParentView().getEntityId())){
                        parentView.getParentView().updateView();
                        getView().sendFormAction(parentView.getParentView());
                    }
                }
            }
        }
    }

    /**
     * Builds a one-element list of search filter fields and serializes it with fastjson.
     */
    private String getEsFilter() {
        List<EsFilterField> esFilterFields = new ArrayList<>(2);
        // 排除来源为"0"的商品
        EsFilterField esFilterField = new EsFilterField("source", "!=", new Object[]{"0"});
        esFilterFields.add(esFilterField);
        return JSON.toJSONString(esFilterFields);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        if (CCB_SELECTGOODS.equals(closedCallBackEvent.getActionId())) {
            Object returnData = closedCallBackEvent.getReturnData();
            // An empty or absent return from the picker leaves the list unchanged.
            if(ObjectUtils.isEmpty(returnData)){
                return;
            }
            List<Map<String, Object>> selectedGoods = (List<Map<String, Object>>) returnData;
            addGoods(selectedGoods);
            getView().updateView();
        }
    }

    /**
     * Merges picked goods into the entry by goods id: an id already in a row adds its quantity to
     * that row, and any other id gets a new row. For example, row 0 holding goods 101 with qty 2
     * ends at qty 5 after an incoming {101, 3}, while an incoming {205, 1} adds a new row with qty
     * 1.
     */
    private void addGoods(List<Map<String, Object>> goodsInfos) {
        Set<Long> goodsIds = new HashSet<>(goodsInfos.size());
        for(Map<String, Object> goodsInfo : goodsInfos){
            goodsIds.add(((Long) goodsInfo.get("goodsId")));
        }
        // 将电商商品同步到商品档案
        MalGoods.syncEcGoodsToGoodsManage(new HashSet<>(goodsIds));

        DynamicObjectCollection goodsEntryCol = getModel().getEntryEntity(GOODSENTRY);
        // The index map is built once, before any rows are added, so rows created in this call are
        // not in it.
        Map<Long, Integer> existGoodsId2IndexMap = new HashMap<>(goodsEntryCol.size() << 2);
        int i = 0;
        for(DynamicObject entry : goodsEntryCol){
            existGoodsId2IndexMap.put(entry.getLong("goods.id"), i);
            i++;
        }
        Map<Object, DynamicObject> goodsDynMap = BusinessDataServiceHelper
                .loadFromCache(goodsIds.toArray(), "pmm_prodmanage");
        getModel().beginInit();
        for(Map<String, Object> goodsInfo : goodsInfos){
            Long goodsId = ((Long) goodsInfo.get("goodsId"));
            Integer existIndex = existGoodsId2IndexMap.get(goodsId);
            if(existIndex == null){
                int index = getModel().createNewEntryRow(GOODSENTRY);

                // Both goods_id and the goods object are set; the object comes from the cache
                // lookup by the same id.
                getModel().setValue("goods_id", goodsId, index);
                getModel().setValue("goods", goodsDynMap.get(goodsId), index);
                getModel().setValue("qty", goodsInfo.get("qty"), index);
            }else{
                BigDecimal qty = (BigDecimal) getModel().getValue("qty", existIndex);
                BigDecimal newQty = qty.add((BigDecimal) goodsInfo.get("qty"));
                getModel().setValue("qty", newQty, existIndex);
            }
        }
        getModel().endInit();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        IDataModel model = this.getModel();
        String fieldKey = e.getProperty().getName();
        ChangeData[] changedData = e.getChangeSet();
        if (StringUtils.equals("goods", fieldKey)) {
            for (ChangeData changedDatum : changedData) {
                int index = changedDatum.getRowIndex();
                DynamicObject goods = ((DynamicObject)changedDatum.getNewValue());
                // Each changed row gets the unit of its new goods, or no unit when the goods are
                // cleared.
                model.setValue("unit", goods == null ? null : goods.get("unit"), index);
            }
            getView().updateView();
        }

        if(StringUtils.equals("qty", fieldKey)){
            // Only the first change in the set is read, and toBigInteger drops the fraction, so
            // entering 2.7 stores 2.
            BigDecimal newVal = CommonUtil.getBigDecimalPro(changedData[0].getNewValue());
            // Written back without a row index, so it lands on the entry's current row: the edited one.
            getModel().setValue("qty", newVal.toBigInteger());
            getView().updateView();
        }

    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        // The whole view is refreshed after a row is deleted; neither the row amounts nor
        // sumtaxamount are recomputed here.
        getView().updateView();
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        if("goods".equals(evt.getFieldName())){
            // Opens the detail page of the clicked row's goods as a modal, passing its id, number,
            // source and name along with this form's entity id.
            DynamicObject goods = (DynamicObject) getModel().getValue("goods", evt.getRowIndex());
            String goodsId = goods.getString("id");
            String goodsNumber = goods.getString("number");
            String source = goods.getString("source");
            String goodsName = goods.getString("name");
            FormShowParameter detailPageFormShowParam = MalProductDetail.getDetailPageFormShowParam(goodsId,
                    goodsNumber, source, goodsName, getView().getEntityId(), ShowType.Modal, null, null);
            getView().showForm(detailPageFormShowParam);
        }
    }
}
