/*
 * Drives a mall order-placing form: a request built from the caller's custom parameters (or one
 * passed in whole) is turned by MalPlaceOrderService into a view object with one group per
 * supplier key, and each group is shown in its own numbered panel with entry "entryentity" n and
 * fields suffixed n. The request and the view object are kept as JSON in the page cache, and most
 * handlers rebuild the page from them. Quantity, department, receipt and deletion changes rebuild
 * through updatePage; header edits and F7 filters follow a chain from department to purchase,
 * receiving, settlement and expense organisations. Submitting runs through beforeDoOperation,
 * which copies page edits into the cached view object and runs checks that can cancel or ask for
 * confirmation. afterDoOperation, or a confirmed dialog in confirmCallBack, then calls makeOrder,
 * which creates one mal_order per platform, saves the cached attachments and opens the resulting
 * order list.
 */
package kd.scm.mal.formplugin;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Container;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.AttachmentMarkEvent;
import kd.bos.form.control.events.AttachmentMarkListener;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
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
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.workflow.EventServiceHelper;
import kd.scm.common.ecapi.enums.EcPlatformEnum;
import kd.scm.common.helper.apiconnector.api.util.Parser;
import kd.scm.common.util.BizTypeHelper;
import kd.scm.common.util.CommonUtil;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.ExceptionUtil;
import kd.scm.common.util.ExchangeHelper;
import kd.scm.common.util.MalOrderParamUtil;
import kd.scm.common.util.MalOrderUtil;
import kd.scm.common.util.MetaDataUtil;
import kd.scm.common.util.ParamUtil;
import kd.scm.common.util.mal.MalNewOrderUtils;
import kd.scm.mal.business.factory.MalBusinessFactory;
import kd.scm.mal.business.org.entity.MalOrgRelation;
import kd.scm.mal.business.org.service.MalOrgRelationService;
import kd.scm.mal.business.placeorder.entity.MalCreateOrderResult;
import kd.scm.mal.business.placeorder.entity.MalFreightInfo;
import kd.scm.mal.business.placeorder.entity.MalPlaceOrderEntity;
import kd.scm.mal.business.placeorder.entity.MalPlaceOrderItem;
import kd.scm.mal.business.placeorder.entity.MalToPlaceOrderItem;
import kd.scm.mal.business.placeorder.entity.MalToPlaceOrderParam;
import kd.scm.mal.business.placeorder.service.MalPlaceOrderService;
import kd.scm.mal.business.placeorder.vo.MalPlaceOrderVo;
import kd.scm.mal.business.receipt.entity.MalReceipt;
import kd.scm.mal.business.receipt.service.MalReceiptService;
import kd.scm.mal.business.service.MalGoodsMonitorLogService;
import kd.scm.mal.business.stock.service.MalStockService;
import kd.scm.mal.common.org.IMalOrgService;
import kd.scm.mal.common.org.MalOrgServiceFactory;
import kd.scm.mal.common.util.MainPageUtils;
import kd.scm.mal.common.util.MalPlaceOrderUtils;
import kd.scm.mal.domain.model.goods.MalGoods;
import kd.scm.mal.domain.model.goods.MalMatGoodsInitParam;
import kd.scm.mal.domain.model.goods.MalStock;
import kd.scm.mal.domain.model.plan.MalPlan;
import kd.scm.mal.domain.service.MalMaxPurchaseQtyService;
import kd.scm.mal.domain.service.MalPriceMonitorService;
import kd.scm.malcore.domain.GoodsMonitorLog;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Implements the upload, row-click, hyperlink, F7 and attachment-mark listener interfaces so that
 * one plugin instance receives all of these events; registerListener attaches it to each control.
 */
public class MalPlaceOrderPlugin extends AbstractFormPlugin implements UploadListener, RowClickEventListener
    , HyperLinkClickListener, BeforeF7SelectListener, AttachmentMarkListener {
    private static final Log log = LogFactory.getLog(MalPlaceOrderPlugin.class);

    /**
     * 商品分录
     */
    protected static final String PRODLIST_ETNRY = "entryentity";

    /**
     * 新增收货人信息按钮标识
     */
    protected static final String ADD_RECEIPT = "addreceipt";

    /**
     * 修改收货人信息按钮标识
     */
    protected static final String MODIFY_RECEIPT = "modifyreceipt";

    /**
     * 页面按钮运费标识
     */
    protected static final String FREIGHT = "freight";

    /**
     * 下单总金额标识
     */
    protected static final String TOTAL_REALPAY = "sumamount";

    /**
     * 提交订单按钮标识
     */
    protected static final String MAKE_ORDER = "makeorder";

    /**
     * 预览区
     */
    protected static final String PRODPANEL = "prodinfopanel";

    /**
     * 系统参数-启用业务流标记
     */
    protected static final String BIZFLOW_PARAM = "2";

    /**
     * 系统参数-启用物料映射标记
     */
    protected static final String PRODMATMAPPING_PARAM = "0";

    /**
     * 下单后关闭回调标识
     */
    private static final String CLOSEMAKEORDER = "closeMakeOrder";

    /**
     * 业务类型是否实物
     */
    private static final String ISGOODSBIZTYPE = "isGoodsBizType";

    /**
     * Page-cache key for the id of the business type that was in place before the latest change;
     * the "change_biztype" No answer in confirmCallBack puts it back.
     */
    private static final String OLDBIZTYPE = "oldBizType";

    /**
     * 分组面板最大个数
     */
    private static final int MAX_ENTRYENTITY_COUNT = 10;
    /**
     * 前端传参字段名 来自购物车  true
     */
    private static final String FROM_CART = "fromCart";

    /**
     * 自动修改为最大可申请数量的确认回调标识
     */
    private static final String REPAIRE_QTY = "reset_qty";

    /**
     * 最大采购数量缓存前缀
     */
    private static final String MAX_PURCHASE_PREFIX = "MAX_PURCHASE_PREFIX-";

    /**
     * 下单数量说明
     */
    private static final String DESC_QTY = "desc_qty";

    /**
     * 删除当前选择商品
     */
    private static final String DELETESELECTENTRY = "deleteselectentry";

    /**
     * 提交后回调标识
     */
    private static final String AFTER_SUBMIT = "afterSubmit";
    /**
     * 下单参数
     */
    private static final String CACHE_MAL_TO_PLACE_ORDER_PARAM = "malToPlaceOrderParam";
    /**
     * 新选择的申请部门
     */
    private static final String NEW_DEPT_ORG_ID = "newDeptOrgId";

    /**
     * 旧选择的申请部门
     */
    private static final String OLD_DEPT_ORG_ID = "oldDeptOrgId";

    /**
     * 采购下单传递过来页面上所有信息数据
     */
    private static final String MAL_PLACE_ORDER_VO = "malPlaceOrderVo";

    /**
     * Page-cache key for the department id shown when the page first opened; updateByDeptOrgChange
     * compares it with a newly chosen department to decide whether compare-price ids are kept.
     */
    private static final String FIRST_DEPORG = "fristDeporg";

    /**
     * Custom-parameter key whose value is a JSON map from goods id to compare-record id, read when
     * the request is built and again after a department change.
     */
    private static final String COMPAREPRICE = "compareprice";

    /**
     * The number of groups comes from the view object in the page cache, so listeners are attached
     * to numbered controls only for groups that exist in that cached object when registration
     * runs. In the first loop the grid, product panel and invoice-type controls are used without
     * null checks, so every index up to the group count must have them on the form.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 循环绑定分录行单击事件
        int groupSize = getSupplierGroupSize();
        for (int i = 1; i <= groupSize; i++) {
            EntryGrid grid = this.getView().getControl("entryentity" + i);
            grid.addRowClickListener(this);
            grid.addHyperClickListener(this);

            // 商品信息面板绑定单击事件
            Container prodinfoContainer = this.getControl(PRODPANEL + i);
            prodinfoContainer.addClickListener(this);
            // 监听F7
            BasedataEdit invoicetypebd = this.getView().getControl("invoicetypebd" + i);
            invoicetypebd.addBeforeF7SelectListener(this);
        }

        // 确认按钮绑定单击事件
        Button makeOrderBtn = this.getView().getControl(MAKE_ORDER);
        // The submit button gets a click listener so that beforeClick can cancel the click while
        // attachments are still uploading.
        makeOrderBtn.addClickListener(this);
        // 监听F7
        BasedataEdit depEdit = this.getView().getControl("deporg");
        // Header F7 fields get this plugin as listener; beforeF7Select narrows each list based on
        // the fields upstream of it (department, purchase org, receiving org, settlement org).
        depEdit.addBeforeF7SelectListener(this);
        BasedataEdit orgEdit = this.getView().getControl("org");
        orgEdit.addBeforeF7SelectListener(this);
        BasedataEdit rcvEdit = this.getView().getControl("rcvorg");
        rcvEdit.addBeforeF7SelectListener(this);
        BasedataEdit settleEdit = this.getView().getControl("settleorg");
        settleEdit.addBeforeF7SelectListener(this);
        BasedataEdit bussinessType = this.getView().getControl("businesstype");
        bussinessType.addBeforeF7SelectListener(this);
        BasedataEdit expenseorgEdit = this.getView().getControl("expenseorg");
        expenseorgEdit.addBeforeF7SelectListener(this);
        BasedataEdit costprojectEdit = this.getView().getControl("costproject");
        costprojectEdit.addBeforeF7SelectListener(this);
        // 物料、采购类型、物料应用
        for (int i = 1; i <= groupSize; i++) {
            // Material, purchase type, goods use and row cost-project controls may be missing for
            // a group, so each one is checked for null before a listener is attached.
            BasedataEdit materialEdit = this.getView().getControl("material" + i);
            BasedataEdit purTypeEdit = this.getView().getControl("purtype" + i);
            BasedataEdit goodsUseEdit = this.getView().getControl("goodsuse" + i);
            BasedataEdit entryCostProjectEdit = this.getControl("entrycostproject" + i);
            if (entryCostProjectEdit != null) {
                entryCostProjectEdit.addBeforeF7SelectListener(this);
            }
            if (materialEdit != null) {
                materialEdit.addBeforeF7SelectListener(this);
            }
            if (purTypeEdit != null) {
                purTypeEdit.addBeforeF7SelectListener(this);
            }
            if (goodsUseEdit != null) {
                goodsUseEdit.addBeforeF7SelectListener(this);
            }
        }
        //附件面板绑定上传事件
        AttachmentPanel attachmentPanel = this.getView().getControl("attachmentpanel");
        // Upload and remove keep the JSON list under "tempuploadurl" in the page cache, and mark
        // changes descriptions in it; makeOrder later saves this list to every created order.
        attachmentPanel.addUploadListener(this);
        attachmentPanel.addMarkListener(this);
    }

    /**
     * The requester defaults to the current user before the request is built. cacheFirstDepOrg
     * must run after initPage, because the department is filled while the page is rendered (from a
     * purchase plan or the first group's org relation).
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        try {
            // 申请人无前端传参，后端默认赋值
            initReqPerson();

            // 后台查询组装数据
            MalToPlaceOrderParam malToPlaceOrderParam = initMalToPlaceOrderParam();
            initPage(malToPlaceOrderParam);

            cacheFirstDepOrg();
            // 初始化页面标题
            this.getView().executeClientCommand("setCaption",
                new Object[] {ResManager.loadKDString("商城下单", "MalPlaceOrderPlugin_78", "scm-mal-formplugin")});
        } catch (Exception error) {
            // Any failure during setup, including the KDBizException raised when the service
            // returns no groups, is logged with its stack trace and shown as a message; the page
            // stays open with whatever was set before the failure.
            log.warn(ExceptionUtil.getStackTrace(error));
            this.getView()
                .showMessage(
                    MessageFormat.format(
                        ResManager.loadKDString(
                            "初始化信息发生了错误：{0}。",
                            "MalPlaceOrderPlugin_0", "scm-mal-formplugin", new Object[0]
                        ), error.getMessage()
                    )
                );
        }
    }

    /**
     * 初始化页面
     *
     * @param malToPlaceOrderParam 下单参数
     */
    private void initPage(MalToPlaceOrderParam malToPlaceOrderParam) {
        // 从请购单携带过来的信息
        enrichParamFromPurchasePlan(malToPlaceOrderParam);

        // 缓存数据
        getPageCache().put(CACHE_MAL_TO_PLACE_ORDER_PARAM, SerializationUtils.toJsonString(malToPlaceOrderParam));

        // 转换成页面上的信息
        MalPlaceOrderVo malPlaceOrderVo = MalBusinessFactory.serviceOf(MalPlaceOrderService.class).toPlaceOrder(malToPlaceOrderParam);

        // The request was cached just above, before conversion, and every later rebuild (quantity
        // change, deletion, department or receipt change, submit) starts from that cached copy.
        // Rendering also caches the view object, which fixes the group count used by the
        // numbered-control loops.
        initPageByMalPlaceOrderVo(malPlaceOrderVo);
    }

    /**
     * 从请购单携带过来的信息
     *
     * @param malToPlaceOrderParam 下单参数
     */
    private void enrichParamFromPurchasePlan(MalToPlaceOrderParam malToPlaceOrderParam) {
        // Runs only when the page was opened from purchasing, that is when the "frompurchase"
        // custom parameter is the string "1".
        if (!isFromPurchase()) {
            return;
        }

        Map<String, Object> showParameterMap = getCustomParams();
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> selectProds = (List<Map<String, Object>>) showParameterMap.get("slectProd");
        // No selected products means no plan to look up, so the request is left as it is.
        if (selectProds == null || selectProds.isEmpty()) {
            return;
        }

        // Only the first selected product's source entry id is used to find the plan, so one plan
        // stands for the whole order.
        DynamicObject malPlan =
            MalPlan.queryMalPlanBySrcEntryId(String.valueOf(selectProds.get(0).get("cart_entryid")));
        if (malPlan == null) {
            return;
        }
        // The plan's business type fills the request only when the request has none (null or 0)
        // and the plan's value is non-zero. Example: plan 123 with request null gives 123; request
        // already 456 stays 456; plan 0 changes nothing.
        long bizTypeId = malPlan.getLong("businesstype");
        if (bizTypeId != 0 && (malToPlaceOrderParam.getBusinessType() == null
            || malToPlaceOrderParam.getBusinessType() == 0)) {
            malToPlaceOrderParam.setBusinessType(bizTypeId);
        }
    }

    /**
     * 更新页面数据
     *
     * @param malToPlaceOrderParam 下单参数
     * @param tempIsValidatePlaceOrder 临时缓存
     */
    private void updatePage(MalToPlaceOrderParam malToPlaceOrderParam, boolean tempIsValidatePlaceOrder) {
        // 转换成页面上的信息
        MalPlaceOrderVo malPlaceOrderVo = MalBusinessFactory.serviceOf(MalPlaceOrderService.class).toPlaceOrder(malToPlaceOrderParam);

        // Callers turn goods validation off before calling so that the conversion above runs
        // without it, and they pass the earlier flag in here. It is restored before caching, so
        // the cached request keeps the caller's original setting. Example: closedCallBack reads
        // true, sets false, converts, and then true is written back here.
        malToPlaceOrderParam.setValidateGoodsForPlaceOrder(tempIsValidatePlaceOrder);

        // 缓存数据
        getPageCache().put(CACHE_MAL_TO_PLACE_ORDER_PARAM, SerializationUtils.toJsonString(malToPlaceOrderParam));

        // Copies values the user has set on the page into the newly converted object before
        // rendering, so header choices and row choices such as material or purchase type are not
        // replaced by the service's defaults.
        syncMalPlaceOrderVo(malPlaceOrderVo);

        initPageByMalPlaceOrderVo(malPlaceOrderVo);
    }

    /**
     * 将界面数据同步到malPlaceOrderVo
     *
     * @param malPlaceOrderVo 商城下单对象
     */
    private void syncMalPlaceOrderVo(MalPlaceOrderVo malPlaceOrderVo) {
        // The n-th group in the map's iteration order is paired with "entryentity" n and fields
        // suffixed n, which is the same order initByPlaceOrderEntity used when it rendered them.
        // Header values (business type, people, dates, organisations) are copied to every group
        // alike; only the invoice type and the row values differ per group.
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        int index = 1;
        for (MalPlaceOrderEntity malPlaceOrderEntity : malPlaceOrderVo.getSupplierIdToPlaceOrderEntityMap().values()) {
            malPlaceOrderEntity.setBusinessTypeId(dataEntity.getLong("businesstype.id"));
            malPlaceOrderEntity.setReqPersonId(dataEntity.getLong("reqperson.id"));
            malPlaceOrderEntity.setDeliDate(dataEntity.getDate("delidate"));
            malPlaceOrderEntity.setPersonId(dataEntity.getLong("person.id"));
            malPlaceOrderEntity.setRemark(dataEntity.getString("remark"));
            malPlaceOrderEntity.setInvoiceTypeId(dataEntity.getString("invoicetypebd" + index + ".id"));

            MalOrgRelation malOrgRelation = new MalOrgRelation();
            malOrgRelation.setDepOrgId(dataEntity.getLong("deporg.id"));
            malOrgRelation.setInvoiceOrgId(dataEntity.getLong("invoiceorg.id"));
            malOrgRelation.setRcvOrgId(dataEntity.getLong("rcvorg.id"));
            malOrgRelation.setSettleOrgId(dataEntity.getLong("settleorg.id"));
            malOrgRelation.setExpenseOrgId(dataEntity.getLong("expenseorg.id"));
            malOrgRelation.setPurOrgId(dataEntity.getLong("org.id"));
            malOrgRelation.setCostOrgId(dataEntity.getLong("costorg.id"));

            malPlaceOrderEntity.setMalOrgRelation(malOrgRelation);

            DynamicObjectCollection entryCol = dataEntity.getDynamicObjectCollection("entryentity" + index);
            for (MalPlaceOrderItem malPlaceOrderItem : malPlaceOrderEntity.getPlaceOrderItemList()) {
                // 更新服务属性、费用项目等信息
                for (DynamicObject entry : entryCol) {
                    // Each item is compared with every row of its group by goods id as text; if
                    // several rows carry the same goods id, the values from the last one win.
                    if (StringUtils.equals(entry.getString("goods" + index),
                        String.valueOf(malPlaceOrderItem.getGoodsId()))) {
                        malPlaceOrderItem.setGoodsUseId(entry.getLong("goodsuse" + index + ".id"));
                        malPlaceOrderItem.setCostProjectId(entry.getLong("entrycostproject" + index + ".id"));
                        // The row's material replaces the item's material only when the item
                        // already has a non-zero one; otherwise it reaches the item only as the
                        // auto-mapped material. Example: item material 0 and row material 77 give
                        // materialId 0 and autoMappingMaterialId 77.
                        if (malPlaceOrderItem.getMaterialId() != null && malPlaceOrderItem.getMaterialId() != 0) {
                            malPlaceOrderItem.setMaterialId(entry.getLong("material" + index + ".id"));
                        }
                        malPlaceOrderItem.setAutoMappingMaterialId(entry.getLong("material" + index + ".id"));
                        malPlaceOrderItem.setPurTypeId(entry.getLong("purtype" + index + ".id"));
                        malPlaceOrderItem.setLineTypeId(entry.getLong("linetype" + index + ".id"));
                        // A compare remark is kept only for items with a compare record (non-null,
                        // non-zero compareId); other items have it cleared.
                        if (malPlaceOrderItem.getCompareId() == null || malPlaceOrderItem.getCompareId() == 0) {
                            malPlaceOrderItem.setCompareRemark(null);
                        } else {
                            malPlaceOrderItem.setCompareRemark(entry.getString("compareremark" + index));
                        }
                        malPlaceOrderItem.setTaxRateId(entry.getLong("taxrateid" + index + ".id"));
                        malPlaceOrderItem.setTaxRate(entry.getBigDecimal("taxrate" + index));
                        // The note comes from the group's header remark field ("remark" plus the
                        // group index), not from the row.
                        malPlaceOrderItem.setNote(dataEntity.getString("remark" + index));
                    }
                }
            }
            index++;
        }

    }

    /**
     * 批量生成页面数据
     *
     * @param malPlaceOrderVo 商城下单对象
     */
    private void initPageByMalPlaceOrderVo(MalPlaceOrderVo malPlaceOrderVo) {
        // The view object is cached before the empty check, so when no groups come back the
        // exception is thrown with an empty object in the cache, and later group loops then see
        // zero groups.
        Map<String, MalPlaceOrderEntity> malPlaceOrderEntityMap = malPlaceOrderVo.getSupplierIdToPlaceOrderEntityMap();
        cachePlaceOrderVo(malPlaceOrderVo);
        if (malPlaceOrderEntityMap.isEmpty()) {
            throw new KDBizException(
                ResManager.loadKDString("下单数据准备失败。", "MalPlaceOrderPlugin_82", "scm-mal-formplugin", new Object[0]));
        }
        // The first group in iteration order supplies the currency and, below, the default
        // organisations, delivery date, receipt, contact and business type for the shared header.
        MalPlaceOrderEntity firstMalPlaceOrderEntity = new ArrayList<>(malPlaceOrderEntityMap.values()).get(0);
        this.getModel().setValue("curr", firstMalPlaceOrderEntity.getCurr());
        // Purchase-plan values are written first and unconditionally; the init methods that follow
        // fill only fields that are still empty, so plan values take priority over the first
        // group's defaults.
        initFromPurchase();
        setFromPurcahse();
        setFromCart();
        initDefualOrgUnit(firstMalPlaceOrderEntity);
        // 初始化流程
        initDefualtBizflow();
        // 初始化交货日期
        initDeliDate(firstMalPlaceOrderEntity);
        //初始化收货人相关信息
        initReceipt(firstMalPlaceOrderEntity);
        //初始化联系人
        initPerson(firstMalPlaceOrderEntity);
        //初始化业务类型
        initBizType(firstMalPlaceOrderEntity);
        // Extension header fields are optional; an error while copying them is logged and the page
        // setup continues.
        try {
            initExtFiled();
        }catch (Exception e){
            // 扩展字段加载失败不影响下单
            log.error("load ExtFiled error:",e);
        }
        // 根据平台分组填充信息
        initByPlaceOrderEntity(malPlaceOrderEntityMap);
        // 下单金额
        this.getModel().setValue("sumamount", malPlaceOrderVo.getSumAmount());


        // Sends all model changes made above to the client in one refresh.
        this.getView().updateView();
    }

    /**
     * 初始化扩展字段
     */
    private void initExtFiled(){
        // "headFiledmap" maps a custom-parameter key to a header field key. Example: {"projno":
        // "myfield"} with custom parameter projno = "P1" sets myfield to "P1"; the pair is skipped
        // when the parameter is absent or the form has no such field.
        Map<String, Object> customParams = getCustomParams();
        if (customParams.get("headFiledmap") != null && customParams.get("headFiledmap") instanceof Map) {
            Map<String, String> headFiledmap = (Map) customParams.get("headFiledmap");
            DataEntityPropertyCollection properties = this.getModel().getDataEntityType().getProperties();
            for (Map.Entry<String, String> extMapping : headFiledmap.entrySet()) {

                if (customParams.containsKey(extMapping.getKey()) && properties.containsKey(extMapping.getValue())) {
                    this.getModel().setValue(extMapping.getValue(), customParams.get(extMapping.getKey()));
                }
            }

        }
    }

    /**
     * 转换前端传递的商品信息
     * 扩展点，填充扩展字段信息
     *
     * @param malToPlaceOrderItem 下单商品项
     * @param selectProd 前端传递的商品信息
     */
    private void setExtMalToPlaceOrderItem(MalToPlaceOrderItem malToPlaceOrderItem, Map<String, Object> selectProd) {
        // 填充扩展字段
        Map<String, Object> map = malToPlaceOrderItem.getExtFiledMap();

        // "entryFiledmap" maps a key of the selected-product map to a base field name, and the
        // value is stored in the item's extension map under that name. Group suffixes are added
        // only later, by updateExtEntryFiled or insertExtEntryFiled. The map returned by
        // getExtFiledMap is written to directly, so it must not be null.
        Map<String, Object> customParams = getCustomParams();
        if (customParams.get("entryFiledmap") != null && customParams.get("entryFiledmap") instanceof Map) {
            Map<String, String> entryFiledmap = (Map) customParams.get("entryFiledmap");
            for (Map.Entry<String, String> extMapping : entryFiledmap.entrySet()) {

                if (selectProd.containsKey(extMapping.getKey())) {
                    map.put(extMapping.getValue(), selectProd.get(extMapping.getKey()));
                }
            }

        }

    }

    /**
     * 缓存商城下单对象
     *
     * @param malPlaceOrderVo 商城下单对象
     */
    private void cachePlaceOrderVo(MalPlaceOrderVo malPlaceOrderVo) {
        // Stored as JSON, and getMalPlaceOrderVo parses a fresh copy on each call, so changes made
        // to a returned object reach other handlers only if this method is called again.
        getView().getPageCache().put(MAL_PLACE_ORDER_VO, SerializationUtils.toJsonString(malPlaceOrderVo));
    }

    /**
     * 初始化订单实体数据转换为下单参数
     *
     * @return 下单参数
     */
    private MalToPlaceOrderParam initMalToPlaceOrderParam() {
        // A non-blank "MAL_TO_PLACEORDER_PARAM" custom parameter holds an already split request;
        // it is parsed with fastjson and returned whole, and the other custom parameters are then
        // ignored.
        Map<String, Object> customParams = getCustomParams();
        String malToPlaceOrderParamFromFsp = (String) customParams.get("MAL_TO_PLACEORDER_PARAM");
        if (StringUtils.isNotBlank(malToPlaceOrderParamFromFsp)) {// 已拆单的数据
            return JSON.parseObject(malToPlaceOrderParamFromFsp, MalToPlaceOrderParam.class);
        }
        MalToPlaceOrderParam malToPlaceOrderParam = new MalToPlaceOrderParam();
        malToPlaceOrderParam.setValidateGoodsForPlaceOrder(false);
        Object businessType = customParams.get("businesstype");
        if (businessType != null) {
            malToPlaceOrderParam.setBusinessType(Long.valueOf(businessType.toString()));
        }
        Object person = customParams.get("person");
        if (person != null) {
            malToPlaceOrderParam.setPersonId(Long.valueOf(person.toString()));
        }
        // Department fallback order: the "orgId" custom parameter, then the page's deporg value,
        // then the current request organisation. Example: no orgId and an empty deporg give the
        // request context's org id.
        long depOrgId = RequestContext.get().getOrgId();
        Object depOrgIdObj = customParams.get("orgId");
        if (depOrgIdObj != null) {
            depOrgId = Long.parseLong(String.valueOf(depOrgIdObj));
        } else if (null != getModel().getValue("deporg")) {
            DynamicObject deporgDyn = (DynamicObject)getModel().getValue("deporg");
            depOrgId = deporgDyn.getLong("id");
        }
        malToPlaceOrderParam.setDptOrgId(depOrgId);
        // 收货人，未传时取地址
        Object receipt = customParams.get("receipt");
        // When no "receipt" parameter is passed, the "address" parameter is used as the receipt
        // id.
        if (receipt == null) {
            receipt = customParams.get("address");
        }
        if (receipt != null) {
            malToPlaceOrderParam.setReceiptId(Long.valueOf(receipt.toString()));
        }
        // compareMap may be null when the parameter is missing; items whose goods id has no entry
        // in it get compareId 0 below.
        Object compareStr = customParams.get(COMPAREPRICE);
        Map<String, String> compareMap =
            (Map<String, String>) SerializationUtils.fromJsonString(String.valueOf(compareStr), Map.class);
        // "slectProd" must be present here, since its size is taken without a null check; each
        // entry is one cart line whose "cart_" keys give goods, number, platform, quantity and
        // optional ids.
        List<Map<String, Object>> selectProds = (List<Map<String, Object>>) getCustomParams().get("slectProd");
        List<MalToPlaceOrderItem> malToPlaceOrderItems = new ArrayList<>(selectProds.size());
        for (Map<String, Object> selectProd : selectProds) {
            String goodsId = (String) selectProd.get("cart_goods");
            String goodsNumber = (String) selectProd.get("cart_number");
            String source = (String) selectProd.get("cart_goodsource");
            BigDecimal qty = CommonUtil.getBigDecimalPro(selectProd.get("cart_qty"));
            Long goodsUseId =
                selectProd.get("cart_goodsuse") == null ? 0L : Long.parseLong(String.valueOf(selectProd.get("cart_goodsuse")));
            Long costProjectId = selectProd.get("cart_entrycostproject") == null ? 0L
                : Long.parseLong(String.valueOf(selectProd.get("cart_entrycostproject")));
            Long purTypeId =
                selectProd.get("cart_purtype") == null ? 0L : Long.parseLong(String.valueOf(selectProd.get("cart_purtype")));
            Long lineTypeId =
                selectProd.get("cart_linetype") == null ? 0L : Long.parseLong(String.valueOf(selectProd.get("cart_linetype")));
            MalToPlaceOrderItem malToPlaceOrderItem = new MalToPlaceOrderItem();
            malToPlaceOrderItem.setGoodsId(Long.valueOf(goodsId));
            malToPlaceOrderItem.setGoodsNumber(goodsNumber);
            malToPlaceOrderItem.setPlatform(source);
            malToPlaceOrderItem.setQty(qty);
            malToPlaceOrderItem.setCostProjectId(costProjectId);
            malToPlaceOrderItem.setGoodsUseId(goodsUseId);
            malToPlaceOrderItem.setPurTypeId(purTypeId);
            malToPlaceOrderItem.setLineTypeId(lineTypeId);
            // 比价信息
            if (null == compareMap || null == compareMap.get(goodsId)) {
                malToPlaceOrderItem.setCompareId(0L);
            } else {
                malToPlaceOrderItem.setCompareId(Long.parseLong(compareMap.get(goodsId)));
            }
            malToPlaceOrderItems.add(malToPlaceOrderItem);

            // The ERP source bill type, bill id and entry id are copied only when the line has a
            // cart_billtype; these values later drive the maximum purchase quantity check and the
            // quantity notes.
            Object cartBilltype = selectProd.get("cart_billtype");
            if (cartBilltype != null) {
                malToPlaceOrderItem.setErpSourceBillType(String.valueOf(selectProd.get("cart_billtype")));
                malToPlaceOrderItem.setErpSourceId(String.valueOf(selectProd.get("cart_billid")));
                malToPlaceOrderItem.setErpSourceEntryId(String.valueOf(selectProd.get("cart_entryid")));
            }

            // 填充扩展字段
            setExtMalToPlaceOrderItem(malToPlaceOrderItem, selectProd);

        }
        malToPlaceOrderParam.setMalToPlaceOrderItemList(malToPlaceOrderItems);
        return malToPlaceOrderParam;
    }

    /**
     * 缓存第一次显示时的申请部门，用于切换部门时判断是否沿用比价数据
     */
    private void cacheFirstDepOrg() {
        // Written only once, so later calls keep the department shown at first display. An empty
        // department is stored as String.valueOf(null), which is the text "null".
        if (null == getPageCache().get(FIRST_DEPORG)) {
            Object org = getModel().getValue("deporg");
            if (org instanceof DynamicObject) {
                getPageCache().put(FIRST_DEPORG, ((DynamicObject)org).getString("id"));
            } else {
                getPageCache().put(FIRST_DEPORG, String.valueOf(org));
            }

        }
    }

    /**
     * 供采购反填设置参数，
     */
    private void setFromPurcahse() {
        // Mirrors isFromPurchase into the frompurchase field on the model.
        getModel().setValue("frompurchase", isFromPurchase());
    }

    /**
     * Runs after data binding, because it reads the bound rows to set per-row visibility and lock
     * states.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // 供采购进入，则锁定申请部门
        if (isFromPurchase()) {
            // A department that comes from the purchase plan cannot be changed on this page.
            getView().setEnable(Boolean.FALSE, new String[] {"deporg"});
        }

        // 设置梯度报价默认不可见
        setEnableLadprice();

        // 设置比价信息默认不可见
        setEnbaleCompare();

        setEnableExpense();

        // 设置发票类型显示
        setEnbaleInvoiceType();

    }

    /**
     * 设置发票类型显示，自营商品不显示
     */
    private void setEnbaleInvoiceType() {
        // The invoice-type field of each group is hidden for the self-operated platform and shown
        // for any other source, as read from "source" plus the group index.
        int countSize = getSupplierGroupSize();
        for (int i = 1; i <= countSize; i++) {
            Object goodsSource = getModel().getValue("source" + i);
            if (EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(goodsSource)) {
                getView().setVisible(Boolean.FALSE, new String[] {"invoicetypebd" + i});
            } else {
                getView().setVisible(Boolean.TRUE, new String[] {"invoicetypebd" + i});
            }
        }
    }

    /**
     * 锁定费用项目
     */
    private void setEnableExpense() {
        // The cached value is a JSON set of "row_group" strings. Example: "3_2" disables
        // entrycostproject2 on row 3.
        String lockIndexSetJson = getPageCache().get("entrycostproject_lock");
        if (StringUtils.isNotBlank(lockIndexSetJson)) {
            Set<String> lockIndexSet = (Set<String>)SerializationUtils.fromJsonString(lockIndexSetJson, Set.class);
            for (String lockIndex : lockIndexSet) {
                String rowIndex = lockIndex.split("_")[0];
                String index = lockIndex.split("_")[1];
                getView().setEnable(Boolean.FALSE, Integer.parseInt(rowIndex), new String[] {"entrycostproject" + index});
            }
        }
    }

    /**
     * 设置比价显示信息
     */
    private void setEnbaleCompare() {
        // A row's compare-detail link is visible when compareid is neither empty nor "0", and
        // hidden otherwise.
        int countSize = getSupplierGroupSize();
        for (int i = 1; i <= countSize; i++) {
            String entryKey = PRODLIST_ETNRY + i;
            CardEntry cardEntry = getControl(entryKey);
            DynamicObjectCollection entryCol = getModel().getDataEntity(true).getDynamicObjectCollection(entryKey);
            for (int j = 0; j < entryCol.size(); j++) {
                DynamicObject row = entryCol.get(j);
                // compareid is read as text, so an id of 0 shows up as "0" and is treated like a
                // missing compare record.
                if (!StringUtils.isEmpty(row.getString("compareid" + i))
                    && !StringUtils.equals("0", row.getString("compareid" + i))) {
                    cardEntry.setChildVisible(Boolean.TRUE, j, new String[] {"comparedetail" + i});
                } else {
                    cardEntry.setChildVisible(Boolean.FALSE, j, new String[] {"comparedetail" + i});
                }
            }
        }

    }

    /**
     * 设置梯度价格显示隐藏
     */
    private void setEnableLadprice() {
        // 系统默认隐藏
        String param = ParamUtil.getSysCtrlParam("UUPIH+47DAK", "latestladderprice");

        int supplierGroupSize = getSupplierGroupSize();

        // Any parameter value other than "true" (ignoring case, as Boolean.parseBoolean does)
        // hides every ladder-price link and skips the goods lookup.
        if (!Boolean.parseBoolean(param)) {
            setVisibleLabPrice();
            return;
        }

        // Goods ids come from the cached request, not from the page rows, so one batch lookup
        // covers every group.
        MalToPlaceOrderParam malToPlaceOrderParam = getMalToPlaceOrderParam();
        int entryRowCount = malToPlaceOrderParam.getMalToPlaceOrderItemList().size(); // 分录

        List<Long> goodsIds = new ArrayList<>(entryRowCount);
        for (MalToPlaceOrderItem malToPlaceOrderItem : malToPlaceOrderParam.getMalToPlaceOrderItemList()) {
            goodsIds.add(malToPlaceOrderItem.getGoodsId());
        }
        Object deporg = getModel().getValue("deporg");
        // Without goods or without a department there is nothing to look up, so all ladder links
        // are hidden.
        if (goodsIds.size() == 0 || null == deporg) {
            setVisibleLabPrice();
            return;
        }
        // 转换为map，方便取值
        List<MalMatGoodsInitParam> malMatGoodsInitParams = new ArrayList<>(goodsIds.size());
        String admindivisionId = String.valueOf(getModel().getValue("addressid"));
        for (Long goodsId : goodsIds) {
            MalMatGoodsInitParam matGoodsInitParam =
                MalMatGoodsInitParam.buildGeneralParam(goodsId, EcPlatformEnum.ECPLATFORM_SELF.getVal(), BigDecimal.ZERO,
                    admindivisionId, ((DynamicObject)deporg).getLong("id"));
            matGoodsInitParam.setCompareId(0L);
            malMatGoodsInitParams.add(matGoodsInitParam);
        }
        // Every goods is loaded as self-operated with quantity zero, at the page's address and for
        // the department; the result is keyed by goods id.
        Map<Long, MalGoods> malGoodsMap = MalGoods.batchInstance(malMatGoodsInitParams, false, false);
        for (int i = 1; i <= supplierGroupSize; i++) {
            CardEntry cardEntry = getControl(PRODLIST_ETNRY + i);

            DynamicObjectCollection entrys =
                getModel().getDataEntity(true).getDynamicObjectCollection(PRODLIST_ETNRY + i);

            Object goodsSource = getModel().getValue("source" + i);

            for (DynamicObject row : entrys) {
                MalGoods malGoods = malGoodsMap.get(row.getLong("goods" + i));

                // A ladder link is shown only when the group is self-operated and the goods has at
                // least one ladder price. The row index is seq - 1 because seq starts at 1.
                cardEntry.setChildVisible(EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(goodsSource)
                    && (null != malGoods && malGoods.getLadderPriceInfos() != null
                        && !malGoods.getLadderPriceInfos().isEmpty()),
                    row.getInt("seq") - 1, new String[] {"viewladderprice" + i});
            }
        }

    }

    /**
     * 设置梯度价格隐藏
     */
    private void setVisibleLabPrice() {
        // Hides the ladder-price link on every row of every group.
        int supplierGroupSize = getSupplierGroupSize();
        for (int i = 1; i <= supplierGroupSize; i++) {
            CardEntry cardEntry = getControl(PRODLIST_ETNRY + i);

            DynamicObjectCollection entrys =
                getModel().getDataEntity(true).getDynamicObjectCollection(PRODLIST_ETNRY + i);

            for (DynamicObject row : entrys) {
                cardEntry.setChildVisible(false, row.getInt("seq") - 1, new String[] {"viewladderprice" + i});
            }
        }
    }

    /**
     * 来自与购物车
     */
    private void setFromCart() {
        // fromcart is true only when the custom parameter is exactly the string "true".
        getModel().setValue("fromcart", "true".equals(getCustomParams().get(FROM_CART)));
    }

    /**
     * 用采购订单项数据渲染页面
     *
     * @param malPlaceOrderEntityMap 采购下单项列表
     */
    private void initByPlaceOrderEntity(Map<String, MalPlaceOrderEntity> malPlaceOrderEntityMap) {
        // 1.隐藏掉无用的卡片
        hiddenInvalidSupplier(malPlaceOrderEntityMap);
        // 2.绑定订单数据
        int count = 0;
        // Groups are numbered 1 to n in map iteration order. For each group, if the existing row
        // count equals the item count, the rows are updated in place by position; otherwise they
        // are deleted and rebuilt. Example: a quantity change keeps 3 items on 3 rows, so the rows
        // are updated; a department change that drops one of 3 goods leaves 2 items against 3
        // rows, so the rows are rebuilt.
        Map<String, List<String>> productIdsMap = new HashMap<>(8);
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        for (MalPlaceOrderEntity malPlaceOrderEntity : malPlaceOrderEntityMap.values()) {
            // 放到页面产品分组对应的供应商购物车信息上
            count++;
            Long supplierId = 0L;
            // 已经存在分录则更新，反之添加
            boolean isUpdate = false;
            DynamicObjectCollection entryCol = dataEntity.getDynamicObjectCollection("entryentity" + count);
            if (entryCol.size() == malPlaceOrderEntity.getPlaceOrderItemList().size()) {
                isUpdate = true;
            }

            for (int i = 0; i < malPlaceOrderEntity.getPlaceOrderItemList().size(); i++) {
                MalPlaceOrderItem malPlaceOrderItem = malPlaceOrderEntity.getPlaceOrderItemList().get(i);
                // productIdsMap maps each platform to its goods keys: the goods id for
                // self-operated items and the goods number for other platforms. It is cached below
                // as "productIdsMap".
                List<String> productIdList =
                    productIdsMap.getOrDefault(malPlaceOrderItem.getPlatform(), new ArrayList<>());
                productIdList.add(malPlaceOrderItem.getPlatform().equals(EcPlatformEnum.ECPLATFORM_SELF.getVal())
                    ? String.valueOf(malPlaceOrderItem.getGoodsId()) : malPlaceOrderItem.getGoodsNumber());
                productIdsMap.put(malPlaceOrderItem.getPlatform(), productIdList);
                // The header supplier of a group is the supplier of its first item with a non-zero
                // supplier id.
                if (supplierId == 0L) {
                    // 取第一个商品的供应商
                    supplierId = malPlaceOrderItem.getSupplierId();
                }
            }

            if (!isUpdate) {
                createEntryCol(count, malPlaceOrderEntity);
            } else  {
                updateEntryCol(count, malPlaceOrderEntity);
            }

            // 面板全部展示
            this.getView().setVisible(Boolean.TRUE, new String[] {"goodspanelap" + count});

            // 根据单据头供应商赋值单据头供应商
            getModel().setValue("supplier" + count, supplierId);
            // 供应商来源
            getModel().setValue("source" + count, malPlaceOrderEntity.getPlatform());

            // The group's invoice type is copied only for groups that are not self-operated and
            // have a non-empty invoice type id.
            if (!malPlaceOrderEntity.getPlatform().equals(EcPlatformEnum.ECPLATFORM_SELF.getVal()) && !StringUtils.isEmpty(malPlaceOrderEntity.getInvoiceTypeId())) {
                getModel().setValue("invoicetypebd" + count, Long.parseLong(malPlaceOrderEntity.getInvoiceTypeId()));
            }

            // 发票类型
            if (ObjectUtils.isEmpty(getModel().getValue("invoicetype" + count))) {
                // Invoice type, settlement method and invoice state are filled only while empty,
                // so user choices survive a rebuild; invoice state starts at "1". The amount
                // fields below are overwritten on every rebuild.
                getModel().setValue("invoicetype" + count, malPlaceOrderEntity.getInvoiceType());
            }
            // 结算方式
            if (ObjectUtils.isEmpty(getModel().getValue("paytype" + count))) {
                getModel().setValue("paytype" + count, malPlaceOrderEntity.getPayType());
            }
            // 开票状态，
            if (ObjectUtils.isEmpty(getModel().getValue("invoicestate" + count))) {
                getModel().setValue("invoicestate" + count, "1");
            }
            // 预估总金额
            getModel().setValue("totalextamount" + count, malPlaceOrderEntity.getTotalExtAmount());
            // 商品总额
            getModel().setValue("totalgoodsamt" + count, malPlaceOrderEntity.getTotalGoodsAmt());
            // 运费
            getModel().setValue("freight" + count, malPlaceOrderEntity.getFreight());
            // 小计
            getModel().setValue("subtotalamount" + count, malPlaceOrderEntity.getSubTotalAmount());
            // Each group with a non-blank remark writes it to the header remark, so with several
            // such groups the last one in iteration order wins.
            if (StringUtils.isNotBlank(malPlaceOrderEntity.getRemark())) {
                getModel().setValue("remark", malPlaceOrderEntity.getRemark());
            }
        }
        // 3.记录产品在各平台的id
        String productIdStr = SerializationUtils.toJsonString(productIdsMap);
        // Cached so the platform-to-goods-key map can be read back from the page cache.
        getPageCache().put("productIdsMap", productIdStr);
        setFieldVisible(malPlaceOrderEntityMap);


        // 兼容扩展，绑定分录数据
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> entryArray = (List<Map<String, Object>>) getCustomParams().get("slectProd");
        // Legacy extension hook that receives the raw selected products and the current business
        // type; its body in this class is empty.
        if (entryArray != null) {
            bindEntryData(entryArray, (DynamicObject)getModel().getValue("businesstype"));
        }
    }

    /**
     * 更新分录
     *
     * @param count 索引
     * @param malPlaceOrderEntity 分录数据
     */
    private void updateEntryCol(int count, MalPlaceOrderEntity malPlaceOrderEntity) {
        // Precondition: the group already has exactly one row per item, as checked by the caller,
        // and row i receives item i. Basedata fields are written by id through "_id" keys directly
        // on the row objects, not through model.setValue.
        for (int i = 0; i < malPlaceOrderEntity.getPlaceOrderItemList().size(); i++) {
            MalPlaceOrderItem malPlaceOrderItem = malPlaceOrderEntity.getPlaceOrderItemList().get(i);
            DynamicObject entry = this.getModel().getEntryRowEntity("entryentity" + count, i);
            entry.set("goodsimg" + count, malPlaceOrderItem.getThumbnail());
            entry.set("goodsnum" + count, malPlaceOrderItem.getGoodsNumber());
            entry.set("goodsname" + count, malPlaceOrderItem.getGoodsName());
            entry.set("purtype" + count + "_id", malPlaceOrderItem.getPurTypeId());
            entry.set("linetype" + count + "_id", malPlaceOrderItem.getLineTypeId());
            entry.set("stockqty" + count, malPlaceOrderItem.getStockDesc());
            entry.set("qty" + count, malPlaceOrderItem.getQty());
            entry.set("goodprice" + count, malPlaceOrderItem.getGoodsPrice());
            entry.set("goodamount" + count, malPlaceOrderItem.getGoodsAmount());
            entry.set("unit" + count + "_id", malPlaceOrderItem.getProductUnitId());
            entry.set("minorderqty" + count, malPlaceOrderItem.getMinOrderQty());
            entry.set("minorderqty_unit" + count + "_id", malPlaceOrderItem.getProductUnitId());

            entry.set("erpsourcebilltype" + count, malPlaceOrderItem.getErpSourceBillType());
            entry.set("erpsourceid" + count, malPlaceOrderItem.getErpSourceId());
            entry.set("erpsourceentryid" + count, malPlaceOrderItem.getErpSourceEntryId());

            entry.set("compareid" + count, malPlaceOrderItem.getCompareId());
            entry.set("compareresult" + count, malPlaceOrderItem.getCompareResult());
            entry.set("compareremark" + count, malPlaceOrderItem.getCompareRemark());
            entry.set("goodsuse" + count + "_id", malPlaceOrderItem.getGoodsUseId());
            entry.set("entrycostproject" + count + "_id", malPlaceOrderItem.getCostProjectId());
            // 已有物料时锁定物料
            if (malPlaceOrderItem.getMaterialId() != null && malPlaceOrderItem.getMaterialId() != 0) {
                // A material that came with the item is locked on its row; otherwise the
                // auto-mapped material is shown and stays editable.
                this.getView().setEnable(Boolean.FALSE, i, new String[] {"material" + count});
                entry.set("material" + count + "_id", malPlaceOrderItem.getMaterialId());
            } else {
                entry.set("material" + count + "_id", malPlaceOrderItem.getAutoMappingMaterialId());
            }
            entry.set("goodsmodel" + count, malPlaceOrderItem.getProductModel());
            // Protocol number is written only when non-blank, so a blank value leaves the row's
            // earlier protocol number in place.
            if (StringUtils.isNotBlank(malPlaceOrderItem.getProtocolNo())) {// 协议编号
                entry.set("protocolno" + count, malPlaceOrderItem.getProtocolNo());
            }
            entry.set("goods" + count, malPlaceOrderItem.getGoodsId());
            entry.set("extamount" + count, malPlaceOrderItem.getExtAmount());
            entry.set("avgfreight" + count, malPlaceOrderItem.getAvgFreight());
            entry.set("taxprice" + count, malPlaceOrderItem.getTaxPrice());
            entry.set("taxamount" + count, malPlaceOrderItem.getTaxAmount());
            entry.set("taxrate" + count, malPlaceOrderItem.getTaxRate());
            entry.set("taxrateid" + count + "_id", malPlaceOrderItem.getTaxRateId());

            // Extension values are written after the standard fields, so an extension key that
            // maps to a standard field name overwrites that field.
            updateExtEntryFiled(entry, count, malPlaceOrderItem);

        }
    }

    /**
     * 更新分录扩展点信息
     *
     * @param entry 分录行
     * @param count 供应商索引
     * @param malPlaceOrderItem 下单商品项
     */
    private void updateExtEntryFiled(DynamicObject entry, int count, MalPlaceOrderItem malPlaceOrderItem){
        // Without extension values there is nothing to write.
        Map<String, Object> extFiledMap = malPlaceOrderItem.getExtFiledMap();
        if (extFiledMap == null || extFiledMap.size() == 0) {
            return;
        }

        DataEntityPropertyCollection properties = entry.getDataEntityType().getProperties();
        for (Map.Entry<String, Object> extMapping : extFiledMap.entrySet()) {

            // The field key is the extension key plus the group suffix, e.g. "myfield" in group 2
            // becomes "myfield2", and it is written only when the row type has that property.
            if (properties.containsKey(extMapping.getKey() + count)) {

                entry.set(extMapping.getKey() + count, extMapping.getValue());

            }
        }
    }

    /**
     * 创建表格数据
     *
     * @param index 索引
     * @param malPlaceOrderEntity 分录数据
     */
    private void createEntryCol(int index, MalPlaceOrderEntity malPlaceOrderEntity) {

        // All rows of the group are removed first and then recreated in one batch from the setter,
        // where row i receives item i. Basedata values are given as ids, under plain keys except
        // for taxrateid, which uses "_id".
        this.getModel().deleteEntryData("entryentity" + index);
        TableValueSetter vs = new TableValueSetter();
        for (int i = 0; i < malPlaceOrderEntity.getPlaceOrderItemList().size(); i++) {
            MalPlaceOrderItem malPlaceOrderItem = malPlaceOrderEntity.getPlaceOrderItemList().get(i);
            vs.set("goodsimg" + index, malPlaceOrderItem.getThumbnail(), i);
            vs.set("goodsnum" + index, malPlaceOrderItem.getGoodsNumber(), i);
            vs.set("goodsname" + index, malPlaceOrderItem.getGoodsName(), i);
            vs.set("purtype" + index, malPlaceOrderItem.getPurTypeId(), i);
            vs.set("linetype" + index, malPlaceOrderItem.getLineTypeId(), i);
            vs.set("stockqty" + index, malPlaceOrderItem.getStockDesc(), i);
            vs.set("qty" + index, malPlaceOrderItem.getQty(), i);
            vs.set("goodprice" + index, malPlaceOrderItem.getGoodsPrice(), i);
            vs.set("goodamount" + index, malPlaceOrderItem.getGoodsAmount(), i);
            vs.set("unit" + index, malPlaceOrderItem.getProductUnitId(), i);
            vs.set("minorderqty" + index, malPlaceOrderItem.getMinOrderQty(), i);
            vs.set("minorderqty_unit" + index, malPlaceOrderItem.getProductUnitId(), i);

            vs.set("erpsourcebilltype" + index, malPlaceOrderItem.getErpSourceBillType(), i);
            vs.set("erpsourceid" + index, malPlaceOrderItem.getErpSourceId(), i);
            vs.set("erpsourceentryid" + index, malPlaceOrderItem.getErpSourceEntryId(), i);

            vs.set("compareid" + index, malPlaceOrderItem.getCompareId(), i);
            // 有比价记录时才写入比价结果
            if (!StringUtils.isBlank(malPlaceOrderItem.getCompareId()) && 0 != malPlaceOrderItem.getCompareId()) {
                // The compare result is written only for items that have a compare record
                // (compareId not blank and not 0).
                vs.set("compareresult" + index, malPlaceOrderItem.getCompareResult(), i);
            }
            vs.set("goodsuse" + index, malPlaceOrderItem.getGoodsUseId(), i);
            vs.set("entrycostproject" + index, malPlaceOrderItem.getCostProjectId(), i);

            // 已有物料时锁定物料
            if (malPlaceOrderItem.getMaterialId() != null && malPlaceOrderItem.getMaterialId() != 0) {
                // Material lock and choice follow the same rule as in updateEntryCol: an item's
                // own material is locked, and otherwise the auto-mapped one stays editable.
                this.getView().setEnable(Boolean.FALSE, i, new String[] {"material" + index});
                vs.set("material" + index, malPlaceOrderItem.getMaterialId(), i);
            } else {
                vs.set("material" + index, malPlaceOrderItem.getAutoMappingMaterialId(), i);
            }
            vs.set("goodsmodel" + index, malPlaceOrderItem.getProductModel(), i);
            if (StringUtils.isNotBlank(malPlaceOrderItem.getProtocolNo())) {// 协议编号
                vs.set("protocolno" + index, malPlaceOrderItem.getProtocolNo(), i);
            }
            vs.set("goods" + index, malPlaceOrderItem.getGoodsId(), i);
            vs.set("extamount" + index, malPlaceOrderItem.getExtAmount(), i);
            vs.set("avgfreight" + index, malPlaceOrderItem.getAvgFreight(), i);
            vs.set("taxprice" + index, malPlaceOrderItem.getTaxPrice(), i);
            vs.set("taxamount" + index, malPlaceOrderItem.getTaxAmount(), i);
            vs.set("taxrate" + index, malPlaceOrderItem.getTaxRate(), i);
            vs.set("taxrateid" + index + "_id", malPlaceOrderItem.getTaxRateId(), i);

            insertExtEntryFiled(vs, index, i, malPlaceOrderItem);
        }

        // The batch row creation used below is reached through AbstractFormDataModel, so the model
        // is cast to it.
        AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
        model.batchCreateNewEntryRow("entryentity" + index, vs);

    }

    /**
     * 写入分录扩展字段
     *
     * @param vs 分录赋值器
     * @param index 供应商索引
     * @param i 行索引
     * @param malPlaceOrderItem 下单商品项
     */
    private void insertExtEntryFiled(TableValueSetter vs, int index, int i, MalPlaceOrderItem malPlaceOrderItem){
        // Without extension values there is nothing to add to the setter.
        Map<String, Object> extFiledMap = malPlaceOrderItem.getExtFiledMap();
        if (extFiledMap == null || extFiledMap.size() == 0) {
            return;
        }

        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection entryCol = dataEntity.getDynamicObjectCollection("entryentity" + index);
        DataEntityPropertyCollection properties = entryCol.getDynamicObjectType().getProperties();
        for (Map.Entry<String, Object> extMapping : extFiledMap.entrySet()) {

            // Same naming as updateExtEntryFiled (extension key plus group suffix), checked
            // against the group's entry type and written into the setter at row i.
            if (properties.containsKey(extMapping.getKey() + index)) {
                vs.set(extMapping.getKey() + index, extMapping.getValue(), i);
            }

        }
    }

    /**
     * 设置对应的字段是否显示
     *
     * @param malPlaceOrderEntityMap 分录数据
     */
    private void setFieldVisible(Map<String, MalPlaceOrderEntity> malPlaceOrderEntityMap) {
        // Only hides things: protocol panels on rows without a protocol number and the compare
        // link on rows without a compare record; nothing is shown again here. Groups whose card
        // entry control is missing are skipped.
        List<MalPlaceOrderEntity> malPlaceOrderEntities = new ArrayList<>(malPlaceOrderEntityMap.values());
        for (int i = 1; i <= malPlaceOrderEntities.size(); i++) {
            List<MalPlaceOrderItem> malPlaceOrderItems = malPlaceOrderEntities.get(i - 1).getPlaceOrderItemList();
            CardEntry cardEntry = getControl(PRODLIST_ETNRY + i);
            if (cardEntry != null) {
                for (int j = 0; j < malPlaceOrderItems.size(); j++) {
                    MalPlaceOrderItem malPlaceOrderItem = malPlaceOrderItems.get(j);
                    if (StringUtils.isBlank(malPlaceOrderItem.getProtocolNo())) {
                        cardEntry.setChildVisible(false, j,
                            new String[] {"protocolpanelap" + i, "protocolinfopanelap" + i});
                    }
                    if (null == malPlaceOrderItem.getCompareId() || 0 == malPlaceOrderItem.getCompareId()) {
                        cardEntry.setChildVisible(false, j, new String[] {"comparedetail" + i});
                    }
                }

            }
        }
    }

    /**
     * The contact person from the first group is used only when the page has none.
     */
    private void initPerson(MalPlaceOrderEntity firstMalPlaceOrderEntity) {
        if (getModel().getValue("person") == null)
            getModel().setValue("person", firstMalPlaceOrderEntity.getPersonId());
    }

    /**
     * Returns the live custom-parameter map of the show parameter; every reader in this class
     * shares it.
     */
    private Map<String, Object> getCustomParams() {
        return this.getView().getFormShowParameter().getShowParameter().getCustomParams();
    }

    /**
     * A receipt value that is blank or "0" counts as missing, and in that case the first group's
     * receipt is filled in.
     */
    private void initReceipt(MalPlaceOrderEntity firstMalPlaceOrderEntity) {
        Object receipt = getModel().getValue("receipt");
        if (StringUtils.isBlank(receipt) || "0".equals(receipt)) {
            fillReceipt(firstMalPlaceOrderEntity.getMalReceipt());
        }
    }

    /**
     * When opened from purchasing, the plan found through the first product's source entry is
     * copied into the header without checking what is already there; deporg and costorg both take
     * the entry's requesting org. The product list must be present here, because isEmpty is called
     * on it without a null check.
     */
    @SuppressWarnings("unchecked")
    private void initFromPurchase() {
        Map<String, Object> showParameterMap = getCustomParams();
        if (isFromPurchase()) {
            List<Map<String, Object>> selectProds = (List<Map<String, Object>>) showParameterMap.get("slectProd");
            if (!selectProds.isEmpty()) {
                DynamicObject malPlan =
                    MalPlan.queryMalPlanBySrcEntryId(String.valueOf(selectProds.get(0).get("cart_entryid")));
                if (malPlan != null) {
                    getModel().setValue("reqperson", malPlan.getLong("entryentity" + "." + "entryreqperson" + "." + "id"));
                    getModel().setValue("person", malPlan.getLong("person"));
                    getModel().setValue("businesstype", malPlan.getLong("businesstype"));
                    getModel().setValue("remark", malPlan.getString("remark"));
                    getModel().setValue("delidate", malPlan.getString("entryentity" + "." + "reqdate"));
                    getModel().setValue("deporg", malPlan.getLong("entryentity" + "." + "entryreqorg" + "." + "id"));
                    getModel().setValue("costorg", malPlan.getLong("entryentity" + "." + "entryreqorg" + "." + "id"));
                    getModel().setValue("org", malPlan.getLong("org" + "." + "id"));
                    getModel().setValue("rcvorg", malPlan.getLong("entryentity" + "." + "entryrcvorg" + "." + "id"));
                }
            }
        }
    }

    /**
     * Only the exact string "1" in the "frompurchase" custom parameter counts as coming from
     * purchasing.
     */
    private boolean isFromPurchase() {
        return "1".equals(getCustomParams().get("frompurchase"));
    }

    /**
     * 弹窗接收传递过来的返回参数
     *
     * @param closedCallBackEvent 返回事件
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Both the new-address form and the receipt list return a map with the chosen receipt
        // "id". The receipt labels are filled first, and then the page is rebuilt from the cached
        // request with the new receipt id.
        super.closedCallBack(closedCallBackEvent);
        if ("mal_address".equals(closedCallBackEvent.getActionId())
            || "mal_receiptlist".equals(closedCallBackEvent.getActionId())) {
            Map<String, String> returnData = (HashMap<String, String>)closedCallBackEvent.getReturnData();
            if (returnData != null) {
                String receipt = returnData.get("id");
                if (StringUtils.isNotBlank(receipt)) {
                    // 仅更新信息
                    fillReceipt(MalBusinessFactory.serviceOf(MalReceiptService.class).getReceiptById(Long.valueOf(receipt)));

                    // Two separate cached copies are read: one to change, and one only to save the
                    // validate flag, which updatePage restores after the conversion.
                    MalToPlaceOrderParam malToPlaceOrderParam = getMalToPlaceOrderParam();
                    boolean tempValidateGoodsForPlaceOrder = getMalToPlaceOrderParam().isValidateGoodsForPlaceOrder();
                    malToPlaceOrderParam.setReceiptId(Long.valueOf(receipt));
                    malToPlaceOrderParam.setValidateGoodsForPlaceOrder(false);
                    updatePage(malToPlaceOrderParam, tempValidateGoodsForPlaceOrder);
                }
            }
        }
        // Closing the order list opened after submitting, or the after-submit form, returns
        // "PLACED_ORDER" to the parent and closes this page.
        if (AFTER_SUBMIT.equals(closedCallBackEvent.getActionId())
            || CLOSEMAKEORDER.equals(closedCallBackEvent.getActionId())) {
            // 直接关闭采购下单页面
            this.getView().returnDataToParent("PLACED_ORDER");
            this.getView().close();
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String fieldKey = event.getProperty().getName();
        ListShowParameter showParameter = (ListShowParameter)event.getFormShowParameter();// F7单据类型相关数据源
        // 是否存在委托关系
        boolean hasRelation = MalOrgServiceFactory.hasDelegantRalation();
        // Each branch below adds filters for one field key. Upstream fields that are empty are
        // passed as id 0 to the organisation service.
        IMalOrgService malOrgService = MalOrgServiceFactory.getMalOrgService();

        // 申请部门过滤
        int rowIndex = event.getRow();
        // The department list is narrowed to the requester's demand orgs only when a delegation
        // relation exists and a requester is set.
        if (StringUtils.equals(fieldKey, "deporg") && hasRelation) {
            showParameter.setCaption(
                ResManager.loadKDString("申请部门", "MalPlaceOrderPlugin_2", "scm-mal-formplugin", new Object[0]));
            DynamicObject person = (DynamicObject)getModel().getValue("reqperson");
            if (null != person) {
                Long personId = person.getLong("id");
                QFilter filter = new QFilter("id", "in", malOrgService.getDemandOrgList(personId));
                showParameter.getListFilterParameter().getQFilters().add(filter);
            }
        }

        // The suffix of "invoicetypebd" n selects the group, and the invoice types are limited to
        // those whose emaltype equals that group's source.
        if (fieldKey.contains("invoicetypebd")) {
            String index = fieldKey.replace("invoicetypebd", "");
            Object goodsSource = getModel().getValue("source" + index);
            QFilter filter = new QFilter("emaltype", "=", goodsSource);
            showParameter.getListFilterParameter().getQFilters().add(filter);
        }

        // 采购组织过滤
        if (StringUtils.equals(fieldKey, "org")) {
            // Purchase orgs are limited by the department; an empty department is passed as 0.
            DynamicObject dptOrg = (DynamicObject)getModel().getValue("deporg");
            Long dptOrgId = dptOrg != null ? dptOrg.getLong("id") : 0L;
            QFilter filter = new QFilter("id", "in", malOrgService.getPurchaseOrgList(dptOrgId));
            showParameter.getListFilterParameter().getQFilters().add(filter);
        }

        // 收货组织过滤
        if (StringUtils.equals(fieldKey, "rcvorg")) {
            // Receiving orgs are limited by the purchase org.
            DynamicObject purOrg = (DynamicObject)getModel().getValue("org");
            Long purOrgId = purOrg != null ? purOrg.getLong("id") : 0L;
            QFilter filter = new QFilter("id", "in", malOrgService.getInvOrgList(purOrgId));
            showParameter.getListFilterParameter().getQFilters().add(filter);
        }

        // 结算组织过滤 收票组织同结算组织
        if (StringUtils.equals(fieldKey, "settleorg") || StringUtils.equals(fieldKey, "invoiceorg")) {
            // Settlement and invoice orgs are limited by the purchase org together with the
            // receiving org when a delegation relation exists, or with the department when it does
            // not.
            DynamicObject purOrg = (DynamicObject)getModel().getValue("org");
            Long purOrgId = purOrg != null ? purOrg.getLong("id") : 0L;
            long orgId;
            if (hasRelation) {
                // 收货组织
                DynamicObject invOrg = (DynamicObject)getModel().getValue("rcvorg");
                orgId = invOrg != null ? invOrg.getLong("id") : 0L;
            } else {
                // 申请部门
                DynamicObject dptOrg = (DynamicObject)getModel().getValue("deporg");
                orgId = dptOrg != null ? dptOrg.getLong("id") : 0L;
            }
            QFilter filter = new QFilter("id", "in", malOrgService.getSettleOrgList(purOrgId, orgId));

            log.info("@@@结算组织F7打开过滤条件：" + filter);
            showParameter.getListFilterParameter().getQFilters().add(filter);
        }

        // Business types are limited to those of the bill type for "mal_order", and only when that
        // list is non-empty.
        if (StringUtils.equals(fieldKey, "businesstype")) {
            DynamicObject billType = (DynamicObject)getModel().getValue("billtype");
            if (!Objects.isNull(billType)) {
                List<Long> bizTypeIds = BizTypeHelper.getAllBizTypes("mal_order", billType.getLong("id"));
                if (!CollectionUtils.isEmpty(bizTypeIds)) {
                    QFilter filter = new QFilter("id", "in", bizTypeIds);
                    showParameter.getListFilterParameter().getQFilters().add(filter);
                }
            }
        }
        // Expense orgs are limited to the admin-org relation of the settlement org (0 when empty),
        // including subordinate orgs as the true flag requests.
        if (StringUtils.equals(fieldKey, "expenseorg")) {
            DynamicObject settlOrg = (DynamicObject)getModel().getValue("settleorg");
            Long settlOrgId = settlOrg != null ? settlOrg.getLong("id") : 0L;
            List<Long> orgIds = new ArrayList<>(1);
            orgIds.add(settlOrgId);
            List<Long> subOrgIds = OrgUnitServiceHelper.getAdminOrgRelation(orgIds, true);
            QFilter filter = new QFilter("id", "in", subOrgIds);
            showParameter.getListFilterParameter().getQFilters().add(filter);
        }

        // Header cost projects use the expense-item basedata filter of the settlement org.
        if (StringUtils.equals(fieldKey, "costproject")) {
            QFilter filter = getExpenseItemBaseDataFilter();
            showParameter.getListFilterParameter().getQFilters().add(filter);
        }
        // A row's cost project is limited to the expense items mapped to the row's goods use when
        // that mapping returns some; with no goods use or no mapping, the settlement org's
        // basedata filter applies. The goods-use id is cast to long, so the model must hold a Long
        // there.
        if (StringUtils.startsWith(fieldKey, "entrycostproject")) {
            String supplierIndex = fieldKey.substring("entrycostproject".length());
            long goodsUseId = (long)getModel().getValue("goodsuse" + supplierIndex + "_id", rowIndex);
            if (goodsUseId != 0L) {
                List<Long> expenseItemIds = getExpenseItemsByGoodsUseId(goodsUseId, rowIndex, supplierIndex);
                if (!expenseItemIds.isEmpty()) {
                    showParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", expenseItemIds));
                } else {
                    showParameter.getListFilterParameter().getQFilters().add(getExpenseItemBaseDataFilter());
                }
            } else {
                showParameter.getListFilterParameter().getQFilters().add(getExpenseItemBaseDataFilter());
            }
        }
        // The material list needs a purchase org: without one the F7 is cancelled with a tip, and
        // with one the list is narrowed step by step by the conditions below.
        if (fieldKey.startsWith("material")) {
            Object purOrg = getModel().getValue("org");
            if (Objects.isNull(purOrg)) {
                this.getView()
                    .showTipNotification(ResManager.loadKDString("请填写采购组织。", "MalPlaceOrderPlugin_44", "scm-mal-formplugin", new Object[0]));
                event.setCancel(true);
                return;
            } else {
                Long purOrgId = ((DynamicObject)purOrg).getLong("id");
                QFilter filter = BaseDataServiceHelper.getBaseDataFilter("bd_material", purOrgId);
                // The enablepur condition is added only when the material metadata has that
                // property.
                if (MetaDataUtil.getProMap("bd_material", false).containsKey("enablepur")) {
                    filter.and(new QFilter("enablepur", "=", "1"));
                }

                // The text after "material" is the group index, used for the row's purchase type
                // field.
                String index = fieldKey.substring("material".length());
                // 非实物业务类型且已选采购类型时，按行类型的服务属性过滤物料
                DynamicObject purTypeDyn = (DynamicObject)getModel().getValue("purtype" + index, rowIndex);
                // Service-attribute matching applies only for business types that are not goods
                // types and only after a purchase type has been chosen on the row.
                if (purTypeDyn != null && !Parser.toBoolean(getPageCache().get(ISGOODSBIZTYPE))) {
                    DynamicObject lineType =
                        BusinessDataServiceHelper.loadSingleFromCache(purTypeDyn.getLong("linetype" + ".id"),
                            "bd_linetype");
                    // With a service attribute on the purchase type's line type, only materials
                    // that list it in their service-attribute table remain; without one, only
                    // materials with no service attribute remain.
                    if (null != lineType && null != lineType.getDynamicObject("serviceattribute")) {
                        filter.and(QFilter.sqlExpress("id", "in",
                            " ( select fid from t_bd_mtsserviceattribute where fbasedataid = "
                                + lineType.getDynamicObject("serviceattribute").getPkValue() + " ) "));
                    } else {
                        filter.and("serviceattribute" + ".fbasedataid_id", "is null", null);
                    }

                }

                // A category mapping for the row's goods, when one exists, restricts the materials
                // further.
                QFilter qFilter = getMaterialQFilterByCategoryMapping(event);
                if (qFilter != null) {
                    filter.and(qFilter);
                }
                showParameter.getListFilterParameter().getQFilters().add(filter);
            }
        }
        if (fieldKey.startsWith("purtype")) {
            // 通过业务类型来过滤采购类型
            DynamicObject bizType = (DynamicObject)getModel().getValue("businesstype");
            // Without a business type no purchase-type filter is added.
            if (bizType != null) {
                List<QFilter> filters = showParameter.getListFilterParameter().getQFilters();
                // 实物业务类型只能选实物对应的采购类型
                if (MalNewOrderUtils.checkIsGoodsBizType(bizType)) {
                    // Goods business types only offer purchase types whose line-type number begins
                    // with the prefix given in this filter.
                    filters.add(new QFilter("linetype" + ".number", "like", "060%"));
                }

                // Line types allowed for the business type apply only when that set is non-empty.
                Set<Long> lineTypeIds = BizTypeHelper.getAllLineTypeIds(bizType.getLong("id"));
                if (!CollectionUtils.isEmpty(lineTypeIds)) {
                    filters.add(new QFilter("linetype", "in", lineTypeIds));
                }

                // When opened from purchasing, the row's material decides the allowed service
                // attributes; a material with none leaves only purchase types without a line type.
                if (isFromPurchase()) {
                    // 如果有物料时，判断采购类型的服务属性
                    String index = fieldKey.substring("purtype".length());
                    DynamicObject materialDyn = (DynamicObject)getModel().getValue("material" + index, rowIndex);
                    Set<Long> serviceAttrIdSet = MalPlaceOrderUtils.getServiceAttrIdSetByMaterial(materialDyn);
                    if (!serviceAttrIdSet.isEmpty()) {
                        filters.add(new QFilter("linetype.serviceattribute.id", "in", serviceAttrIdSet));
                    } else {
                        filters.add(new QFilter("linetype", "is null", null));
                    }

                }
            }
        }
        if (fieldKey.startsWith("goodsuse")) {
            List<QFilter> filters = showParameter.getListFilterParameter().getQFilters();
            String supplierIndex = fieldKey.substring("goodsuse".length());// 获取索引
            // Goods-use choices mirror the row cost-project logic in reverse: the goods uses
            // mapped to the row's expense item, or otherwise the settlement org's basedata filter.
            // The enable = "1" condition is added in every case.
            long expenseItemId = (long)getModel().getValue("entrycostproject" + supplierIndex + "_id", rowIndex);
            if (expenseItemId != 0L) {
                List<Long> goodsUseIdList = getGoodsUsesByExpenseItem(expenseItemId, rowIndex, supplierIndex);
                if (!goodsUseIdList.isEmpty()) {
                    filters.add(new QFilter("id", "in", goodsUseIdList));
                } else {
                    filters.add(getGoodsUseBaseDataFilter());
                }
            } else {
                filters.add(getGoodsUseBaseDataFilter());
            }
            filters.add(new QFilter("enable", "=", "1"));
        }

    }

    /**
     * Basedata filter for goods uses, scoped to the settlement org, with 0 when no settlement org
     * is set.
     */
    private QFilter getGoodsUseBaseDataFilter() {
        DynamicObject settleorg = (DynamicObject)getModel().getValue("settleorg");
        Long orgId = settleorg != null ? settleorg.getLong("id") : 0L;
        return BaseDataServiceHelper.getBaseDataFilter("pmm_goods_use", orgId);
    }

    /**
     * Basedata filter for expense items, scoped to the settlement org, with 0 when no settlement
     * org is set.
     */
    private QFilter getExpenseItemBaseDataFilter() {
        DynamicObject settlOrg = (DynamicObject)getModel().getValue("settleorg");
        Long settlOrgId = settlOrg != null ? settlOrg.getLong("id") : 0L;
        return BaseDataServiceHelper.getBaseDataFilter("er_expenseitemedit", settlOrgId);
    }

    /**
     * 通过商品品类映射获取物料的过滤条件
     *
     * @param event 物料选择的参数
     * @return 过滤条件
     */
    private QFilter getMaterialQFilterByCategoryMapping(BeforeF7SelectEvent event) {
        // 取当前行的商品
        String entryEntityName = event.getProperty().getParent().getExtendName();
        // The group suffix is the property name after its first 8 characters, the length of
        // "material"; e.g. "material3" reads "goods3" from the clicked row. The goods must exist
        // in pbd_goods, because getLong is called on the query result without a null check.
        Long goodsId = getModel().getEntryRowEntity(entryEntityName, event.getRow())
            .getLong("goods" + event.getProperty().getName().substring(8));

        DynamicObject goods =
            QueryServiceHelper.queryOne("pbd_goods", "category", new QFilter[] {new QFilter("id", "=", goodsId)});

        // 获取商品所在的品类
        long categoryId = goods.getLong("category");
        // The pmm service returns a map from goods category to mapped material ids, and the
        // material list is narrowed to the ids for this category.
        Map<Long, List<Long>> goodsCategoryMapping = (Map<Long, List<Long>>)DispatchServiceHelper
            .invokeBizService("scm", "pmm", "IPmmMatMappingService", "getMaterialIdsByGoodsCategoryMapping", new Object[] {categoryId});
        // 若当前品类有映射的物料id，则进行过滤
        List<Long> materialIds = goodsCategoryMapping.get(categoryId);
        // A category with no mapping returns null, so the caller adds no extra condition; an empty
        // list would still become an "in" condition.
        if (materialIds == null) {
            return null;
        }
        return new QFilter("id", "in", materialIds);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs event) {
        super.beforeDoOperation(event);
        String operateKey = ((AbstractOperate)event.getSource()).getOperateKey();
        switch (operateKey) {
            case ADD_RECEIPT:
                // 新增收货人信息
                addReceipt();
                break;
            case MODIFY_RECEIPT:
                // 修改收货人信息
                modifyReceipt();
                break;
            case MAKE_ORDER:

                // The request is read and cached again, converted, updated with page edits and
                // cached as the view object that every check below and makeOrder read. The checks
                // run in the order shown, and the first failure cancels the operation; several of
                // them open a dialog whose answer is handled in confirmCallBack instead of failing
                // outright.
                MalToPlaceOrderParam malToPlaceOrderParam = getMalToPlaceOrderParam();
                getPageCache().put(CACHE_MAL_TO_PLACE_ORDER_PARAM, SerializationUtils.toJsonString(malToPlaceOrderParam));
                MalPlaceOrderVo malPlaceOrderVo =
                    MalBusinessFactory.serviceOf(MalPlaceOrderService.class).toPlaceOrder(malToPlaceOrderParam);
                syncMalPlaceOrderVo(malPlaceOrderVo);
                // Whether ordered goods are cleared from the shopping cart follows the fromcart
                // flag set when the page opened.
                malPlaceOrderVo.setClearOrderedGoodsInShopCart(getModel().getDataEntity().getBoolean("fromcart"));
                cachePlaceOrderVo(malPlaceOrderVo);

                if (!validAttachment()) {
                    event.setCancel(true);
                    return;
                }
                // Returning false here can mean a confirm dialog is open: its Yes answer only
                // adjusts quantities, so the user has to submit again afterwards.
                if (!checkMaxPurchaseQty()) {
                    event.setCancel(true);
                    return;
                }
                // 是否判断自营商品库存
                if (!checkSelfStock()) {
                    event.setCancel(true);
                    return;
                }
                // 判断是否有运费
                if (!checkFreight()) {
                    event.setCancel(true);
                    return;
                }
                // 校验商品监控规则
                if (!validateMalGoodsMonitorRule()) {
                    event.setCancel(true);
                    return;
                }
                break;
            // Deletion only asks for confirmation here; the rows are removed in confirmCallBack
            // under "goods_remove".
            case DELETESELECTENTRY:
                deleteSelectedEntry();
                break;
            default:
                break;
        }
    }

    /**
     * 判断附件是否已经上传
     *
     * @return 是否已经上传
     */
    private boolean validAttachment() {
        // An attachment fails only when its URL points at the temp-file download service and that
        // temp file is no longer in the temp cache; the first such file is named in the error.
        // Without an attachment panel the check passes.
        TempFileCache downLoad = CacheFactory.getCommonCacheFactory().getTempFileCache();
        AttachmentPanel relatedAttachmentPanel = getControl("attachmentpanel");
        if (relatedAttachmentPanel != null) {
            List<Map<String, Object>> relatedAttdatas = relatedAttachmentPanel.getAttachmentData();
            for (Map<String, Object> attdata : relatedAttdatas) {
                String tempUrl = String.valueOf(attdata.get("url"));
                if (tempUrl.contains("tempfile/download.do?configKey") && !downLoad.exists(tempUrl)) {
                    String name = String.valueOf(attdata.get("name"));
                    this.getView()
                        .showErrorNotification(ResManager.loadKDString("附件 {0} 保存失败，请重新上传。", "MalPlaceOrderPlugin_89",
                            "scm-mal-formplugin", new Object[] {name}));
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * 基于商品监控规则校验下单
     *
     * @return boolean
     */
    private boolean validateMalGoodsMonitorRule() {
        // Builds one goods lookup per item with quantity 1, for the department (or the current org
        // when there is none), and collects product ids, plus product pool ids for self-operated
        // goods. A "disable" message from the monitor logs blocks the order; a "notify" message
        // opens a confirm whose Yes answer calls makeOrder under "notifymsg". Both cases return
        // false, so the current operation is cancelled.
        MalPlaceOrderVo malPlaceOrderVo = getMalPlaceOrderVo();
        Map<String, MalPlaceOrderEntity> supplierIdToPlaceOrderEntityMap =
            malPlaceOrderVo.getSupplierIdToPlaceOrderEntityMap();
        List<MalMatGoodsInitParam> malMatGoodsInitParams = new ArrayList<>(16);
        // 默认取当前组织，有申请部门时取申请部门
        long orgId = RequestContext.get().getOrgId();
        Object deporg = this.getModel().getValue("deporg");
        if (null != deporg) {
            orgId = ((DynamicObject)deporg).getLong("id");
        }
        for (Map.Entry<String, MalPlaceOrderEntity> map : supplierIdToPlaceOrderEntityMap.entrySet()) {
            MalPlaceOrderEntity value = map.getValue();
            List<MalPlaceOrderItem> placeOrderItemList = value.getPlaceOrderItemList();
            for (MalPlaceOrderItem item : placeOrderItemList) {
                MalMatGoodsInitParam param = MalMatGoodsInitParam.buildGeneralParam(item.getGoodsId(), item.getPlatform(),
                    BigDecimal.ONE, null, orgId);
                malMatGoodsInitParams.add(param);
            }
        }

        // Goods missing from the lookup come back as null values and are skipped below.
        Map<Long, MalGoods> instanceMap = MalGoods.batchInstance(malMatGoodsInitParams, false, false);
        List<String> goodIds = new ArrayList<>(16);
        List<Long> goodsPoolIds = new ArrayList<>(16);
        for (Map.Entry<Long, MalGoods> map : instanceMap.entrySet()) {
            MalGoods malGoods = map.getValue();
            if (null != malGoods) {
                goodIds.add(malGoods.getProductId());
                if (EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(malGoods.getProductSource())) {
                    goodsPoolIds.add(Long.valueOf(malGoods.getGoodsInfo().getProdPoolId()));
                }
            }
        }
        // Without any resolved goods there is nothing to check against monitor rules.
        if (goodIds.size() > 0) {
            MalGoodsMonitorLogService malGoodsMonitorLogService = new MalGoodsMonitorLogService();
            Collection<GoodsMonitorLog> goodsMonitorLogs =
                malGoodsMonitorLogService.getGoodsMonitorLogs(goodIds, goodsPoolIds);
            if (goodsMonitorLogs != null && goodsMonitorLogs.size() > 0) {
                // The disable message is checked first, so a goods that is both disabled and
                // notified blocks without a confirm.
                String disableDeatialMsg = malGoodsMonitorLogService.getDisableDetailMsg(goodsMonitorLogs);

                if (!StringUtils.isEmpty(disableDeatialMsg)) {
                    String msg = ResManager.loadKDString(
                        "部分商品超出了企业规定的监控阈值，禁止下单，请重新选择。 详情可联系企业商城运营人员或查询商品监控日志。", "MalPlaceOrderPlugin_85", "scm-mal-formplugin",
                        new Object[0]);
                    this.getView().showMessage(msg, disableDeatialMsg, MessageTypes.Default);
                    return false;
                }
                String notifyDeatialMsg = malGoodsMonitorLogService.getNotifyDetailMsg(goodsMonitorLogs);

                if (!StringUtils.isEmpty(notifyDeatialMsg)) {

                    String msg = ResManager.loadKDString(
                        "部分商品超出了企业规定的监控阈值，请谨慎操作。详情可联系企业商城运营人员或查询商品监控日志。", "MalPlaceOrderPlugin_86", "scm-mal-formplugin",
                        new Object[0]);
                    Map<Integer, String> btnNameMaps = new HashMap<>(16);
                    btnNameMaps.put(MessageBoxResult.Yes.getValue(),
                        ResManager.loadKDString("继续下单", "MalPlaceOrderPlugin_87", "scm-mal-formplugin", new Object[0]));
                    this.getView().showConfirm(msg, notifyDeatialMsg, MessageBoxOptions.OKCancel, ConfirmTypes.Default,
                        new ConfirmCallBackListener("notifymsg", this), btnNameMaps);
                    return false;
                }
            }
        }
        return true;

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);

        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // Submission itself happens here, after beforeDoOperation has let the makeorder operation
        // through.
        if (MAKE_ORDER.equals(operateKey)) {
            // 提交订单
            makeOrder();
        }
    }

    /**
     * 判断下单数量是否超出最大采购申请数量
     *
     * @return 判断结果
     */
    private boolean checkMaxPurchaseQty() {
        // 供采购进入的才校验最大可采购申请数量
        if (!isFromPurchase()) {
            return true;
        }
        // Rows with an ERP source entry id are gathered from every group into two maps keyed by
        // that id; a repeated id keeps the last row. The bill type is taken from the last such
        // row, so one service instance checks all of them.
        int supplierSize = getSupplierGroupSize();
        Map<String, DynamicObject> erpSourceEntryidOrderEntryMap = new HashMap<>();// 来源单据分录ID:下单分录行
        DynamicObject sourceDyo = this.getModel().getDataEntity(true);
        Map<String, BigDecimal> srcEntryIdQtyMap = new HashMap<>();
        String erpSourceBillType = "";
        for (int supplierIndex = 1; supplierIndex <= supplierSize; supplierIndex++) {
            DynamicObjectCollection dyoCol = sourceDyo.getDynamicObjectCollection("entryentity" + supplierIndex);
            for (DynamicObject dyo : dyoCol) {
                String erpSourceEntryId = dyo.getString("erpsourceentryid" + supplierIndex);
                if (StringUtils.isNotEmpty(erpSourceEntryId)) {
                    erpSourceBillType = dyo.getString("erpsourcebilltype" + supplierIndex);
                    erpSourceEntryidOrderEntryMap.put(erpSourceEntryId, dyo);
                    srcEntryIdQtyMap.put(erpSourceEntryId, dyo.getBigDecimal("qty" + supplierIndex));
                }
            }
        }
        // No sourced rows means there is nothing to limit.
        if (ObjectUtils.isEmpty(erpSourceEntryidOrderEntryMap)) {
            return true;
        }
        // A bill type without a max-quantity service passes the check.
        MalMaxPurchaseQtyService malMaxPurchaseQtyService =
            MalMaxPurchaseQtyService.getInstance(erpSourceBillType);
        if (malMaxPurchaseQtyService != null) {
            // A non-empty result is treated as an overrun. Each maximum is cached under the
            // prefixed entry id as plain text without trailing zeros, e.g. 5.000 becomes "5".
            Map<String, BigDecimal> srcEntryIdMaxPurchaseMap =
                malMaxPurchaseQtyService.checkMaxPurchaseQty(srcEntryIdQtyMap);
            if (!srcEntryIdMaxPurchaseMap.isEmpty()) {
                // Capacity is four times the number of entries (size << 2).
                Map<String, String> tempCacheMap = new HashMap<>(srcEntryIdMaxPurchaseMap.size() << 2);
                for (Map.Entry<String, BigDecimal> srcEntryIdMaxPurchaseEntry : srcEntryIdMaxPurchaseMap.entrySet()) {
                    tempCacheMap.put(getMaxPurchaseKey(srcEntryIdMaxPurchaseEntry.getKey()),
                        srcEntryIdMaxPurchaseEntry.getValue().stripTrailingZeros().toPlainString());
                    // A maximum of zero or less stops at once with a message naming the goods;
                    // this happens before anything is put in the page cache.
                    if (srcEntryIdMaxPurchaseEntry.getValue().compareTo(BigDecimal.ZERO) <= 0) {
                        DynamicObject orderEntry = erpSourceEntryidOrderEntryMap.get(srcEntryIdMaxPurchaseEntry.getKey());
                        // The group number follows "entryentity" in the entry type name; for
                        // example, "entryentity10" gives "10".
                        String suffix = orderEntry.getDynamicObjectType().getName().substring(PRODLIST_ETNRY.length());
                        String msg = ResManager.loadKDString("存在商品“{0}”的最大可申请数量为0，请重新下单。", "MalPlaceOrderPlugin_65",
                            "scm-mal-formplugin", new Object[] {orderEntry.getString("goodsname" + suffix)});
                        this.getView().showMessage(msg);
                        return false;
                    }
                }
                // All maximums are cached first so that either answer of the REPAIRE_QTY confirm
                // can read them: Yes sets quantities to the maximum, and No writes overrun notes
                // on the rows.
                getPageCache().put(tempCacheMap);
                String msg = ResManager.loadKDString("存在部分商品的下单数量超出最大申请数量，是否自动修改为最大可申请数量？", "MalPlaceOrderPlugin_61",
                    "scm-mal-formplugin", new Object[] {});
                this.getView().showConfirm(msg, MessageBoxOptions.OKCancel, ConfirmTypes.Default,
                    new ConfirmCallBackListener(REPAIRE_QTY, this));
                return false;
            }
        }
        return true;
    }

    /**
     * 获取最大采购申请数量缓存key
     *
     * @param srcEntryId 单据分录ID
     * @return 缓存key
     */
    private String getMaxPurchaseKey(String srcEntryId) {
        // Example: source entry id "123" gives "MAX_PURCHASE_PREFIX-123"; a row without a source
        // id gives the key ending in "null", which is not normally cached.
        return MAX_PURCHASE_PREFIX + srcEntryId;
    }

    /**
     * 分录超链接点击：梯度价格、比价详情或商品详情
     *
     * @param event 参数
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {
        // Prices are looked up for the department when one is set, otherwise for the current org.
        Object entity = event.getSource();
        String fieldName = event.getFieldName();
        // 价格来源于当前组织
        long orgId = RequestContext.get().getOrgId();
        Object deporg = this.getModel().getValue("deporg");
        if (null != deporg) {
            orgId = ((DynamicObject)deporg).getLong("id");
        }

        // Only clicks from card entries named "entryentity" plus a group index are handled; the
        // index picks the group's fields and the current row.
        if (!(entity instanceof CardEntry)) {
            return;
        }

        if (((CardEntry)entity).getKey().startsWith(PRODLIST_ETNRY)) {
            String entityKey = ((Control)entity).getKey();
            String supplierIndex = entityKey.replace(PRODLIST_ETNRY, "");
            int currentIndex = this.getModel().getEntryCurrentRowIndex(PRODLIST_ETNRY + supplierIndex);
            DynamicObject row =
                this.getModel().getEntryRowEntity(PRODLIST_ETNRY + supplierIndex, currentIndex);
            // Self-operated goods are identified by goods id, other platforms by goods number,
            // which is what goodsId holds from here on.
            String source = this.getModel().getValue("source" + supplierIndex).toString();
            String goodsId = null;
            // 自营商品取商品id，其他取商品编码
           if (EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(source)) {
               goodsId = row.getString("goods" + supplierIndex);
                // The ladder-price link applies only to self-operated goods. It reloads the goods
                // and opens the ladder-price form only when ladder prices exist, and returns in
                // every case.
                if (fieldName.contains("viewladderprice")) {
                    List<MalMatGoodsInitParam> malMatGoodsInitParams = new ArrayList<>();
                    String admindivisionId = String.valueOf(getModel().getValue("addressid"));
                    MalMatGoodsInitParam matGoodsInitParam = MalMatGoodsInitParam.buildGeneralParam(Long.valueOf(goodsId),
                        EcPlatformEnum.ECPLATFORM_SELF.getVal(), BigDecimal.ZERO, admindivisionId, orgId);
                    matGoodsInitParam.setCompareId(0L);
                    malMatGoodsInitParams.add(matGoodsInitParam);
                    Map<Long, MalGoods> malGoodsMap = MalGoods.batchInstance(malMatGoodsInitParams, false, false);
                    MalGoods malGoods = malGoodsMap.get(Long.parseLong(goodsId));
                    if (null != malGoods) {
                        if (malGoods.getLadderPriceInfos() != null && !malGoods.getLadderPriceInfos().isEmpty()) {
                            // 弹出梯度价格界面
                            FormShowParameter showParameter = new FormShowParameter();
                            showParameter.setFormId("pbd_ladderprice");
                            showParameter.getOpenStyle().setShowType(ShowType.Modal);
                            Map<String, Object> detailParamMap = new HashMap<>();
                            detailParamMap.put("status", "1");
                            detailParamMap.put("ladderPrices", SerializationUtils.toJsonString(malGoods.getLadderPriceInfos()));
                            showParameter.setCustomParams(detailParamMap);
                            getView().showForm(showParameter);
                        }
                    }
                    return;
                }
            } else {
                goodsId = row.getString("goodsnum" + supplierIndex);
            }
            // For other platforms the goods number is mapped back to the cart goods id through the
            // selected products, where the last match wins; every product map must carry
            // cart_number, since equals is called on it.
            if (fieldName.contains("comparedetail")) {
                String newGoodsId = goodsId;
                List<Map<String, Object>> entryArray = (List<Map<String, Object>>)getCustomParams().get("slectProd");
                if (!EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(source)) {
                    for (Map<String, Object> map : entryArray) {
                        Object goodsNum = map.get("cart_number");
                        if (goodsNum.equals(goodsId)) {
                            newGoodsId = String.valueOf(map.get("cart_goods"));
                        }
                    }
                }
                // pricemonitortab holds comma-separated tab codes to hide in the detail form;
                // blank pieces are dropped.
                Object pricemonitortab = this.getModel().getValue("pricemonitortab");
                //存储界面不显示的页签code
                List<String> invisibletabs = new ArrayList<>(16);
                if (null != pricemonitortab) {
                    String[] tabs = String.valueOf(pricemonitortab).split(",");
                    for (String tab : tabs) {
                        if (!StringUtils.isEmpty(tab)) {
                            invisibletabs.add(tab);
                        }
                    }
                }
                MalPriceMonitorService service = new MalPriceMonitorService();
                List<MalMatGoodsInitParam> malMatGoodsInitParams = new ArrayList<>();
                MalMatGoodsInitParam param =
                    MalMatGoodsInitParam.buildGeneralParam(Long.parseLong(newGoodsId), source, BigDecimal.ONE, null, orgId);
                param.setCompareId(row.getLong("compareid" + supplierIndex));
                malMatGoodsInitParams.add(param);
                Map<Long, MalGoods> malGoodsMap = MalGoods.batchInstance(malMatGoodsInitParams, true, false);
                // When the monitor service finds nothing to show for the goods with these tabs
                // hidden, only a tip appears and no form opens.
                if (!service.checkIsShowPriceMonitorForm(malGoodsMap.get(Long.parseLong(newGoodsId)), invisibletabs)) {
                    this.getView().showTipNotification(ResManager.loadKDString(
                        "暂无比价记录、同款商品、半年内的历史价格和本组织交易价数据。", "MalPlaceOrderPlugin_88", "scm-mal-formplugin", new Object[0]));
                    return;
                }
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("mal_pricemonitordetail");
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                Map<String, Object> detailParamMap = new HashMap<>();
                detailParamMap.put("goodsId", newGoodsId);
                detailParamMap.put("source", source);
                detailParamMap.put("org", orgId);
                detailParamMap.put("addressId", getModel().getValue("addressid"));
                detailParamMap.put("compareid", row.getLong("compareid" + supplierIndex));

                detailParamMap.put("sourceForm", getModel().getDataEntity().getDataEntityType().getName()); // 页面标识，打开不同页签界面
                // 设置标签页签不可见
                detailParamMap.put("invisibletabs", SerializationUtils.toJsonString(invisibletabs));
                detailParamMap.put("purchase_org", getView().getFormShowParameter().getCustomParams().get("purchase_org"));
                showParameter.setCustomParams(detailParamMap);
                this.getView().showForm(showParameter);
                return;
            }
            // Any other hyperlink opens the goods detail page in a new window, titled with the
            // goods name.
            String caption = row.getString("goodsname" + supplierIndex);
            MainPageUtils.showNewDetailPage(getView(), goodsId, source, caption, ShowType.NewWindow);

        }

    }

    /**
     * 提交订单方法
     */
    public void makeOrder() {
        // Reads the view object cached by beforeDoOperation, so it must run after that
        // preparation. The elapsed time is logged at the end.
        long start = System.currentTimeMillis();
        MalPlaceOrderVo malPlaceOrderVo = getMalPlaceOrderVo();
        // 准备数据 ，构建出与分组对应的表
        Map<String, DynamicObject> platformToMalOrderDynMap = prepareMalOrderDyn(malPlaceOrderVo);

        // 调下单接口
        MalCreateOrderResult malCreateOrderResult =
            MalBusinessFactory.serviceOf(MalPlaceOrderService.class).createMalOrder(malPlaceOrderVo, platformToMalOrderDynMap);

        // An empty error list counts as success for every order; otherwise no attachment or
        // compare-price step runs, and the errors are shown joined by line separators.
        if (malCreateOrderResult.getErrorMsgs().isEmpty()) {
            // 保存附件
            Set<Long> successIds = new HashSet<>(2);
            String tempUploadUrl = getPageCache().get("tempuploadurl");
            // Each created order's id is read from its object after createMalOrder returns, and
            // the same attachment list is saved to every order.
            for (DynamicObject malOrderDyn : platformToMalOrderDynMap.values()) {
                createAttachment(malOrderDyn.getLong("id"), tempUploadUrl);
                successIds.add(malOrderDyn.getLong("id"));
            }

            // 触发比价记录生成
            doAuto2ComparePriceRecord(successIds);
            // 打开已提交单据列表供操作人查看
            showOrderList(successIds);
        } else {
            this.getView().showMessage(
                ResManager.loadKDString("抱歉，下单失败。", "MalPlaceOrderPlugin_10", "scm-mal-formplugin", new Object[0]),
                StringUtils.join(malCreateOrderResult.getErrorMsgs().toArray(), System.lineSeparator()),
                MessageTypes.Default);
        }

        log.info("下单耗时：" + (System.currentTimeMillis() - start));
    }

    /**
     * 保存比价记录
     *
     * @param successIds 成功id
     */
    private void doAuto2ComparePriceRecord(Set<Long> successIds) {
        // Only goods without a compare record are sent. If every item already has one, no event is
        // raised. The department must be set here, because its id is read without a null check.
        MalPlaceOrderVo malPlaceOrderVo = getMalPlaceOrderVo();
        Map<String, MalPlaceOrderEntity> supplierIdToPlaceOrderEntityMap =
            malPlaceOrderVo.getSupplierIdToPlaceOrderEntityMap();
        Map<String, Object> dataMap = new HashMap<>(16);

        List<Long> goodsIds = new ArrayList<>(16);
        for (Map.Entry<String, MalPlaceOrderEntity> map : supplierIdToPlaceOrderEntityMap.entrySet()) {
            MalPlaceOrderEntity value = map.getValue();
            List<MalPlaceOrderItem> placeOrderItemList = value.getPlaceOrderItemList();
            for (MalPlaceOrderItem item : placeOrderItemList) {
                if (item.getCompareId() == null || 0 == item.getCompareId()) {
                    long goodsId = item.getGoodsId();
                    goodsIds.add(goodsId);
                }
            }
        }

        if (goodsIds.size() == 0) {
            return;
        }
        dataMap.put("goodsIds", goodsIds);
        dataMap.put("orderIds", successIds);
        dataMap.put("opuserId", RequestContext.get().getCurrUserId());
        DynamicObject depOrgDyn = (DynamicObject)getModel().getValue("deporg");
        dataMap.put("orgId", depOrgDyn.getLong("id"));
        dataMap.put("addressId", getModel().getValue("addressid"));
        EventServiceHelper.triggerEventSubscribe("mal_placeorder_makeorder", SerializationUtils.toJsonString(dataMap));
    }

    /**
     * 根据分组组件构建对应的表
     *
     * @param malPlaceOrderVo 采购下单信息
     */
    private Map<String, DynamicObject> prepareMalOrderDyn(MalPlaceOrderVo malPlaceOrderVo) {
        // Orders are keyed by platform, so groups on the same platform share one mal_order. The
        // header is copied again for the shared order, and the rows of each group are appended to
        // it. Example: two self-operated groups give one order with both sets of rows; a
        // self-operated group and another platform give two orders.
        Map<String, DynamicObject> res = new HashMap<>(16);
        DynamicObject sourceDyo = this.getModel().getDataEntity(true);
        int supplierIndex = 0;
        for (Map.Entry<String, MalPlaceOrderEntity> supplierIdToPlaceOrderEntityEntry : malPlaceOrderVo
            .getSupplierIdToPlaceOrderEntityMap().entrySet()) {
            supplierIndex++;
            MalPlaceOrderEntity malPlaceOrderEntity = supplierIdToPlaceOrderEntityEntry.getValue();
            DynamicObject malOrderDyn =
                res.getOrDefault(malPlaceOrderEntity.getPlatform(), CommonUtil.createDefaultDyn("mal_order"));
            handleOrderHeadInfo(malOrderDyn, sourceDyo);
            handleOrderEntryInfo(sourceDyo, malOrderDyn, supplierIndex);
            res.put(malPlaceOrderEntity.getPlatform(), malOrderDyn);
        }
        return res;
    }

    /**
     * 处理订单分录的字段
     *
     * @param sourceDyo 分录
     * @param orderDyo 订单分录dyn
     * @param supplierIndex 供应商索引
     */
    public void handleOrderEntryInfo(DynamicObject sourceDyo, DynamicObject orderDyo, int supplierIndex) {
        // The group's entry field names have the group index removed (e.g. "goodsname2" becomes
        // "goodsname"), and a value is copied only when the order entry has that name. The "id"
        // property is excluded, so row ids are not copied.
        DynamicObjectCollection entryDyoCol = (DynamicObjectCollection)orderDyo.get("entryentity");
        EntryProp sourceEntryProp = (EntryProp)sourceDyo.getDataEntityType().getProperties().get("entryentity" + supplierIndex);
        List<String> sourceEntryProList = DynamicObjectUtil.getEntryentityProperties(sourceEntryProp.getItemType());
        sourceEntryProList.remove("id");
        EntryProp orderEntryProp = (EntryProp)orderDyo.getDataEntityType().getProperties().get("entryentity");
        List<String> orderEntryProList = DynamicObjectUtil.getEntryentityProperties(orderEntryProp.getItemType());
        DynamicObjectCollection dyoCol = sourceDyo.getDynamicObjectCollection("entryentity" + supplierIndex);
        for (DynamicObject dyo : dyoCol) {
            DynamicObject entryDyo = entryDyoCol.addNew();
            // Supplier and note come from the group's header fields and are set on every row of
            // the group.
            entryDyo.set("supplier", sourceDyo.get("supplier" + supplierIndex));
            entryDyo.set("note", sourceDyo.get("remark" + supplierIndex));
            for (String proKey : sourceEntryProList) {
                String key = proKey.replace(String.valueOf(supplierIndex), "");
                if (orderEntryProList.contains(key)) {
                    entryDyo.set(key, dyo.get(proKey));
                }
            }
        }
        orderDyo.set("entryentity", entryDyoCol);
    }

    /**
     * 处理订单单据头的字段
     *
     * @param malOrderDyn 订单dyn
     * @param sourceDyo 源数据
     */
    private void handleOrderHeadInfo(DynamicObject malOrderDyn, DynamicObject sourceDyo) {
        // Properties with the same name on the page and on the order are copied. Multi-basedata
        // values are rebuilt as new objects in a new collection, and only when the page's
        // collection is non-empty; other values are set directly.
        DataEntityPropertyCollection sourcePropertyCol = sourceDyo.getDataEntityType().getProperties();
        DataEntityPropertyCollection orderPropertyCol = malOrderDyn.getDataEntityType().getProperties();
        for (IDataEntityProperty orderProperty : orderPropertyCol) {
            for (IDataEntityProperty sourceProperty : sourcePropertyCol) {
                if (orderProperty.getName().equals(sourceProperty.getName())) {
                    if (orderProperty instanceof MulBasedataProp) {
                        DynamicObjectCollection mulValueCol =
                            sourceDyo.getDynamicObjectCollection(sourceProperty.getName());
                        if (!mulValueCol.isEmpty()) {
                            DynamicObjectCollection orderMulValueCol = new DynamicObjectCollection();
                            for (int i = 0; i < mulValueCol.size(); i++) {
                                DynamicObject orderMulValue = new DynamicObject(mulValueCol.getDynamicObjectType());
                                for (IDataEntityProperty property : mulValueCol.get(i)
                                    .getDynamicObjectType().getProperties()) {
                                    orderMulValue.set(property.getName(), mulValueCol.get(i)
                                        .get(property.getName()));
                                }
                                orderMulValueCol.add(orderMulValue);
                            }
                            malOrderDyn.set(orderProperty.getName(), orderMulValueCol);
                        }
                    } else {
                        // Non-multi values are passed to the order object as the same value
                        // returned by get, without building a copy.
                        malOrderDyn.set(orderProperty.getName(), sourceDyo.get(sourceProperty.getName()));
                    }
                }
            }
        }
    }

    /**
     * 校验平台是自营的库存是否充足
     *
     * @return 库存是否充足
     */
    private boolean checkSelfStock() {
        // Only self-operated groups are checked. Quantity and goods number are keyed by goods id,
        // so when the same goods appears twice the last quantity is used.
        MalPlaceOrderVo malPlaceOrderVo = getMalPlaceOrderVo();
        Map<String, MalPlaceOrderEntity> supplierIdToPlaceOrderEntityMap =
            malPlaceOrderVo.getSupplierIdToPlaceOrderEntityMap();
        List<MalMatGoodsInitParam> malMatGoodsInitParamList = new ArrayList<>(supplierIdToPlaceOrderEntityMap.size());
        Map<Long, BigDecimal> goodsIdAndPlaceQtyMap = new HashMap<>(supplierIdToPlaceOrderEntityMap.size());
        Map<Long, String> goodsIdAndNumberMap = new HashMap<>(supplierIdToPlaceOrderEntityMap.size());
        supplierIdToPlaceOrderEntityMap.forEach((supplierId, entity) -> {
            if (EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(entity.getPlatform())) {
                List<MalPlaceOrderItem> placeOrderItemList = entity.getPlaceOrderItemList();
                for (MalPlaceOrderItem malPlaceOrderItem : placeOrderItemList) {
                    MalMatGoodsInitParam malMatGoodsInitParam = new MalMatGoodsInitParam();
                    malMatGoodsInitParam.setGoodsId(malPlaceOrderItem.getGoodsId());
                    malMatGoodsInitParam.setPlatform(malPlaceOrderItem.getPlatform());
                    malMatGoodsInitParamList.add(malMatGoodsInitParam);
                    goodsIdAndPlaceQtyMap.put(malPlaceOrderItem.getGoodsId(), malPlaceOrderItem.getQty());
                    goodsIdAndNumberMap.put(malPlaceOrderItem.getGoodsId(), malPlaceOrderItem.getGoodsNumber());
                }
            }
        });

        if (malMatGoodsInitParamList.isEmpty()) {
            return true;
        }
        Map<Long, MalStock> stockMap = MalStock.batchInstanceOfGoodsInitParam(malMatGoodsInitParamList);
        StringBuilder goodsNumberSb = new StringBuilder();
        // Every goods whose stock fails validation for the ordered quantity adds its goods number
        // on its own line.
        stockMap.forEach((id, stock) -> {
            BigDecimal placeQty = goodsIdAndPlaceQtyMap.get(id);
            if (!MalBusinessFactory.serviceOf(MalStockService.class).validGoodsStock(stock, placeQty)) {
                goodsNumberSb.append(goodsIdAndNumberMap.get(id)).append("\n");
            }
        });
        if (goodsNumberSb.length() > 0) {
            // With unlimited self-operated inventory switched on, shortages are ignored and the
            // check passes.
            boolean selfInventoryUnlimited = MalOrderParamUtil.isSelfInventoryUnlimited();
            if (!selfInventoryUnlimited) {
                this.getView().showMessage(
                    ResManager.loadKDString("以下商品库存不足，无法下单。", "MalPlaceOrderPlugin_84",
                        "scm-mal-formplugin", new Object[0]),
                    goodsNumberSb.toString(), MessageTypes.Default);
                return false;
            }
        }
        return true;

    }

    /** 下单携带信息不再依赖平台分组, 直接使用MalPlaceOrderVo 中数据 */
    @Deprecated
    protected void checkFrieght() {}

    /**
     * 判断是否有运费
     *
     * @return 无运费时返回true
     */
    private boolean checkFreight() {
        // The currency name is used in the message text, and the currency must be set, since its
        // name is read without a null check.
        DynamicObject currObj = (DynamicObject)this.getModel().getDataEntity(true).get("curr");
        String curr = String.valueOf(currObj.get("name"));
        MalPlaceOrderVo malPlaceOrderVo = getMalPlaceOrderVo();
        Map<String, MalPlaceOrderEntity> supplierIdToPlaceOrderEntityMap =
            malPlaceOrderVo.getSupplierIdToPlaceOrderEntityMap();
        StringBuilder msg = new StringBuilder();
        for (MalPlaceOrderEntity malPlaceOrderEntity : supplierIdToPlaceOrderEntityMap.values()) {
            MalFreightInfo malFreightInfo = malPlaceOrderEntity.getMalFreightInfo();
            // Only groups with freight information and a freight above zero add a line.
            if (malFreightInfo != null) {
                BigDecimal freight = malFreightInfo.getFreight();
                if (freight.compareTo(BigDecimal.ZERO) > 0) {
                    // A self-operated group that is still short of free shipping reports the
                    // missing amount. Example: freight 10 and a difference of 20.50 CNY gives a
                    // line about 20.5 CNY more; other groups with freight get the generic freight
                    // line.
                    if (EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(malPlaceOrderEntity.getPlatform())
                        && (malFreightInfo.getDifferenceAmount().compareTo(BigDecimal.ZERO)) > 0) {
                        msg.append(
                            ResManager.loadKDString("{0}的订单还差{1}{2}包邮，请确认是否继续提交？", "MalPlaceOrderPlugin_79",
                                "scm-mal-formplugin",
                                new Object[] {malFreightInfo.getSupplierName(),
                                    malFreightInfo.getDifferenceAmount().stripTrailingZeros(), curr}))
                            .append(System.lineSeparator());
                    } else {
                        msg.append(
                            ResManager.loadKDString("{0}的订单包含运费，请确认是否继续提交？", "MalPlaceOrderPlugin_80", "scm-mal-formplugin",
                                new Object[] {malFreightInfo.getSupplierName()}))
                            .append(System.lineSeparator());
                    }
                }
            }
        }
        // Any line opens a YesNo confirm under "make_order"; its Yes answer runs the monitor check
        // and makeOrder from confirmCallBack.
        if (msg.length() > 0) {
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("make_order", this);
            String confirmTip =
                ResManager.loadKDString("您的订单包含运费，请确认是否继续提交？", "MalPlaceOrderPlugin_53", "scm-mal-formplugin");
            this.getView().showConfirm(confirmTip, String.valueOf(msg), MessageBoxOptions.YesNo, ConfirmTypes.Default,
                confirmCallBacks);
            return false;
        }
        return true;
    }

    /**
     * 获取采购下单信息
     *
     * @return 采购下单信息
     */
    private MalPlaceOrderVo getMalPlaceOrderVo() {
        // A blank cache gives a new, empty view object; otherwise a newly parsed copy is returned
        // on each call.
        String content = getPageCache().get(MAL_PLACE_ORDER_VO);
        if (StringUtils.isNotBlank(content)) {
            return SerializationUtils.fromJsonString(content, MalPlaceOrderVo.class);
        }
        return new MalPlaceOrderVo();
    }

    /** 已改为统一的服务属性校验 */
    @Deprecated
    protected String checkMaterialAndPurType(DynamicObjectCollection entryentityCol, int supplierIndex) {
        return "";
    }

    /**
     * A material whose serviceattribute value is a String passes without comparison. Otherwise
     * both objects are needed, and they match when both have no service attribute or the
     * material's set contains the purchase type's. Example: material {5, 6} with purchase type 6
     * matches; an empty set with 0 matches; an empty set with 6 does not.
     */
    protected boolean checkMaterialAndPurTypeUseServAttr(DynamicObject materialDyn, DynamicObject purtypeDyn) {
        if (materialDyn != null && materialDyn.containsProperty("serviceattribute") && materialDyn.get("serviceattribute") instanceof String) {
            // 服务属性为字符串时直接通过
            return true;
        }
        if (materialDyn != null && purtypeDyn != null) {
            // 物料与采购类型的服务属性
            Set<Long> serviceAttrIdSet = MalPlaceOrderUtils.getServiceAttrIdSetByMaterial(materialDyn);
            Long serviceAttrIdByPurType = getServiceAttrByPurType(purtypeDyn);
            return (serviceAttrIdSet.isEmpty() && serviceAttrIdByPurType.longValue() == 0)
                || serviceAttrIdSet.contains(serviceAttrIdByPurType);
        }
        return false;
    }

    /**
     * Opens the shop-center form listing the given mal_order ids as a modal; when it closes,
     * CLOSEMAKEORDER makes closedCallBack return to the parent and close this page.
     */
    public void showOrderList(Set<Long> billIdSet) {
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("mal_newshopcenter");
        fsp.setCustomParam("showFormId", "mal_order");
        fsp.setCustomParam("formType", "1");
        fsp.setCustomParam("LINK_QUERY_PK_IDS", new ArrayList<>(billIdSet));
        fsp.setAppId("mal");
        fsp.setShowTitle(false);
        fsp.setShowClose(false);
        fsp.setCloseCallBack(new CloseCallBack(this, CLOSEMAKEORDER));
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(fsp);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        IDataModel model = this.getModel();
        String fieldKey = e.getProperty().getName();
        ChangeData[] changedData = e.getChangeSet();
        // The group index is the text after "qty". An unchanged value is ignored, and a value of
        // zero or below puts the old value back without rebuilding.
        if (fieldKey.startsWith("qty")) {
            String index = fieldKey.substring(3);
            int rowIndex = changedData[0].getRowIndex();
            BigDecimal oldVal = CommonUtil.getBigDecimalPro(changedData[0].getOldValue());
            BigDecimal newVal = CommonUtil.getBigDecimalPro(changedData[0].getNewValue());
            if (oldVal.compareTo(newVal) == 0) {
                return;
            }

            // 数量不大于零时恢复原值
            if (newVal.compareTo(BigDecimal.ZERO) == 0 || newVal.compareTo(BigDecimal.ZERO) < 0) {
                model.setValue("qty" + index, oldVal, rowIndex);
                return;
            }
            try {
                MalToPlaceOrderParam malToPlaceOrderParam = getMalToPlaceOrderParam();
                // Every request item whose goods id or goods number equals the row's goods value
                // takes the new quantity; each item must have a goods number, since equals is
                // called on it.
                for (MalToPlaceOrderItem malToPlaceOrderItem : malToPlaceOrderParam.getMalToPlaceOrderItemList()) {
                    String goods = String.valueOf(getModel().getValue("goods" + index, rowIndex));
                    if ((String.valueOf(malToPlaceOrderItem.getGoodsId()).equals(goods)
                        || malToPlaceOrderItem.getGoodsNumber().equals(goods))) {
                        malToPlaceOrderItem.setQty(newVal);
                    }
                }
                // On any failure while rebuilding, the old quantity is put back and the error
                // message is shown.
                updatePage(malToPlaceOrderParam, malToPlaceOrderParam.isValidateGoodsForPlaceOrder());
            } catch (Exception exception) {
                model.setValue("qty" + index, oldVal, rowIndex);
                this.getView().showMessage(exception.getMessage());
                return;
            }
            // The quantity note uses the maximum cached by checkMaxPurchaseQty, so rows without a
            // cached maximum get an empty note.
            updateQtyDesc(newVal, index, rowIndex);
            this.getView().updateView();
        }
        // A cleared requester stops here. A default department of 0 clears the organisations and
        // shows a message.
        if (StringUtils.equals("reqperson", fieldKey)) {
            DynamicObject reqPersonDyo = (DynamicObject)changedData[0].getNewValue();
            if (StringUtils.isBlank(reqPersonDyo)) {
                return;
            }
            IMalOrgService malOrgService = MalOrgServiceFactory.getMalOrgService();
            Long dptOrgId = malOrgService.getDefaultDemandOrgByUser(reqPersonDyo.getLong("id"));
            if (dptOrgId != 0L) {
                List<Long> dptList = malOrgService.getDemandOrgList(reqPersonDyo.getLong("id"));
                // 申请部门重设允许选择的范围和默认值
                DynamicObject currDpt = (DynamicObject)this.getModel().getValue("deporg");
                // With delegation, a department outside the requester's list is replaced by the
                // default, and the department F7 is limited to that list; when no department is
                // set nothing is changed. Without delegation the default department is always set.
                if (MalOrgServiceFactory.hasDelegantRalation()) {
                    if (null != currDpt) {
                        Long curDptPk = currDpt.getLong("id");
                        if (!dptList.contains(curDptPk)) {
                            this.getModel().setValue("deporg", dptOrgId);
                        }
                        QFilter filter = new QFilter("id", "in", dptList);
                        BasedataEdit depEdit = this.getView().getControl("deporg");
                        depEdit.setQFilter(filter);
                    }
                } else {
                    this.getModel().setValue("deporg", dptOrgId);
                }
            } else {
                clearOrg();
                this.getView().showMessage(ResManager.loadKDString("当前申请人所属部门异常，请联系管理员。", "MalPlaceOrderPlugin_12", "scm-mal-formplugin", new Object[0]));
            }

        }

        // 申请部门字段变更触发动作
        if (StringUtils.equals("deporg", fieldKey)) {
            // Department changes may need confirmation first; doDeptOrgProchange decides.
            doDeptOrgProchange(e);
        }
        // 采购组织跟随动作
        if (StringUtils.equals("org", fieldKey)) {
            // A new purchase org sets the default receiving org and then the settlement org: from
            // purchase and receiving org with delegation, or from department and purchase org
            // without it. An id of 0 clears the field, and errors appear as a tip.
            DynamicObject purOrg = (DynamicObject)changedData[0].getNewValue();
            Long purOrgId = purOrg != null ? purOrg.getLong("id") : 0L;
            IMalOrgService malOrgService = MalOrgServiceFactory.getMalOrgService();
            try {
                Long invOrgId = malOrgService.getDefaultInvOrg(purOrgId);
                setOrg("rcvorg", invOrgId);
                Long orgId;
                if (MalOrgServiceFactory.hasDelegantRalation()) {
                    orgId = malOrgService.getDefaultSettleOrg(purOrgId, invOrgId);
                } else {
                    DynamicObject dptOrg = (DynamicObject)getModel().getValue("deporg");
                    Long dptOrgId = dptOrg != null ? dptOrg.getLong("id") : 0L;
                    orgId = malOrgService.getDefaultSettleOrg(dptOrgId, purOrgId);
                }
                setOrg("settleorg", orgId);
            } catch (Exception exception) {
                this.getView().showTipNotification(exception.getMessage());
            }
        }
        // 收货组织跟随动作
        if (StringUtils.equals("rcvorg", fieldKey)) {
            // A new receiving org recomputes only the settlement org, by the same rule as the
            // purchase-org branch but without catching errors.
            DynamicObject invOrg = (DynamicObject)changedData[0].getNewValue();
            DynamicObject purOrg = (DynamicObject)getModel().getValue("org");
            Long invOrgId = invOrg != null ? invOrg.getLong("id") : 0L;
            Long purOrgId = purOrg != null ? purOrg.getLong("id") : 0L;

            IMalOrgService malOrgService = MalOrgServiceFactory.getMalOrgService();
            Long orgId;
            if (MalOrgServiceFactory.hasDelegantRalation()) {
                orgId = malOrgService.getDefaultSettleOrg(purOrgId, invOrgId);
            } else {
                DynamicObject dptOrg = (DynamicObject)getModel().getValue("deporg");
                Long dptOrgId = dptOrg != null ? dptOrg.getLong("id") : 0L;
                orgId = malOrgService.getDefaultSettleOrg(dptOrgId, purOrgId);
            }
            setOrg("settleorg", orgId);
        }

        // 结算组织跟随动作
        if (StringUtils.equals("settleorg", fieldKey)) {
            // The invoice org follows a non-empty settlement org; a cleared settlement org leaves
            // it unchanged.
            DynamicObject settleOrgDyo = (DynamicObject)changedData[0].getNewValue();
            if (null != settleOrgDyo) {
                getModel().setValue("invoiceorg", settleOrgDyo.getLong("id"));
            }
        }

        // The previous type is cached only when there was one. The goods-type flag of the new type
        // is cached at once, before the user answers; the No branch of the confirm writes it again
        // for the restored type.
        if (StringUtils.equals("businesstype", fieldKey)) {
            Object oldBizType = changedData[0].getOldValue();
            if (!Objects.isNull(oldBizType)) {
                getPageCache().put(OLDBIZTYPE, ((DynamicObject)oldBizType).getString("id"));
            }
            DynamicObject newBizType = (DynamicObject)changedData[0].getNewValue();
            // 判断是否实物类型
            boolean isGoodsBizType = MalNewOrderUtils.checkIsGoodsBizType(newBizType);
            getPageCache().put(ISGOODSBIZTYPE, String.valueOf(isGoodsBizType));
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("change_biztype");
            String confirmTip = ResManager.loadKDString("修改业务类型会重取商品明细行的采购类型，是否修改？", "MalPlaceOrderPlugin_42",
                "scm-mal-formplugin", new Object[0]);
            // confirmCallBack handles the "change_biztype" answer: Yes resets every row's purchase
            // and line type, and No restores the cached previous type.
            this.getView().showConfirm(confirmTip, MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);

        }
        // Runs in addition to the settleorg branch above, so a settlement change both sets the
        // invoice org and clears the expense org and cost projects.
        if (StringUtils.equals("settleorg", fieldKey)) {
            doSettleOrgChange(changedData);
        }
        if (fieldKey.startsWith("material")) {
            int rowIndex = e.getChangeSet()[0].getRowIndex();
            Object newValue = e.getChangeSet()[0].getNewValue();

            if (newValue != null) {
                DynamicObject materialDyn = (DynamicObject)newValue;
                String index = fieldKey.substring("material".length());
                Object purTypeDyn = getModel().getValue("purtype" + index, rowIndex);// 采购类型
                // For business types that are not goods types, a purchase type whose service
                // attribute does not match the newly chosen material is cleared on that row; a
                // cleared material changes nothing.
                if (purTypeDyn != null) {
                    // 非实物业务类型时，采购类型的服务属性须与物料一致，否则清空采购类型
                    if (!Parser.toBoolean(getPageCache().get(ISGOODSBIZTYPE)) &&
                        !checkMaterialAndPurTypeUseServAttr(materialDyn, (DynamicObject)purTypeDyn)) {
                        getModel().setValue("purtype" + index, null, rowIndex);
                    }
                }
            }

        }
        if (fieldKey.startsWith("purtype")) {
            // 联动带出采购类型对应的行类型
            Object newValue = e.getChangeSet()[0].getNewValue();
            if (newValue != null) {
                int rowIndex = e.getChangeSet()[0].getRowIndex();
                String index = fieldKey.substring("purtype".length());
                // A purchase type with a line type copies it to the row's line type; a cleared
                // purchase type leaves the line type as it is.
                DynamicObject lineType = ((DynamicObject)newValue).getDynamicObject("linetype");
                if (!Objects.isNull(lineType)) {
                    getModel().setValue("linetype" + index, lineType.getLong("id"), rowIndex);
                }
            }

        }

        if (fieldKey.startsWith("goodsuse")) {
            doGoodsUseChange(e);
        }
        if (fieldKey.startsWith("entrycostproject")) {
            DynamicObject newDyo = (DynamicObject)e.getChangeSet()[0].getNewValue();
            int rowIndex = e.getChangeSet()[0].getRowIndex();
            String supplierIndex = e.getProperty().getName().substring("entrycostproject".length());
            // Clearing a cost project clears the row's goods use only when the old expense item
            // had mapped goods uses.
            if (newDyo == null) {
                // 清除行
                DynamicObject oldValue = (DynamicObject)e.getChangeSet()[0].getOldValue();
                if (oldValue != null) {
                    List<Long> oldGoodsUseIds = getGoodsUsesByExpenseItem(oldValue.getLong("id"), rowIndex, supplierIndex);
                    if (!oldGoodsUseIds.isEmpty()) {
                        getModel().setValue("goodsuse" + supplierIndex, null, rowIndex);
                    }
                }
                return;
            }
            // The first mapped goods use is set on the row, and the "orderinfo" area is refreshed.
            List<Long> goodsUseIds = getGoodsUsesByExpenseItem(newDyo.getLong("id"), rowIndex, supplierIndex);
            if (!goodsUseIds.isEmpty()) {
                getModel().setValue("goodsuse" + supplierIndex, goodsUseIds.get(0), rowIndex);
            }
            this.getView().updateView("orderinfo");
        }

        // A header cost project fills only rows that have none (see doCostProjectChange).
        if ("costproject".equals(fieldKey)) {
            doCostProjectChange(e);
        }

        if (fieldKey.startsWith("taxrateid")) {
            String index = fieldKey.substring("taxrateid".length());
            DynamicObject newValue = (DynamicObject)e.getChangeSet()[0].getNewValue();
            if (newValue != null) {
                // The tax rate of the current row, the edited one, follows the selected rate without
                // trailing zeros and falls back to 0 when cleared.
                getModel().setValue("taxrate" + index, newValue.getBigDecimal("taxrate").stripTrailingZeros());
            } else {
                getModel().setValue("taxrate" + index, BigDecimal.ZERO);
            }
        }

    }

    /**
     * 通过费用项目获取物料应用ID
     *
     * @param expenseItemId 费用项目ID
     * @param rowIndex 行索引
     * @param supplierIndex 下单方索引
     * @return 返回应用集合
     */
    private List<Long> getGoodsUsesByExpenseItem(long expenseItemId, int rowIndex, String supplierIndex) {
        // Keeps the goods use of every mapping row whose expense item matches; a goods use can
        // appear more than once, and callers only use isEmpty and the first element.
        QFilter qFilter = new QFilter("entryentity.expenseitem", "=", expenseItemId);
        List<Long> res = new ArrayList<>(64);
        DynamicObjectCollection queryExpenseItemGoodsUseMappingCol =
            queryExpenseItemGoodsUseMapping(rowIndex, supplierIndex, qFilter);
        for (DynamicObject row : queryExpenseItemGoodsUseMappingCol) {
            res.add(row.getLong("gooduse.id"));
        }
        return res;
    }

    /**
     * 通过应用id获取费用项目
     *
     * @param goodsUseId 应用id
     * @param rowIndex 行索引
     * @param supplierIndex 下单方索引
     * @return 费用项目集合
     */
    private List<Long> getExpenseItemsByGoodsUseId(long goodsUseId, int rowIndex, String supplierIndex) {
        // Reverse of getGoodsUsesByExpenseItem: the expense items of mapping rows whose goods use
        // matches.
        QFilter qFilter = new QFilter("gooduse", "=", goodsUseId);
        List<Long> res = new ArrayList<>(64);
        DynamicObjectCollection queryExpenseItemGoodsUseMappingCol =
            queryExpenseItemGoodsUseMapping(rowIndex, supplierIndex, qFilter);
        for (DynamicObject row : queryExpenseItemGoodsUseMappingCol) {
            res.add(row.getLong("expenseitem"));
        }
        return res;
    }

    /**
     * Returns the mapping rows for the row's goods category under the settlement org that also
     * pass the given filter and whose range contains the row's price or amount.
     */
    private DynamicObjectCollection queryExpenseItemGoodsUseMapping(int rowIndex, String supplierIndex, QFilter qFilter) {
        DynamicObjectCollection res = new DynamicObjectCollection();
        DynamicObject rowEntity = getModel().getEntryRowEntity("entryentity" + supplierIndex, rowIndex);
        Object sku = rowEntity.get("goods" + supplierIndex);
        long goodsId = Long.parseLong(String.valueOf(sku));
        // A row whose goods id is 0 has no category, so no mapping rows are returned.
        if (goodsId == 0L) {
            log.info("通过sku获取电商id失败：电商编码：" + rowEntity.getLong("goods" + supplierIndex));
            return new DynamicObjectCollection();
        }
        // The goods must exist in pbd_goods, because its category is read without a null check.
        DynamicObject goods = QueryServiceHelper.queryOne("pbd_goods", "category", new QFilter[] {new QFilter("id", "=", goodsId)});

        DynamicObject settleOrg = (DynamicObject)getModel().getValue("settleorg");
        Long orgId = settleOrg != null ? settleOrg.getLong("id") : 0L;
        QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("pmm_goods_expense", orgId);
        baseDataFilter.and("enable", "=", "1");
        baseDataFilter.and("group", "=", goods.getLong("category"));
        if (qFilter != null) {
            baseDataFilter.and(qFilter);
        }
        DynamicObjectCollection dataSet = QueryServiceHelper.query("pmm_goods_expense",
            "curr,controltype,entryentity.qtyfrom qtyfrom,entryentity.qtyto qtyto," + "entryentity.pricefrom pricefrom,entryentity.priceto priceto,"
                + "entryentity.expenseitem expenseitem,gooduse.id",
            baseDataFilter.toArray());
        DynamicObject targetCurrDyn = (DynamicObject)getModel().getValue("curr");
        Long targetCurr = targetCurrDyn != null ? targetCurrDyn.getLong("id") : 0L;
        // One exchange rate per mapping currency into the page currency is fetched and reused; a
        // missing or zero rate counts as 1.
        Map<Long, BigDecimal> exchangeMap = new HashMap<>(16);
        for (DynamicObject row : dataSet) {
            if (!exchangeMap.containsKey(row.getLong("curr"))) {
                exchangeMap.put(row.getLong("curr"), ExchangeHelper.getExChangeRateByOrg(targetCurr, row.getLong("curr"), orgId));
            }
        }
        BigDecimal goodsPrice = rowEntity.getBigDecimal("goodprice" + supplierIndex);
        BigDecimal goodsAmount = rowEntity.getBigDecimal("goodamount" + supplierIndex);
        for (DynamicObject row : dataSet) {
            BigDecimal exChangeRate = exchangeMap.get(row.getLong("curr"));
            if (exChangeRate == null || exChangeRate.compareTo(BigDecimal.ZERO) == 0) {
                exChangeRate = BigDecimal.ONE;
            }
            BigDecimal compareNum;
            String compareFromField;
            String compareToField;
            // controltype "0" compares the unit price with the price range; any other value
            // compares the line amount with the qty range fields.
            if ("0".equals(row.getString("controltype"))) {
                compareNum = goodsPrice;
                compareFromField = "pricefrom";
                compareToField = "priceto";
            } else {
                compareNum = goodsAmount;
                compareFromField = "qtyfrom";
                compareToField = "qtyto";
            }
            // A row passes when value >= from × rate and either to is 0 (no upper bound) or value
            // < to × rate. Example: controltype "0", price 120, range 100 to 200, rate 1 passes; a
            // price of 200 fails because the upper bound is excluded.
            if (compareNum.compareTo(row.getBigDecimal(compareFromField).multiply(exChangeRate)) >= 0
                && (row.getBigDecimal(compareToField).compareTo(BigDecimal.ZERO) == 0
                    || compareNum.compareTo(row.getBigDecimal(compareToField).multiply(exChangeRate)) < 0)) {
                res.add(row);
            }
        }
        return res;
    }

    /**
     * 从缓存读取下单参数
     *
     * @return 下单参数
     */
    private MalToPlaceOrderParam getMalToPlaceOrderParam() {
        // Parses a fresh copy on each call; changes reach the cache only through updatePage or an
        // explicit put.
        return SerializationUtils.fromJsonString(getPageCache().get(CACHE_MAL_TO_PLACE_ORDER_PARAM), MalToPlaceOrderParam.class);
    }

    /**
     * The expense org is cleared only when a new settlement org is set, and cost projects and
     * goods uses are cleared in both cases.
     */
    private void doSettleOrgChange(ChangeData[] changedData) {
        DynamicObject settleOrgDyo = (DynamicObject)changedData[0].getNewValue();
        if (null != settleOrgDyo) {
            getModel().setValue("expenseorg", null);
        }
        cleanCostProject();
    }

    /**
     * Clears the header cost project and, on every row of every group, the cost project and goods
     * use.
     */
    private void cleanCostProject() {
        getModel().setValue("costproject", null);
        int supplierSize = getSupplierGroupSize();
        for (int i = 1; i <= supplierSize; i++) {
            int totalRows = getModel().getEntryEntity(PRODLIST_ETNRY + i).size();
            for (int index = 0; index < totalRows; index++) {
                getModel().setValue("entrycostproject" + i, null, index);
                getModel().setValue("goodsuse" + i, null, index);
            }
        }
    }

    /**
     * A cleared header cost project leaves rows alone; a new one fills only rows with no cost
     * project.
     */
    private void doCostProjectChange(PropertyChangedArgs e) {
        if (e.getChangeSet()[0].getNewValue() == null) {
            return;
        }
        DynamicObject newValue = (DynamicObject)e.getChangeSet()[0].getNewValue();
        int supplierSize = getSupplierGroupSize();
        for (int i = 1; i <= supplierSize; i++) {
            int totalRows = getModel().getEntryEntity(PRODLIST_ETNRY + i).size();
            for (int index = 0; index < totalRows; index++) {
                if (getModel().getValue("entrycostproject" + i, index) == null) {
                    getModel().setValue("entrycostproject" + i, newValue.getLong("id"), index);
                }
            }
        }

    }

    private void doGoodsUseChange(PropertyChangedArgs e) {

        DynamicObject newDyo = (DynamicObject)e.getChangeSet()[0].getNewValue();
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        // The text after the first 8 characters, the length of "goodsuse", is the group index;
        // e.g. "goodsuse2" gives "2".
        String supplierIndex = e.getProperty().getName().substring(8);
        // Clearing a goods use clears the row's cost project only when the old goods use had
        // mapped expense items.
        if (newDyo == null) {
            // 清除行
            DynamicObject oldValue = (DynamicObject)e.getChangeSet()[0].getOldValue();
            if (oldValue != null) {
                List<Long> oldExpenseItemIds = getExpenseItemsByGoodsUseId(oldValue.getLong("id"), rowIndex, supplierIndex);
                if (!oldExpenseItemIds.isEmpty()) {
                    getModel().setValue("entrycostproject" + supplierIndex, null, rowIndex);
                }
            }
            return;
        }
        List<Long> expenseItemIds = getExpenseItemsByGoodsUseId(newDyo.getLong("id"), rowIndex, supplierIndex);
        if (!expenseItemIds.isEmpty()) {
            // The first mapped expense item is written inside beginInit/endInit, whereas the
            // opposite direction in propertyChanged sets goods use with a plain setValue.
            getModel().beginInit();
            getModel().setValue("entrycostproject" + supplierIndex, expenseItemIds.get(0), rowIndex);
            getModel().endInit();
        }
        this.getView().updateView("orderinfo");
    }

    /**
     * 申请部门进行了改变
     *
     * @param e 属性改变事件
     */
    private void doDeptOrgProchange(PropertyChangedArgs e) {
        // 1.判断是否存在自营商品
        MalToPlaceOrderParam malToPlaceOrderParam = getMalToPlaceOrderParam();
        // Confirmation is needed only when some item is self-operated; otherwise the change is
        // applied directly. A cleared department is passed as 0.
        boolean showConfirm = false;
        for (MalToPlaceOrderItem malToPlaceOrderItem : malToPlaceOrderParam.getMalToPlaceOrderItemList()) {
            if (EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(malToPlaceOrderItem.getPlatform())) {
                showConfirm = true;
                break;
            }
        }

        // 新的申请部门
        DynamicObject newDeptOrgDyn = (DynamicObject)e.getChangeSet()[0].getNewValue();
        String newDeptOrgId = "";
        if (newDeptOrgDyn != null) {
            newDeptOrgId = newDeptOrgDyn.getString("id");
        }

        if (showConfirm) {
            // 原申请部门
            DynamicObject oldDeptOrgDyn = (DynamicObject)e.getChangeSet()[0].getOldValue();

            String oldDeptOrgId = "";
            if (oldDeptOrgDyn != null) {
                oldDeptOrgId = oldDeptOrgDyn.getString("id");
            }

            // Both ids are cached for the "deptorg" answer in confirmCallBack: Yes applies the new
            // id, and No writes the old id back.
            getPageCache().put(NEW_DEPT_ORG_ID, newDeptOrgId);
            getPageCache().put(OLD_DEPT_ORG_ID, oldDeptOrgId);
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("deptorg", this);
            String confirmTip =
                ResManager.loadKDString("商品存在组织隔离，切换申请组织，将删除不可见的商品，确认要切换吗？", "MalPlaceOrderPlugin_63",
                    "scm-mal-formplugin", new Object[0]);
            this.getView().showConfirm(confirmTip, MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);

        } else {
            updateByDeptOrgChange(StringUtils.isBlank(newDeptOrgId) ? 0 : Long.parseLong(newDeptOrgId));
        }
    }

    /**
     * 更新申请部门修改后的数据
     *
     * @param newDeptOrgId 新的申请组织id
     */
    private void updateByDeptOrgChange(Long newDeptOrgId) {
        MalToPlaceOrderParam malToPlaceOrderParam = getMalToPlaceOrderParam();
        malToPlaceOrderParam.setDptOrgId(newDeptOrgId);
        // Compare ids are reset only when the show parameter carries a compare-price map.
        // Returning to the first department restores the ids from that map, and any other
        // department clears them. Example: first department "100", a change to 200 gives compareId
        // 0 everywhere, and a change back to 100 restores them from the map.
        String firstDeporg = getPageCache().get(FIRST_DEPORG);
        // 重取比价数据
        Object compareStr = this.getView().getFormShowParameter().getCustomParam(COMPAREPRICE);
        if (!ObjectUtils.isEmpty(compareStr)) {
            Map<String, String> compareMap =
                (Map<String, String>)SerializationUtils.fromJsonString(String.valueOf(compareStr), Map.class);
            for (MalToPlaceOrderItem malToPlaceOrderItem : malToPlaceOrderParam.getMalToPlaceOrderItemList()) {
                // 部门与首次不同时不沿用比价数据
                if (!StringUtils.equals(String.valueOf(newDeptOrgId), firstDeporg)) {
                    malToPlaceOrderItem.setCompareId(0L);
                } else {
                    String compareId = compareMap.get(String.valueOf(malToPlaceOrderItem.getGoodsId()));
                    malToPlaceOrderItem.setCompareId(StringUtils.isBlank(compareId) ? 0L : Long.parseLong(compareId));
                }
            }
        }
        // 页面赋值
        boolean tempValidateGoodsForPlaceOrder = getMalToPlaceOrderParam().isValidateGoodsForPlaceOrder();
        // With no department the conversion runs without goods validation; updatePage restores the
        // earlier flag before caching.
        if (0 == newDeptOrgId) {
            malToPlaceOrderParam.setValidateGoodsForPlaceOrder(false);
        }
        updatePage(malToPlaceOrderParam, tempValidateGoodsForPlaceOrder);

        // Every organisation field, including the department itself, is overwritten from the
        // department's org relation.
        MalOrgRelation malOrgRelation = MalBusinessFactory.serviceOf(MalOrgRelationService.class).getOrgRelationByDptOrgId(newDeptOrgId);
        fillOrg(malOrgRelation);
        // 非"A"类收货人时，当前收货人不在部门共享收货人内则取第一个共享收货人，没有则清空
        if (!"A".equals(this.getModel().getValue("receipttype"))) {
            List<MalReceipt> userAllReceipt =
                MalBusinessFactory.serviceOf(MalReceiptService.class).getAllSharingReceiptByOrg(newDeptOrgId);
            Set<Long> receiptIds = userAllReceipt.stream().map(MalReceipt::getReceiptId).collect(Collectors.toSet());
            // The receipt field holds its id as text. When it is blank or not among the
            // department's shared receipts, the first shared receipt is used, or an empty receipt
            // when there is none.
            if (StringUtils.isBlank(this.getModel().getValue("receipt"))
                || !receiptIds.contains(Long.valueOf((String)this.getModel().getValue("receipt")))) {
                if (userAllReceipt.isEmpty()) { // 如果没有共享收货人，清空收货人
                    fillReceipt(new MalReceipt());
                } else {
                    fillReceipt(userAllReceipt.get(0));
                }
            }
        }
        // 成本项目及后续信息清除
        cleanCostProject();
        this.getView().updateView();
    }

    /**
     * Sets all seven organisation fields inside beginInit/endInit, including ids of 0.
     */
    private void fillOrg(MalOrgRelation malOrgRelation) {
        this.getModel().beginInit();
        this.getModel().setValue("deporg", malOrgRelation.getDepOrgId());
        this.getModel().setValue("costorg", malOrgRelation.getCostOrgId());
        this.getModel().setValue("org", malOrgRelation.getPurOrgId());
        this.getModel().setValue("rcvorg", malOrgRelation.getRcvOrgId());
        this.getModel().setValue("settleorg", malOrgRelation.getSettleOrgId());
        this.getModel().setValue("invoiceorg", malOrgRelation.getInvoiceOrgId());
        this.getModel().setValue("expenseorg", malOrgRelation.getExpenseOrgId());
        this.getModel().endInit();
    }

    /**
     * 更新下单说明
     *
     * @param newQty 分录上新下单数量
     * @param supplierIndex 供应商索引
     * @param rowIndex 行索引
     */
    private void updateQtyDesc(BigDecimal newQty, String supplierIndex, int rowIndex) {
        // 获取最大可申请采购数量
        String erpSourceEntryId =
            (String)this.getModel().getValue("erpsourceentryid" + supplierIndex, rowIndex);
        // The maximum is the one cached under this row's source entry id; a missing value gives an
        // empty note.
        String maxPurchaseQtyStr = getPageCache().get(getMaxPurchaseKey(erpSourceEntryId));
        this.getModel().setValue(DESC_QTY + supplierIndex, getQtyDesc(newQty, maxPurchaseQtyStr), rowIndex);

    }

    /**
     * 通过采购类型获取服务属性
     *
     * @param purTypeDyn 采购类型
     * @return 服务属性ID
     */
    private Long getServiceAttrByPurType(DynamicObject purTypeDyn) {
        // Service attribute id of the purchase type's line type, with 0 when the purchase type,
        // its line type or the cached line type is missing.
        if (purTypeDyn != null) {
            Object lineTypeId = purTypeDyn.get("linetype" + ".id");
            if (lineTypeId != null) {
                DynamicObject lineType = BusinessDataServiceHelper.loadSingleFromCache(lineTypeId, "bd_linetype");
                if (lineType != null) {
                    return lineType.getLong("serviceattribute" + ".id");
                }
            }
        }
        return 0L;
    }

    /**
     * 删除勾选分录选项
     */
    private void deleteSelectedEntry() {
        // Selections are counted over all groups. Example: 3 rows with 3 selected is refused, 3
        // with 2 selected asks to confirm, and a single row is never deletable.
        int supplierSize = getSupplierGroupSize();
        int selectedSum = 0;
        int totalGoods = 0;
        for (int i = 1; i <= supplierSize; i++) {
            EntryGrid entryGrid = this.getView().getControl(PRODLIST_ETNRY + i);
            DynamicObjectCollection dyoCol = this.getModel().getEntryEntity(PRODLIST_ETNRY + i);
            totalGoods += dyoCol.size();
            if (entryGrid != null) {
                int[] selectIndexArr = entryGrid.getEntryState().getSelectedRows();
                selectedSum += selectIndexArr.length;
            }
        }

        if (selectedSum == 0) {
            this.getView().showMessage(ResManager.loadKDString("请选择一条商品记录。", "MalPlaceOrderPlugin_13", "scm-mal-formplugin", new Object[0]));
            return;
        }
        if (totalGoods == selectedSum || totalGoods < 2) {
            this.getView().showMessage(
                ResManager.loadKDString("至少需要一条商品记录才能进行结算，不能全部删除。", "MalPlaceOrderPlugin_14", "scm-mal-formplugin",
                    new Object[0]));
            return;
        }
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("goods_remove", this);
        String confirmTip =
            ResManager.loadKDString("是否删除当前商品？", "MalPlaceOrderPlugin_15", "scm-mal-formplugin", new Object[0]);
        this.getView().showConfirm(confirmTip, MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);

    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // After a Yes to the freight confirm, the monitor rules are still checked, because that
        // check had not run when the freight dialog stopped the operation.
        if (StringUtils.equals("make_order", messageBoxClosedEvent.getCallBackId())) {
            // 确认运费后提交订单
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                if (!validateMalGoodsMonitorRule()) {
                    return;
                }
                makeOrder();
            }
        }
        // A Yes to the monitor notice places the order directly.
        if (StringUtils.equals("notifymsg", messageBoxClosedEvent.getCallBackId())) {
            // 监控规则仅提示，确认后继续下单
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                makeOrder();
            }
        }
        if (StringUtils.equals("deptorg", messageBoxClosedEvent.getCallBackId())) {
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                String newDeptOrgId = getPageCache().get(NEW_DEPT_ORG_ID);
                updateByDeptOrgChange(StringUtils.isBlank(newDeptOrgId) ? 0 : Long.parseLong(newDeptOrgId));
            } else {
                // 变更前的组织
                this.getModel().beginInit();
                // A No answer writes the old department id back inside beginInit/endInit and
                // refreshes the field.
                this.getModel().setValue("deporg", getPageCache().get(OLD_DEPT_ORG_ID));
                this.getModel().endInit();
                this.getView().updateView("deporg");
            }
        }
        // In every group the selected rows are deleted, and their goods ids are removed from the
        // request's item list. The removal matches by goods id over the whole list, so items with
        // that id in other groups are removed too. The page is then rebuilt.
        if (StringUtils.equals("goods_remove", messageBoxClosedEvent.getCallBackId())) {
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                int supplierSize = getSupplierGroupSize();
                MalToPlaceOrderParam malToPlaceOrderParam = getMalToPlaceOrderParam();
                for (int i = 1; i <= supplierSize; i++) {
                    EntryGrid entryGrid = this.getView().getControl(PRODLIST_ETNRY + i);
                    if (entryGrid != null) {
                        int[] selectIndexArr = entryGrid.getEntryState().getSelectedRows();
                        List<String> goodsIdList = new ArrayList<>(selectIndexArr.length);
                        for (int k : selectIndexArr) {
                            Object goodsId = getModel().getValue("goods" + i, k);
                            if (!ObjectUtils.isEmpty(goodsId)) {
                                goodsIdList.add(String.valueOf(goodsId));
                            }
                        }
                        this.getModel().deleteEntryRows(PRODLIST_ETNRY + i, selectIndexArr);
                        malToPlaceOrderParam.getMalToPlaceOrderItemList()
                            .removeIf(malToPlaceOrderItem -> goodsIdList.contains(String.valueOf(malToPlaceOrderItem.getGoodsId())));
                    }
                }
                updatePage(malToPlaceOrderParam, malToPlaceOrderParam.isValidateGoodsForPlaceOrder());
            }
        }
        if (StringUtils.equals("change_biztype", messageBoxClosedEvent.getCallBackId())) {
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                int supplierSize = getSupplierGroupSize();
                DynamicObject biztype = (DynamicObject)getModel().getValue("businesstype");
                // Yes applies the business type's default purchase and line type to every row;
                // when there is no default, the map lookups return null and the rows are cleared.
                Map<String, Long> purTypeMap = getDefaultPurType(biztype);
                for (int i = 1; i <= supplierSize; i++) {
                    int totalRows = getModel().getEntryEntity(PRODLIST_ETNRY + i).size();
                    for (int index = 0; index < totalRows; index++) {
                        getModel().setValue("purtype" + i, purTypeMap.get("purtype"), index);
                        getModel().setValue("linetype" + i, purTypeMap.get("linetype"), index);
                    }
                }
                boolean isGoodsBiztype = Parser.toBoolean(getPageCache().get(ISGOODSBIZTYPE));
                setGoodsBiztypeMustInput(isGoodsBiztype);
            } else {
                // No restores the previous type and its goods-type flag inside beginInit/endInit.
                getModel().beginInit();
                // 变更前的业务类型
                getModel().setValue("businesstype", getPageCache().get(OLDBIZTYPE));
                // the kept type's flag is cached again: the one cached at the change was the refused type's
                getPageCache().put(ISGOODSBIZTYPE,
                    String.valueOf(MalNewOrderUtils.checkIsGoodsBizType((DynamicObject)getModel().getValue("businesstype"))));
                this.getView().updateView("businesstype");
                getModel().endInit();
            }
        }
        // Yes sets over-limit quantities to the cached maximums; No only writes an overrun note on
        // each row.
        if (StringUtils.equals(REPAIRE_QTY, messageBoxClosedEvent.getCallBackId())) {
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                repaireQty();
            } else {
                showExceededQty();
            }
        }
    }

    /**
     * 显示超出数量
     */
    private void showExceededQty() {
        int supplierSize = getSupplierGroupSize();
        DynamicObject sourceDyo = this.getModel().getDataEntity(true);
        // Reads the whole page cache once and looks up each row's maximum by its prefixed source
        // entry id.
        Map<String, String> tempCacheMap = getPageCache().getAll();
        for (int supplierIndex = 1; supplierIndex <= supplierSize; supplierIndex++) {
            DynamicObjectCollection dyoCol = sourceDyo.getDynamicObjectCollection("entryentity" + supplierIndex);
            for (int i = 0; i < dyoCol.size(); i++) {
                String erpSourceEntryId = dyoCol.get(i).getString("erpsourceentryid" + supplierIndex);
                String maxPurchaseQtyStr = tempCacheMap.get(getMaxPurchaseKey(erpSourceEntryId));
                BigDecimal qty = (BigDecimal)this.getModel().getValue("qty" + supplierIndex, i);
                this.getModel().setValue(DESC_QTY + supplierIndex, getQtyDesc(qty, maxPurchaseQtyStr), i);
            }
        }
    }

    /**
     * 通过超出的数量生成提示语
     *
     * @param orderQty 下单数量
     * @param maxPurchaseQtyStr 最大可申请采购数量
     * @return 提示语
     */
    private String getQtyDesc(BigDecimal orderQty, String maxPurchaseQtyStr) {
        // 如果最大可申请数量没传，按照豁免处理
        if (StringUtils.isEmpty(maxPurchaseQtyStr) || !StringUtils.isNumeric(maxPurchaseQtyStr)) {
            return "";
        }
        // Example: ordered 12 with a maximum of "10" gives the label followed by "2"; ordered 8
        // gives an empty note.
        if (orderQty.compareTo(new BigDecimal(maxPurchaseQtyStr)) > 0) {
            String msg =
                ResManager.loadKDString("下单量超", "MalPlaceOrderPlugin_69", "scm-mal-formplugin", new Object[] {});
            return msg + orderQty.subtract(new BigDecimal(maxPurchaseQtyStr)).stripTrailingZeros().toPlainString();
        }
        return "";
    }

    /**
     * 修复下单数量
     */
    private void repaireQty() {
        // Rows whose cached maximum is present and numeric get that maximum as their quantity;
        // other rows keep theirs.
        int supplierSize = getSupplierGroupSize();
        DynamicObject sourceDyo = this.getModel().getDataEntity(true);
        Map<String, String> tempCacheMap = getPageCache().getAll();
        for (int supplierIndex = 1; supplierIndex <= supplierSize; supplierIndex++) {
            DynamicObjectCollection dyoCol = sourceDyo.getDynamicObjectCollection("entryentity" + supplierIndex);
            for (int i = 0; i < dyoCol.size(); i++) {
                String erpSourceEntryId = dyoCol.get(i).getString("erpsourceentryid" + supplierIndex);
                String maxPurchaseQtyStr = tempCacheMap.get(getMaxPurchaseKey(erpSourceEntryId));
                if (StringUtils.isNotEmpty(maxPurchaseQtyStr) && StringUtils.isNumeric(maxPurchaseQtyStr)) {
                    this.getModel().setValue("qty" + supplierIndex, new BigDecimal(maxPurchaseQtyStr), i);
                }
            }
        }
    }

    /**
     * 根据选择的商品ID，获取商品信息展示
     *
     * @param entryArray 商品在供应商分组中的分录数组
     */
    @Deprecated
    protected void bindEntryData(List<Map<String, Object>> entryArray) {
        // Delegates to the two-argument hook with no business type.
        bindEntryData(entryArray, null);
    }

    /**
     * 绑定分录数据
     *
     * @param entryArray 商品在供应商分组中的分录数组
     * @param biztypeDyn 业务类型
     */
    @Deprecated
    protected void bindEntryData(List<Map<String, Object>> entryArray, DynamicObject biztypeDyn) {

    }

    @Override
    public void upload(UploadEvent evt) {
        // 上传附件
        JSONArray urls = new JSONArray();
        // Each uploaded file's map is appended to the cached JSON list, which makeOrder turns into
        // attachments.
        String tempUploadUrl = getPageCache().get("tempuploadurl");
        if (StringUtils.isNotBlank(tempUploadUrl)) {
            urls = JSONArray.fromObject(tempUploadUrl);
        }
        Object[] urlMsgs = evt.getUrls();
        if (urlMsgs != null && urlMsgs.length > 0) {
            for (int i = 0; i < urlMsgs.length; i++) {
                @SuppressWarnings("unchecked")
                Map<String, Object> urlMsg = (Map<String, Object>)urlMsgs[i];
                JSONObject map = new JSONObject();
                for (Map.Entry<String, Object> entry : urlMsg.entrySet()) {
                    map.put(entry.getKey(), entry.getValue());
                }
                urls.add(map);
            }
        }
        getPageCache().put("tempuploadurl", urls.toString());
    }

    @Override
    public void remove(UploadEvent evt) {
        // 删除附件
        Object[] urlMsgs = evt.getUrls();
        // Only the first file in the event is matched, and entries whose non-blank uid equals its
        // uid are removed from the cached list.
        if (urlMsgs != null && urlMsgs.length > 0) {
            JSONArray urls = new JSONArray();
            String tempUploadUrl = getPageCache().get("tempuploadurl");
            if (StringUtils.isNotBlank(tempUploadUrl)) {
                urls = JSONArray.fromObject(tempUploadUrl);
            }
            @SuppressWarnings("unchecked")
            Map<String, Object> urlMsg = (Map<String, Object>)urlMsgs[0];
            Iterator<JSONObject> urlItr = urls.iterator();
            while (urlItr.hasNext()) {
                JSONObject jo = urlItr.next();
                if (StringUtils.isNotBlank(jo.getString("uid"))
                    && StringUtils.equals(jo.getString("uid"), String.valueOf(urlMsg.get("uid")))) {
                    urlItr.remove();
                }
            }
            getPageCache().put("tempuploadurl", urls.toString());
        }
    }

    @Override
    public void mark(AttachmentMarkEvent evt) {
        // 备注附件
        String tempUploadUrl = getPageCache().get("tempuploadurl");
        JSONArray urlMsgs = JSONArray.fromObject(tempUploadUrl);
        JSONArray urls = new JSONArray();
        for (int i = 0; i < urlMsgs.size(); i++) {
            @SuppressWarnings("unchecked")
            Map<String, Object> urlMsg = (Map<String, Object>)urlMsgs.get(i);
            JSONObject map = new JSONObject();
            for (Map.Entry<String, Object> entry : urlMsg.entrySet()) {
                map.put(entry.getKey(), entry.getValue());
            }
            String id = (String)map.get("uid");
            String uid = evt.getUid();
            String description = evt.getDescription();
            // The cached list is rebuilt entry by entry, and the description is set only on the
            // entry whose uid equals the event's uid.
            if (id.equals(uid)) {
                map.put("description", description);
            }
            urls.add(map);
        }
        getPageCache().put("tempuploadurl", urls.toString());
    }

    /**
     * @param billPkId 主键id
     * 过期，兼容以前代码
     */
    @Deprecated
    public void createAttachment(Long billPkId) {
        // Uses the attachment list currently in the page cache.
        String tempUploadUrl = getPageCache().get("tempuploadurl");
        createAttachment(billPkId, tempUploadUrl);
    }

    /**
     * @param billPkId 主键id
     */
    private void createAttachment(Long billPkId, String tempUploadUrl) {
        // Nothing is saved when there are no cached attachments; otherwise they are saved to the
        // order under app "mal".
        Map<String, Object> attachmentMap = getAttachmentMap(tempUploadUrl);
        if (attachmentMap.isEmpty()) {
            return;
        }
        AttachmentServiceHelper.saveTempAttachments("mal_order", billPkId, "mal", attachmentMap);
    }

    /**
     * Keeps eight keys of each cached upload and returns them under "attachmentpanel", or an empty
     * map when nothing is cached.
     */
    private Map<String, Object> getAttachmentMap(String tempUploadUrl) {
        Map<String, Object> res = new HashMap<>();
        if (StringUtils.isNotBlank(tempUploadUrl)) {
            JSONArray urlMsgs = JSONArray.fromObject(tempUploadUrl);
            if (urlMsgs != null && urlMsgs.size() > 0) {
                List<Map<String, Object>> attachList = new ArrayList<>(urlMsgs.size());
                for (int i = 0; i < urlMsgs.size(); i++) {
                    Map<String, Object> attachMap = new HashMap<>();
                    JSONObject urlMsg = urlMsgs.getJSONObject(i);
                    attachMap.put("lastModified", urlMsg.get("lastModified"));
                    attachMap.put("name", urlMsg.get("name"));
                    attachMap.put("size", urlMsg.get("size"));
                    attachMap.put("status", urlMsg.get("status"));
                    attachMap.put("type", urlMsg.get("type"));
                    attachMap.put("uid", urlMsg.get("uid"));
                    attachMap.put("url", urlMsg.get("url"));
                    attachMap.put("description", urlMsg.get("description"));
                    attachList.add(attachMap);
                }
                if (attachList.size() > 0) {
                    res.put("attachmentpanel", attachList);
                }
            }
        }
        return res;
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        // The submit click is cancelled with a message while any attachment is still uploading.
        Control source = (Control)evt.getSource();
        // 当按钮为提交订单时。判断是否有附件上传
        if (StringUtils.equals(source.getKey(), "makeorder") && MalOrderUtil.hasAttachmentUploading(this.getView())) {
            this.getView().showMessage(
                ResManager.loadKDString("附件上传中，请稍后再试。", "MalPlaceOrderPlugin_40", "scm-mal-formplugin", new Object[0]));
            evt.setCancel(true);
        }
    }

    @Deprecated
    public String checkNotNull() {
        return "";
    }

    /**
     * Goods business types never require a material; other types follow the needmat field.
     */
    @Deprecated
    public boolean isMaterialMustInput() {
        if (MalNewOrderUtils.checkIsGoodsBizType((DynamicObject)getModel().getValue("businesstype"))) {
            return false;
        }
        return (Boolean)getModel().getValue("needmat");
    }

    @Deprecated
    public String fitNullValue(DynamicObjectCollection dynamicObjectsParam, int i, DynamicObject supplier) {
        return "";
    }

    /**
     * A receipt without a name is replaced by an empty one, so the id, address, type, labels and
     * address detail are all cleared.
     */
    private void fillReceipt(MalReceipt malReceipt) {
        if (StringUtils.isBlank(malReceipt.getReceiptName())) {
            malReceipt = new MalReceipt();
        }
        this.getModel().setValue("receipt", malReceipt.getReceiptId()); // 收货人id那些信息为空也要赋值清空
        this.getModel().setValue("addressid", malReceipt.getAdmindivisionId()); // 收货人id那些信息为空也要赋值清空
        this.getModel().setValue("receipttype", malReceipt.getType()); // 收货人id那些信息为空也要赋值清空

        // 设置文本值
        Label lab_name = this.getControl("receiptname");
        lab_name.setText(malReceipt.getReceiptName());
        Label lab_address = this.getControl("receiptaddress");
        lab_address.setText(malReceipt.toString());
        Label lab_phone = this.getControl("receiptphone");
        lab_phone.setText(malReceipt.getPhone());
        Label lab_email = this.getControl("receiptemail");
        lab_email.setText(malReceipt.getEmail());
        this.getModel().setValue("addrdetail", malReceipt.toString());
    }

    /**
     * 处理页面组织初始值
     *
     * @param malPlaceOrderEntity 获取默认字段信息
     */
    private void initDefualOrgUnit(MalPlaceOrderEntity malPlaceOrderEntity) {
        // Inside beginInit/endInit, each organisation field is filled from the relation only while
        // it is empty.
        this.getModel().beginInit();
        MalOrgRelation malOrgRelation = malPlaceOrderEntity.getMalOrgRelation();

        DynamicObject depOrgDyn = (DynamicObject)getModel().getValue("deporg");
        if (depOrgDyn == null) {
            this.getModel().setValue("deporg", malOrgRelation.getDepOrgId());
        }

        DynamicObject costOrgDyn = (DynamicObject)getModel().getValue("costorg");
        if (costOrgDyn == null) {
            this.getModel().setValue("costorg", malOrgRelation.getCostOrgId());
        }

        DynamicObject orgDyn = (DynamicObject)getModel().getValue("org");
        if (orgDyn == null) {
            this.getModel().setValue("org", malOrgRelation.getPurOrgId());
        }

        DynamicObject rcvOrgDyn = (DynamicObject)getModel().getValue("rcvorg");
        if (rcvOrgDyn == null) {
            this.getModel().setValue("rcvorg", malOrgRelation.getRcvOrgId());
        }

        DynamicObject settleOrgDyn = (DynamicObject)getModel().getValue("settleorg");
        if (settleOrgDyn == null) {
            this.getModel().setValue("settleorg", malOrgRelation.getSettleOrgId());
        }

        DynamicObject invoiceOrgDyn = (DynamicObject)getModel().getValue("invoiceorg");
        if (invoiceOrgDyn == null) {
            this.getModel().setValue("invoiceorg", malOrgRelation.getInvoiceOrgId());
        }
        DynamicObject expenseOrgDyn = (DynamicObject)getModel().getValue("expenseorg");
        if (expenseOrgDyn == null) {
            this.getModel().setValue("expenseorg", malOrgRelation.getExpenseOrgId());
        }
        this.getModel().endInit();
    }

    /**
     * 处理页面交付时间初始值
     *
     * @param malPlaceOrderEntity 获取默认字段信息
     */
    private void initDeliDate(MalPlaceOrderEntity malPlaceOrderEntity) {
        // The delivery date is filled only while empty.
        if (this.getModel().getValue("delidate") == null)
            this.getModel().setValue("delidate", malPlaceOrderEntity.getDeliDate());

    }

    /**
     * 申请人初始值为当前用户
     */
    private void initReqPerson() {
        // The requester defaults to the current user's id.
        DynamicObject person = (DynamicObject)getModel().getValue("reqperson");
        if (person == null)
            this.getModel().setValue("reqperson", RequestContext.get().getCurrUserId());
    }

    /**
     * 设置默认流程，启用流程则为“2”
     */
    private void initDefualtBizflow() {
        // The constant is compared with its own value "2", so bizflow is set to "2" whenever this
        // runs.
        if (StringUtils.equals(BIZFLOW_PARAM, "2")) {
            this.getModel().setValue("bizflow", BIZFLOW_PARAM);
        }
    }

    /**
     * 通过第一个商品，获取默认的业务类型
     *
     * @param malPlaceOrderEntity 下单数据
     */
    protected void initBizType(MalPlaceOrderEntity malPlaceOrderEntity) {
        // Fills the business type only while empty, then caches its goods-type flag and applies
        // the matching must-input state.
        Object businessTypeDyn = getModel().getValue("businesstype");
        if (businessTypeDyn == null) {
            this.getModel().setValue("businesstype", malPlaceOrderEntity.getBusinessTypeId());
        }

        boolean isGoodsBizType = MalNewOrderUtils.checkIsGoodsBizType((DynamicObject)getModel().getValue("businesstype"));
        getPageCache().put(ISGOODSBIZTYPE, String.valueOf(isGoodsBizType));
        setGoodsBiztypeMustInput(isGoodsBizType);
    }

    /**
     * 设置收货组织和物料是否是必填项
     *
     * @param isGoodsBizType isGoodsBizType
     */
    protected void setGoodsBiztypeMustInput(boolean isGoodsBizType) {
        // Non-goods business types make the receiving org required and show the material flag
        // label in each group.
        BasedataEdit rcvEdit = this.getView().getControl("rcvorg");
        rcvEdit.setMustInput(!isGoodsBizType);
        int supplierSize = getSupplierGroupSize();
        for (int i = 1; i <= supplierSize; i++) {
            this.getView().setVisible(!isGoodsBizType, new String[] {"materialflaglabelap" + i});
        }

    }

    /**
     * 获取供应商分组件个数
     *
     * @return 下单供应商个数
     */
    private int getSupplierGroupSize() {
        // Group count from the cached view object; every loop over numbered controls and fields
        // depends on it.
        MalPlaceOrderVo malPlaceOrderVo = getMalPlaceOrderVo();
        if (malPlaceOrderVo != null) {
            return malPlaceOrderVo.getSupplierIdToPlaceOrderEntityMap().size();
        }
        return 0;
    }

    /**
     * 为页面组织赋值，id为0时清空
     *
     * @param orgKey 属性key
     * @param orgId 组织id
     */
    private void setOrg(String orgKey, Long orgId) {
        // An id of 0 becomes null, which clears the field.
        orgId = orgId != 0 ? orgId : null;
        this.getModel().setValue(orgKey, orgId);
    }

    /**
     * 清空组织信息
     */
    private void clearOrg() {
        // Clears six organisation fields inside beginInit/endInit; the expense org is left as it
        // is.
        this.getModel().beginInit();
        this.getModel().setValue("deporg", null);
        this.getModel().setValue("org", null);
        this.getModel().setValue("rcvorg", null);
        this.getModel().setValue("settleorg", null);
        this.getModel().setValue("invoiceorg", null);
        this.getModel().setValue("costorg", null);
        this.getModel().endInit();
    }

    /**
     * 新增收货人信息弹窗
     */
    private void addReceipt() {
        BaseShowParameter param = new BaseShowParameter();
        param.setFormId("mal_address");
        param.setCaption(ResManager.loadKDString("添加收货人信息", "MalPlaceOrderPlugin_38", "scm-mal-formplugin", new Object[0]));
        Map<String, Object> customFilter = new HashMap<>();
        customFilter.put("isCallByMakeOrder", Boolean.TRUE);
        param.setCustomParams(customFilter);
        param.getOpenStyle().setShowType(ShowType.Modal);
        // The "mal_address" callback id makes closedCallBack fill the receipt from the returned
        // id.
        param.setCloseCallBack(new CloseCallBack(this, "mal_address"));
        openPage(param);
    }

    /**
     * 打开模态页面
     *
     * @param param 模态参数
     */
    private void openPage(FormShowParameter param) {
        this.getView().showForm(param);
    }

    /**
     * 修改收货人信息
     */
    private void modifyReceipt() {
        Long depOrg = (Long)getModel().getValue("deporg_id");
        FormShowParameter param = new FormShowParameter();
        param.setFormId("mal_receiptlist");
        param.setCaption(ResManager.loadKDString("收货人信息列表", "MalPlaceOrderPlugin_39", "scm-mal-formplugin", new Object[0]));
        param.getOpenStyle().setShowType(ShowType.Modal);
        // The receipt list is limited to the department when one is set.
        if (depOrg != null && depOrg != 0) {
            param.setCustomParam("query_org", String.valueOf(depOrg));
        }
        param.setCloseCallBack(new CloseCallBack(this, "mal_receiptlist"));
        openPage(param);
    }

    /**
     * 根据供应商情况决定隐藏多余的分组面板
     *
     * @param malPlaceOrderEntityMap 下单供应商信息
     */
    private void hiddenInvalidSupplier(Map<String, MalPlaceOrderEntity> malPlaceOrderEntityMap) {
        int supplierSize = malPlaceOrderEntityMap.size();
        // 超过的面板全部隐藏掉
        for (int i = 1; i <= MAX_ENTRYENTITY_COUNT; i++) {
            // Panels above the group count, up to the fixed maximum of 10, are hidden; e.g. with 3
            // groups, panels 4 to 10 are hidden and panels 1 to 3 are shown later.
            if (i > supplierSize) {
                this.getView().setVisible(Boolean.FALSE, new String[] {"goodspanelap" + i});
            }
        }
    }

    /**
     * 获取默认的采购类型和行类型
     *
     * @param bizType 业务类型
     * @return 默认的采购类型和行类型
     */
    private Map<String, Long> getDefaultPurType(DynamicObject bizType) {
        // Returns an empty map when there is no business type or it has no default line type;
        // callers then get null values.
        Map<String, Long> resMap = new HashMap<>(4);
        if (Objects.isNull(bizType)) {
            return resMap;
        }
        Long lineType = BizTypeHelper.getDefaultLineType(bizType.getLong("id"));
        if (Objects.isNull(lineType)) {
            return resMap;
        }
        resMap.put("linetype", lineType);
        DynamicObjectCollection purTypeCol = QueryServiceHelper.query("pbd_mallextdata", "id",
            new QFilter[] {new QFilter("linetype", "=", lineType)}, "number desc");
        // The purchase type is the first pbd_mallextdata record for the line type, ordered by
        // number descending.
        if (!Objects.isNull(purTypeCol) && purTypeCol.size() > 0) {
            resMap.put("purtype", purTypeCol.get(0).getLong("id"));
        }
        return resMap;
    }
}
