/*
 * Builds and maintains a mall order request form: rows come from a place-order calculation, and
 * field changes cascade through organizations, business types, purchase types, cost items and
 * goods uses. The calculation result (MalPlaceOrderVo) comes from
 * MalPlaceOrderService.toPlaceOrder, fed either by the MAL_TO_PLACEORDER_PARAM custom parameter or
 * by the rows on screen, and is cached as JSON in the page cache. beforeBindData, the freight
 * check and submit reuse that cached result; bizRefresh drops it so the next read recomputes it.
 * Loading runs afterCreateNewData, then beforeBindData (row refresh when the status is SAVE,
 * supplier subtotals), then afterBindData (group panels, row visibility). Dialogs for business
 * type changes, freight and quantity repair keep their old values and row index in the page cache
 * and finish in confirmCallBack.
 */
package kd.scm.mal.formplugin.edit;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.bill.BillTypeApHelper;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.scm.common.ecapi.enums.EcPlatformEnum;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.helper.apiconnector.api.util.Parser;
import kd.scm.common.util.BizTypeHelper;
import kd.scm.common.util.CommonUtil;
import kd.scm.common.util.ExchangeHelper;
import kd.scm.common.util.OpenFormUtil;
import kd.scm.common.util.mal.MalNewOrderUtils;
import kd.scm.mal.business.factory.MalBusinessFactory;
import kd.scm.mal.business.org.entity.MalOrgRelation;
import kd.scm.mal.business.org.service.MalOrgRelationService;
import kd.scm.mal.business.placeorder.entity.MalFreightInfo;
import kd.scm.mal.business.placeorder.entity.MalPlaceOrderEntity;
import kd.scm.mal.business.placeorder.entity.MalPlaceOrderItem;
import kd.scm.mal.business.placeorder.entity.MalToPlaceOrderItem;
import kd.scm.mal.business.placeorder.entity.MalToPlaceOrderParam;
import kd.scm.mal.business.placeorder.service.MalPlaceOrderService;
import kd.scm.mal.business.placeorder.vo.MalPlaceOrderVo;
import kd.scm.mal.business.receipt.entity.MalReceipt;
import kd.scm.mal.business.receipt.service.MalReceiptService;
import kd.scm.mal.common.org.IMalOrgService;
import kd.scm.mal.common.org.MalOrgServiceFactory;
import kd.scm.mal.common.util.MainPageUtils;
import kd.scm.mal.common.util.MalBizFowUtil;
import kd.scm.mal.common.util.MalPlaceOrderUtils;
import kd.scm.mal.domain.model.goods.MalGoods;
import kd.scm.mal.domain.model.goods.MalMatGoodsInitParam;
import kd.scm.mal.domain.model.plan.MalPlan;
import kd.scm.mal.domain.service.MalPriceMonitorService;

/**
 * Registered in registerListener as the F7 listener of the head and entry pickers and as the
 * hyperlink listener of the card entry, so beforeF7Select and hyperLinkClick dispatch on the field
 * key of the event.
 */
public class MalOrderRequestEditPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener, HyperLinkClickListener {

    private static final Log log = LogFactory.getLog(MalOrderRequestEditPlugin.class);
    /**
     * Page cache key for the serialized MalPlaceOrderVo, read by getMalPlaceOrderVo and dropped by
     * bizRefresh.
     */
    private static final String MAL_PLACE_ORDER_VO = "malPlaceOrderVo";
    /**
     * Page cache key holding "true" or "false" for whether the head business type is a goods type.
     * initBizType, doHeadBusinessTypeChange and businessTypeConfirmCallBack write it, and
     * afterBindData reads it to decide whether the receiving org is mandatory.
     */
    private static final String ISGOODSBIZTYPE = "isGoodsBizType";
    protected static final String TOTAL_REALPAY = "sumamount"; //:商品总金额
    private static final String DESC_QTY = "desc_qty"; //:下单量描述
    /**
     * Filled once by cacheFirstDepOrg with the department id string, or with String.valueOf of a
     * non-object value, which gives "null" when no department is set.
     */
    private static final String FIRST_DEPORG = "fristDeporg"; //:第一次进入界面时的用户组织
    /**
     * Holds the id of the business type in place before the latest head or entry change, as a
     * string, with "0" meaning none; the No branch of both business type confirm callbacks
     * restores it.
     */
    private static final String OLDBIZTYPE = "oldBizType";
    private static final String OLD_ENTRY_BIZTYPE = "oldBizType";
    /**
     * Row index of the entry whose business type changed, kept in the page cache across the
     * confirm dialog so entryBusinessTypeConfirmCallBack updates the right row.
     */
    private static final String CHANGE_ENTRY_BIZTYPE_INDEX = "change_entry_biztype_index";
    /**
     * getMaxPurchaseKey joins this prefix with an ERP source entry id; updateQtyDesc, repaireQty
     * and showExceededQty look up the maximum quantity under those keys in the page cache, which
     * is filled with the map returned by the submit validation.
     */
    private static final String MAX_PURCHASE_PREFIX = "MAX_PURCHASE_PREFIX-"; //:MAX下单标识
    /**
     * Callback id of the dialog shown after submit when some quantities exceed the maximum that
     * may be requested.
     */
    private static final String REPAIRE_QTY = "reset_qty";
    /**
     * Operation option variable; when it is present, beforeDoOperation skips checkFreight, so the
     * resubmit started by the freight confirm does not ask a second time.
     */
    private static final String IGNORE_FREIGHT_CHECK = "ignoreFreightCheck";
    private static final String FREIGHT_CONFIRM = "FREIGHT_CONFIRM";
    /**
     * Close-callback id of the shop center form opened after a successful submit; when that form
     * closes, this form returns "PLACED_ORDER" to its parent and closes itself.
     */
    private static final String CLOSEMAKEORDER = "closeMakeOrder";
    /**
     * Operation keys of the receipt buttons; afterDoOperation opens the address form or the
     * receipt list for them.
     */
    private static final String ADD_RECEIPT = "addreceipt";
    private static final String SWITCH_RECEIPT = "switchreceipt";
    private static final String MODIFY_RECEIPT = "modifyreceipt";
    /**
     * Close-callback id of the cart selection form; closedCallBack merges the items it returns
     * into the rows.
     */
    public static final String CB_ADD_ROWS = "CB_ADD_ROWS";
    /**
     * Entry-level business type field; ENTRY_BUSINESS_TYPE + "_id" is used where raw ids are read
     * or written, and the plain key where the object is handled.
     */
    private static final String ENTRY_BUSINESS_TYPE = "entrybusinesstype";

    @Override
    public void initialize() {
        super.initialize();
    }

    /**
     * Two paths: with a serialized MalToPlaceOrderParam in the custom params, the header and rows
     * are built from the place-order calculation; without one, only header defaults are filled
     * (default receipt, the requester's organizations, the default mal_order business type) and no
     * rows are created.
     */
    @Override
    public void afterCreateNewData(EventObject eventobject){
        super.afterCreateNewData(eventobject);
        // Must run first: the else branch reads reqperson and calls getLong on it, so the field
        // has to hold the current user before that.
        initReqPerson();
        MalToPlaceOrderParam malToPlaceOrderParam = initMalToPlaceOrderParam();
        if (malToPlaceOrderParam != null) {
            initPage(malToPlaceOrderParam);
        } else {
            // The default receipt goes through fillReceipt, which replaces a receipt with a blank
            // name by an empty MalReceipt.
            MalReceipt malReceipt = MalBusinessFactory.serviceOf(MalReceiptService.class).getDetaultReceipt();
            fillReceipt(malReceipt);
            DynamicObject personDyn = (DynamicObject) this.getModel().getValue("reqperson");
            MalOrgRelation malOrgRelation = MalBusinessFactory.serviceOf(MalOrgRelationService.class).getOrgRelationByUserId(personDyn.getLong("id"));
            fillOrg(malOrgRelation);
            // The default business type is looked up for the default bill type of mal_order; both
            // the id field and the loaded bd_biztype object are set.
            Long defaultBizType = BizTypeHelper.getDefaultBizType("mal_order", BillTypeApHelper.getDefaultBillTypeId("mal_order"));
            this.getModel().setValue("businesstype_id", defaultBizType);
            this.getModel().setValue("businesstype", BusinessDataServiceHelper.loadSingleFromCache(defaultBizType, "bd_biztype"));
        }
    }

    @Override
    public void afterLoadData(EventObject e) {
    }


    /**
     * Rows are refreshed from the place-order data only when the bill status equals the SAVE
     * value; the supplier group sums are recomputed on every bind, so card subtotals follow any
     * row change made before the rebind.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        if(BillStatusEnum.SAVE.getVal().equals(this.getModel().getDataEntity().getString("billstatus"))){
            DynamicObjectCollection entryCol = this.getModel().getEntryEntity("entryentity");
            // Uses the cached VO when the page cache holds one; otherwise getMalPlaceOrderVo
            // recomputes it from the current rows and caches it.
            MalPlaceOrderVo malPlaceOrderVo = getMalPlaceOrderVo();
            doUpdateInfoMayChange(entryCol,malPlaceOrderVo);
        }
        calGroupSum();
    }

    /**
     * Writes on every row the totals of its supplier group: tax amount, quantity, goods amount,
     * average freight and extended amount. A group is a run of adjacent rows with the same
     * supplier master id, so rows must already be sorted by supplier. Example with tax amounts:
     * rows A 10, A 20, B 5; the forward pass leaves running totals 10, 30, 5, and the backward
     * pass turns them into 30, 30, 5.
     */
    private void calGroupSum() {
        BigDecimal subTotalAmount = BigDecimal.ZERO;
        BigDecimal sumQty = BigDecimal.ZERO;
        BigDecimal sumGoodsAmount = BigDecimal.ZERO;
        BigDecimal freight = BigDecimal.ZERO;
        BigDecimal sumExtAmount = BigDecimal.ZERO;
        DynamicObjectCollection entryCol = this.getModel().getEntryEntity("entryentity");
        // An empty entry has no groups and nothing to write.
        if(entryCol.isEmpty()){
            return;
        }
        // Starts at 0, the value also used for a row without a supplier, so leading supplier-less
        // rows add onto the zero totals, which gives the same sums as starting a new run.
        long firstSupplierMasterId = 0;
        for(DynamicObject entry : entryCol){
            DynamicObject supplierDyn = entry.getDynamicObject("supplier");
            long supplierMasterId = 0;
            if(supplierDyn != null){
                supplierMasterId = supplierDyn.getLong("masterid");
            }
            // Same supplier as the row before: extend the running totals. Only entry.set is used
            // here; the model values are written in the backward pass, once every row of the run
            // knows the final total.
            if(firstSupplierMasterId == supplierMasterId){
                subTotalAmount = subTotalAmount.add(entry.getBigDecimal("taxamount"));
                sumQty = sumQty.add(entry.getBigDecimal("qty"));
                sumGoodsAmount = sumGoodsAmount.add(entry.getBigDecimal("goodsamount"));
                freight = freight.add(entry.getBigDecimal("avgfreight"));
                sumExtAmount = sumExtAmount.add(entry.getBigDecimal("extamount"));
            } else{
                firstSupplierMasterId = supplierMasterId;
                subTotalAmount = entry.getBigDecimal("taxamount");
                sumQty = entry.getBigDecimal("qty");
                sumGoodsAmount = entry.getBigDecimal("goodsamount");
                freight = entry.getBigDecimal("avgfreight");
                sumExtAmount = entry.getBigDecimal("extamount");
            }
            entry.set("subtotalamount",subTotalAmount);
            entry.set("sumqty",sumQty);
            entry.set("sumgoodsamount",sumGoodsAmount);
            entry.set("freight",freight);
            entry.set("sumextamount",sumExtAmount);
        }

        // Backward pass. The last row of a run holds the full total; each earlier row in the same
        // run copies it from the row below. In the example, row 0 takes 30 from row 1. No master id
        // is negative, so the last row always closes its run, also when its master id is 0.
        long lastSupplierMasterId = -1;
        for(int i = entryCol.size() - 1; i >= 0; i--){
            DynamicObject entry = entryCol.get(i);
            DynamicObject supplierDyn = entry.getDynamicObject("supplier");
            long supplierMasterId = 0;
            if(supplierDyn != null){
                supplierMasterId = supplierDyn.getLong("masterid");
            }
            if(lastSupplierMasterId == supplierMasterId){
                DynamicObject nextEntry = entryCol.get(i+1);
                entry.set("subtotalamount",nextEntry.getBigDecimal("subtotalamount"));
                // Each sum is written twice: entry.set keeps it on the row object, which the row
                // above reads as nextEntry in the next step, and setValue writes it to the model
                // row that the view shows.
                this.getModel().setValue("subtotalamount",nextEntry.getBigDecimal("subtotalamount"),i);
                entry.set("sumqty",nextEntry.getBigDecimal("sumqty"));
                this.getModel().setValue("sumqty",nextEntry.getBigDecimal("sumqty"),i);
                entry.set("sumgoodsamount",nextEntry.getBigDecimal("sumgoodsamount"));
                this.getModel().setValue("sumgoodsamount",nextEntry.getBigDecimal("sumgoodsamount"),i);
                entry.set("freight",nextEntry.getBigDecimal("freight"));
                this.getModel().setValue("freight",nextEntry.getBigDecimal("freight"),i);
                entry.set("sumextamount",nextEntry.getBigDecimal("sumextamount"));
                this.getModel().setValue("sumextamount",nextEntry.getBigDecimal("sumextamount"),i);
            } else{
                // The last row of its run already holds the full total from the forward pass, so
                // it only has to be pushed to the model.
                lastSupplierMasterId = supplierMasterId;
                this.getModel().setValue("subtotalamount",entry.getBigDecimal("subtotalamount"),i);
                this.getModel().setValue("sumqty",entry.getBigDecimal("sumqty"),i);
                this.getModel().setValue("sumgoodsamount",entry.getBigDecimal("sumgoodsamount"),i);
                this.getModel().setValue("freight",entry.getBigDecimal("freight"),i);
                this.getModel().setValue("sumextamount",entry.getBigDecimal("sumextamount"),i);
            }
        }

    }



    /**
     * Runs after binding: groupView and setVisible only change which card panels show, and the
     * receiving org's must-input state follows the goods flag cached in the page.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        groupView();
        setVisible();
        cacheFirstDepOrg();
        boolean isGoodsBizType = Parser.toBoolean(this.getPageCache().get(ISGOODSBIZTYPE));
        setGoodsBiztypeMustInput(isGoodsBizType);
    }

    /**
     * The parameter is enriched from the purchase plan before toPlaceOrder runs, so the
     * calculation already uses the plan's business type and requesting org; the result is computed
     * once and used for both header and rows.
     */
    private void initPage(MalToPlaceOrderParam malToPlaceOrderParam) {
        enrichParamFromPurchasePlan(malToPlaceOrderParam);
        MalPlaceOrderVo malPlaceOrderVo =
                MalBusinessFactory.serviceOf(MalPlaceOrderService.class).toPlaceOrder(malToPlaceOrderParam);
        initPageByMalPlaceOrderVo(malPlaceOrderVo);
    }

    //从采购计划过来时填充部分单据字段
    private void enrichParamFromPurchasePlan(MalToPlaceOrderParam malToPlaceOrderParam){
        // Applies only when opened from purchase; the plan is found through the cart entry id of
        // the first selected product, and an empty or missing selection list ends here.
        if(!isFromPurchase()){
            return;
        }
        Map<String, Object> showParameterMap = getCustomParams();
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> selectProds = (List<Map<String, Object>>) showParameterMap.get("slectProd");
        if (selectProds == null || selectProds.isEmpty()) {
            return;
        }
        DynamicObject malPlan = MalPlan.queryMalPlanBySrcEntryId(String.valueOf(selectProds.get(0).get("cart_entryid")));
        if(malPlan == null){
            return;
        }
        long bizTypeId = malPlan.getLong("businesstype");
        // A zero business type or requesting org on the plan keeps the value the incoming
        // parameter already had.
        if(bizTypeId != 0){
            malToPlaceOrderParam.setBusinessType(bizTypeId);
        }
        long entryReqOrgId = malPlan.getLong("entryentity.entryreqorg.id");
        if(entryReqOrgId != 0){
            malToPlaceOrderParam.setDptOrgId(entryReqOrgId);
        }
    }

    /**
     * The VO is cached before the empty check and before any field is filled, so later cache reads
     * reuse this calculation. initFromPurchase runs before the default steps because those fill
     * only empty fields and so keep what the plan set; srctype is the exception and is always
     * copied from the custom params.
     */
    private void initPageByMalPlaceOrderVo(MalPlaceOrderVo malPlaceOrderVo) {
        Map<String, MalPlaceOrderEntity> malPlaceOrderEntityMap = malPlaceOrderVo.getSupplierIdToPlaceOrderEntityMap();
        cachePlaceOrderVo(malPlaceOrderVo);

        // An empty supplier map means there is nothing to order; the exception stops page creation
        // with a business message.
        if (malPlaceOrderEntityMap.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("下单数据准备失败。", "MalOrderRequestEditPlugin_0", "scm-mal-formplugin", new Object[] {}));
        }
        // 单据头币别
        MalPlaceOrderEntity firstMalPlaceOrderEntity = new ArrayList<>(malPlaceOrderEntityMap.values()).get(0);
        this.getModel().setValue("curr", firstMalPlaceOrderEntity.getCurr());

        //初始化来自采购平台的信息
        initFromPurchase();
        // 来源类型
        setSrcType();
        //默认组织带出
        initDefualOrgUnit(firstMalPlaceOrderEntity);
        //日期
        initBillDate(firstMalPlaceOrderEntity);
        //收货信息
        initReceipt(firstMalPlaceOrderEntity);
        //申请人
        initPerson(firstMalPlaceOrderEntity);
        //业务类型
        initBizType(firstMalPlaceOrderEntity);

        // An empty skip set makes every place-order item a new row.
        initByPlaceOrderEntity(malPlaceOrderEntityMap, new HashSet<>());
        // 总价
        this.getModel().setValue(TOTAL_REALPAY, malPlaceOrderVo.getSumAmount());
    }

    // 按下单数据新增分录，已更新过的商品跳过
    private void initByPlaceOrderEntity(Map<String, MalPlaceOrderEntity> malPlaceOrderEntityMap,
        Set<Long> updateGoodsIds) {
        // Appends one row per place-order item whose goods id is not in updateGoodsIds; rowIndex
        // numbers only the rows in this batch. All rows go in with one batchCreateNewEntryRow
        // call, and the whole entry is then sorted by supplier master id so each supplier forms
        // one run for calGroupSum and groupView.
        int rowIndex = 0;
        TableValueSetter vs = new TableValueSetter();
        // The direct and auto-mapped material ids of every item are gathered first so all
        // materials come from one cache load rather than one load per row.
        Set<Long> materialIdSet = new HashSet<>(64);
        for (MalPlaceOrderEntity malPlaceOrderEntity : malPlaceOrderEntityMap.values()) {
            for(MalPlaceOrderItem malPlaceOrderItem : malPlaceOrderEntity.getPlaceOrderItemList()){
                if(malPlaceOrderItem.getMaterialId() != null){
                    materialIdSet.add(malPlaceOrderItem.getMaterialId());
                }
                if(malPlaceOrderItem.getAutoMappingMaterialId() != null){
                    materialIdSet.add(malPlaceOrderItem.getAutoMappingMaterialId());
                }
            }
        }
        Map<Object, DynamicObject> materialIdMap = new HashMap<>(64);
        if(!materialIdSet.isEmpty()){
            materialIdMap = BusinessDataServiceHelper.loadFromCache(materialIdSet.toArray(), "bd_material");
        }
        for (MalPlaceOrderEntity malPlaceOrderEntity : malPlaceOrderEntityMap.values()) {
            // The entity's invoice type is a pbd_invoicetype id held as a string; the rows store
            // its bdinvoicetype id, or 0 when the entity has none or the record is not found.
            String pbdInvoiceTypeId = malPlaceOrderEntity.getInvoiceTypeId();
            DynamicObject pbdInvoicetypeDyn = null;
            if (StringUtils.isNotBlank(pbdInvoiceTypeId)) {
                pbdInvoicetypeDyn = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(pbdInvoiceTypeId),
                    "pbd_invoicetype");
            }
            Long bdInvTypeId = 0L;
            if(pbdInvoicetypeDyn != null){
                bdInvTypeId = pbdInvoicetypeDyn.getLong("bdinvoicetype_id");
            }
            Long supplierId = 0L;
            for (int i = 0; i < malPlaceOrderEntity.getPlaceOrderItemList().size(); i++) {
                MalPlaceOrderItem malPlaceOrderItem = malPlaceOrderEntity.getPlaceOrderItemList().get(i);
                if(supplierId == 0){
                    supplierId = malPlaceOrderItem.getSupplierId();
                }
            }

            for (MalPlaceOrderItem malPlaceOrderItem : malPlaceOrderEntity.getPlaceOrderItemList()) {
                // Goods already updated in place by doUpdateInfoMayChange are skipped, so an
                // existing row is not added a second time.
                if (!updateGoodsIds.contains(malPlaceOrderItem.getGoodsId())) {
                    // 商品
                    vs.set("goodsimg", malPlaceOrderItem.getThumbnail(), rowIndex);
                    //采购类型
                    vs.set("purtype_id", malPlaceOrderItem.getPurTypeId(), rowIndex);
                    vs.set("linetype_id",malPlaceOrderItem.getLineTypeId(), rowIndex);
                    // 商品数量
                    vs.set("qty", malPlaceOrderItem.getQty(), rowIndex);
                    // 基本单位
                    vs.set("unit_id", malPlaceOrderItem.getProductUnitId(), rowIndex);
                    // 最小下单量
                    vs.set("minorderqty", malPlaceOrderItem.getMinOrderQty(), rowIndex);
                    vs.set("srcbilltype", malPlaceOrderItem.getErpSourceBillType(), rowIndex);
                    vs.set("srcbillid", malPlaceOrderItem.getErpSourceId(), rowIndex);
                    vs.set("srcentryid", malPlaceOrderItem.getErpSourceEntryId(), rowIndex);
                    vs.set("protocolsourceid", malPlaceOrderItem.getProtocolId(), rowIndex);
                    vs.set("protocolsourceentryid", malPlaceOrderItem.getProtocolEntryId(), rowIndex);
                    vs.set("compareid", malPlaceOrderItem.getCompareId(), rowIndex);
                    vs.set("compareresult", malPlaceOrderItem.getCompareResult(), rowIndex);
                    vs.set("compareremark", malPlaceOrderItem.getCompareRemark(), rowIndex);
                    vs.set("goodsuse_id", malPlaceOrderItem.getGoodsUseId(), rowIndex);
                    vs.set("entrycostproject_id", malPlaceOrderItem.getCostProjectId(),rowIndex);

                    // 已有物料则锁定，否则使用自动映射的物料
                    if(malPlaceOrderItem.getMaterialId() != null && malPlaceOrderItem.getMaterialId() != 0) {
                        this.getView().setEnable(false, "material");
                        //物料
                        vs.set("material_id", malPlaceOrderItem.getMaterialId(), rowIndex);
                        // The map lookup gives null when the material is not loaded, and
                        // setMaterialRelate then leaves name, base unit and base quantity unset.
                        DynamicObject materialDyn = materialIdMap.get(malPlaceOrderItem.getMaterialId());
                        setMaterialRelate(rowIndex, vs, malPlaceOrderItem, materialDyn);
                    } else {
                        //物料
                        vs.set("material_id", malPlaceOrderItem.getAutoMappingMaterialId(), rowIndex);
                        DynamicObject materialDyn = materialIdMap.get(malPlaceOrderItem.getAutoMappingMaterialId());
                        setMaterialRelate(rowIndex, vs, malPlaceOrderItem, materialDyn);
                    }

                    if (StringUtils.isNotBlank(malPlaceOrderItem.getProtocolNo())) {
                        // 协议编号
                        vs.set("protocolno", malPlaceOrderItem.getProtocolNo(),rowIndex);
                    }
                    // 商品编码
                    vs.set("goods_id", malPlaceOrderItem.getGoodsId(), rowIndex);
                    // 商品单价
                    vs.set("goodsprice", malPlaceOrderItem.getGoodsPrice(),rowIndex);
                    // oldgoodsprice starts equal to the current price; doUpdateInfoMayChange sets
                    // it only while it is zero, and the save handler resets it to the price at
                    // that time.
                    vs.set("oldgoodsprice", malPlaceOrderItem.getGoodsPrice(),rowIndex);

                    // 商品金额
                    vs.set("goodsamount", malPlaceOrderItem.getGoodsAmount(), rowIndex);
                    // 商品不含税单价
                    vs.set("untaxgoodsprice", malPlaceOrderItem.getUnTaxGoodsPrice(),rowIndex);
                    // 商品不含税金额
                    vs.set("untaxgoodsamount", malPlaceOrderItem.getUnTaxGoodsAmount(), rowIndex);
                    // 拓展金额
                    vs.set("extamount", malPlaceOrderItem.getExtAmount(), rowIndex);
                    // 均摊运费
                    vs.set("avgfreight", malPlaceOrderItem.getAvgFreight(), rowIndex);
                    // 加上运费单价
                    vs.set("taxprice", malPlaceOrderItem.getTaxPrice(), rowIndex);
                    // 加上运费不含税单价
                    vs.set("price", malPlaceOrderItem.getPrice(), rowIndex);
                    // 加上运费不含税金额
                    vs.set("amount", malPlaceOrderItem.getAmount(), rowIndex);
                    // 税额
                    vs.set("tax", malPlaceOrderItem.getTax(), rowIndex);
                    // 含税金额
                    vs.set("taxamount", malPlaceOrderItem.getTaxAmount(), rowIndex);
                    // 税率
                    vs.set("taxrateid_id", malPlaceOrderItem.getTaxRateId(), rowIndex);
                    // 供应商
                    vs.set("supplier_id", malPlaceOrderItem.getSupplierId(),rowIndex);
                    // 平台
                    vs.set("platform", malPlaceOrderItem.getPlatform(), rowIndex);
                    // 发票类型
                    vs.set("invoicetype_id", bdInvTypeId, rowIndex);

                    //支付方式
                    vs.set("malpaytype_id", malPlaceOrderEntity.getMalPayTypeId(), rowIndex);
                    //备注
                    vs.set("note", malPlaceOrderEntity.getRemark(), rowIndex);
                    //业务类型
                    vs.set(ENTRY_BUSINESS_TYPE + "_id", this.getModel().getValue("businesstype_id"), rowIndex);
                    rowIndex++;
                }
            }
        }
        // Only when at least one row was appended; the sort then covers old and new rows together,
        // so appended rows join their supplier's run.
        if(vs.getCount() > 0){
            AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
            model.batchCreateNewEntryRow("entryentity", vs);
            DynamicObjectCollection entryCol = this.getModel().getEntryEntity("entryentity");
            // Sorting by supplier master id makes each supplier's rows adjacent, which the group
            // sums and panels rely on; updateEntryCache hands the reordered collection back to the
            // model.
            entryCol.sort(Comparator.comparingLong(row -> row.getDynamicObject("supplier").getLong("masterid")));
            this.getModel().updateEntryCache(entryCol);
        }
        //不同平台需要显示不同字段
        setFieldVisible(malPlaceOrderEntityMap);
    }

    //设置物料相关
    private void setMaterialRelate(int rowIndex, TableValueSetter vs, MalPlaceOrderItem malPlaceOrderItem,DynamicObject materialDyn) {
        // Does nothing for a null material. The base quantity is computed from the item's product
        // unit and quantity rather than from the row, because the row exists only in the value
        // setter at this point.
        if(materialDyn != null){
            // 物料名称
            vs.set("materialname", materialDyn.getString("name"), rowIndex);
            // 基本单位
            vs.set("baseunit_id", materialDyn.getLong("baseunit_id"), rowIndex);
            // 基本数量
            vs.set("baseqty", CommonUtil.getDesQtyConv(materialDyn.getLong("id"), malPlaceOrderItem.getProductUnitId(),
                malPlaceOrderItem.getQty(), materialDyn.getDynamicObject("baseunit")), rowIndex);
        }
    }

    //不同平台需要显示不同字段
    private void setFieldVisible(Map<String, MalPlaceOrderEntity> malPlaceOrderEntityMap) {
        // The card row of an item is the row holding its goods: the rows are sorted by supplier,
        // so they do not follow the order of the place-order items.
        List<MalPlaceOrderEntity> malPlaceOrderEntities = new ArrayList<>(malPlaceOrderEntityMap.values());
        // Goods ids in current row order; indexOf finds the first row holding a goods, so if one
        // goods appeared on two rows only the first would get these visibility changes.
        List<Long> rowGoodsIds = new ArrayList<>();
        for (DynamicObject row : this.getModel().getEntryEntity("entryentity")) {
            rowGoodsIds.add(row.getLong("goods_id"));
        }
        CardEntry cardEntry = this.getControl("entryentity");
        for(MalPlaceOrderEntity malPlaceOrderEntity : malPlaceOrderEntities){
            for(MalPlaceOrderItem malPlaceOrderItem : malPlaceOrderEntity.getPlaceOrderItemList()){
                int rowIndex = rowGoodsIds.indexOf(malPlaceOrderItem.getGoodsId());
                //补充协议可不填写，没有协议编号则隐藏
                if(StringUtils.isBlank(malPlaceOrderItem.getProtocolNo())){
                    cardEntry.setChildVisible(false,rowIndex,new String[]{"protocolflexpanelap"});
                }
                //询比价信息控制框
                if(null == malPlaceOrderItem.getCompareId() || 0 == malPlaceOrderItem.getCompareId()){
                    cardEntry.setChildVisible(false,rowIndex,new String[]{"comparedetail"});
                }
            }
        }
    }

    /**
     * Sets the head business type from the first entity only when it is empty, then caches whether
     * it is a goods type; afterBindData reads that flag to set whether the receiving org is
     * mandatory.
     */
    private void initBizType(MalPlaceOrderEntity firstMalPlaceOrderEntity) {
        Object businessTypeDyn = this.getModel().getValue("businesstype");
        if (businessTypeDyn == null) {
            this.getModel().setValue("businesstype", firstMalPlaceOrderEntity.getBusinessTypeId());
        }
        // 判断业务类型是否为商品
        boolean isGoodsBizType = MalNewOrderUtils.checkIsGoodsBizType((DynamicObject) this.getModel().getValue("businesstype"));
        this.getPageCache().put(ISGOODSBIZTYPE, String.valueOf(isGoodsBizType));
    }

    // 业务类型为商品时，收货组织可为空
    private void setGoodsBiztypeMustInput(boolean isGoodsBizType) {
        // The receiving org is mandatory exactly when the business type is not a goods type.
        BasedataEdit rcvEdit = this.getView().getControl("rcvorg");
        rcvEdit.setMustInput(!isGoodsBizType);
    }

    private void initPerson(MalPlaceOrderEntity firstMalPlaceOrderEntity) {
        if (this.getModel().getValue("person") == null) {
            this.getModel().setValue("person", firstMalPlaceOrderEntity.getPersonId());
        }
    }

    /**
     * Blank or "0" both count as no receipt, and then the first entity's receipt is used.
     */
    private void initReceipt(MalPlaceOrderEntity firstMalPlaceOrderEntity) {
        Object receipt = this.getModel().getValue("receipt");
        if (StringUtils.isBlank(receipt) || "0".equals(receipt)) {
            this.fillReceipt(firstMalPlaceOrderEntity.getMalReceipt());
        }
    }

    /**
     * Writes the receipt id and one display string joined with two spaces: name, the receipt's
     * toString, phone, email and postal code. A receipt with a blank name is replaced by a new
     * empty MalReceipt, so the fields take that object's values instead of partial data.
     */
    private void fillReceipt(MalReceipt malReceipt) {
        if (StringUtils.isBlank(malReceipt.getReceiptName())) {
            malReceipt = new MalReceipt();
        }
        this.getModel().setValue("receipt_id", malReceipt.getReceiptId());
        this.getModel().setValue("receiptinfo", malReceipt.getReceiptName() + "  " + malReceipt.toString() + "  "
            + malReceipt.getPhone() + "  " + malReceipt.getEmail() + "  " + malReceipt.getPostalCode());
    }

    private void initBillDate(MalPlaceOrderEntity firstMalPlaceOrderEntity) {
        if (this.getModel().getValue("billdate") == null) {
            this.getModel().setValue("billdate", firstMalPlaceOrderEntity.getDeliDate());
        }
    }

    /**
     * Wrapped in beginInit and endInit so these setValue calls raise no change events; otherwise
     * setting deporg or org would run the department and org handlers and overwrite the defaults
     * being filled. Only empty fields are filled, which keeps the values set from a purchase plan.
     */
    private void initDefualOrgUnit(MalPlaceOrderEntity firstMalPlaceOrderEntity) {
        this.getModel().beginInit();
        MalOrgRelation malOrgRelation = firstMalPlaceOrderEntity.getMalOrgRelation();
        Object depOrgDyn = this.getModel().getValue("deporg");
        if (depOrgDyn == null) {
            this.getModel().setValue("deporg", malOrgRelation.getDepOrgId());
        }
        Object orgDyn = this.getModel().getValue("org");
        if (orgDyn == null) {
            this.getModel().setValue("org", malOrgRelation.getPurOrgId());
        }
        Object rcvOrgDyn = this.getModel().getValue("rcvorg");
        if (rcvOrgDyn == null) {
            this.getModel().setValue("rcvorg", malOrgRelation.getRcvOrgId());
        }
        Object settleOrgDyn = this.getModel().getValue("settleorg");
        if (settleOrgDyn == null) {
            this.getModel().setValue("settleorg", malOrgRelation.getSettleOrgId());
        }
        Object invoiceOrgDyn = this.getModel().getValue("invoiceorg");
        if (invoiceOrgDyn == null) {
            this.getModel().setValue("invoiceorg", malOrgRelation.getInvoiceOrgId());
        }
        Object expenseOrgDyn = this.getModel().getValue("expenseorg");
        if (expenseOrgDyn == null) {
            this.getModel().setValue("expenseorg", malOrgRelation.getExpenseOrgId());
        }
        Object costOrgDyn = this.getModel().getValue("costorg");
        if (costOrgDyn == null) {
            this.getModel().setValue("costorg", malOrgRelation.getCostOrgId());
        }
        this.getModel().endInit();
    }

    /**
     * Copied without a check, so srctype becomes null when the custom param is absent.
     */
    private void setSrcType(){
        this.getModel().setValue("srctype",this.getCustomParams().get("srctype"));
    }

    /**
     * Reads the same plan as enrichParamFromPurchasePlan, through the first selected product's
     * cart entry id, and overwrites header fields with its values. These setValue calls are
     * outside beginInit, so the reqperson, deporg, org and businesstype handlers in
     * propertyChanged run for each change.
     */
    private void initFromPurchase() {
        Map<String, Object> showParameterMap = getCustomParams();
        if (isFromPurchase()) {
            @SuppressWarnings("unchecked")
            List<Map<String, Object>> selectProds = (List<Map<String, Object>>) showParameterMap.get("slectProd");
            if (!selectProds.isEmpty()) {
                DynamicObject malPlan = MalPlan.queryMalPlanBySrcEntryId(String.valueOf(selectProds.get(0).get("cart_entryid")));
                if(malPlan != null){
                    this.getModel().setValue("reqperson", malPlan.getLong("entryentity.entryreqperson.id"));
                    this.getModel().setValue("person", malPlan.getLong("person"));
                    this.getModel().setValue("businesstype", malPlan.getLong("businesstype"));
                    this.getModel().setValue("remark", malPlan.getString("remark"));
                    this.getModel().setValue("billdate", malPlan.getString("entryentity.reqdate"));
                    this.getModel().setValue("deporg", malPlan.getLong("entryentity.entryreqorg.id"));
                    this.getModel().setValue("org", malPlan.getLong("org.id"));
                    this.getModel().setValue("rcvorg", malPlan.getLong("entryentity.entryrcvorg.id"));
                }
            }
        }
    }

    /**
     * Only the string "1" counts; any other value, including a missing one, means the page was not
     * opened from purchase.
     */
    private boolean isFromPurchase() {
        return "1".equals(getCustomParams().get("frompurchase"));
    }

    /**
     * The VO is stored as JSON so it survives between requests; getMalPlaceOrderVo reads it back
     * with SerializationUtils.
     */
    private void cachePlaceOrderVo(MalPlaceOrderVo malPlaceOrderVo) {
        this.getView().getPageCache().put(MAL_PLACE_ORDER_VO, SerializationUtils.toJsonString(malPlaceOrderVo));
    }

    /**
     * Returns null when MAL_TO_PLACEORDER_PARAM is blank or absent, which afterCreateNewData
     * treats as opening without order data.
     */
    private MalToPlaceOrderParam initMalToPlaceOrderParam(){
        Map<String, Object> customParams = getCustomParams();
        String malToPlaceOrderParamFromFsp = (String)customParams.get("MAL_TO_PLACEORDER_PARAM");
        if(StringUtils.isNotBlank(malToPlaceOrderParamFromFsp)){
            return JSON.parseObject(malToPlaceOrderParamFromFsp,MalToPlaceOrderParam.class);
        }
        return null;
    }

    private Map<String, Object> getCustomParams() {
        return this.getView().getFormShowParameter().getShowParameter().getCustomParams();
    }

    private void initReqPerson() {
        DynamicObject person = (DynamicObject) this.getModel().getValue("reqperson");
        if (person == null) {
            this.getModel().setValue("reqperson", RequestContext.get().getCurrUserId());
        }
    }

    /**
     * The cache check makes this run once per page, so later rebinds after updateView keep the
     * department that was in place at the first bind.
     */
    private void cacheFirstDepOrg() {
        if (null == this.getPageCache().get(FIRST_DEPORG)) {
            Object org = this.getModel().getValue("deporg");
            if (org instanceof DynamicObject) {
                this.getPageCache().put(FIRST_DEPORG, ((DynamicObject) org).getString("id"));
            } else {
                this.getPageCache().put(FIRST_DEPORG, String.valueOf(org));
            }
        }
    }

    // 界面数据绑定后设置值
    private void setVisible() {
        // Per row: invoice type hidden on self-run rows and shown on others, ladder price link
        // shown only for self-run rows whose goods have ladder prices, compare detail shown only
        // when a compare id is set. With no rows or no department, only setVisibleLabPrice runs,
        // which hides the ladder price link with row index -1.
        final CardEntry cardEntry = this.getControl("entryentity");
        DynamicObjectCollection entryCol = this.getModel().getEntryEntity("entryentity");
        Object deporg = this.getModel().getValue("deporg");

        List<Long> goodsIds = new ArrayList<>(entryCol.size());
        for (DynamicObject dynamicObject : entryCol) {
            goodsIds.add(dynamicObject.getLong("goods_id"));
        }
        if (goodsIds.size() == 0 || null == deporg) {
            setVisibleLabPrice();
        } else {
            List<MalMatGoodsInitParam> malMatGoodsInitParams = new ArrayList<>(goodsIds.size());
            // Stays empty when no receipt is set, and is then passed as the division of the goods
            // lookup.
            String admindivisionId = "";
            Object receiptDyn = this.getModel().getValue("receipt");
            if (receiptDyn != null) {
                MalReceipt malReceipt =
                    MalBusinessFactory.serviceOf(MalReceiptService.class).getReceiptById(((DynamicObject) receiptDyn).getLong("id"));
                admindivisionId = malReceipt.getAdmindivisionId();
            }
            for (Long goodsId : goodsIds) {
                // Every goods is looked up as self-run, with zero quantity and compare id 0,
                // whatever the row's platform; the result only matters for the ladder price link,
                // which also needs a self-run row.
                MalMatGoodsInitParam matGoodsInitParam = MalMatGoodsInitParam
                    .buildGeneralParam(goodsId, EcPlatformEnum.ECPLATFORM_SELF.getVal(), BigDecimal.ZERO, admindivisionId, ((DynamicObject) deporg).getLong("id"));
                matGoodsInitParam.setCompareId(0L);
                malMatGoodsInitParams.add(matGoodsInitParam);
            }
            // One batch lookup for all rows; a goods missing from the map hides its ladder price
            // link.
            Map<Long, MalGoods> malGoodsMap = MalGoods.batchInstance(malMatGoodsInitParams, false, false);
            for (int i = 0; i < entryCol.size(); i++) {
                String platform = entryCol.get(i).getString("platform");
                String compareId = entryCol.get(i).getString("compareid");
                Long goodsId = entryCol.get(i).getLong("goods_id");
                // 第三方平台不需要填写的字段隐藏
                if (EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(platform)) {
                    cardEntry.setChildVisible(Boolean.FALSE, i, new String[] {"invoicetype"});
                } else {
                    cardEntry.setChildVisible(Boolean.TRUE, i, new String[] {"invoicetype"});
                }
                MalGoods malGoods = malGoodsMap.get(goodsId);
                //是自营的且存在阶梯价则展示查看阶梯价
                cardEntry.setChildVisible(EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(platform) && null != malGoods
                    && null != malGoods.getLadderPriceInfos() && !malGoods.getLadderPriceInfos().isEmpty(), i, new String[] {"viewladderprice"});
                // compareid is read as a string; empty and "0" both mean no comparison, so the
                // compare detail panel is hidden.
                if (StringUtils.isEmpty(compareId) || StringUtils.equals("0", compareId)) {
                    cardEntry.setChildVisible(Boolean.FALSE, i, new String[] {"comparedetail"});
                } else {
                    cardEntry.setChildVisible(Boolean.TRUE, i, new String[] {"comparedetail"});
                }
            }
        }
    }

    private void setVisibleLabPrice() {
        final CardEntry cardEntry = this.getControl("entryentity");
        cardEntry.setChildVisible(false, -1, new String[] {"viewladderprice"});
    }

    //供应商分组显示
    private void groupView(){
        // Panels per row: firstpanelap and fixpanelap show on the first row of a supplier run,
        // endpanelap on the last, and a folded run hides rowinfopanelap on all its rows. Example,
        // rows A, A, B with fold true on the first A: row 0 shows only the first panel; row 1
        // hides first, fix, rowinfo and end panels; row 2 shows first, fix, rowinfo and end
        // panels.
        final CardEntry cardEntry = this.getControl("entryentity");
        DynamicObjectCollection entryCol = this.getModel().getEntryEntity("entryentity");
        if(entryCol.isEmpty()){
            return;
        }
        // The last row always ends a group, so its end panel is shown (again, after a fold) and the
        // loop starts one row earlier.
        cardEntry.setChildVisible(Boolean.TRUE, entryCol.size() - 1, new String[]{"endpanelap"});
        DynamicObject lastSupplierDyn = entryCol.get(entryCol.size()-1).getDynamicObject("supplier");
        long lastSupplierMasterId = 0;
        if(lastSupplierDyn != null){
            lastSupplierMasterId = lastSupplierDyn.getLong("masterid");
        }
        for(int i = entryCol.size() - 2; i >= 0; i--){
            DynamicObject supplierDyn = entryCol.get(i).getDynamicObject("supplier");
            long supplierMasterId = 0;
            if(supplierDyn != null){
                supplierMasterId = supplierDyn.getLong("masterid");
            }
            if(lastSupplierMasterId == supplierMasterId){
                cardEntry.setChildVisible(Boolean.FALSE, i, new String[]{"endpanelap"});
            } else{
                lastSupplierMasterId = supplierMasterId;
                cardEntry.setChildVisible(Boolean.TRUE, i, new String[]{"endpanelap"});
            }
        }
        // 按供应商组首行的折叠状态，隐藏组内各行的明细面板
        long firstSupplierMasterId = 0;
        // fold is read from the first row of each run and applied to every row in it; the fold
        // flag of later rows in a run has no effect here.
        boolean fold = false;
        for(int i = 0; i < entryCol.size(); i++){
            DynamicObject supplierDyn = entryCol.get(i).getDynamicObject("supplier");
            long supplierMasterId = 0;
            if(supplierDyn != null){
                supplierMasterId = supplierDyn.getLong("masterid");
            }
            // Leading rows without a supplier match the initial 0, so they are handled as the rest
            // of a run: no first panel, and fold stays false.
            if(firstSupplierMasterId == supplierMasterId){
                cardEntry.setChildVisible(Boolean.FALSE, i, new String[]{"firstpanelap","fixpanelap"});
            } else{
                firstSupplierMasterId = supplierMasterId;
                fold = entryCol.get(i).getBoolean("fold");
                cardEntry.setChildVisible(Boolean.TRUE, i, new String[]{"firstpanelap","fixpanelap"});
            }
            if(fold){
                cardEntry.setChildVisible(Boolean.FALSE, i, new String[]{"rowinfopanelap","fixpanelap","endpanelap"});
            } else {
                // an expanded group shows its rows again
                cardEntry.setChildVisible(Boolean.TRUE, i, new String[]{"rowinfopanelap"});
            }
        }
    }


    /**
     * The fold and expand icons set fold through setValue without a row index, then updateView
     * rebinds and groupView reads the fold flag of each run's first row.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        if("vectorap_fold".equals(control.getKey())){
            this.getModel().setValue("fold",true);
            this.getView().updateView();
        }
        if("vectorap_expand".equals(control.getKey())){
            this.getModel().setValue("fold",false);
            this.getView().updateView();
        }
        // Opens the goods detail of the focused row in a new window; self-run goods are identified
        // by id, goods of other platforms by number.
        if("goodsinfopanel".equals(control.getKey())){
            CardEntry cardEntry = this.getControl("entryentity");
            DynamicObject entry = this.getModel().getEntryRowEntity("entryentity",cardEntry.getEntryState().getFocusRow());
            DynamicObject  goodsDyn = entry.getDynamicObject("goods");
            String source = entry.getString("platform");
            if(goodsDyn != null){
                String caption = goodsDyn.getString("name");
                if(EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(source)) {
                    MainPageUtils.showNewDetailPage(this.getView(), goodsDyn.getString("id"),
                        source, caption, ShowType.NewWindow);
                } else {
                    MainPageUtils.showNewDetailPage(this.getView(), goodsDyn.getString("number"),
                        source, caption, ShowType.NewWindow);
                }
            }
        }
    }

    /**
     * One dispatcher for all field changes; each branch tests the field key. Many branches call
     * setValue, which raises this event again for the field they set, so one edit can run a chain:
     * org sets rcvorg and settleorg, settleorg sets invoiceorg and clears cost data.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        IDataModel model = this.getModel();
        String fieldKey = e.getProperty().getName();
        ChangeData[] changedData = e.getChangeSet();

        if (fieldKey.equals("qty")) {// 下单量改变，设置下单量描述
            // Only the first entry of the change set is read.
            int rowIndex = changedData[0].getRowIndex();
            BigDecimal oldVal = CommonUtil.getBigDecimalPro(changedData[0].getOldValue());
            BigDecimal newVal = CommonUtil.getBigDecimalPro(changedData[0].getNewValue());
            // compareTo treats 2 and 2.00 as equal, so a change of scale alone does nothing.
            if (oldVal.compareTo(newVal) == 0){
                return;
            }
            // Zero or negative quantities are undone by writing the old value back, which raises
            // this event again for the restored value.
            if (newVal.compareTo(BigDecimal.ZERO) == 0 || newVal.compareTo(BigDecimal.ZERO) < 0) {
                model.setValue("qty",oldVal,rowIndex);
                return;
            }
            // updatePageByQty drops the cached VO and rebinds, so the next VO read recomputes from
            // the rows; any exception puts the old quantity back and shows the exception's
            // message.
            try {
                updatePageByQty();
                this.getView().updateView("entryentity");
            } catch (Exception exception){
                model.setValue("qty",oldVal,rowIndex);
                this.getView().showMessage(exception.getMessage());
                return;
            }
            // The quantity description is written only after the refresh succeeded.
            updateQtyDesc(newVal,rowIndex);
            this.getView().updateView();
        }
        if (StringUtils.equals("reqperson", fieldKey)) {// 申请人改变更新申请部门
            DynamicObject reqPersonDyo = (DynamicObject) changedData[0].getNewValue();
            // A cleared requester ends the branch without touching the department.
            if (StringUtils.isBlank(reqPersonDyo)) {
                return;
            }
            IMalOrgService malOrgService = MalOrgServiceFactory.getMalOrgService();
            // 0 means the user has no default demand org; the else branch then clears the
            // organizations and shows a warning.
            Long dptOrgId = malOrgService.getDefaultDemandOrgByUser(reqPersonDyo.getLong("id"));
            if (dptOrgId != 0) {
                List<Long> dptList = malOrgService.getDemandOrgList(reqPersonDyo.getLong("id"));
                DynamicObject currDpt = (DynamicObject)this.getModel().getValue("deporg");
                // With delegation relations, the department is replaced only when the current one
                // is not among the user's demand orgs, and the department picker is limited to
                // that list; nothing happens when no department is set yet. Without relations the
                // default department is always taken.
                if(MalOrgServiceFactory.hasDelegantRalation()){
                    if(null != currDpt){
                        Long curDptPk = currDpt.getLong("id");
                        if(!dptList.contains(curDptPk)){
                            this.getModel().setValue("deporg", dptOrgId);
                        }
                        QFilter filter = new QFilter("id","in",dptList);
                        BasedataEdit depEdit = this.getView().getControl("deporg");
                        depEdit.setQFilter(filter);
                    }
                }else {
                    this.getModel().setValue("deporg", dptOrgId);
                }
            } else {
                clearOrg();
                this.getView().showMessage(
                    ResManager.loadKDString("当前申请人所属部门异常，请联系管理员。", "MalOrderRequestEditPlugin_1", "scm-mal-formplugin",
                        new Object[] {})); // 异常情况
            }
        }
        if (StringUtils.equals("deporg", fieldKey)) {// 部门改变更新组织、收货信息
            doDeptOrgProchange(e);
        }
        if (StringUtils.equals("org", fieldKey)) { // 采购组织，带出默认收货组织和默认结算组织
            DynamicObject purOrg = (DynamicObject)changedData[0].getNewValue();
            // A cleared purchase org is passed to the org service as id 0.
            Long purOrgId = purOrg != null ? purOrg.getLong("id") : 0L;
            IMalOrgService malOrgService = MalOrgServiceFactory.getMalOrgService();
            try{
                Long invOrgId = malOrgService.getDefaultInvOrg(purOrgId);
                // setOrg turns a 0 id into null and clears the field. Setting rcvorg runs the
                // rcvorg branch, which already sets a settle org; the settleorg value set next in
                // this branch then replaces it.
                setOrg("rcvorg", invOrgId);
                Long orgId;
                // The settle org default takes (purchase org, receiving org) with delegation
                // relations and (department, purchase org) without; the rcvorg branch makes the
                // same split.
                if(MalOrgServiceFactory.hasDelegantRalation()){
                    orgId = malOrgService.getDefaultSettleOrg(purOrgId,invOrgId);
                }else {
                    DynamicObject dptOrg = (DynamicObject)this.getModel().getValue("deporg");
                    Long dptOrgId = dptOrg != null ? dptOrg.getLong("id") : 0L;
                    orgId = malOrgService.getDefaultSettleOrg(dptOrgId,purOrgId);
                }
                setOrg("settleorg", orgId);
            }catch (Exception exception){
                this.getView().showTipNotification(exception.getMessage());
            }
        }
        if (StringUtils.equals("rcvorg", fieldKey)) { // 收货组织，带出默认结算组织
            DynamicObject invOrg = (DynamicObject)changedData[0].getNewValue();
            DynamicObject purOrg = (DynamicObject)this.getModel().getValue("org");
            Long invOrgId = invOrg != null ? invOrg.getLong("id") : 0L ;
            Long purOrgId = purOrg != null ? purOrg.getLong("id") : 0L ;
            IMalOrgService malOrgService = MalOrgServiceFactory.getMalOrgService();
            Long orgId;
            if(MalOrgServiceFactory.hasDelegantRalation()){
                orgId = malOrgService.getDefaultSettleOrg(purOrgId,invOrgId);
            }else {
                DynamicObject dptOrg = (DynamicObject)this.getModel().getValue("deporg");
                Long dptOrgId = dptOrg != null ? dptOrg.getLong("id") : 0L;
                orgId = malOrgService.getDefaultSettleOrg(dptOrgId,purOrgId);
            }
            setOrg("settleorg", orgId);
        }
        if (StringUtils.equals("settleorg", fieldKey)) { // 结算组织，带出默认发票组织
            DynamicObject settleOrgDyo = (DynamicObject)changedData[0].getNewValue();
            if (null != settleOrgDyo) {
                this.getModel().setValue("invoiceorg", settleOrgDyo.getLong("id")); // 发票组织同结算组织
            }
        }
        if (StringUtils.equals("businesstype", fieldKey)) {// 修改主单业务类型
            doHeadBusinessTypeChange(e);
        }
        if (StringUtils.equals(ENTRY_BUSINESS_TYPE, fieldKey)) {// 修改分录业务类型
            doEntryBusinessTypeChange(e);
        }
        // A second settleorg branch, run after the one above in the same event: with a new settle
        // org the expense org is cleared, and in every case the head and row cost items and goods
        // uses are cleared, since their pickers filter by the settle org.
        if (StringUtils.equals("settleorg", fieldKey)) {
            doSettleOrgChange(changedData);
        }

        if (fieldKey.equals("material")) {//物料变更，设置物料名称、基本单位、基本数量
            int rowIndex = e.getChangeSet()[0].getRowIndex();
            Object newValue = e.getChangeSet()[0].getNewValue();
            if (newValue != null) {
                DynamicObject materialDyn = (DynamicObject)newValue;
                // 物料、采购类型适配校验
                Object purTypeDyn = this.getModel().getValue("purtype", rowIndex);
                boolean isGoodsBizType = MalNewOrderUtils.checkIsGoodsBizType((DynamicObject)this.getModel().getValue(ENTRY_BUSINESS_TYPE, rowIndex));
                // The material and purchase type are checked against each other only for non-goods
                // business types; on a mismatch the purchase type is cleared, not the material.
                if (purTypeDyn != null && !Parser.toBoolean(isGoodsBizType)) {
                    if(!checkMaterialAndPurTypeUseServAttr(materialDyn,(DynamicObject)purTypeDyn)){
                        this.getModel().setValue("purtype", null, rowIndex);
                    }
                }
                // The base quantity is recomputed from the row's own unit and quantity with the
                // new material.
                DynamicObject entryDyn = this.getModel().getEntryRowEntity("entryentity", rowIndex);
                // 物料名称
                this.getModel().setValue("materialname", materialDyn.getString("name"), rowIndex);
                // 基本单位
                this.getModel().setValue("baseunit_id", materialDyn.getLong("baseunit_id"), rowIndex);
                // 基本数量
                this.getModel().setValue("baseqty", CommonUtil.getDesQtyConv(materialDyn.getLong("id"),entryDyn.getLong("unit_id"),
                    entryDyn.getBigDecimal("qty"), materialDyn.getDynamicObject("baseunit")), rowIndex);
            }
        }
        // 采购类型
        if (fieldKey.equals("purtype")) {
            Object newValue = e.getChangeSet()[0].getNewValue();
            if (newValue != null) {
                int rowIndex = e.getChangeSet()[0].getRowIndex();
                // A purchase type that carries a line type copies it to the row; one without
                // leaves the row's line type as it was.
                DynamicObject lineType = ((DynamicObject)newValue).getDynamicObject("linetype");
                if(!Objects.isNull(lineType)){
                    this.getModel().setValue("linetype", lineType.getLong("id"), rowIndex);
                }
            }
        }
        //费用类别变更时带出费用项目
        if(fieldKey.equals("goodsuse")){
            doGoodsUseChange(e);
        }
        // Row cost item and goods use are kept paired through the pmm_goods_expense mapping:
        // clearing a cost item clears the goods use only when the old cost item had mapped goods
        // uses, and picking one fills the first mapped goods use.
        if (fieldKey.startsWith("entrycostproject")) {
            DynamicObject newDyo = (DynamicObject) e.getChangeSet()[0].getNewValue();
            int rowIndex = e.getChangeSet()[0].getRowIndex();
            if (newDyo == null) {
                DynamicObject oldValue = (DynamicObject)e.getChangeSet()[0].getOldValue();
                if(oldValue != null){
                    //点击清空
                    List<Long> oldGoodsUseIds = getGoodsUsesByExpenseItem(oldValue.getLong("id"),rowIndex);
                    if (!oldGoodsUseIds.isEmpty()) {
                        getModel().setValue("goodsuse", null, rowIndex);
                    }
                }
                return;
            }
            // 行费用项变化时，带出第一个能匹配上的费用类别
            List<Long> goodsUseIds = getGoodsUsesByExpenseItem(newDyo.getLong("id"),rowIndex);
            if (!goodsUseIds.isEmpty()) {
                // Setting goodsuse runs doGoodsUseChange, which may fill the cost item from that
                // goods use; it does so inside beginInit, so the pair does not keep updating each
                // other.
                getModel().setValue("goodsuse", goodsUseIds.get(0), rowIndex);
            }
            this.getView().updateView();
        }
        //单据头费用项目变更时填充分录中为空的费用项目
        if ("costproject".equals(fieldKey)) {
            doCostProjectChange(e);
        }
    }

    /**
     * 修改主业务类型：分录业务类型不一致时只更新商品业务类型标识，
     * 否则同步分录业务类型，行类型不匹配时提示确认更新采购类型
     * @param e
     */
    private void doHeadBusinessTypeChange(PropertyChangedArgs e) {
        ChangeData[] changedData = e.getChangeSet();
        Object oldBizType = changedData[0].getOldValue();
        Long oldBizTypeId = 0L;
        if (!Objects.isNull(oldBizType)) {
            oldBizTypeId = ((DynamicObject)oldBizType).getLong("id");
        }
        // The old id is cached before any dialog so the No answer in businessTypeConfirmCallBack
        // can restore it; "0" stands for no previous type.
        this.getPageCache().put(OLDBIZTYPE,String.valueOf(oldBizTypeId));
        boolean entryIsDiff = false;
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        // A row differs when it has a non-zero business type of its own that is not the old head
        // type. In that case rows keep their types, and only the goods flag and the receiving org
        // requirement follow the new head type.
        for(DynamicObject entry : entryEntity){
            if((entry.getLong(ENTRY_BUSINESS_TYPE + "_id") != 0
                    && entry.getLong(ENTRY_BUSINESS_TYPE + "_id")!= oldBizTypeId)){
                entryIsDiff = true;
                break;
            }
        }
        DynamicObject newBizType = ((DynamicObject)changedData[0].getNewValue());
        if(entryIsDiff){
            boolean isGoodsBizType = MalNewOrderUtils.checkIsGoodsBizType(newBizType);
            this.getPageCache().put(ISGOODSBIZTYPE, String.valueOf(isGoodsBizType));
            setGoodsBiztypeMustInput(isGoodsBizType);
        } else {
            if(newBizType != null){

                boolean isLineTypeDiff = false;
                for(DynamicObject entry : entryEntity){
                     // One row whose purchase type does not fit the new type is enough to ask; the
                     // row types are then changed only in the Yes callback, which also replaces
                     // the purchase types that do not fit.
                     if(checkBusinessTypeAndPurTypeIsDiff(newBizType,(DynamicObject)entry.get("purtype"))){
                         isLineTypeDiff = true;
                         break;
                     }
                }
                if(isLineTypeDiff){
                    ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("change_biztype");
                    String confirmTip = ResManager.loadKDString("修改业务类型后，会同步更新采购类型，确认要修改吗？", "MalOrderRequestEditPlugin_2", "scm-mal-formplugin", new Object[]{});
                    String reason = ResManager.loadKDString("修改后的业务类型对应的行类型与已有采购类型的行类型不一致，需要选择新的采购类型。","MalOrderRequestEditPlugin_15", "scm-mal-formplugin", new Object[]{});
                    this.getView().showConfirm(confirmTip, reason, MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
                    return;
                }
                // No mismatch: every row takes the new type at once through entry.set, which
                // raises no change events, and updateView shows it.
                for(DynamicObject entry : entryEntity){
                    entry.set(ENTRY_BUSINESS_TYPE, newBizType);
                }
                this.getView().updateView();
            } else {
                // A cleared head type clears every row's business type as well.
                for(DynamicObject entry : entryEntity){
                    entry.set(ENTRY_BUSINESS_TYPE, newBizType);
                }
                this.getView().updateView();
            }

        }
    }

    /**
     * 修改分录业务类型时，行类型与采购类型不匹配则提示确认更新采购类型。
     * @param e
     */
    private void doEntryBusinessTypeChange(PropertyChangedArgs e) {
        ChangeData[] changedData = e.getChangeSet();
        Object oldBizType = changedData[0].getOldValue();
        Long oldBizTypeId = 0L;
        if (!Objects.isNull(oldBizType)) {
            oldBizTypeId = ((DynamicObject)oldBizType).getLong("id");
        }
        this.getPageCache().put(OLDBIZTYPE,String.valueOf(oldBizTypeId));
        // 当前修改的分录索引
        int rowIndex = changedData[0].getRowIndex();
        // The row index and, above, the old type are cached because
        // entryBusinessTypeConfirmCallBack runs only after the dialog closes and has no change
        // event to read them from.
        this.getPageCache().put(CHANGE_ENTRY_BIZTYPE_INDEX, String.valueOf(rowIndex));

        // When the purchase type still fits, the new row type simply stays and no dialog opens.
        if(checkBusinessTypeAndPurTypeIsDiff((DynamicObject)changedData[0].getNewValue(),(DynamicObject)this.getModel().getValue("purtype",rowIndex))){
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("change_entry_biztype");
            String confirmTip = ResManager.loadKDString("修改业务类型后，会同步更新采购类型，确认要修改吗？", "MalOrderRequestEditPlugin_2", "scm-mal-formplugin", new Object[]{});
            String reason = ResManager.loadKDString("修改后的业务类型对应的行类型与已有采购类型的行类型不一致，需要选择新的采购类型。","MalOrderRequestEditPlugin_15", "scm-mal-formplugin", new Object[]{});
            this.getView().showConfirm(confirmTip, reason, MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
        }

    }

    /**
     * true表示不同
     * 业务类型生成的采购类型是否包含已存在的
     * 答案如果是否则表示不同，是则相同(表示不需要刷新采购类型)。
     */
    private boolean checkBusinessTypeAndPurTypeIsDiff(DynamicObject bizType,DynamicObject purType){
        // Cases in order: no business type gives false; a goods type with no line type numbered
        // "060…" gives true whenever a purchase type is set; a purchase type with a line type
        // gives true for a goods type whose purchase line type is not "060…", or when that line
        // type is not among the business type's line types; no purchase type or no line type gives
        // true.
        if(bizType == null){
            return false;
        }
        Set<Long> lineTypeIds = BizTypeHelper.getAllLineTypeIds(bizType.getLong("id"));
        boolean isGoodsBizType = MalNewOrderUtils.checkIsGoodsBizType(bizType);
        if(isGoodsBizType){
            // Only line type numbers are read, with one query for all of the business type's line
            // types.
            DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("bd_linetype", "number",
                    new QFilter("id", "in", lineTypeIds).toArray());
            boolean containMalLineType = false;
            for(DynamicObject dynamicObject : dynamicObjects){
                if(dynamicObject.getString("number").startsWith("060")){
                    containMalLineType = true;
                    break;
                }
            }
            if(!containMalLineType){
                //不存在商城行类型则为商品业务类型下不可有采购类型。
                //不包含则表示有差异，需要切换采购类型
                return purType != null;
            }
        }
        if(purType != null && purType.getDynamicObject("linetype") != null){
            DynamicObject lineTypeOfPurType = purType.getDynamicObject("linetype");
            if(isGoodsBizType && lineTypeOfPurType.getString("number") != null && !lineTypeOfPurType.getString("number").startsWith("060")){
                return true;
            }
            return !(null != lineTypeIds && lineTypeIds.contains(lineTypeOfPurType.getLong("id")));
        }
        return true;
    }

    /**
     * 自动给表体为空的费用项目赋值
     * @param e
     */
    private void doCostProjectChange(PropertyChangedArgs e) {
        // A cleared head cost item leaves the rows as they are; a new one fills only rows that
        // have none. Each setValue runs the entrycostproject branch of propertyChanged for that
        // row, which may fill its goods use.
        if(e.getChangeSet()[0].getNewValue() == null){
            return;
        }
        DynamicObject newValue = (DynamicObject)e.getChangeSet()[0].getNewValue();
        int totalRows = this.getModel().getEntryEntity("entryentity").size();
        for(int index = 0; index < totalRows;index++){
            if(this.getModel().getValue("entrycostproject",index) == null){
                this.getModel().setValue("entrycostproject",newValue.getLong("id"),index);
            }
        }
    }

    private void doGoodsUseChange(PropertyChangedArgs e) {
        DynamicObject newDyo = (DynamicObject) e.getChangeSet()[0].getNewValue();
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        if (newDyo == null) {
            DynamicObject oldValue = (DynamicObject)e.getChangeSet()[0].getOldValue();
            if(oldValue != null){
                //点击清空
                List<Long> oldExpenseItemIds = getExpenseItemsByGoodsUseId(oldValue.getLong("id"),rowIndex);
                if (!oldExpenseItemIds.isEmpty()) {
                    getModel().setValue("entrycostproject", null, rowIndex);
                }
            }
            return;
        }
        // 行费用类别变化时，带出第一个能匹配上的费用项
        List<Long> expenseItemIds = getExpenseItemsByGoodsUseId(newDyo.getLong("id"),rowIndex);
        if (!expenseItemIds.isEmpty()) {
            // beginInit and endInit keep this setValue from raising the entrycostproject change,
            // so the goods use just chosen is not replaced by the first goods use of the new cost
            // item.
            this.getModel().beginInit();
            this.getModel().setValue("entrycostproject", expenseItemIds.get(0), rowIndex);
            this.getModel().endInit();
        }
        this.getView().updateView();
    }

    /**
     * 物料、采购类型适配校验(带出的采购类型属性是否和采购类型属性一致)
     * @param materialDyn
     * @param purtypeDyn
     */
    private boolean checkMaterialAndPurTypeUseServAttr(DynamicObject materialDyn,DynamicObject purtypeDyn) {
        // Fits when neither side has a service attribute (empty set and 0), or when the material's
        // attributes contain the attribute of the purchase type's line type. Example: material
        // attributes {5} with line type attribute 5 fits; {} with 0 fits; {} with 5 does not.
        if (null == materialDyn || null == purtypeDyn) {
            return false;
        }
        Set<Long> serviceAttrIdSet = MalPlaceOrderUtils.getServiceAttrIdSetByMaterial(materialDyn);
        Long serviceAttrIdByPurType = getServiceAttrByPurType(purtypeDyn);
        return (serviceAttrIdSet.isEmpty() && serviceAttrIdByPurType == 0L) || serviceAttrIdSet.contains(serviceAttrIdByPurType);
    }

    /**
     * Follows purchase type, then its line type loaded from cache, then the line type's service
     * attribute; any missing link gives 0.
     */
    private Long getServiceAttrByPurType(DynamicObject purTypeDyn){
        if (purTypeDyn != null) {
            Object lineTypeId = purTypeDyn.get("linetype.id");
            if (lineTypeId != null) {
                DynamicObject lineType = BusinessDataServiceHelper.loadSingleFromCache(lineTypeId, "bd_linetype");
                if (null != lineType) {
                    return lineType.getLong("serviceattribute.id");
                }
            }
        }
        return 0L;
    }

    /**
     * A non-null settle org clears the expense org; head and row cost items and goods uses are
     * cleared either way.
     */
    private void doSettleOrgChange(ChangeData[] changedData) {
        DynamicObject settleOrgDyo = (DynamicObject)changedData[0].getNewValue();
        if (null != settleOrgDyo) {
            this.getModel().setValue("expenseorg", null); // 清空费用受益组织
        }
        cleanCostProjectAndGoodsUse();
    }

    /**
     * The org services use 0 for no organization; this maps it to null so the field is cleared
     * instead of being set to id 0.
     */
    private void setOrg(String orgKey, Long orgId){
        orgId = (orgId != 0) ? orgId : null;
        this.getModel().setValue(orgKey,orgId);
    }

    /**
     * A cleared department is passed on as id 0.
     */
    private void doDeptOrgProchange(PropertyChangedArgs e) {
        DynamicObject newDeptOrgDyn = (DynamicObject)e.getChangeSet()[0].getNewValue();
        String newDeptOrgId = "";
        if (newDeptOrgDyn != null) {
            newDeptOrgId = newDeptOrgDyn.getString("id");
        }
        updateByDeptOrgChange(StringUtils.isBlank(newDeptOrgId) ? 0L : Long.parseLong(newDeptOrgId));
    }

    /**
     * Steps: refill all organizations from the department's org relation, recompute the rows'
     * prices under the new department, check the receipt against the department, then clear cost
     * items and goods uses and rebind.
     */
    private void updateByDeptOrgChange(Long newDeptOrgId) {
        MalOrgRelation malOrgRelation =
            MalBusinessFactory.serviceOf(MalOrgRelationService.class).getOrgRelationByDptOrgId(newDeptOrgId);
        // fillOrg sets deporg inside beginInit, so this handler is not entered again by its own
        // update.
        fillOrg(malOrgRelation);
        // The parameter is built from the rows on screen, and its department is then replaced by
        // the new one before the recalculation.
        MalToPlaceOrderParam malToPlaceOrderParam = getMalToPlaceOrderParam();
        malToPlaceOrderParam.setDptOrgId(newDeptOrgId);
        updateInfoMayChange(malToPlaceOrderParam);

        DynamicObject receiptDyn = (DynamicObject)this.getModel().getValue("receipt");
        if (receiptDyn != null) {
            MalReceipt malReceipt =
                MalBusinessFactory.serviceOf(MalReceiptService.class).getReceiptById(receiptDyn.getLong("id"));
            // A receipt of type "A" is shared with everyone and stays; any other receipt stays
            // only if the new department's sharing receipts include it, else the first of those is
            // used, or an empty receipt when there are none.
            if (!"A".equals(malReceipt.getType())) { //不是所有人共享
                List<MalReceipt> userAllReceipt =
                    MalBusinessFactory.serviceOf(MalReceiptService.class).getAllSharingReceiptByOrg(newDeptOrgId);
                Set<Long> receiptIds = userAllReceipt.stream().map(MalReceipt::getReceiptId).collect(Collectors.toSet());
                if (!receiptIds.contains(receiptDyn.getLong("id"))) {
                    if(userAllReceipt.isEmpty()){
                        fillReceipt(new MalReceipt());
                    } else {
                        this.fillReceipt(userAllReceipt.get(0));
                    }
                }
            }
        }
        cleanCostProjectAndGoodsUse();
        this.getView().updateView();
    }

    /**
     * Clears through setValue, so each row's cost item and goods use changes pass through their
     * handlers in propertyChanged.
     */
    private void cleanCostProjectAndGoodsUse(){
        this.getModel().setValue("costproject", null);
        int totalRows = this.getModel().getEntryEntity("entryentity").size();
        for(int index = 0;index < totalRows;index++){
            this.getModel().setValue("entrycostproject",null,index);
            this.getModel().setValue("goodsuse",null,index);
        }
    }

    /**
     * Sets all seven organizations from the relation inside beginInit and endInit, so none of the
     * org cascades in propertyChanged run.
     */
    private void fillOrg(MalOrgRelation malOrgRelation) {
        this.getModel().beginInit();
        this.getModel().setValue("deporg", malOrgRelation.getDepOrgId());
        this.getModel().setValue("org", malOrgRelation.getPurOrgId());
        this.getModel().setValue("rcvorg", malOrgRelation.getRcvOrgId());
        this.getModel().setValue("settleorg", malOrgRelation.getSettleOrgId());
        this.getModel().setValue("invoiceorg", malOrgRelation.getInvoiceOrgId());
        this.getModel().setValue("expenseorg", malOrgRelation.getExpenseOrgId());
        this.getModel().setValue("costorg", malOrgRelation.getCostOrgId());
        this.getModel().endInit();
    }

    /**
     * Clears five of the organizations inside beginInit; expense org and cost org keep their
     * values.
     */
    private void clearOrg() {
        this.getModel().beginInit();
        this.getModel().setValue("deporg", null);
        this.getModel().setValue("org", null);
        this.getModel().setValue("rcvorg", null);
        this.getModel().setValue("settleorg", null);
        this.getModel().setValue("invoiceorg", null);
        this.getModel().endInit();
    }

    /**
     * The maximum is looked up under the row's ERP source entry id; a row without one is looked up
     * under the key ending in "null".
     */
    private void updateQtyDesc(BigDecimal newQty, int rowIndex) {
        // 设置下单量描述
        String erpSourceEntryId = (String)this.getModel().getValue("srcentryid", rowIndex);
        String maxPurchaseQtyStr = this.getPageCache().get(getMaxPurchaseKey(erpSourceEntryId));
        this.getModel().setValue(DESC_QTY, getQtyDesc(newQty, maxPurchaseQtyStr), rowIndex);
    }

    /**
     * Gives a message followed by the excess when the order quantity is above the numeric maximum,
     * else "". Example: order 12 and maximum "10" give the message followed by "2"; order 10 gives
     * "". stripTrailingZeros keeps "2.50" from showing as "2.50".
     */
    private String getQtyDesc(BigDecimal orderQty, String maxPurchaseQtyStr) {
        if (StringUtils.isEmpty(maxPurchaseQtyStr) || !StringUtils.isNumeric(maxPurchaseQtyStr)) {
            return "";
        } else if (orderQty.compareTo(new BigDecimal(maxPurchaseQtyStr)) > 0) {
            String msg = ResManager.loadKDString("下单量超", "MalOrderRequestEditPlugin_3", "scm-mal-formplugin", new Object[] {});
            return msg + orderQty.subtract(new BigDecimal(maxPurchaseQtyStr)).stripTrailingZeros()
                .toPlainString(); // 下单量描述 : 下单量超最大可用数量
        } else {
            return "";
        }
    }

    private String getMaxPurchaseKey(String srcEntryId) {
        return MAX_PURCHASE_PREFIX + srcEntryId;
    }

    /**
     * A quantity change only invalidates the cached VO and rebinds, so the next VO read recomputes
     * prices from the rows.
     */
    private void updatePageByQty() {
        bizRefresh();
    }

    private void updateInfoMayChange(MalToPlaceOrderParam malToPlaceOrderParam){
        DynamicObjectCollection entryCol = this.getModel().getEntryEntity("entryentity");
        MalPlaceOrderVo malPlaceOrderVo =
                MalBusinessFactory.serviceOf(MalPlaceOrderService.class).toPlaceOrder(malToPlaceOrderParam);
        cachePlaceOrderVo(malPlaceOrderVo);
        doUpdateInfoMayChange(entryCol,malPlaceOrderVo);
    }

    /**
     * Matches VO items to rows by goods id. A matched row is updated in place (image, quantity,
     * base quantity, prices, taxes, protocol and compare data); an unmatched row keeps its goods
     * but its money fields are zeroed; items with no row are appended by initByPlaceOrderEntity,
     * which skips goods already updated. The header total then comes from the VO.
     */
    private void doUpdateInfoMayChange(DynamicObjectCollection entryCol,MalPlaceOrderVo malPlaceOrderVo){
        Map<String, MalPlaceOrderEntity> malPlaceOrderEntityMap = malPlaceOrderVo.getSupplierIdToPlaceOrderEntityMap();
        // Insertion order is kept; a goods id that appears under two suppliers keeps the item put
        // last.
        Map<Long, MalPlaceOrderItem> goodsId2ItemMap = new LinkedHashMap<>(entryCol.size()<<2);
        for(MalPlaceOrderEntity malPlaceOrderEntity :malPlaceOrderEntityMap.values()){
            for(int i = 0;i<malPlaceOrderEntity.getPlaceOrderItemList().size();i++){
                MalPlaceOrderItem malPlaceOrderItem = malPlaceOrderEntity.getPlaceOrderItemList().get(i);
                goodsId2ItemMap.put(malPlaceOrderItem.getGoodsId(),malPlaceOrderItem);
            }
        }
        Set<Long> updateGoodsIdSet = new HashSet<>();
        for(DynamicObject entry : entryCol){
            long goodsId = entry.getLong("goods_id");
            // remove rather than get: a second row with the same goods id finds nothing, and since
            // its id is in updateGoodsIdSet it is left untouched rather than zeroed.
            MalPlaceOrderItem malPlaceOrderItem = goodsId2ItemMap.remove(goodsId);
            if(malPlaceOrderItem != null){
                updateGoodsIdSet.add(malPlaceOrderItem.getGoodsId());
                entry.set("goodsimg", malPlaceOrderItem.getThumbnail());
                entry.set("qty",malPlaceOrderItem.getQty());
                DynamicObject materialDyn = entry.getDynamicObject("material");
                if(materialDyn != null){
                    entry.set("baseqty",
                            CommonUtil.getDesQtyConv(materialDyn.getLong("id"),entry.getLong("unit_id"),
                                    entry.getBigDecimal("qty"),materialDyn.getDynamicObject("baseunit")));
                }
                entry.set("minorderqty",malPlaceOrderItem.getMinOrderQty());
                if (StringUtils.isNotBlank(malPlaceOrderItem.getProtocolNo())) {
                    entry.set("protocolno",malPlaceOrderItem.getProtocolNo());
                }
                entry.set("goods_id",malPlaceOrderItem.getGoodsId());
                // oldgoodsprice takes the price before this refresh only while it is still zero
                // and only in SAVE or SUBMIT status; later refreshes keep it, and the save handler
                // resets it.
                if(entry.getBigDecimal("oldgoodsprice").compareTo(BigDecimal.ZERO) == 0
                        && Arrays.asList(new String[]{BillStatusEnum.SAVE.getVal(), BillStatusEnum.SUBMIT.getVal()}).contains(this.getModel().getDataEntity().getString("billstatus"))){
                    entry.set("oldgoodsprice",entry.getBigDecimal("goodsprice"));
                }
                entry.set("goodsprice",malPlaceOrderItem.getGoodsPrice());
                entry.set("goodsamount",malPlaceOrderItem.getGoodsAmount());
                entry.set("untaxgoodsprice",malPlaceOrderItem.getUnTaxGoodsPrice());
                entry.set("untaxgoodsamount",malPlaceOrderItem.getUnTaxGoodsAmount());
                entry.set("extamount",malPlaceOrderItem.getExtAmount());
                entry.set("avgfreight",malPlaceOrderItem.getAvgFreight());
                entry.set("taxprice",malPlaceOrderItem.getTaxPrice());
                entry.set("taxamount",malPlaceOrderItem.getTaxAmount());
                entry.set("price",malPlaceOrderItem.getPrice());
                entry.set("amount",malPlaceOrderItem.getAmount());
                entry.set("tax",malPlaceOrderItem.getTax());
                entry.set("taxrateid_id",malPlaceOrderItem.getTaxRateId());
                entry.set("protocolsourceid", malPlaceOrderItem.getProtocolId());
                entry.set("protocolsourceentryid", malPlaceOrderItem.getProtocolEntryId());
                entry.set("compareid", malPlaceOrderItem.getCompareId());
                entry.set("compareresult", malPlaceOrderItem.getCompareResult());
                entry.set("compareremark", malPlaceOrderItem.getCompareRemark());
            } else if (!updateGoodsIdSet.contains(goodsId)) {
                // Goods the new data leaves out (the purchase org cannot buy them) are not priced; submit refuses them.
                for (String field : new String[] {"goodsprice", "goodsamount", "untaxgoodsprice", "untaxgoodsamount", "extamount",
                        "avgfreight", "taxprice", "taxamount", "price", "amount", "tax"}) {
                    entry.set(field, BigDecimal.ZERO);
                }
            }
        }
        // Items without a row are appended here, and initByPlaceOrderEntity sorts them in among
        // the existing rows by supplier.
        initByPlaceOrderEntity(malPlaceOrderEntityMap,updateGoodsIdSet);
        this.getModel().setValue(TOTAL_REALPAY, malPlaceOrderVo.getSumAmount());
    }


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit depEdit = this.getView().getControl("deporg");// 申请部门
        depEdit.addBeforeF7SelectListener(this);
        BasedataEdit orgEdit = this.getView().getControl("org");// 采购组织
        orgEdit.addBeforeF7SelectListener(this);
        BasedataEdit rcvEdit = this.getView().getControl("rcvorg");// 收货组织
        rcvEdit.addBeforeF7SelectListener(this);
        BasedataEdit settleEdit = this.getView().getControl("settleorg");// 结算组织
        settleEdit.addBeforeF7SelectListener(this);
        BasedataEdit bussinessType = this.getView().getControl("businesstype");// 主单业务类型
        bussinessType.addBeforeF7SelectListener(this);
        BasedataEdit entryBusinessType = this.getView().getControl(ENTRY_BUSINESS_TYPE);// 分录业务类型
        entryBusinessType.addBeforeF7SelectListener(this);
        BasedataEdit expenseorgEdit = this.getView().getControl("expenseorg");// 费用组织
        expenseorgEdit.addBeforeF7SelectListener(this);
        BasedataEdit costprojectEdit = this.getView().getControl("costproject");// 费用项目
        costprojectEdit.addBeforeF7SelectListener(this);
        // 物料
        BasedataEdit materialEdit = this.getView().getControl("material");
        BasedataEdit purTypeEdit = this.getView().getControl("purtype");
        //费用类别
        BasedataEdit goodsUseEdit = this.getView().getControl("goodsuse");
        BasedataEdit entryCostProjectEdit = this.getControl("entrycostproject");
        // The entry pickers for cost item, material, purchase type, goods use and invoice type are
        // registered only when their controls are found.
        if (entryCostProjectEdit != null) {
            entryCostProjectEdit.addBeforeF7SelectListener(this);
        }
        if (materialEdit != null) {
            materialEdit.addBeforeF7SelectListener(this);
        }
        if (purTypeEdit != null) {
            purTypeEdit.addBeforeF7SelectListener(this);
        }
        if(goodsUseEdit != null){
            goodsUseEdit.addBeforeF7SelectListener(this);
        }
        BasedataEdit invTypeEdit = this.getControl("invoicetype");
        if (invTypeEdit != null) {
            invTypeEdit.addBeforeF7SelectListener(this);
        }
        // Submit buttons are handled in beforeClick by operation key; the other three keys are
        // handled in click.
        this.addClickListeners("vectorap_fold","vectorap_expand","goodsinfopanel","bt_submit");
        CardEntry cardEntry = this.getControl("entryentity");
        cardEntry.addHyperClickListener(this);
    }


    /**
     * When a button's operation key is submit, the whole data entity (getDataEntity(true)) is
     * first saved through the save operation of mal_orderrequest with the default option, and the
     * result is passed to CommonUtil.check before the submit runs.
     */
    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        Object source = evt.getSource();
        if (source instanceof Button) {
            Button button = (Button)source;
            if("submit".equals(button.getOperationKey())){
                CommonUtil.check(OperationServiceHelper.executeOperate("save", "mal_orderrequest",
                        new DynamicObject[]{this.getModel().getDataEntity(true)}, MalBizFowUtil.createDefaultOpiton()));
            }
        }
    }

    /**
     * Submit is cancelled when checkFreight opens a confirm, unless the option carries
     * IGNORE_FREIGHT_CHECK from the freight callback. When submit goes ahead, a JSON map from
     * supplier id to "true" or "false" for a freight tail difference is put into the option as
     * supplierIsHasTailDiffMap.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate)args.getSource();
        String operateKey = operate.getOperateKey();
        if ("submit".equals(operateKey)) {
            if(!operate.getOption().containsVariable(IGNORE_FREIGHT_CHECK) && !checkFreight()){
                args.setCancel(true);
            }
            if(!args.isCancel()){
                operate.getOption().setVariableValue("supplierIsHasTailDiffMap", SerializationUtils.toJsonString(getSupplierIsHasTailDiffMap()));
            }
        }
        // Deletion is refused when it would leave no row. Example: 3 rows with 3 selected leaves 0
        // and is cancelled; 2 selected leaves 1 and goes ahead.
        if("deleteentry".equals(operateKey)){
            int count = this.getModel().getEntryRowCount("entryentity");
            CardEntry cardEntry = this.getControl("entryentity");
            final int[] selectedRows = cardEntry.getEntryState().getSelectedRows();
            if((count - selectedRows.length) <= 0){
                this.getView().showTipNotification(ResManager.loadKDString("请保留至少一条商品记录。","MalOrderRequestEditPlugin_4","scm-mal-formplugin",new Object[]{}));
                args.setCancel(true);
            }
        }
    }

    /**
     * Keys are the supplier ids of the VO map; a supplier without freight info counts as "false".
     */
    private Map<String,String> getSupplierIsHasTailDiffMap(){
        MalPlaceOrderVo malPlaceOrderVo = getMalPlaceOrderVo();
        Map<String, MalPlaceOrderEntity> supplierToPlaceOrderEntityMap = malPlaceOrderVo.getSupplierIdToPlaceOrderEntityMap();
        Map<String, String> supplierIHasTailDiffMap = new HashMap<>(supplierToPlaceOrderEntityMap.size());
        for(Map.Entry<String, MalPlaceOrderEntity> entry : supplierToPlaceOrderEntityMap.entrySet()){
            MalFreightInfo malFreightInfo = entry.getValue().getMalFreightInfo();
            if(malFreightInfo != null && malFreightInfo.isHasTailDiff()){
                supplierIHasTailDiffMap.put(entry.getKey(),"true");
            } else {
                supplierIHasTailDiffMap.put(entry.getKey(),"false");
            }
        }
        return supplierIHasTailDiffMap;
    }

    /**
     * Builds one message line per supplier with positive freight: for self-run entities with a
     * positive difference amount, a line giving the amount still missing for free shipping and the
     * currency; otherwise a line saying the supplier's goods include freight. Any line opens a
     * Yes/No confirm and returns false, which cancels this submit; Yes resubmits.
     */
    private boolean checkFreight(){
        DynamicObject currObj = (DynamicObject)this.getModel().getDataEntity(true).get("curr");
        // The currency name is only used as text in the message.
        String curr = String.valueOf(currObj.get("name"));
        MalPlaceOrderVo malPlaceOrderVo = getMalPlaceOrderVo();
        Map<String, MalPlaceOrderEntity> supplierIdToPlaceOrderEntityMap = malPlaceOrderVo.getSupplierIdToPlaceOrderEntityMap();
        StringBuilder msg = new StringBuilder();
        for(MalPlaceOrderEntity malPlaceOrderEntity : supplierIdToPlaceOrderEntityMap.values()){
            MalFreightInfo malFreightInfo = malPlaceOrderEntity.getMalFreightInfo();
            if(malFreightInfo != null){
                BigDecimal freight = malFreightInfo.getFreight();
                if(freight.compareTo(BigDecimal.ZERO) > 0){
                    if(EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(malPlaceOrderEntity.getPlatform()) && malFreightInfo.getDifferenceAmount().compareTo(BigDecimal.ZERO) > 0){
                        msg.append(ResManager.loadKDString("“{0}”的订单还差{1}{2}包邮，确认要提交吗？","MalOrderRequestEditPlugin_5","scm-mal-formplugin"
                                ,new Object[]{malFreightInfo.getSupplierName(),malFreightInfo.getDifferenceAmount().stripTrailingZeros(),curr})).append(System.lineSeparator());
                    } else {
                        msg.append(ResManager.loadKDString("订单中供应商“{0}”的商品包含运费，确认要提交吗？","MalOrderRequestEditPlugin_6","scm-mal-formplugin",
                                new Object[]{malFreightInfo.getSupplierName()})).append(System.lineSeparator());
                    }
                }
            }
        }
        if(msg.length() > 0){
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(FREIGHT_CONFIRM,this);
            String confirmTip = ResManager.loadKDString("您的订单包含运费，确认要提交吗？", "MalOrderRequestEditPlugin_7", "scm-mal-formplugin", new Object[]{});
            this.getView().showConfirm(confirmTip,String.valueOf(msg), MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
            return false;
        }
        return true;
    }

    /**
     * Cache first; on a miss the VO is recomputed from the current rows through
     * getMalToPlaceOrderParam and cached, so callers after bizRefresh get fresh values.
     */
    private MalPlaceOrderVo getMalPlaceOrderVo() {
        String content = this.getPageCache().get(MAL_PLACE_ORDER_VO);
        if(StringUtils.isNotBlank(content)){
            return SerializationUtils.fromJsonString(content,MalPlaceOrderVo.class);
        }
        MalToPlaceOrderParam malToPlaceOrderParam = getMalToPlaceOrderParam();
        MalPlaceOrderVo malPlaceOrderVo =
                MalBusinessFactory.serviceOf(MalPlaceOrderService.class).toPlaceOrder(malToPlaceOrderParam);
        cachePlaceOrderVo(malPlaceOrderVo);
        return malPlaceOrderVo;
    }

    /**
     * Built from the form rather than from the opening parameter: department, receipt, and one
     * item per row that has goods (goods id and number, platform, quantity, compare id 0). Rows
     * without goods are left out, and the goods validation flag is set to false for the
     * recalculation.
     */
    private MalToPlaceOrderParam getMalToPlaceOrderParam(){
        DynamicObjectCollection entryCol = this.getModel().getEntryEntity("entryentity");
        MalToPlaceOrderParam malToPlaceOrderParam = new MalToPlaceOrderParam();
        malToPlaceOrderParam.setDptOrgId(this.getModel().getDataEntity().getLong("deporg_id"));
        malToPlaceOrderParam.setReceiptId(this.getModel().getDataEntity().getLong("receipt_id"));
        List<MalToPlaceOrderItem> malToPlaceOrderItems = new ArrayList<>(entryCol.size());
        for(DynamicObject entry : entryCol){
            MalToPlaceOrderItem malToPlaceOrderItem = new MalToPlaceOrderItem();
            DynamicObject goodsDyn = entry.getDynamicObject("goods");
            if(goodsDyn != null){
                malToPlaceOrderItem.setGoodsId(entry.getLong("goods_id"));
                malToPlaceOrderItem.setGoodsNumber(goodsDyn.getString("number"));
                malToPlaceOrderItem.setPlatform(entry.getString("platform"));
                malToPlaceOrderItem.setQty(entry.getBigDecimal("qty"));
                malToPlaceOrderItem.setCompareId(0L);
                malToPlaceOrderItems.add(malToPlaceOrderItem);
            }
        }
        malToPlaceOrderParam.setMalToPlaceOrderItemList(malToPlaceOrderItems);
        malToPlaceOrderParam.setValidateGoodsForPlaceOrder(false);
        return malToPlaceOrderParam;
    }
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        OperationResult result = args.getOperationResult();
        if ("submit".equals(args.getOperateKey())) {
            // The cached VO is dropped after every submit, whether it succeeded or not.
            bizRefresh();
            // When the submit validation returns quantities to repair, the map goes into the page
            // cache as it is, the default message is suppressed, and the dialog's answer is
            // handled under REPAIRE_QTY in confirmCallBack.
            String repareQtyMapStr = result.getCustomData().get("VALIDATE_REPAIRE_QTY");
            if (StringUtils.isNotBlank(repareQtyMapStr)) {
                result.setShowMessage(false);
                Map<String, String> repareQty = (Map<String, String>)SerializationUtils.fromJsonString(repareQtyMapStr, Map.class);
                this.getPageCache().put(repareQty);
                String msg = ResManager.loadKDString("部分商品的下单数量超出最大申请数量，是否将下单数量修改为最大可申请数量？", "MalOrderRequestEditPlugin_8",
                    "scm-mal-formplugin", new Object[] {});
                this.getView().showConfirm(msg, MessageBoxOptions.OKCancel, ConfirmTypes.Default,
                    new ConfirmCallBackListener(REPAIRE_QTY, this));
                return;
            }
            // On success the shop center form opens as a modal, with the saved ids passed as
            // LINK_QUERY_PK_IDS; closing it triggers the CLOSEMAKEORDER callback.
            if (result.isSuccess()) {
                List<Object> successPkIds = result.getSuccessPkIds();
                FormShowParameter fsp = new FormShowParameter();
                fsp.setCustomParam("menuNumber", "ORDER_REQUEST");
                fsp.setCustomParam("LINK_QUERY_PK_IDS", new ArrayList<>(successPkIds));
                fsp.setFormId("mal_newshopcenter");
                fsp.setCustomParam("formType", "1");
                fsp.setAppId("mal");
                fsp.setShowTitle(false);
                fsp.setShowClose(false);
                fsp.setCloseCallBack(new CloseCallBack(this, CLOSEMAKEORDER));
                fsp.getOpenStyle().setShowType(ShowType.Modal);
                this.getView().showForm(fsp);
            }
        }
        if (ADD_RECEIPT.equals(args.getOperateKey())) {
            // 新增收货信息
            addReceipt();
        }
        if (SWITCH_RECEIPT.equals(args.getOperateKey())) {
            // 切换收货信息
            switchReceipt();
        }
        if (MODIFY_RECEIPT.equals(args.getOperateKey())) {
            // 修改收货信息
            modifyReceipt();
        }
        // Removing rows makes the cached VO stale, so it is dropped and the view rebound.
        if("deleteentry".equals(args.getOperateKey())){
            bizRefresh();
        }
        // After a save, the current prices become the reference prices held in oldgoodsprice.
        if("save".equals(args.getOperateKey())){
            DynamicObjectCollection entryCol = this.getModel().getEntryEntity("entryentity");
            for(DynamicObject entry : entryCol){
                entry.set("oldgoodsprice",entry.getBigDecimal("goodsprice"));
            }
            this.getView().updateView();
        }
        if ("biz_refresh".equals(args.getOperateKey())) {
            bizRefresh();
        }
        // Opens the cart selection form, passing the receipt id only when one is set; the chosen
        // items return in closedCallBack under CB_ADD_ROWS.
        if ("addrowsfromcart".equals(args.getOperateKey())) {
            Map<String, Object> paramMap = new HashMap<>(6);
            Long receiptId = (Long)this.getModel().getValue("receipt_id");
            if (receiptId != null && receiptId != 0) {
                paramMap.put("RECEIPT_ID", receiptId);
            }
            CloseCallBack closeCallBack = new CloseCallBack(this, CB_ADD_ROWS);
            OpenFormUtil.openDynamicPage(this.getView(), "mal_newshopcart_select", ShowType.Modal, paramMap,
                closeCallBack);
        }
    }

    /**
     * Drops the cached VO and rebinds the view; the next getMalPlaceOrderVo call recomputes it
     * from the rows.
     */
    private void bizRefresh() {
        this.getPageCache().remove(MAL_PLACE_ORDER_VO);
        this.getView().updateView();
    }

    /**
     * Opens mal_address as a modal on the current receipt; it shares the "mal_address"
     * close-callback id with addReceipt, so closedCallBack treats the id they return the same way.
     */
    private void modifyReceipt() {
        BaseShowParameter param = new BaseShowParameter();
        param.setPkId(this.getModel().getDataEntity().getLong("receipt_id"));
        param.setFormId("mal_address");
        param.setCaption(ResManager.loadKDString("修改收货人信息", "MalOrderRequestEditPlugin_9", "scm-mal-formplugin", new Object[] {}));// 修改收货人信息
        Map<String, Object> customFilter = new HashMap<>();
        customFilter.put("isCallByMakeOrder", Boolean.TRUE);
        param.setCustomParams(customFilter);
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setCloseCallBack(new CloseCallBack(this, "mal_address"));
        this.getView().showForm(param);
    }

    /**
     * Same form and callback as modifyReceipt but without a primary key, so a new address is
     * entered.
     */
    private void addReceipt() {
        BaseShowParameter param = new BaseShowParameter();
        param.setFormId("mal_address");
        param.setCaption(ResManager.loadKDString("添加收货人信息", "MalOrderRequestEditPlugin_10", "scm-mal-formplugin", new Object[] {}));// 添加收货人信息
        Map<String, Object> customFilter = new HashMap<>();
        customFilter.put("isCallByMakeOrder", Boolean.TRUE);
        param.setCustomParams(customFilter);
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setCloseCallBack(new CloseCallBack(this, "mal_address"));
        this.getView().showForm(param);
    }

    /**
     * The receipt list is filtered by department only when one is set.
     */
    private void switchReceipt() {
        Long depOrg = (Long)this.getModel().getValue("deporg_id");
        FormShowParameter param = new FormShowParameter();
        param.setFormId("mal_receiptlist");
        param.setCaption(ResManager.loadKDString("收货人信息列表", "MalOrderRequestEditPlugin_11", "scm-mal-formplugin", new Object[] {}));// 收货人信息列表
        param.getOpenStyle().setShowType(ShowType.Modal);
        if (depOrg != null && depOrg != 0) {
            param.setCustomParam("query_org", String.valueOf(depOrg));
        }
        param.setCloseCallBack(new CloseCallBack(this, "mal_receiptlist"));
        this.getView().showForm(param);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        if (StringUtils.equals(REPAIRE_QTY, messageBoxClosedEvent.getCallBackId())) {
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                repaireQty();
            } else {
                showExceededQty();
            }
        }
        // Yes resubmits with isStrict false, ishasright true and IGNORE_FREIGHT_CHECK, so
        // beforeDoOperation skips the freight check; No leaves the bill unsubmitted.
        if(StringUtils.equals(FREIGHT_CONFIRM,messageBoxClosedEvent.getCallBackId()) && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            OperateOption option = OperateOption.create();
            option.setVariableValue("isStrict", String.valueOf(false));
            option.setVariableValue("ishasright", String.valueOf(true));
            option.setVariableValue(IGNORE_FREIGHT_CHECK,Boolean.TRUE.toString());
            this.getView().invokeOperation("submit",option);
        }
        if(StringUtils.equals("change_biztype",messageBoxClosedEvent.getCallBackId())){
            businessTypeConfirmCallBack(messageBoxClosedEvent);
        }
        if (StringUtils.equals("change_entry_biztype", messageBoxClosedEvent.getCallBackId())) {
            entryBusinessTypeConfirmCallBack(messageBoxClosedEvent);
        }
    }

    /**
     * 修改主业务类型时，修改采购类型和分录上的业务类型。
     * @param messageBoxClosedEvent
     */
    private void businessTypeConfirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // On Yes every row takes the head type, and only rows whose purchase type does not fit get
        // the default purchase type and line type, which may be null when getDefaultPurType finds
        // none. On No the head type is set back to the cached old id inside beginInit, so the
        // change handler does not ask again.
        if(messageBoxClosedEvent.getResult() == MessageBoxResult.Yes){
            DynamicObject biztype = (DynamicObject)this.getModel().getValue("businesstype");
            Map<String, Long> purTypeMap = getDefaultPurType(biztype);
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
            for(DynamicObject entry : entryEntity){
                // 修改分录业务类型
                entry.set(ENTRY_BUSINESS_TYPE,biztype);
                //修改采购类型
                DynamicObject purtype = (DynamicObject)entry.get("purtype");
                if (checkBusinessTypeAndPurTypeIsDiff(biztype, purtype)) {
                    entry.set("purtype_id", purTypeMap.get("purtype"));
                    entry.set("linetype_id", purTypeMap.get("linetype"));
                }
            }
            this.getView().updateView();
            boolean isGoodsBizType = MalNewOrderUtils.checkIsGoodsBizType(biztype);
            this.getPageCache().put(ISGOODSBIZTYPE, String.valueOf(isGoodsBizType));
            setGoodsBiztypeMustInput(isGoodsBizType);
            return;
        }
        //取消则复原
        this.getModel().beginInit();
        String oldBizType = this.getPageCache().get(OLDBIZTYPE);
        if(StringUtils.isBlank(oldBizType) || "0".equals(oldBizType)){
            oldBizType = null;
        }
        this.getModel().setValue("businesstype", oldBizType);
        this.getView().updateView("businesstype");
        this.getModel().endInit();
    }

    /**
     * 修改采购类型
     * @param messageBoxClosedEvent
     */
    private void entryBusinessTypeConfirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        if(messageBoxClosedEvent.getResult() == MessageBoxResult.Yes){
            // The row index comes from the page cache written by doEntryBusinessTypeChange.
            int rowIndex = Integer.parseInt(this.getPageCache().get(CHANGE_ENTRY_BIZTYPE_INDEX));
            //修改采购类型
            DynamicObject biztype = (DynamicObject)this.getModel().getValue(ENTRY_BUSINESS_TYPE,rowIndex);

            Map<String, Long> purTypeMap = getDefaultPurType(biztype);
            // This setValue runs the purtype branch of propertyChanged, which copies the purchase
            // type's own line type to the row as well.
            this.getModel().setValue("purtype", purTypeMap.get("purtype"), rowIndex);
            this.getModel().setValue("linetype", purTypeMap.get("linetype"), rowIndex);
            // 更新整个单据界面
            this.getView().updateView();
            return;
        }
        //取消则复原
        this.getModel().beginInit();
        // A blank or "0" old value restores an empty business type.
        String oldBizType = this.getPageCache().get(OLDBIZTYPE);
        if(StringUtils.isBlank(oldBizType) || "0".equals(oldBizType)){
            oldBizType = null;
        }
        this.getModel().setValue(ENTRY_BUSINESS_TYPE, oldBizType);
        this.getView().updateView();
        this.getModel().endInit();
    }

    /**
     * Returns the keys "purtype" and "linetype", either of which may be missing. Goods types:
     * among the business type's line types, those numbered "060…", and the first purchase type in
     * descending number order using one of them. Other types: the default line type and the first
     * purchase type with it, again by descending number; the line type is returned even when no
     * purchase type matches.
     */
    private Map<String,Long> getDefaultPurType(DynamicObject bizType){
        Map<String, Long> resMap = new HashMap<>(4);
        if(Objects.isNull(bizType)){
            return resMap;
        }
        // 若为商品业务类型：取编码以060开头的行类型对应的采购类型
        // 若为非商品业务类型：根据默认行类型取采购类型

        boolean isGoodsBizType = MalNewOrderUtils.checkIsGoodsBizType(bizType);
        if (isGoodsBizType){
            Set<Long> lineTypeIds = BizTypeHelper.getAllLineTypeIds(bizType.getLong("id"));

            DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("bd_linetype", "id,number",
                    new QFilter("id", "in", lineTypeIds).toArray());
            Set<Long> malLineTypeIds = new HashSet<>(dynamicObjects.size());
            for(DynamicObject dynamicObject : dynamicObjects){
                if(dynamicObject.getString("number").startsWith("060")){
                    malLineTypeIds.add(dynamicObject.getLong("id"));
                }
            }
            if(malLineTypeIds.isEmpty()){
                return resMap;
            }
            DynamicObjectCollection purTypeCol = QueryServiceHelper.query("pbd_mallextdata", "id,linetype", new QFilter[] { new QFilter("linetype", "in", malLineTypeIds)}, "number desc");
            if(!CollectionUtils.isEmpty(purTypeCol)){
                resMap.put("purtype",purTypeCol.get(0).getLong("id"));
                resMap.put("linetype",purTypeCol.get(0).getLong("linetype"));
            }
        } else {
            Long lineType = BizTypeHelper.getDefaultLineType(bizType.getLong("id"));
            if(Objects.isNull(lineType)){
                return resMap;
            }
            resMap.put("linetype",lineType);
            DynamicObjectCollection purTypeCol = QueryServiceHelper.query("pbd_mallextdata", "id", new QFilter[] { new QFilter("linetype", "=", lineType)}, "number desc");
            if(!CollectionUtils.isEmpty(purTypeCol)){
                resMap.put("purtype",purTypeCol.get(0).getLong("id"));
            }
        }
        return resMap;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        if (CLOSEMAKEORDER.equals(closedCallBackEvent.getActionId())) { // 关闭下单界面后通知父页面并关闭当前界面
            this.getView().returnDataToParent("PLACED_ORDER");
            this.getView().close();
        }
        if ("mal_address".equals(closedCallBackEvent.getActionId()) || "mal_receiptlist".equals(closedCallBackEvent.getActionId())) {
            @SuppressWarnings("unchecked")
            Map<String, String> returnData = (HashMap<String, String>)closedCallBackEvent.getReturnData();
            // The address form and the receipt list return a map holding the chosen receipt id; a
            // blank id means nothing was chosen. The receipt is filled and biz_refresh is invoked,
            // whose afterDoOperation branch drops the cached VO so the next read uses the new
            // receipt.
            if (returnData != null) {
                String receipt = returnData.get("id");
                if (StringUtils.isNotBlank(receipt)) {
                    fillReceipt(MalBusinessFactory.serviceOf(MalReceiptService.class)
                        .getReceiptById(Long.valueOf(receipt)));
                    this.getView().invokeOperation("biz_refresh");
                }
            }
        }
        // Cart items are merged into a parameter built from the current rows: an existing goods id
        // adds its quantity (row 2 plus cart 3 gives 5), a new goods id is appended.
        // updateInfoMayChange then updates the matched rows and appends the new ones.
        if (CB_ADD_ROWS.equals(closedCallBackEvent.getActionId())) {
            List<MalToPlaceOrderItem> addMalToPlaceOrderItems = (List<MalToPlaceOrderItem>)closedCallBackEvent.getReturnData();
            if (!ObjectUtils.isEmpty(addMalToPlaceOrderItems)) {
                Map<Long, MalToPlaceOrderItem> goodsId2MalToPlaceOrderItemMap = new HashMap<>(addMalToPlaceOrderItems.size());
                MalToPlaceOrderParam malToPlaceOrderParam = getMalToPlaceOrderParam();
                for (MalToPlaceOrderItem malToPlaceOrderItem : malToPlaceOrderParam.getMalToPlaceOrderItemList()) {
                    goodsId2MalToPlaceOrderItemMap.put(malToPlaceOrderItem.getGoodsId(), malToPlaceOrderItem);
                }
                for (MalToPlaceOrderItem addMalToPlaceOrderItem : addMalToPlaceOrderItems) {
                    MalToPlaceOrderItem malToPlaceOrderItem =
                        goodsId2MalToPlaceOrderItemMap.get(addMalToPlaceOrderItem.getGoodsId());
                    if (malToPlaceOrderItem != null) {
                        malToPlaceOrderItem.setQty(malToPlaceOrderItem.getQty().add(addMalToPlaceOrderItem.getQty()));
                    }else {
                        malToPlaceOrderParam.getMalToPlaceOrderItemList().add(addMalToPlaceOrderItem);
                    }
                }
                updateInfoMayChange(malToPlaceOrderParam);
                this.getView().updateView();
            }
        }
    }

    /**
     * For each row whose source entry has a numeric maximum in the page cache, the quantity is set
     * to that maximum; each setValue runs the qty branch of propertyChanged, which refreshes the
     * page and the quantity description.
     */
    private void repaireQty() {
        DynamicObject sourceDyo = this.getModel().getDataEntity(true);
        Map<String, String> tempCacheMap = this.getPageCache().getAll();
        DynamicObjectCollection dyoCol = sourceDyo.getDynamicObjectCollection("entryentity");
        for (int i = 0; i < dyoCol.size(); i++) {
            String erpSourceEntryId = dyoCol.get(i).getString("srcentryid");
            String maxPurchaseQtyStr = tempCacheMap.get(getMaxPurchaseKey(erpSourceEntryId));
            if (!StringUtils.isEmpty(maxPurchaseQtyStr) && StringUtils.isNumeric(maxPurchaseQtyStr)) {
                this.getModel().setValue("qty", new BigDecimal(maxPurchaseQtyStr), i);
            }
        }
    }

    /**
     * Quantities stay as they are; every row gets its excess description, "" when it has no
     * maximum or is within it.
     */
    private void showExceededQty() {
        DynamicObject sourceDyo = this.getModel().getDataEntity(true);
        Map<String, String> tempCacheMap = this.getPageCache().getAll();
        DynamicObjectCollection dyoCol = sourceDyo.getDynamicObjectCollection("entryentity");
        for (int i = 0; i < dyoCol.size(); i++) {
            String erpSourceEntryId = dyoCol.get(i).getString("srcentryid");
            String maxPurchaseQtyStr = tempCacheMap.get(getMaxPurchaseKey(erpSourceEntryId));
            BigDecimal qty = (BigDecimal)this.getModel().getValue("qty", i);
            this.getModel().setValue(DESC_QTY, getQtyDesc(qty, maxPurchaseQtyStr), i);
        }
    }

    /**
     * Narrows each picker's list by adding QFilters to its list parameter, chosen by field key;
     * rowIndex is the entry row of the event for entry pickers.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String fieldKey = beforeF7SelectEvent.getProperty().getName();
        ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
        boolean hasRelation = MalOrgServiceFactory.hasDelegantRalation();
        IMalOrgService malOrgService = MalOrgServiceFactory.getMalOrgService();
        int rowIndex = beforeF7SelectEvent.getRow();
        // The department picker is limited to the requester's demand orgs only with delegation
        // relations and a requester set.
        if (StringUtils.equals(fieldKey, "deporg") && hasRelation) {
            showParameter.setCaption(ResManager.loadKDString("申请部门", "MalOrderRequestEditPlugin_12", "scm-mal-formplugin", new Object[]{}));
            DynamicObject person = (DynamicObject)this.getModel().getValue("reqperson");
            if (null != person) {
                Long personId = person.getLong("id");
                QFilter filter = new QFilter("id", "in", malOrgService.getDemandOrgList(personId));
                showParameter.getListFilterParameter().getQFilters().add(filter);
            }
        }
        // Offers only the invoice types of the row's platform: pbd_invoicetype records whose
        // emaltype equals the platform are mapped to their bdinvoicetype ids, and the in-list
        // holds those ids.
        if (fieldKey.contains("invoicetype")) { // 适配发票类型
            int index = beforeF7SelectEvent.getRow();
            String platform = (String)this.getModel().getValue("platform", index);
            QFilter pbdInvTypeFilter = new QFilter("emaltype", "=", platform);
            Set<Long> bdInvTypeIdSet = new HashSet<>(64);
            DataSet ds = QueryServiceHelper
                .queryDataSet(RequestContext.get().getTraceId(), "pbd_invoicetype", "bdinvoicetype.id", pbdInvTypeFilter.toArray(), null);
            try {
                for (Row row : ds) {
                    bdInvTypeIdSet.add(row.getLong("bdinvoicetype.id"));
                }
            } finally {
                // The DataSet is closed in finally so its resources are released even when reading
                // rows fails.
                if (ds != null) {
                    ds.close();
                }
            }
            QFilter filter = new QFilter("id", "in", bdInvTypeIdSet);
            showParameter.getListFilterParameter().getQFilters().add(filter);
        }
        // Purchase org choices depend on the department, passed as 0 when none is set.
        if (StringUtils.equals(fieldKey, "org")) {
            DynamicObject dptOrg = (DynamicObject)this.getModel().getValue("deporg");
            Long dptOrgId = dptOrg != null ? dptOrg.getLong("id") : 0L;
            QFilter filter = new QFilter("id", "in", malOrgService.getPurchaseOrgList(dptOrgId));
            showParameter.getListFilterParameter().getQFilters().add(filter);
        }
        if (StringUtils.equals(fieldKey, "rcvorg")) {// 收货组织应为采购组织委托的库存组织
            DynamicObject purOrg = (DynamicObject)this.getModel().getValue("org");
            Long purOrgId = purOrg != null ? purOrg.getLong("id") : 0L;
            QFilter filter = new QFilter("id", "in", malOrgService.getInvOrgList(purOrgId));
            showParameter.getListFilterParameter().getQFilters().add(filter);
        }
        // Settle and invoice org choices depend on the purchase org and, as second argument, the
        // receiving org with delegation relations or the department without.
        if (StringUtils.equals(fieldKey, "settleorg") || StringUtils.equals(fieldKey, "invoiceorg")) {
            // 结算组织控制为：采购组织委托的结算组织
            DynamicObject purOrg = (DynamicObject)this.getModel().getValue("org");
            Long purOrgId = purOrg != null ? purOrg.getLong("id") : 0L;
            long orgId;
            if(hasRelation){
                DynamicObject invOrg = (DynamicObject)this.getModel().getValue("rcvorg");
                orgId = invOrg != null ? invOrg.getLong("id") : 0L;
            }else {
                DynamicObject dptOrg = (DynamicObject)this.getModel().getValue("deporg");
                orgId = dptOrg != null ? dptOrg.getLong("id") : 0L;
            }
            QFilter filter = new QFilter("id", "in", malOrgService.getSettleOrgList(purOrgId,orgId));
            log.info("@@@结算组织F7打开过滤条件：" + filter);
            showParameter.getListFilterParameter().getQFilters().add(filter);
        }
        // Head and entry business types are both limited to the types configured for the default
        // bill type of mal_order; an empty list adds no filter.
        if (StringUtils.equals(fieldKey,"businesstype") || StringUtils.equals(fieldKey,ENTRY_BUSINESS_TYPE)) {// 业务类型
            List<Long> bizTypeIds = BizTypeHelper
                    .getAllBizTypes("mal_order", BillTypeApHelper.getDefaultBillTypeId("mal_order"));
            if (!ObjectUtils.isEmpty(bizTypeIds)) {
                QFilter filter = new QFilter("id", "in", bizTypeIds);
                showParameter.getListFilterParameter().getQFilters().add(filter);
            }
        }
        // Expense org choices come from the admin org relation of the settle org, which is passed
        // as 0 when empty.
        if (StringUtils.equals(fieldKey, "expenseorg")) { // 费用受益组织控制：结算组织
            DynamicObject settlOrg = (DynamicObject)this.getModel().getValue("settleorg");
            Long settlOrgId = settlOrg != null ? settlOrg.getLong("id") : 0L;
            List<Long> orgIds = new ArrayList<>(1);
            orgIds.add(settlOrgId);
            List<Long> subOrgIds = OrgUnitServiceHelper.getAdminOrgRelation(orgIds, true);
            QFilter filter = new QFilter("id", "in", subOrgIds);
            showParameter.getListFilterParameter().getQFilters().add(filter);
        }
        if (StringUtils.equals(fieldKey, "costproject")) { // 费用项目控制：适用组织
            QFilter filter = getExpenseItemBaseDataFilter();
            showParameter.getListFilterParameter().getQFilters().add(filter);
        }
        // Row cost items: when the row has a goods use with mapped cost items, only those are
        // offered; otherwise the settle org's base data filter for expense items applies.
        if (StringUtils.startsWith(fieldKey, "entrycostproject")) { // 分录费用项目控制：适用组织
            long goodsUseId = (long)this.getModel().getValue("goodsuse_id", rowIndex);
            if(goodsUseId != 0){
                List<Long> expenseItemIds = getExpenseItemsByGoodsUseId(goodsUseId,rowIndex);
                if (!expenseItemIds.isEmpty()) {
                    showParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", expenseItemIds));
                } else {
                    // 没有匹配上的按适用组织过滤
                    showParameter.getListFilterParameter().getQFilters().add(getExpenseItemBaseDataFilter());
                }
            } else {
                showParameter.getListFilterParameter().getQFilters().add(getExpenseItemBaseDataFilter());
            }

        }
        // The material picker needs a purchase org and is cancelled with a tip without one. The
        // list is the purchase org's materials, narrowed for non-goods types by the service
        // attribute of the purchase type's line type (or to materials without one), and by the
        // goods category mapping when that yields a list.
        if (fieldKey.startsWith("material")) { // 物料
            Object purOrg = this.getModel().getValue("org");
            if(Objects.isNull(purOrg)){
                this.getView().showTipNotification(ResManager.loadKDString("请填写采购组织。", "MalOrderRequestEditPlugin_13", "scm-mal-formplugin", new Object[] {}));
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            Long purOrgId = ((DynamicObject)purOrg).getLong("id");
            QFilter filter = getMaterialQfilter(purOrgId);
            DynamicObject purTypeDyn = (DynamicObject)this.getModel().getValue("purtype", rowIndex);
            boolean isGoodsBizType = MalNewOrderUtils
                .checkIsGoodsBizType((DynamicObject)this.getModel().getValue(ENTRY_BUSINESS_TYPE, rowIndex));
            if (purTypeDyn != null && !Parser.toBoolean(isGoodsBizType)) {
                DynamicObject lineType = BusinessDataServiceHelper.loadSingleFromCache(purTypeDyn.getLong("linetype.id"), "bd_linetype");
                if (null != lineType && null != lineType.getDynamicObject("serviceattribute")) {
                    // The primary key of the line type's service attribute is put into a SQL
                    // sub-select on t_bd_mtsserviceattribute.
                    filter.and(QFilter.sqlExpress("id", "in", " ( " + "select fid from t_bd_mtsserviceattribute "
                        + "where fbasedataid = " + lineType.getDynamicObject("serviceattribute").getPkValue() + " ) "));
                } else {
                    filter.and("serviceattribute.fbasedataid_id", "is null", null);
                }
            }

            QFilter qFilter = getMaterialQFilterByCategoryMapping(beforeF7SelectEvent);
            if (qFilter != null) {
                filter.and(qFilter);
            }
            showParameter.getListFilterParameter().getQFilters().add(filter);
        }
        // 采购类型按业务类型的行类型过滤
        if (fieldKey.startsWith("purtype")) {
            // No filter is added when the row has no business type. Goods types also require line
            // type numbers starting "060"; when the page comes from purchase, a material without
            // service attributes limits the list to purchase types without a line type.
            DynamicObject bizType = (DynamicObject)this.getModel().getValue(ENTRY_BUSINESS_TYPE,rowIndex);
            if (bizType != null) {
                List<QFilter> filters = showParameter.getListFilterParameter().getQFilters();
                // 判断业务类型是否为商品
                if (MalNewOrderUtils.checkIsGoodsBizType(bizType)) {
                    filters.add(new QFilter("linetype.number", "like", "060%"));
                }
                //校验行类型
                Set<Long> lineTypeIds = BizTypeHelper.getAllLineTypeIds(bizType.getLong("id"));
                if (!ObjectUtils.isEmpty(lineTypeIds)) {
                    filters.add(new QFilter("linetype", "in", lineTypeIds));
                }
                // 来自采购计划时按物料的服务属性过滤
                if(isFromPurchase()){
                    DynamicObject materialDyn = (DynamicObject)this.getModel().getValue("material",rowIndex);
                    Set<Long> serviceAttrIdSet =
                        MalPlaceOrderUtils.getServiceAttrIdSetByMaterial(materialDyn);
                    if (!serviceAttrIdSet.isEmpty()) {
                        filters.add(new QFilter("linetype.serviceattribute.id", "in", serviceAttrIdSet));
                    } else{
                        filters.add(new QFilter("linetype","is null",null));
                    }
                }
            }
        }
        // Goods use choices: the goods uses mapped to the row's cost item when there are any, else
        // the settle org's base data filter; in both cases only enabled records.
        if(fieldKey.equals("goodsuse")){
            List<QFilter> filters = showParameter.getListFilterParameter().getQFilters();
            long expenseItemId = (long)this.getModel().getValue("entrycostproject_id", rowIndex);
            if(expenseItemId != 0){
                List<Long> goodsUseIdList = getGoodsUsesByExpenseItem(expenseItemId,rowIndex);
                if(!goodsUseIdList.isEmpty()){
                    filters.add(new QFilter("id","in",goodsUseIdList));
                } else {
                    filters.add(getGoodsUseBaseDataFilter());
                }
            } else {
                filters.add(getGoodsUseBaseDataFilter());
            }
            filters.add(new QFilter("enable","=","1"));
        }
    }

    /**
     * 根据采购组织获取适用物料
     */
    private QFilter getMaterialQfilter(Long purOrgId) {
        // Default: the bd_material base data filter for the purchase org plus enablepur "1". When
        // the license mode type is 2 or 4, that filter is replaced by an id list of the master ids
        // of bd_materialcommon records for the org with controlpur "1".
        QFilter filter = BaseDataServiceHelper.getBaseDataFilter("bd_material", purOrgId).and(new QFilter("enablepur", "=", "1"));
        int modeType = LicenseServiceHelper.getModeType();
        boolean isxk = modeType == 2 || modeType == 4;
        if(isxk){
            QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("bd_materialcommon", purOrgId);
            baseDataFilter.and(new QFilter("controlpur", "=", "1"));
            Set<Long> materialIds = new HashSet<>();
            DataSet rows = QueryServiceHelper.queryDataSet(this.getClass().getName(),"bd_materialcommon", "masterid",  baseDataFilter.toArray(), null);
            try {
                for (Row row : rows) {
                    materialIds.add(row.getLong("masterid"));
                }
            } finally {
                if (rows != null) {
                    rows.close();
                }
            }
            filter = new QFilter("id", "in", materialIds);
        }
        return filter;
    }

    //基资过滤条件-费用类别
    private QFilter getGoodsUseBaseDataFilter(){
        // The goods use base data filter uses the settle org, or 0 when none is set.
        DynamicObject settleorg = (DynamicObject)this.getModel().getValue("settleorg");
        Long orgId = settleorg != null ? settleorg.getLong("id") : 0L;
        return BaseDataServiceHelper.getBaseDataFilter("pmm_goods_use",orgId);
    }

    /**
     * Goods uses mapped to a cost item for this row, taken from the rows that
     * queryExpenseItemGoodsUseMapping accepts; duplicates are kept.
     */
    private List<Long> getGoodsUsesByExpenseItem(long expenseItemId, int rowIndex) {
        QFilter qFilter = new QFilter("entryentity.expenseitem","=",expenseItemId);
        List<Long> res = new ArrayList<>(64);
        DynamicObjectCollection queryExpenseItemGoodsUseMappingCol = queryExpenseItemGoodsUseMapping(rowIndex, qFilter);
        for(DynamicObject row : queryExpenseItemGoodsUseMappingCol) {
            res.add(row.getLong("gooduse.id"));
        }
        return res;
    }

    /**
     * The reverse lookup: cost items mapped to a goods use for this row, filtered in the same way.
     */
    private List<Long> getExpenseItemsByGoodsUseId(long goodsUseId,int rowIndex){
        QFilter qFilter = new QFilter("gooduse","=",goodsUseId);
        List<Long> res = new ArrayList<>(64);
        DynamicObjectCollection queryExpenseItemGoodsUseMappingCol = queryExpenseItemGoodsUseMapping(rowIndex, qFilter);
        for(DynamicObject row : queryExpenseItemGoodsUseMappingCol) {
            res.add(row.getLong("expenseitem"));
        }
        return res;
    }

    //获取商品属性和金额匹配的费用类别
    private DynamicObjectCollection queryExpenseItemGoodsUseMapping(int rowIndex, QFilter qFilter) {
        // Finds pmm_goods_expense mapping rows for this entry row: same goods category, enabled,
        // visible to the settle org, matching the extra filter, and with a range holding the row's
        // goods price (controltype "0") or goods amount (any other value). Bounds are converted by
        // exchange rate into the bill currency before comparing.
        DynamicObjectCollection res = new DynamicObjectCollection();
        DynamicObject rowEntity = this.getModel().getEntryRowEntity("entryentity",rowIndex);
        // A row without goods gives an empty collection, so the callers find no mapping.
        long goodsId = (long)rowEntity.get("goods_id");
        if(goodsId == 0){
            log.info("通过sku获取电商id失败：电商编码：" + rowEntity.getLong("goods"));
            return new DynamicObjectCollection();
        }
        DynamicObject goods = QueryServiceHelper
            .queryOne("pbd_goods", "category", new QFilter[] {new QFilter("id", "=", goodsId)});
        DynamicObject settleOrg = (DynamicObject)this.getModel().getValue("settleorg");
        Long orgId = settleOrg != null ? settleOrg.getLong("id") : 0L ;
        QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("pmm_goods_expense",orgId);
        baseDataFilter.and("enable","=","1");
        baseDataFilter.and("group","=",goods.getLong("category")); //商品分类为组的值相同
        if(qFilter != null){
            baseDataFilter.and(qFilter);
        }
        DynamicObjectCollection mappingCol = QueryServiceHelper.query("pmm_goods_expense",
            "curr,controltype,entryentity.qtyfrom qtyfrom,entryentity.qtyto qtyto," + "entryentity.pricefrom pricefrom,entryentity.priceto priceto," +
                "entryentity.expenseitem expenseitem,gooduse.id",
            baseDataFilter.toArray());
        DynamicObject targetCurrDyn = (DynamicObject)this.getModel().getValue("curr");
        Long targetCurr = targetCurrDyn != null ? targetCurrDyn.getLong("id") : 0L;
        // One rate per mapping currency, fetched once; a missing or zero rate is treated as 1, so
        // the bounds are used unconverted.
        Map<Long, BigDecimal> exchangeMap = new HashMap<>(16);
        for (DynamicObject row : mappingCol) {
            if (!exchangeMap.containsKey(row.getLong("curr"))) {
                exchangeMap.put(row.getLong("curr"),
                    ExchangeHelper.getExChangeRateByOrg(targetCurr, row.getLong("curr"), orgId));
            }
        }
        BigDecimal goodsPrice = rowEntity.getBigDecimal("goodsprice");
        BigDecimal goodsAmount = rowEntity.getBigDecimal("goodsamount");
        for(DynamicObject row : mappingCol){
            BigDecimal exChangeRate = exchangeMap.get(row.getLong("curr"));
            if(exChangeRate == null || exChangeRate.compareTo(BigDecimal.ZERO) == 0){
                exChangeRate = BigDecimal.ONE;
            }
            //按控制方式和对应字段进行过滤
            BigDecimal compareNum;//商品金额或者单价
            String compareFromField;// 单价-开始单价或者 金额-开始金额
            String compareToField; // 单价-结束单价或者 金额-结束金额
            if("0".equals(row.getString("controltype"))){
                compareNum = goodsPrice;
                compareFromField = "pricefrom";
                compareToField = "priceto";
            } else {
                compareNum = goodsAmount;
                compareFromField = "qtyfrom";
                compareToField = "qtyto";
            }
            // Lower bound inclusive, upper bound exclusive, and an upper bound of 0 means no
            // limit. Example at rate 1: price 100 with bounds 50 and 100 fails because 100 is not
            // below 100; with bounds 50 and 0 it matches.
            if(compareNum.compareTo(row.getBigDecimal(compareFromField).multiply(exChangeRate)) >= 0
                && (row.getBigDecimal(compareToField).compareTo(BigDecimal.ZERO) == 0 || compareNum.compareTo(row.getBigDecimal(compareToField).multiply(exChangeRate)) < 0)){
                res.add(row);
            }
        }
        return res;
    }

    //基资过滤条件-费用项目
    private QFilter getExpenseItemBaseDataFilter() {
        DynamicObject settlOrg = (DynamicObject)this.getModel().getValue("settleorg");
        Long settlOrgId = settlOrg != null ? settlOrg.getLong("id") : 0L;
        return BaseDataServiceHelper.getBaseDataFilter("er_expenseitemedit", settlOrgId);
    }

    /**
     * 按商品分类与物料的映射关系限制可选物料
     *
     * @param event
     */
    private QFilter getMaterialQFilterByCategoryMapping(BeforeF7SelectEvent event) {
        // The entry name comes from the picker's parent property. Returns null when the mapping
        // has no list for the category, which leaves the material filter unchanged.
        String entryEntityName = event.getProperty().getParent().getExtendName();
        Long goodsId = this.getModel().getEntryRowEntity(entryEntityName, event.getRow()).getLong("goods_id");
        DynamicObject goods = QueryServiceHelper
            .queryOne("pbd_goods", "category", new QFilter[] {new QFilter("id", "=", goodsId)});
        long categoryId = goods.getLong("category");
        // Calls IPmmMatMappingService of the pmm app through DispatchServiceHelper; the returned
        // map is keyed by goods category id.
        Map<Long, List<Long>> goodsCategoryMapping = (Map<Long, List<Long>>)DispatchServiceHelper.invokeBizService("scm", "pmm",
            "IPmmMatMappingService", "getMaterialIdsByGoodsCategoryMapping", new Object[] {categoryId});
        List<Long> materialIds = goodsCategoryMapping.get(categoryId);
        if (materialIds == null) {
            return null;
        }
        return new QFilter("id", "in", materialIds);
    }

    /**
     * The org for goods lookups is the department, else the org of the request context. Only links
     * on the entryentity card entry are handled: the ladder price link on self-run rows and the
     * compare detail link.
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {
        Object entity = event.getSource();
        String fieldName = event.getFieldName();
        long orgId = RequestContext.get().getOrgId();
        Object deporg = this.getModel().getValue("deporg");
        if (null != deporg) {
            orgId = ((DynamicObject)deporg).getLong("id");
        }
        if (((entity instanceof CardEntry) && ((CardEntry)entity).getKey().equals("entryentity"))) {
            int currentIndex = event.getRowIndex();
            DynamicObject row = this.getModel().getEntryRowEntity("entryentity", currentIndex);
            String source = row.getString("platform");
            Long goodsId = row.getLong("goods_id");

            if (EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(source) && fieldName.contains("viewladderprice")) {
                List<MalMatGoodsInitParam> malMatGoodsInitParams = new ArrayList<>();
                String admindivisionId = "";
                Object receiptDyn = this.getModel().getValue("receipt");
                if (receiptDyn != null) {
                    MalReceipt malReceipt = MalBusinessFactory.serviceOf(MalReceiptService.class)
                        .getReceiptById(((DynamicObject)receiptDyn).getLong("id"));
                    admindivisionId = malReceipt.getAdmindivisionId();
                }
                MalMatGoodsInitParam matGoodsInitParam = MalMatGoodsInitParam.buildGeneralParam(goodsId,
                    EcPlatformEnum.ECPLATFORM_SELF.getVal(), BigDecimal.ZERO, admindivisionId, orgId);
                matGoodsInitParam.setCompareId(0L);
                malMatGoodsInitParams.add(matGoodsInitParam);
                Map<Long, MalGoods> malGoodsMap = MalGoods.batchInstance(malMatGoodsInitParams, false, false);
                MalGoods malGoods = malGoodsMap.get(goodsId);
                // No dialog opens when the goods has no ladder prices.
                if (null == malGoods || malGoods.getLadderPriceInfos() == null || malGoods.getLadderPriceInfos().isEmpty()) {
                    return;
                }
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("pbd_ladderprice");
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                Map<String, Object> detailParamMap = new HashMap<>();
                detailParamMap.put("status", "1");
                detailParamMap.put("ladderPrices", SerializationUtils.toJsonString(malGoods.getLadderPriceInfos()));
                showParameter.setCustomParams(detailParamMap);
                this.getView().showForm(showParameter);
            } else if (fieldName.contains("comparedetail")) {
                // pricemonitortab is a comma-separated list of tab keys to hide, and empty pieces
                // are skipped. Example: "a,,b" gives the list a, b.
                Object pricemonitortab = this.getModel().getValue("pricemonitortab");
                List<String> invisibletabs = new ArrayList<>(16);
                if (null != pricemonitortab) {
                    String[] tabs = String.valueOf(pricemonitortab).split(",");
                    for (String tab : tabs) {
                        if (StringUtils.isEmpty(tab)) {
                            continue;
                        }
                        invisibletabs.add(tab);
                    }
                }
                MalPriceMonitorService service = new MalPriceMonitorService();
                List<MalMatGoodsInitParam> malMatGoodsInitParams = new ArrayList<>();
                MalMatGoodsInitParam param =
                    MalMatGoodsInitParam.buildGeneralParam(goodsId, source, BigDecimal.ONE, null, orgId);
                param.setCompareId(row.getLong("compareid"));
                malMatGoodsInitParams.add(param);
                // The goods is loaded with the row's compare id and quantity 1;
                // checkIsShowPriceMonitorForm decides from it and the hidden tabs whether the
                // monitor form has anything to show, else a tip appears.
                Map<Long, MalGoods> malGoodsMap = MalGoods.batchInstance(malMatGoodsInitParams, true, false);
                if (!service.checkIsShowPriceMonitorForm(malGoodsMap.get(goodsId), invisibletabs)) {
                    this.getView().showTipNotification(
                        ResManager.loadKDString("价格监控相关数据为空。", "MalOrderRequestEditPlugin_14", "scm-mal-formplugin", new Object[] {}));
                    return;
                }
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("mal_pricemonitordetail");
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                Map<String, Object> detailParamMap = new HashMap<>();
                detailParamMap.put("goodsId", goodsId);
                detailParamMap.put("source", source);
                detailParamMap.put("org", orgId);
                String admindivisionId = "";
                Object receiptDyn = this.getModel().getValue("receipt");
                if (receiptDyn != null) {
                    MalReceipt malReceipt = MalBusinessFactory.serviceOf(MalReceiptService.class)
                        .getReceiptById(((DynamicObject)receiptDyn).getLong("id"));
                    admindivisionId = malReceipt.getAdmindivisionId();
                }
                detailParamMap.put("addressId", admindivisionId);
                detailParamMap.put("compareid", row.getLong("compareid"));
                detailParamMap.put("sourceForm", this.getModel().getDataEntity().getDataEntityType().getName());
                detailParamMap.put("invisibletabs", SerializationUtils.toJsonString(invisibletabs));
                detailParamMap.put("purchase_org", this.getView().getFormShowParameter().getCustomParams().get("purchase_org"));
                showParameter.setCustomParams(detailParamMap);
                this.getView().showForm(showParameter);
            }
        }
    }

    /**
     * Turns off the data-change check on close, so leaving the form does not ask about unsaved
     * changes.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        e.setCheckDataChange(false);
    }
}
