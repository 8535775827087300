/*
 * Backs a purchase cart form that is filled from mall plan entries: when new data is created it
 * locks every plan entry, then loads the plan rows, resolves each row's material to a goods
 * mapping and mall goods, and writes the rows into a card-mode entry. Users change quantities,
 * swap goods mappings, pick goods, change the receipt address and select rows, and
 * updateSelectedValue keeps the footer quantity and amount totals in step after each change. The
 * settle operation runs a chain of checks in beforeDoOperation; if they pass, afterDoOperation
 * opens either an order request or the place-order form, and closing that form reloads or
 * refreshes the cart. The page cache carries state between these events: the address division id,
 * the receipt id, the locked plan entry ids, the select-all flag, the picked row index and a flag
 * that skips the settle checks. Locks are released when rows are deleted, before the form closes
 * and when the page is released.
 */
package kd.scm.mal.formplugin;

import com.alibaba.fastjson.JSON;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.IntStream;

import kd.bos.bill.BillOperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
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
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.workflow.EventServiceHelper;
import kd.scm.common.ecapi.enums.EcPlatformEnum;
import kd.scm.common.util.CommonUtil;
import kd.scm.common.util.ExceptionUtil;
import kd.scm.common.util.MalOrderParamUtil;
import kd.scm.common.util.MalOrderUtil;
import kd.scm.common.util.MutexUtil;
import kd.scm.common.util.OpenFormUtil;
import kd.scm.common.util.ParamUtil;
import kd.scm.mal.business.factory.MalBusinessFactory;
import kd.scm.mal.business.placeorder.entity.MalToPlaceOrderItem;
import kd.scm.mal.business.placeorder.entity.MalToPlaceOrderParam;
import kd.scm.mal.business.receipt.entity.MalReceipt;
import kd.scm.mal.business.receipt.service.MalReceiptService;
import kd.scm.mal.business.service.MalGoodsMonitorLogService;
import kd.scm.mal.business.stock.service.MalStockService;
import kd.scm.mal.common.enums.SrcBillTypeEnum;
import kd.scm.mal.common.util.MainPageUtils;
import kd.scm.mal.common.util.MalProductUtil;
import kd.scm.mal.domain.model.ecadmit.MalEcAdmit;
import kd.scm.mal.domain.model.goods.MalGoods;
import kd.scm.mal.domain.model.goods.MalGoodsSaleDimension;
import kd.scm.mal.domain.model.goods.MalMatGoodsInitParam;
import kd.scm.mal.domain.model.goods.MalStock;
import kd.scm.mal.domain.model.plan.MalPlan;
import kd.scm.mal.domain.model.productdetail.MalProductDetail;
import kd.scm.mal.domain.service.DomainServiceFactory;
import kd.scm.mal.domain.service.MalVersionSwitchService;
import kd.scm.mal.formplugin.util.MalShopCartUtil;
import kd.scm.malcore.domain.GoodsMonitorLog;
import kd.scm.malcore.domain.MalAdminDivisionInfo;
import kd.scm.malcore.enums.MallStatusEnum;
import kd.scm.malcore.util.MalSysParamUtil;

import net.sf.json.JSONArray;

/**
 * @Description:商城进货单界面
 */
public class MalPurchasePlugin extends AbstractFormPlugin implements RowClickEventListener, HyperLinkClickListener, BeforeF7SelectListener {

    /**
     * log
     */
    private static final Log log = LogFactory.getLog(MalPurchasePlugin.class.getName());
    /**
     * 页面缓存中的收货信息
     */
    private static final String CACHE_ADDRESS = "cache_address";
    /**
     * Key of the cart entry. It serves as the model entry name and as the control key, and the
     * control is used both as an EntryGrid and as a CardEntry.
     */
    private static final String ENTRYENTITY = "entryentity";
    /**
     * 收货信息域
     */
    private static final String ADDRESS = "address";
    /**
     * 映射商品
     */
    private static final String GOODSMAPPING = "goodsmapping";
    /**
     * 最大允许下单的供应商数
     */
    private static final int MAX_COUNT_SUPPLIER = 10;
    /**
     * 映射按钮
     */
    private static final String GOODSMAPPING_CLICK = "goodsmapping_click";
    /**
     * 选物料按钮
     */
    private static final String PICK_GOODS = "pick_goods";
    /**
     * 物料
     */
    private static final String MATERIAL = "material";
    /**
     * 选物料的行号
     */
    private static final String PICK_ROW_INDEX = "pickRowIndex";
    /**
     * '结算'事件编码
     */
    private static final String ACOUNT = "acountnew";
    /**
     * 页面缓存中全选标记
     */
    private static final String SELECTED = "selected";
    /**
     * 下单页面编码
     */
    private static final String MAL_PLACEORDER = "mal_placeorder";
    /**
     * 购物车数量
     */
    private static final String CART_QTY = "cart_qty";
    /**
     * 购物车商品单价
     */
    private static final String CART_PRICE = "cart_price";
    /**
     * 购物车商品金额
     */
    private static final String CART_AMOUNT = "cart_amount";
    /**
     * 本次加入购物车的最大采购量
     */
    private static final String MAX_PURCHASEQTY = "maxpurchaseqty";
    /**
     * 商城计划输入的计划ids
     */
    private static final String MAL_PLAN_IDS = "malPlanIds";
    /**
     * 商城计划输入的上游单据分录ids
     */
    private static final String SRCENTRYIDS = "srcentryids";
    /**
     * 锁表单编码
     */
    private static final String MAL_PURCHASE = "mal_purchase";
    /**
     * 加锁成功的锁ID缓存键
     */
    private static final String SUCCESS_MUTEX = "successMutex";
    /**
     * 锁冲突提示回调标识
     */
    private static final String MUTEX = "mutex";
    /**
     * 购物车选中金额
     */
    private static final String CART_SELECT_AMOUNT = "cart_select_amount";
    /**
     * 购物车选中数量
     */
    private static final String CART_SELECT_QTY = "cart_select_qty";
    /**
     * 商城计划分录Entryid
     */
    private static final String PLANENTRYID = "planentryid";
    /**
     * 购物车商品名称
     */
    private static final String CART_NAME = "cart_name";
    /**
     * 购物车商品来源
     */
    private static final String CART_GOODSOURCE = "cart_goodsource";
    /**
     * 购物车商品ID
     */
    private static final String CART_GOODS = "cart_goods";
    /**
     * 购物车商品编码
     */
    private static final String CART_NUMBER = "cart_number";
    /**
     * 购物车商品型号
     */
    private static final String CART_DESC = "cart_desc";

    /**
     * Routes row clicks and hyperlink clicks on the cart entry to this plugin. The goods mapping
     * F7 is routed to beforeF7Select, which narrows the selectable mappings to goods that fit the
     * row's material.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid grid = getView().getControl(ENTRYENTITY);
        grid.addRowClickListener(this);
        grid.addHyperClickListener(this);
        BasedataEdit goodsMappingEdit = getControl(GOODSMAPPING);
        goodsMappingEdit.addBeforeF7SelectListener(this);
    }

    /**
     * Cart data is loaded only when every plan entry lock was taken, or when the blocking lock
     * belongs to this same session. On failure checkMutex has already shown a confirm, and its
     * callback closes the view.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        if (!checkMutex()) {
            return;
        }
        allotInitDynamicData();
    }

    /**
     * Shows the ladder-price link on a card row only when the system control parameter is on, the
     * row's goods comes from the self platform, and that goods has at least one ladder price. All
     * self goods are loaded in one batch call, and card rows are addressed by seq minus one: the
     * row with seq 3 is index 2.
     */
    private void setEnableLadprice() {
        DynamicObjectCollection entrys = this.getModel().getDataEntity(true).getDynamicObjectCollection(ENTRYENTITY);
        // The parameter is read as a string and parsed with Boolean.parseBoolean, so a null or any
        // value other than "true" (case ignored) turns the link off on every row.
        String param = ParamUtil.getSysCtrlParam("UUPIH+47DAK", "latestladderprice");
        CardEntry cardEntry = this.getControl(ENTRYENTITY);
        if (Boolean.parseBoolean(param)) {
            // Two rows holding the same goods add its id twice; the batch load still returns one
            // goods per id.
            List<Long> goodsIdSet = new ArrayList<>(1024);
            for (DynamicObject row : entrys) {
                if (EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(row.getString(CART_GOODSOURCE))) {
                    goodsIdSet.add(row.getLong(CART_GOODS));
                }
            }
            List<MalMatGoodsInitParam> malMatGoodsInitParams = new ArrayList<>(goodsIdSet.size());
            // The cached division id is "0" when no default receipt exists; it is passed on
            // unchanged.
            String admindivisionId = this.getPageCache().get(ADDRESS);
            for (Long goodsId : goodsIdSet) {
                MalMatGoodsInitParam matGoodsInitParam = MalMatGoodsInitParam.buildGeneralParam(goodsId, EcPlatformEnum.ECPLATFORM_SELF.getVal(), BigDecimal.ZERO, admindivisionId, this.getOrgId());
                matGoodsInitParam.setCompareId(0L);
                malMatGoodsInitParams.add(matGoodsInitParam);
            }
            // The result is keyed by goods id. A row whose goods is missing from it gets the link
            // hidden, the same as a goods without ladder prices.
            Map<Long, MalGoods> malGoodsMap = MalGoods.batchInstance(malMatGoodsInitParams, false, false);
            for (DynamicObject row : entrys) {
                if (EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(row.getString(CART_GOODSOURCE))) {
                    MalGoods malGoods = malGoodsMap.get(row.getLong(CART_GOODS));
                    if (null != malGoods && malGoods.getLadderPriceInfos() != null && !malGoods.getLadderPriceInfos().isEmpty()) {
                        cardEntry.setChildVisible(true, row.getInt("seq") - 1, new String[]{"viewladderprice"});
                    } else {
                        cardEntry.setChildVisible(false, row.getInt("seq") - 1, new String[]{"viewladderprice"});
                    }
                } else {
                    cardEntry.setChildVisible(false, row.getInt("seq") - 1, new String[]{"viewladderprice"});
                }
            }
        } else {
            // With the parameter off, the link is hidden on every row, so no stale link from an
            // earlier binding stays visible.
            for (DynamicObject row : entrys) {
                cardEntry.setChildVisible(false, row.getInt("seq") - 1, new String[]{"viewladderprice"});
            }
        }
    }

    /**
     * 取锁并返回结果
     * @return 锁结果
     */
    private boolean checkMutex() {
        // Keys are plan entry ids, which are the lock ids. The values are material numbers, used
        // only in the conflict message.
        Map<String, String> planEntryIdMaterialNumMap = getPlanEntryIdMaterialNumMap();
        // Locks are requested for all plan entries in one call, and the result maps each lock id
        // to whether it was taken.
        Map<String, Boolean> mutexResultMap = MutexUtil.batchRequest(planEntryIdMaterialNumMap.keySet(), MAL_PURCHASE,
                MAL_PURCHASE);
        // Collects the ids that were actually locked, so they can be released on failure or cached
        // for release later.
        Set<String> successMutexSet = new HashSet<>(planEntryIdMaterialNumMap.size());
        boolean res = true;
        String failMutex = "";
        // When several locks fail, failMutex ends as the last failed key met in the iteration, and
        // only that one is reported.
        for (Map.Entry<String, Boolean> mutexResultEntry : mutexResultMap.entrySet()) {
            if (!mutexResultEntry.getValue()) {
                res = false;
                failMutex = mutexResultEntry.getKey();
            } else {
                successMutexSet.add(mutexResultEntry.getKey());
            }
        }
        if (!res) {
            Map<String, String> lockInfo = getLockInfo(failMutex);
            // A failed lock whose holder has this same global session id does not block the form,
            // and loading carries on; the locks this call took are kept for release on close.
            if (!ObjectUtils.isEmpty(lockInfo) && RequestContext.get().getGlobalSessionId().equals(
                    lockInfo.get("GLOBALSESSION"))) {
                getPageCache().put(SUCCESS_MUTEX, JSONArray.fromObject(successMutexSet).toString());
                return true;
            }
            // The confirm carries the MUTEX callback id, and confirmCallBack closes the view when
            // the user answers, so the form never loads with a partial lock set.
            getView().showConfirm(
                    ResManager.loadKDString("物料{0}正在被{1}选购中，请稍后再试。", "MalPurchasePlugin_13", "scm-mal-formplugin",
                            planEntryIdMaterialNumMap.get(failMutex), getMutexUserName(lockInfo)),
                    MessageBoxOptions.OK, new ConfirmCallBackListener(MUTEX, this));
            // Releases the locks this call did take, so a blocked form does not keep holding them.
            MutexUtil.batchRelease(successMutexSet, MAL_PURCHASE, MAL_PURCHASE);
            return false;
        }
        // Every lock was taken, so all plan entry ids are cached. releaseMutex and getPlanEntryIds
        // read this JSON array later. A result map with no entries also ends here, with res still
        // true.
        getPageCache().put(SUCCESS_MUTEX, JSONArray.fromObject(planEntryIdMaterialNumMap.keySet()).toString());
        return true;
    }

    /**
     * Handles two confirms: the lock conflict notice, which closes the form, and the monitor
     * warning raised by validateMalGoodsMonitorRule.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        if (MUTEX.equals(messageBoxClosedEvent.getCallBackId())) {
            this.getView().close();
        }
        // On Yes the settle operation is invoked again. The "continue" cache entry makes
        // beforeDoOperation skip all its checks once. Only its presence is tested, so the stored
        // "false" text has no effect.
        if ("notifymsg".equals(messageBoxClosedEvent.getCallBackId())) {
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                this.getPageCache().put("continue", "false");
                getView().invokeOperation(ACOUNT);
            }
        }
    }

    /**
     * 构建Map 键为加锁 值为错误提示
     * @return Map 键为加锁 值为错误提示
     */
    private Map<String, String> getPlanEntryIdMaterialNumMap() {
        // Queries the plan rows again rather than reusing an earlier result. A repeated entry id
        // keeps the material number of its last row.
        DynamicObjectCollection malPlanCol = queryMalPlan();
        Map<String, String> planEntryIdMaterialNumMap = new HashMap<>();
        for (DynamicObject malPlanDyn : malPlanCol) {
            planEntryIdMaterialNumMap.put(malPlanDyn.getString("entryentity.id"),
                    malPlanDyn.getString("entryentity.material.number"));
        }
        return planEntryIdMaterialNumMap;
    }

    /**
     * 查询当前锁定用户
     * @param lockInfo
     * @return
     */
    private String getMutexUserName(Map<String, String> lockInfo) {
        // Falls back to the current user's name when the lock holder's user record cannot be
        // loaded, so the message always names someone.
        String mutexUserName = RequestContext.get().getUserName();
        DynamicObject mutexUser = BusinessDataServiceHelper.loadSingle(lockInfo.get("userid"), "bos_user");
        if (mutexUser != null) {
            mutexUserName = mutexUser.getString("name");
        }
        return mutexUserName;
    }

    /**
     * 获取锁信息
     * @param failMutex
     * @return
     */
    private Map<String, String> getLockInfo(String failMutex) {
        // Lock details are read under the same form and group keys used to request and release the
        // locks.
        return MutexUtil.getLockInfo(failMutex, MAL_PURCHASE, MAL_PURCHASE);
    }

    /**
     * 释放之前请求成功的锁
     */
    private void releaseMutex() {
        // Does nothing when no lock ids were cached. It is called from both beforeClosed and
        // pageRelease.
        String successMutexsStr = getPageCache().get(SUCCESS_MUTEX);
        if (StringUtils.isNotEmpty(successMutexsStr)) {
            JSONArray ja = JSONArray.fromObject(successMutexsStr);
            Set<String> successMutexSet = new HashSet<>(ja.size());
            for (int i = 0; i < ja.size(); i++) {
                successMutexSet.add(ja.getString(i));
            }
            MutexUtil.batchRelease(successMutexSet, MAL_PURCHASE, MAL_PURCHASE);
        }
    }

    @SuppressWarnings("unchecked" )
    private List<Long> getMalPlanIds() {
        // The plan ids arrive either as a URL-encoded JSON array string, for example "%5B1%2C2%5D"
        // decoding to "[1,2]", or as an already built list, which is returned unchanged. A missing
        // or empty parameter yields an empty list.
        Object malPlanIds = getView().getFormShowParameter().getCustomParam(MAL_PLAN_IDS);
        if (ObjectUtils.isEmpty(malPlanIds)) {
            return new ArrayList<>();
        }
        if ((malPlanIds instanceof String)) {
            log.info("kd.scm.mal.formplugin.MalPurchasePlugin.getMalPlanIds:" + malPlanIds);
            try {
                return new ArrayList<>(JSONArray.fromObject(URLDecoder.decode((String) malPlanIds, "UTF-8")));
            } catch (UnsupportedEncodingException e) {
                log.warn(ExceptionUtil.getStackTrace(e));
                // UnsupportedEncodingException is checked, so it is logged and rethrown as a
                // business exception, which stops the form event.
                throw new KDBizException(e, new ErrorCode("UnsupportedEncodingException", e.getMessage()));
            }
        }
        return getView().getFormShowParameter().getCustomParam(MAL_PLAN_IDS);
    }

    /**
     * Same decoding as getMalPlanIds, but for source entry ids, returned as a set so repeated ids
     * collapse.
     */
    private Set<String> getSrcEntryIds() {
        Object srcEntryIds = getView().getFormShowParameter().getCustomParam(SRCENTRYIDS);
        if (ObjectUtils.isEmpty(srcEntryIds)) {
            return new HashSet<>();
        }
        if ((srcEntryIds instanceof String)) {
            log.info("kd.scm.mal.formplugin.MalPurchasePlugin.getSrcEntryIds:" + srcEntryIds);
            try {
                return new HashSet<>(JSONArray.fromObject(URLDecoder.decode((String) srcEntryIds, "UTF-8")));
            } catch (UnsupportedEncodingException e) {
                log.warn(ExceptionUtil.getStackTrace(e));
                throw new KDBizException(e, new ErrorCode("UnsupportedEncodingException", e.getMessage()));
            }
        }
        // A non-string parameter is treated as a collection of strings and copied into a new set.
        return new HashSet<>((Collection<String>) getView().getFormShowParameter().getCustomParam(SRCENTRYIDS));
    }

    /**
     * 设置单据默认币种为当前组织的本位币ID
     */
    private void setDefaultCurrency() {
        // The currency is set only when a non-blank default is returned; otherwise the field keeps
        // its existing value.
        if (StringUtils.isNotBlank(MalOrderUtil.getDefaultCurrency())) {
            this.getModel().setValue("currency", MalOrderUtil.getDefaultCurrency());
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        changeToCartMode();
        setEnableLadprice();
    }

    /**
     * Pushes a client update action for the cart entry with cardmode 1, which renders it in card
     * mode.
     */
    private void changeToCartMode() {
        Map<String, Object> data = new HashMap<>(2);
        data.put("k", ENTRYENTITY);
        data.put("cardmode", 1);
        IClientViewProxy proxy = getView().getService(IClientViewProxy.class);
        proxy.addAction("u", data);
    }

    /**
     * 初始化收货地址信息
     */
    private void initAddress(DynamicObjectCollection planDynCol) {
        // 获取收货信息
        long org = RequestContext.get().getOrgId();
        // The receipt's organization defaults to the request context organization and is replaced
        // by the request organization of the first plan row when plan rows exist.
        if (!CollectionUtils.isEmpty(planDynCol)) {
            // 申请组织
            org = planDynCol.get(0).getLong("entryentity.entryreqorg.id");
        }
        MalReceipt defaultReceipt = MalBusinessFactory.serviceOf(MalReceiptService.class).getDefaultReceiptByOrg(org);
        // A receipt id of 0 means no default receipt was found. Both cache entries are set to "0"
        // so later readers treat the address as unset, and the address field is left untouched.
        if (0L == defaultReceipt.getReceiptId()) {
            getView().showErrorNotification(
                    ResManager.loadKDString("请维护默认收货地址。", "MalPurchasePlugin_0", "scm-mal-formplugin"));
            getPageCache().put(ADDRESS, "0");
            getPageCache().put(CACHE_ADDRESS, "0");
            return;
        }
        // 设置收货信息
        this.getModel().setValue(ADDRESS, defaultReceipt.getMapAddress());
        // 存储收货信息
        this.getPageCache().put(ADDRESS, defaultReceipt.getAdmindivisionId());
        // 存储收货信息id
        this.getPageCache().put(CACHE_ADDRESS, String.valueOf(defaultReceipt.getReceiptId()));
    }

    /**
     * 获取缓存中的收货地址区域信息
     * @return 收货地址
     */
    private MalAdminDivisionInfo getAdminDivisionInfoFromAddressCache() {
        MalReceiptService malReceiptService = MalBusinessFactory.serviceOf(MalReceiptService.class);
        MalAdminDivisionInfo malAdminDivisionInfo = new MalAdminDivisionInfo();
        // The default of 0 also applies when the cache has never been filled, and the service is
        // still called with 0 in that case.
        Long adminDivisionId = 0L;
        // No division (0) is kept when the cache is blank or "0". Only a cached non-zero division id
        // replaces it.
        if (StringUtils.isNotBlank(getPageCache().get(ADDRESS)) && !"0".equals(getPageCache().get(ADDRESS))) {
            adminDivisionId = Long.parseLong(getPageCache().get(ADDRESS));
        }
        malAdminDivisionInfo = malReceiptService.getAdminDivisionInfoByAdminDivisionId(
                adminDivisionId);
        return malAdminDivisionInfo;
    }

    /**
     * The order matters: the address is cached before initEntry because prepareGoodsInitParam and
     * the saleability checks read the division id from the page cache. The plan is queried once
     * here and passed to each step.
     */
    private void allotInitDynamicData() {
        DynamicObjectCollection planDynCol = queryMalPlan();
        setDefaultCurrency();
        initAddress(planDynCol);
        //initHeader
        initHeader(planDynCol);
        //initEntry
        initEntry(planDynCol);
    }

    /**
     * Header organizations and source bill type come from the first plan row only. With no plan
     * rows the header is left as it is.
     */
    private void initHeader(DynamicObjectCollection planDynCol) {
        if (!planDynCol.isEmpty()) {
            this.getModel().setValue("org", planDynCol.get(0).getLong("entryentity.entryreqorg.id"));
            this.getModel().setValue("header_org", planDynCol.get(0).getLong("entryentity.entryreqorg.id"));
            this.getModel().setValue("srcbilltype",
                    SrcBillTypeEnum.fromVal(planDynCol.get(0).getString("entryentity.srcbilltype")).getName());
        }
    }

    /**
     * 组装map 根据商城计划分录ID , 构建成获取单品信息所需的对象
     * @return 商城单品信息，Key:商城计划分录ID ,Value：获取商城单品信息的参数
     */
    private Map<Long, MalMatGoodsInitParam> prepareGoodsInitParam(DynamicObjectCollection planDynCol) {
        // return value
        Map<Long, MalMatGoodsInitParam> res = new HashMap<>();

        // Maps each material to the first init parameter built for it (putIfAbsent). Only that
        // parameter receives goods mapping data, so when plan entries 11 and 12 share material 5,
        // only entry 11's parameter gets a goods id.
        Map<Long, MalMatGoodsInitParam> materialIdMatGoodsInitParamMap = new HashMap<>(planDynCol.size());
        // 收货地址区域
        String addressId = this.getPageCache().get(ADDRESS);

        for (DynamicObject planDyn : planDynCol) {
            // Each parameter is built from the plan row plus the cached division id, so
            // initAddress must already have run.
            MalMatGoodsInitParam malMatGoodsInitParam = MalMatGoodsInitParam.getParamForInitPurchase(planDyn,
                    addressId);
            // 物料名称
            String materialName = planDyn.getString("entryentity.materialname");
            // The entry's own material name wins, and the material master name is used only when
            // it is blank.
            if (StringUtils.isBlank(materialName)) {
                materialName = planDyn.getString("entryentity.material.name");
            }
            malMatGoodsInitParam.setMaterialName(materialName);
            // The result is keyed by plan entry id; initEntry and the goods batch load rely on
            // that key.
            res.put(planDyn.getLong("entryentity.id"), malMatGoodsInitParam);
            materialIdMatGoodsInitParamMap.putIfAbsent(planDyn.getLong("entryentity.material.id"),
                    malMatGoodsInitParam);
        }
        // Mappings come back sorted by modifytime ascending and are reduced to one per material,
        // so for each material the most recently modified eligible mapping is used.
        Map<Long, DynamicObject> goodsMappingDynMap = materialIdGoodsMappingMap(
                queryGoodsMappingByMaterial(materialIdMatGoodsInitParamMap.keySet()));
        for (Map.Entry<Long, DynamicObject> goodsMappingDynEntry : goodsMappingDynMap.entrySet()) {
            DynamicObject goodsMappingDyn = goodsMappingDynEntry.getValue();
            MalMatGoodsInitParam malMatGoodsInitParam = materialIdMatGoodsInitParamMap.get(
                    goodsMappingDyn.getLong("material.id"));
            // goodsId 为空，则跳过
            if (malMatGoodsInitParam == null || 0L == goodsMappingDyn.getLong("material.id")
                    || 0L == goodsMappingDyn.getLong("goods.id")) {
                continue;
            }

            malMatGoodsInitParam.setGoodsId(goodsMappingDyn.getLong("goods.id"));
            malMatGoodsInitParam.setSku(goodsMappingDyn.getString("goods.number"));
            malMatGoodsInitParam.setPlatform(goodsMappingDyn.getString("goods.source"));
            malMatGoodsInitParam.setGoodsMappingId(goodsMappingDyn.getLong("id"));
        }
        return res;
    }

    /**
     * 查询商城计划单信息
     * @return 计划单信息
     */
    private DynamicObjectCollection queryMalPlan() {
        // Source entry ids take precedence over plan ids. The plan is queried anew on every call.
        if (!ObjectUtils.isEmpty(getSrcEntryIds())) {
            return MalPlan.queryMalPlanBySrcEntryIds(getSrcEntryIds());
        }
        return MalPlan.queryMalPlanByIds(getMalPlanIds());
    }

    /**
     * 根据商城计划物料，获取商品映射
     * @param materialIdSet
     * @return
     */
    private DynamicObjectCollection queryGoodsMappingByMaterial(Set<Long> materialIdSet) {
        // 查询商品映射
        String selectFields = "id,goods.id,material.id,goods.number,goods.source,goods.status,goods.enable,modifytime";
        // Fetches every mapping for the given materials, ascending by modify time, which
        // materialIdGoodsMappingMap relies on to let later rows win.
        DynamicObjectCollection goodsMappingDynCol = QueryServiceHelper.query("pmm_prodmatmapping", selectFields,
                new QFilter[]{new QFilter("material.id", "in", materialIdSet)}, "modifytime asc");
        return goodsMappingDynCol;
    }

    /**
     * 可用受映射，根据商城计划物料，获取商品映射
     * @param goodsMappingDynCol
     * @return
     */
    private Map<Long, DynamicObject> materialIdGoodsMappingMap(DynamicObjectCollection goodsMappingDynCol) {
        // return Value
        Map<Long, DynamicObject> res = new HashMap<>();

        // Collects the goods ids of source "1" mappings only; just those are filtered by
        // organization visibility below.
        Set<Long> goodIds = new HashSet<>(1024);
        for (DynamicObject goodsMappingDyn : goodsMappingDynCol) {
            if ("1".equals(goodsMappingDyn.getString("goods.source"))) {
                goodIds.add(goodsMappingDyn.getLong("goods.id"));
            }
        }
        QFilter qFilter = new QFilter("goods.id", "in", goodIds);
        qFilter.and(new QFilter("mallstatus", "=", MallStatusEnum.SOLD.getVal()));

        // The visibility organization is the first plan row's request organization, or the request
        // context organization when there are no plan rows.
        DynamicObjectCollection planDynCol = queryMalPlan();
        long orgId = RequestContext.get().getOrgId();
        if (!planDynCol.isEmpty()) {
            orgId = planDynCol.get(0).getLong("entryentity.entryreqorg.id");
        }
        List<Long> prodIds = new ArrayList<>(1024);
        prodIds.addAll(goodIds);
        List<Long> newProdIds = MalProductUtil.getProdIdsByOrg(prodIds, orgId);
        // Goods with a source other than "1" are always kept. Source "1" goods are kept only when
        // status is "C", enable is "1" and the goods id survived the organization filter. A later
        // row for the same material replaces an earlier one.
        for (DynamicObject goodsMappingDyn : goodsMappingDynCol) {
            if (!"1".equals(goodsMappingDyn.getString("goods.source"))) {
                res.put(goodsMappingDyn.getLong("material.id"), goodsMappingDyn);
            } else if ("C".equals(goodsMappingDyn.getString("goods.status")) && "1".equals(
                    goodsMappingDyn.getString("goods.enable"))
                    && newProdIds.contains(goodsMappingDyn.getLong("goods.id"))) {
                res.put(goodsMappingDyn.getLong("material.id"), goodsMappingDyn);
            }
        }
        return res;
    }

    /**
     * 获取返回值对象
     * @param goodsMappingIds
     * @return
     */
    private Map<Long, DynamicObject> queryGoodsMappingByIds(Set<Long> goodsMappingIds) {
        // return Value
        Map<Long, DynamicObject> res = new HashMap<>();

        // Loads mappings by id together with the goods unit, which
        // getGoodsInitParamFromGoodsMapping needs; the result is keyed by mapping id.
        String selectFields = "id,goods.id,material.id,goods.number,goods.source,goods.unit.id";
        DynamicObjectCollection prodMatMappingDynCol = QueryServiceHelper.query("pmm_prodmatmapping", selectFields,
                new QFilter[]{new QFilter("id", "in", goodsMappingIds)});
        for (DynamicObject proMatMappingDyn : prodMatMappingDynCol) {
            res.put(proMatMappingDyn.getLong("id"), proMatMappingDyn);
        }
        return res;
    }

    /**
     * 设置商品明细到分录中
     */
    private void initEntry(DynamicObjectCollection planDynCol) {
        // Existing rows are removed first, so a reload after an order is placed replaces the cart
        // instead of appending to it.
        this.getModel().deleteEntryData(ENTRYENTITY);

        Map<Long, MalMatGoodsInitParam> malGoodsInitParamMap = this.prepareGoodsInitParam(planDynCol);
        log.info("initEntry:" + malGoodsInitParamMap);
        // With no plan entries there is nothing to buy, and the form is closed.
        if (malGoodsInitParamMap.isEmpty()) {
            getView().close();
            return;
        }

        // 获取商城单品信息
        Map<Long, MalGoods> malGoodsMap = MalGoods.batchInstanceOfInitParamMap(malGoodsInitParamMap);

        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();

        boolean selfInventoryUnlimited = MalOrderParamUtil.isSelfInventoryUnlimited();

        TableValueSetter vs = new TableValueSetter();
        // The row index advances only for rows that are written, so skipped entries leave no gaps
        // in the batch.
        int i = 0;
        List<Long> goodsIds = new ArrayList<>(16);
        for (Map.Entry<Long, MalMatGoodsInitParam> malGoodsInitParamEntry : malGoodsInitParamMap.entrySet()) {
            // Plan entries with a quantity of zero or less produce no row.
            if (malGoodsInitParamEntry.getValue().getQty().compareTo(BigDecimal.ZERO) <= 0) {
                continue;
            }
            // The cart quantity keeps only the integer part of the plan quantity, while the
            // maximum keeps the full value: a plan quantity of 2.7 gives cart quantity 2 and
            // maximum 2.7. A plan quantity of 0.5 still produces a row, with cart quantity 0.
            BigDecimal cartQty = new BigDecimal(malGoodsInitParamEntry.getValue().getQty().toBigInteger().toString());
            // 设置基础属性
            vs.set("cart_erpmat", malGoodsInitParamEntry.getValue().getMaterialId(), i);
            vs.set("cart_erpmatname", malGoodsInitParamEntry.getValue().getMaterialName(), i);

            vs.set(CART_QTY, cartQty, i);
            vs.set(MAX_PURCHASEQTY, malGoodsInitParamEntry.getValue().getQty(), i);
            vs.set("cart_pk", malGoodsInitParamEntry.getValue().getPlanId(), i);
            vs.set(PLANENTRYID, malGoodsInitParamEntry.getValue().getPlanEntryId(), i);
            vs.set("cart_billid", malGoodsInitParamEntry.getValue().getSrcBillId(), i);
            vs.set("cart_entryid", malGoodsInitParamEntry.getValue().getSrcEntryId(), i);
            vs.set("cart_billtype", malGoodsInitParamEntry.getValue().getSrcBillType(), i);
            vs.set("cart_linetype", malGoodsInitParamEntry.getValue().getLinetypeId(), i);
            vs.set("unit", malGoodsInitParamEntry.getValue().getUnitId(), i);
            vs.set("entryreqorg", malGoodsInitParamEntry.getValue().getEntryReqOrgId(), i);
            vs.set("entryrcvorg", malGoodsInitParamEntry.getValue().getEntryRcvOrgId(), i);

            // Goods fields are filled only when a mapping was found and the goods loaded.
            // Otherwise the row carries just the plan data and waits for a mapping to be picked.
            if (malGoodsInitParamEntry.getValue().getGoodsMappingId() != null) {
                MalGoods malGoods = malGoodsMap.get(malGoodsInitParamEntry.getKey());
                // 填充商品信息
                if (malGoods != null) {
                    vs.set(GOODSMAPPING, malGoodsInitParamEntry.getValue().getGoodsMappingId(), i);

                    vs.set("cart_stock_qty",
                            fillGoodsStock(malGoods, selfInventoryUnlimited), i);
                    // 供应商
                    vs.set("cart_supplier", malGoods.getSupplierId(), i);
                    // SKU
                    vs.set(CART_NUMBER, malGoods.getNumber(), i);
                    // 商品
                    vs.set(CART_GOODS, malGoods.getId(), i);
                    vs.set("goods", malGoods.getId(), i);
                    // 商品来源
                    vs.set(CART_GOODSOURCE, malGoods.getPlatform(), i);
                    // 商品描述
                    vs.set(CART_DESC, malGoods.getModel(), i);
                    // 商品照片
                    vs.set("cart_pic", malGoods.getThumbnail(), i);
                    // 商品名称
                    vs.set(CART_NAME, malGoods.getName(), i);
                    // 商品单位
                    vs.set("cart_unit", malGoods.getUnitId(), i);
                    // 商品单价
                    vs.set(CART_PRICE, malGoods.getTaxPrice(), i);
                    // 计算当前总价
                    vs.set(CART_AMOUNT, malGoods.getTaxPrice().multiply(cartQty), i);
                    // 起订量
                    vs.set("minorderqty_unit", malGoods.getUnitId(), i);
                    vs.set("cart_minorderqty", malGoods.getMinOrderQty(), i);
                    // 当前到货天数
                    vs.set("cart_leadtime", malGoods.getLeadtime(), i);
                    // fillGoodsStock returns this same localized text for self goods with stock of
                    // zero or less when unlimited inventory is off, so comparing the texts detects
                    // that case.
                    String desc = ResManager.loadKDString("库存不足", "MalPurchasePlugin_17", "scm-mal-formplugin");
                    String stockDesc = String.valueOf(vs.get("cart_stock_qty", i));
                    String goodsource = malGoods.getPlatform();
                    // Goods from platforms other than self are collected for the price monitor
                    // event raised after the rows are written.
                    if (!EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(goodsource)) {
                        goodsIds.add(malGoods.getId());
                    }
                    // The three status checks do not stop each other, so when several apply, the
                    // last matching text is the one shown: no stock overrides delisted, which
                    // overrides not saleable. setGoodsStatus instead keeps the first match.
                    if (!malGoods.validateDimensionsSaleable(
                            new MalGoodsSaleDimension(this.getOrgId(),
                                    this.getAdminDivisionInfoFromAddressCache()))) {
                        vs.set("cart_goodsstatus", 1, i);
                        vs.set("noinventorytext",
                                ResManager.loadKDString("不可售", "MalPurchasePlugin_24", "scm-mal-formplugin"),
                                i);
                    }
                    if (!malGoods.validateMallStatus()) {
                        vs.set("cart_goodsstatus", 1, i);
                        vs.set("noinventorytext",
                                ResManager.loadKDString("已下架", "MalPurchasePlugin_23", "scm-mal-formplugin"), i);
                    }
                    // Self goods count as out of stock by their stock text. Other platforms are
                    // asked whether one unit is in stock.
                    if ((desc.equals(stockDesc) && EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(
                            goodsource)) || ((!EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(
                            goodsource)) && !malGoods.validateStock(BigDecimal.ONE))) {
                        vs.set("cart_goodsstatus", 1, i);
                        vs.set("noinventorytext",
                                ResManager.loadKDString("无货", "MalPurchasePlugin_14", "scm-mal-formplugin"), i);
                    }
                }
            }
            i++;
        }
        // All rows are created in one batch while the model is in init mode, and then the entry
        // control is refreshed.
        if (vs.getCount() > 0) {
            getModel().beginInit();
            model.batchCreateNewEntryRow(ENTRYENTITY, vs);
            getModel().endInit();
            this.getView().updateView(ENTRYENTITY);
            if (goodsIds.size() > 0) {
                this.doClickPriceMonitorEvent(goodsIds);
            }
        } else {
            // Every entry had a quantity of zero or less, so no rows were built and the form
            // closes.
            getView().close();
        }
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        // Totals are recomputed first, then the locks of plan entries that no longer have a row
        // are released.
        updateSelectedValue();
        Set<String> planEntryIds = getPlanEntryIds(e.getRowIndexs());
        MutexUtil.batchRelease(planEntryIds, MAL_PURCHASE, MAL_PURCHASE);
    }

    /**
     * 获取需要释放锁的商城计划分录
     * @param rowIndexs
     * @return 计划分录集合
     */
    private Set<String> getPlanEntryIds(int[] rowIndexs) {
        // The rows are already deleted, so their plan entries are the locked ones no remaining row holds.
        Set<String> res = new HashSet<>(rowIndexs.length);
        // Starts from every plan entry id locked when the form loaded.
        String successMutexsStr = getPageCache().get(SUCCESS_MUTEX);
        if (StringUtils.isNotEmpty(successMutexsStr)) {
            JSONArray ja = JSONArray.fromObject(successMutexsStr);
            for (int i = 0; i < ja.size(); i++) {
                res.add(ja.getString(i));
            }
        }
        // Removes the ids still held by remaining rows. An id locked earlier that has no row, such
        // as an entry skipped for zero quantity, is released too.
        for (int rowIndex = 0; rowIndex < getModel().getEntryRowCount(ENTRYENTITY); rowIndex++) {
            res.remove((String) getModel().getValue(PLANENTRYID, rowIndex));
        }
        return res;
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        // Totals are recomputed only for clicks on the cart entry, since row clicks change the
        // selection.
        EntryGrid grid = (EntryGrid) evt.getSource();
        if (ENTRYENTITY.equals(grid.getKey())) {
            updateSelectedValue();
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs beforeDoOperationEventArgs) {
        super.beforeDoOperation(beforeDoOperationEventArgs);
        String operateKey = ((AbstractOperate) beforeDoOperationEventArgs.getSource()).getOperateKey();
        // Only the settle operation is checked here; cancelling the event stops afterDoOperation
        // from opening any order page.
        if (ACOUNT.equals(operateKey)) {
            // Set by confirmCallBack after the user chose to continue past a monitor warning. It
            // is removed at once, so it skips the checks a single time.
            if (null != getPageCache().get("continue")) {
                getPageCache().remove("continue");
                return;
            }
            // The parameters carry the selected quantity for the stock query, so the loaded goods
            // reflect stock for the amount being bought.
            Map<Long, MalMatGoodsInitParam> goodsInitParamMap = getGoodsInitParam(getSelectIndexs(), true);
            Map<Long, MalGoods> malGoodsMap = MalGoods.batchInstanceOfInitParamMap(goodsInitParamMap);
            // Empty when no selected row has goods or no selection exists.
            if (malGoodsMap.isEmpty()) {
                getView().showMessage(
                        ResManager.loadKDString("请至少选择一行有商品的行进行结算。", "MalPurchasePlugin_1", "scm-mal-formplugin"));
                beforeDoOperationEventArgs.setCancel(true);
                return;
            }
            // 供应商IdSet
            Set<String> supplierIdSet = new HashSet<>(malGoodsMap.size());
            Map<String, List<String>> ecSkuMap = new HashMap<>(16);
            List<String> abnormalStatusSkuList = new ArrayList<>(malGoodsMap.size());
            List<String> abnormalPriceSkuList = new ArrayList<>(malGoodsMap.size());
            List<String> abnormalStockSkuList = new ArrayList<>(malGoodsMap.size());
            List<String> abnormalMinOrderQtySkuList = new ArrayList<>(malGoodsMap.size());
            List<String> abnormalOrgSkuList = new ArrayList<>(malGoodsMap.size());
            List<String> abnormalRegionSkuList = new ArrayList<>(malGoodsMap.size());
            List<String> abnormalDimisionSkuList = new ArrayList<>(malGoodsMap.size());//组织公司下收货地址不可售
            boolean existSameGoods = false;
            Set<String> skuSet = new HashSet<>(malGoodsMap.size());
            List<Long> prodIds = new ArrayList<>(1024);
            // Product ids feed the display check below; goods without a product id are left out.
            for (Map.Entry<Long, MalGoods> entry : malGoodsMap.entrySet()) {
                MalGoods malGoods = entry.getValue();
                if (malGoods == null || malGoods.getProductId().isEmpty()) {
                    continue;
                } else {
                    prodIds.add(Long.parseLong(malGoods.getProductId()));
                }
            }
            DynamicObjectCollection planDynCol = queryMalPlan();
            if (planDynCol.size() > 0) {
                // When the display check for the settle action returns true, settlement is
                // cancelled. It only runs when plan rows exist.
                Boolean isView = MalProductUtil.setMsgView(getView(), prodIds, "settle",
                        planDynCol.get(0).getLong("entryentity.entryreqorg.id"));
                if (isView) {
                    beforeDoOperationEventArgs.setCancel(true);
                    return;
                }
            }
            MalAdminDivisionInfo malAdminDivisionInfo = getAdminDivisionInfoFromAddressCache();
            for (Map.Entry<Long, MalGoods> entry : malGoodsMap.entrySet()) {
                MalGoods malGoods = entry.getValue();
                if (malGoods == null) {
                    continue;
                }
                supplierIdSet.add(malGoods.getSupplierId());
                // SKUs are grouped by platform so validateSkuLimit can count them against each
                // platform's limit.
                List<String> ecSkuList = ecSkuMap.computeIfAbsent(malGoods.getPlatform(), s -> new ArrayList<>());
                ecSkuList.add(malGoods.getNumber());
                if (!malGoods.validateMallStatus()) {
                    abnormalStatusSkuList.add(malGoods.getNumber());
                }
                if (malGoods.getTaxPrice().compareTo(BigDecimal.ZERO) <= 0) {
                    abnormalPriceSkuList.add(malGoods.getNumber());
                }
                // Stock is checked against the quantity the user entered for that row.
                if (!malGoods.validateStock(goodsInitParamMap.get(entry.getKey()).getQty())) {
                    abnormalStockSkuList.add(malGoods.getNumber());
                }
                // A minimum order of 5 with a quantity of 3 flags the SKU; a null minimum never
                // flags.
                if (malGoods.getMinOrderQty() != null && malGoods.getMinOrderQty().compareTo(
                        goodsInitParamMap.get(entry.getKey()).getQty()) > 0) {
                    abnormalMinOrderQtySkuList.add(malGoods.getNumber());
                }
                // Flips to true at the first SKU seen twice and then stays true; blank SKUs are
                // not counted.
                if (StringUtils.isNotEmpty(malGoods.getNumber()) && !existSameGoods) {
                    existSameGoods = !skuSet.add(malGoods.getNumber());
                }
                // The organization, region and dimension checks run in that order, and continue
                // stops after the first failure, so each SKU lands in at most one of these three
                // lists.
                if (!malGoods.validateOrgSaleable((Long) this.getModel().getValue("org_id"))) {
                    abnormalOrgSkuList.add(malGoods.getNumber());
                    continue;
                }
                if (!malGoods.validateAllRegionSaleable(malAdminDivisionInfo)) {
                    abnormalRegionSkuList.add(malGoods.getNumber());
                    continue;
                }
                if (!malGoods.validateDimensionsSaleable(new MalGoodsSaleDimension(
                        (Long) this.getModel().getValue("org_id"), malAdminDivisionInfo))) {
                    abnormalDimisionSkuList.add(malGoods.getNumber());
                    continue;
                }
            }
            // The checks below run in a fixed order, and most stop at the first failure with one
            // message. The last three lists only cancel and do not return, so more than one of
            // their messages can be shown.
            if (validateSkuLimit(ecSkuMap)) {
                beforeDoOperationEventArgs.setCancel(true);
                return;
            }
            // 自营物料校验库存
            if (!validSelfStock(malGoodsMap, goodsInitParamMap)) {
                beforeDoOperationEventArgs.setCancel(true);
                return;
            }
            if (!abnormalStatusSkuList.isEmpty()) {
                getView().showMessage(
                        ResManager.loadKDString("您所选择的商品部分已下架或供应商已被冻结，请联系商家或管理员。（商品编码：{0}）",
                                "MalPurchasePlugin_2", "scm-mal-formplugin", String.join(",", abnormalStatusSkuList)));
                beforeDoOperationEventArgs.setCancel(true);
                return;
            }
            if (!abnormalPriceSkuList.isEmpty()) {
                getView().showMessage(
                        ResManager.loadKDString("选择的商品部分价格异常，请联系商家或管理员。",
                                "MalPurchasePlugin_4", "scm-mal-formplugin"),
                        ResManager.loadKDString("商品编码：{0}。", "MalPurchasePlugin_3", "scm-mal-formplugin",
                                String.join(",", abnormalPriceSkuList)), MessageTypes.Default);
                beforeDoOperationEventArgs.setCancel(true);
                return;
            }
            if (!abnormalStockSkuList.isEmpty()) {
                getView().showMessage(
                        ResManager.loadKDString("您所选择的商品部分缺货，请联系商家或管理员。", "MalPurchasePlugin_5", "scm-mal-formplugin"),
                        ResManager.loadKDString("商品编码：{0}。", "MalPurchasePlugin_3", "scm-mal-formplugin",
                                String.join(",", abnormalStockSkuList)), MessageTypes.Default);
                beforeDoOperationEventArgs.setCancel(true);
                return;
            }
            if (!abnormalMinOrderQtySkuList.isEmpty()) {
                getView().showMessage(
                        ResManager.loadKDString("您所选择的商品的采购数量未达到起订量。", "MalPurchasePlugin_15", "scm-mal-formplugin"),
                        ResManager.loadKDString("商品编码：{0}。", "MalPurchasePlugin_3", "scm-mal-formplugin",
                                String.join(",", abnormalMinOrderQtySkuList)), MessageTypes.Default);
                beforeDoOperationEventArgs.setCancel(true);
                return;
            }
            // Counts distinct suppliers among the selected goods: 11 suppliers cancels, 10 is
            // allowed.
            if (supplierIdSet.size() > MAX_COUNT_SUPPLIER) {
                getView().showMessage(
                        ResManager.loadKDString("系统最大支持10个商家同时下单，请修改下单商品。",
                                "MalPurchasePlugin_6", "scm-mal-formplugin"));
                beforeDoOperationEventArgs.setCancel(true);
                return;
            }
            if (existSameGoods) {
                getView().showMessage(
                        ResManager.loadKDString("结算所选商品行不能存在相同的商品。",
                                "MalPurchasePlugin_7", "scm-mal-formplugin"));
                beforeDoOperationEventArgs.setCancel(true);
                return;
            }
            if (existDifferentOrg()) {
                getView().showMessage(
                        ResManager.loadKDString("请选择申请组织和收货组织均相同的商品行进行结算。",
                                "MalPurchasePlugin_8", "scm-mal-formplugin"));
                beforeDoOperationEventArgs.setCancel(true);
                return;
            }
            // Returns false both for a blocking monitor rule and for a warning that awaits
            // confirmation, and settlement is cancelled in both cases.
            if (!validateMalGoodsMonitorRule(malGoodsMap)) {
                beforeDoOperationEventArgs.setCancel(true);
                return;
            }
            if (!abnormalOrgSkuList.isEmpty()) {
                getView().showMessage(
                        ResManager.loadKDString("您所选择的商品在该申请组织下不可售。",
                                "MalPurchasePlugin_25", "scm-mal-formplugin"),
                        ResManager.loadKDString("商品编码：{0}。", "MalPurchasePlugin_3", "scm-mal-formplugin",
                                String.join(",", abnormalOrgSkuList)), MessageTypes.Default);
                beforeDoOperationEventArgs.setCancel(true);
            }
            if (!abnormalRegionSkuList.isEmpty()) {
                getView().showMessage(
                        ResManager.loadKDString("您所选择的商品在选择的收货地址下不可售。",
                                "MalPurchasePlugin_26", "scm-mal-formplugin"),
                        ResManager.loadKDString("商品编码：{0}。", "MalPurchasePlugin_3", "scm-mal-formplugin",
                                String.join(",", abnormalRegionSkuList)), MessageTypes.Default);
                beforeDoOperationEventArgs.setCancel(true);
            }
            if (!abnormalDimisionSkuList.isEmpty()) {
                getView().showMessage(
                        ResManager.loadKDString("您所选择的商品在该申请组织的收货地址下不可售。",
                                "MalPurchasePlugin_27", "scm-mal-formplugin"),
                        ResManager.loadKDString("商品编码：{0}。", "MalPurchasePlugin_3", "scm-mal-formplugin",
                                String.join(",", abnormalDimisionSkuList)), MessageTypes.Default);
                beforeDoOperationEventArgs.setCancel(true);
            }
        }

    }

    /**
     * 商品监控校验
     * @param malGoodsMap
     * @return
     */
    private boolean validateMalGoodsMonitorRule(Map<Long, MalGoods> malGoodsMap) {
        // Collects product ids of all loaded goods, and the product pool ids of self-sourced
        // products only, for the monitor log lookup.
        List<String> goodIds = new ArrayList<>(16);
        List<Long> goodsPoolIds = new ArrayList<>(16);
        for (Map.Entry<Long, MalGoods> entry : malGoodsMap.entrySet()) {
            MalGoods malGoods = entry.getValue();
            if (null != malGoods) {
                goodIds.add(malGoods.getProductId());
                if (EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(malGoods.getProductSource())) {
                    goodsPoolIds.add(malGoods.getGoodsInfo().getProdPoolId());
                }
            }
        }
        if (goodIds.size() > 0) {
            MalGoodsMonitorLogService malGoodsMonitorLogService = new MalGoodsMonitorLogService();
            Collection<GoodsMonitorLog> goodsMonitorLogs = malGoodsMonitorLogService.getGoodsMonitorLogs(goodIds,
                    goodsPoolIds);
            // Blocking messages are checked before warnings, so one blocked product prevents the
            // continue prompt from appearing.
            if (goodsMonitorLogs != null && goodsMonitorLogs.size() > 0) {
                String disableDeatialMsg = malGoodsMonitorLogService.getDisableDetailMsg(goodsMonitorLogs);
                if (!StringUtils.isEmpty(disableDeatialMsg)) {
                    String msg = ResManager.loadKDString(
                            "部分商品超出了企业规定的监控阈值，禁止下单，请重新选择。 详情可联系企业商城运营人员或查询商品监控日志。", "MalPurchasePlugin_19",
                            "scm-mal-formplugin");
                    this.getView().showMessage(msg, disableDeatialMsg, MessageTypes.Default);
                    return false;
                }

                String notifyDeatialMsg = malGoodsMonitorLogService.getNotifyDetailMsg(goodsMonitorLogs);
                if (!StringUtils.isEmpty(notifyDeatialMsg)) {
                    String msg = ResManager.loadKDString(
                            "部分商品超出了企业规定的监控阈值，请谨慎操作。可联系您所在企业的商城运营人员确认。",
                            "MalPurchasePlugin_20", "scm-mal-formplugin");
                    // Relabels the Yes button; a Yes answer reaches confirmCallBack under the
                    // "notifymsg" id and retries settlement with the checks skipped.
                    Map<Integer, String> btnNameMaps = new HashMap<>(16);
                    btnNameMaps.put(MessageBoxResult.Yes.getValue(),
                            ResManager.loadKDString("继续下单", "MalPurchasePlugin_21", "scm-mal-formplugin"));
                    this.getView().showConfirm(msg, notifyDeatialMsg, MessageBoxOptions.OKCancel, ConfirmTypes.Default,
                            new ConfirmCallBackListener("notifymsg", this), btnNameMaps);
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * 校验是否有不同组织的商品
     * @return 校验结果
     */
    private boolean existDifferentOrg() {
        // Only selected rows with a SKU take part, so rows without goods never cause a mismatch.
        int[] selectIndexs = getSelectIndexs();
        Set<Object> entryReqOrgSet = new HashSet<>(selectIndexs.length * 2);
        Set<Object> entryRcvOrgSet = new HashSet<>(selectIndexs.length * 2);
        for (int selectIndex : selectIndexs) {
            DynamicObject entryReqOrg = (DynamicObject) this.getModel().getValue("entryreqorg", selectIndex);
            DynamicObject entryRcvOrg = (DynamicObject) this.getModel().getValue("entryrcvorg", selectIndex);
            if (entryReqOrg != null && !ObjectUtils.isEmpty(this.getModel().getValue(CART_NUMBER, selectIndex))) {
                entryReqOrgSet.add(entryReqOrg.getPkValue());
            }
            if (entryRcvOrg != null && !ObjectUtils.isEmpty(this.getModel().getValue(CART_NUMBER, selectIndex))) {
                entryRcvOrgSet.add(entryRcvOrg.getPkValue());
            }
        }
        // Two selected rows with request organizations 100 and 200 give a set size of 2 and return
        // true; rows with null organizations are ignored.
        return entryReqOrgSet.size() > 1 || entryRcvOrgSet.size() > 1;
    }

    /**
     * 验证结算单品是否存在超过限制单品数的电商
     * @return 超过限制数返回true
     */
    private boolean validateSkuLimit(Map<String, List<String>> ecSkuMap) {
        // 限制配置的电商对应的限制数量
        Map<String, Integer> ecSkuNumLimitMap = MalEcAdmit.getEcSkuLimitNum();
        // With no configured limits nothing is checked. Platforms missing from the limit map are
        // unlimited.
        if (!ecSkuNumLimitMap.isEmpty()) {
            StringBuilder tipMsg = new StringBuilder();
            for (Map.Entry<String, List<String>> entry : ecSkuMap.entrySet()) {
                // A limit of 3 with 4 SKUs for that platform adds a message. Repeated SKUs count
                // each time, since the list is not deduplicated.
                if ((ecSkuNumLimitMap.containsKey(entry.getKey())) && ecSkuNumLimitMap.get(
                        entry.getKey()) < entry.getValue().size()) {
                    // 电商限制单品数<已选择电商单品数, 显示提示信息
                    String msg = ResManager.loadKDString("{0}结算商品个数超过电商限制数{1}。", "MalPurchasePlugin_9",
                            "scm-mal-formplugin", EcPlatformEnum.fromVal(entry.getKey()).getName(),
                            ecSkuNumLimitMap.get(entry.getKey()));
                    tipMsg.append(msg);
                    tipMsg.append(',');
                }
            }
            // All exceeded platforms are reported together, each message followed by a comma, and
            // then the closing advice.
            if (tipMsg.length() > 0) {
                tipMsg.append(
                        ResManager.loadKDString("请重新选择结算商品或联系管理员处理。", "MalPurchasePlugin_10", "scm-mal-formplugin"));
                this.getView().showMessage(tipMsg.toString());
                return true;
            }
        }
        return false;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // Runs only after the operation was not cancelled, so for settle every check in
        // beforeDoOperation has passed or was skipped on purpose.
        switch (afterDoOperationEventArgs.getOperateKey()) {
        //刷新按钮
            case "refreshcart":
                refresh();
                break;
            case ACOUNT:
                //判断是否可下订单请求
                if(MalSysParamUtil.enableOrderRequest()){
                    openOrderRequest();
                }else {
                    openMakeOrderPage();
                }
                break;
        //清空缺货商品
            case "clear_nostock_goods":
                clearNoStockGoods();
                break;
            case "checkall":
            //点击全选
                checkAll();
                break;
            case "staddress":
                modifyReceipt();
                break;
            default:
                break;
        }
    }

    /**
     * The row index is cached before anything else because the pick form's close callback reads it
     * to know which row to update.
     */
    private void pickGoods(int rowIndex) {
        // 缓存选物料的行号
        getPageCache().put(PICK_ROW_INDEX, String.valueOf(rowIndex));
        List<String> list = new ArrayList<>(1);
        list.add("goods");
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(DomainServiceFactory.serviceOf(MalVersionSwitchService.class).getMalPickGoodsKey());
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        DynamicObject materialDyn = (DynamicObject) this.getModel().getValue("cart_erpmat", rowIndex);
        String materialName = (String) this.getModel().getValue("cart_erpmatname", rowIndex);
        // A row without a material opens nothing, since the search depends on the material id.
        if (materialDyn == null) {
            return;
        }
        Map<String, Object> searchParamMap = new HashMap<>();
        searchParamMap.put("searchText", materialName);
        searchParamMap.put(MATERIAL, materialDyn.getLong("id"));
        searchParamMap.put("searchFields", list);
        DynamicObject orgDyn = (DynamicObject) this.getModel().getValue("org");
        // Organization and division filters are passed only when a header organization is set.
        if (orgDyn != null) {
            searchParamMap.put("purchase_org", orgDyn.getString("id"));
            searchParamMap.put("header_admindivision",
                    SerializationUtils.toJsonString(getAdminDivisionInfoFromAddressCache()));
        }
        showParameter.setCustomParams(searchParamMap);
        showParameter.setCloseCallBack(new CloseCallBack(this, PICK_GOODS));
        showParameter.setShowTitle(false);
        getView().showForm(showParameter);
    }

    /**
     * 打开修改收货信息的页面
     */
    private void modifyReceipt() {
        // 申请组织
        Long org = (Long) this.getModel().getValue("org_id");
        FormShowParameter param = new FormShowParameter();
        param.setFormId("mal_receiptlist");
        param.setCaption(
                ResManager.loadKDString("收货人信息列表", "MalPurchasePlugin_11", "scm-mal-formplugin"));
        param.getOpenStyle().setShowType(ShowType.Modal);
        // The organization filter is passed only for a non-null, non-zero id; otherwise the
        // receipt list opens without it.
        if (org != null && org != 0) {
            param.setCustomParam("query_org", String.valueOf(org));
        }
        param.setCloseCallBack(new CloseCallBack(this, "mal_receiptlist"));
        this.getView().showForm(param);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only the first entry of the change set is used. A mapping change reloads goods for that
        // row alone, fills it, selects it, then refreshes ladder links and raises the price
        // monitor event.
        if (GOODSMAPPING.equals(e.getProperty().getName())) {
            Map<Long, MalGoods> malGoodsMap = MalGoods.batchInstanceOfInitParamMap(
                    getGoodsInitParamFromGoodsMapping(new int[]{e.getChangeSet()[0].getRowIndex()}, false));
            fillGoods(malGoodsMap);
            selectRow(e.getChangeSet()[0].getRowIndex());
            setEnableLadprice();
            setClickPriceMonitor(e.getChangeSet()[0].getRowIndex());
        }
        // A valid quantity reprices the row, while an invalid one is reverted to the old value
        // from the change set.
        if (CART_QTY.equals(e.getProperty().getName())) {
            BigDecimal newQty = (BigDecimal) e.getChangeSet()[0].getNewValue();
            int rowIndex = e.getChangeSet()[0].getRowIndex();
            if (validateQty(newQty, rowIndex)) {
                updateCartAmount(newQty, rowIndex);
            } else {
                getModel().setValue(CART_QTY, e.getChangeSet()[0].getOldValue(), rowIndex);
            }
        }
        // 选中后改变数量需要改变底部总数量
        updateSelectedValue();
    }

    /**
     * 验证修改的数量是否合法
     * @param newQty
     * @param rowIndex
     * @return
     */
    private boolean validateQty(BigDecimal newQty, int rowIndex) {
        // Valid range is above 0 and at most the maximum purchase quantity: with a maximum of 2.7,
        // 2.5 is accepted and 3 is rejected.
        BigDecimal maxPurchaseQty = (BigDecimal) this.getModel().getValue(MAX_PURCHASEQTY, rowIndex);
        if (maxPurchaseQty.compareTo(newQty) >= 0 && newQty.compareTo(BigDecimal.ZERO) > 0) {
            return true;
        }
        getView().showMessage(
                ResManager.loadKDString("数量请填写大于0且小于最大采购量{0}的值。", "MalPurchasePlugin_12", "scm-mal-formplugin",
                        maxPurchaseQty));
        return false;
    }

    private void updateCartAmount(BigDecimal newQty, int index) {
        // The ladder lookup writes a quantity-dependent price first, so the amount below uses the
        // new price.
        setLadderPrice(index);
        // 重新计算金额
        BigDecimal cartPrice = (BigDecimal) this.getModel().getValue(CART_PRICE, index);
        // Amount is price times the new quantity: 9.00 times 4 gives 36.00.
        getModel().setValue(CART_AMOUNT, cartPrice.multiply(newQty), index);
    }

    private void setLadderPrice(int index) {
        if (null != getModel().getValue(CART_GOODS, index)) {
            // Goods are loaded with the row's current quantity and no address, so the tax price
            // returned fits that quantity's ladder tier.
            long goodsId = Long.parseLong(String.valueOf(getModel().getValue(CART_GOODS, index)));
            BigDecimal qty = CommonUtil.getBigDecimalPro(getModel().getValue(CART_QTY, index));
            String source = (String) this.getModel().getValue(CART_GOODSOURCE, index);
            MalGoods malGoods = MalGoods.of(MalMatGoodsInitParam.buildGeneralParam(goodsId, source, qty, null,
                    getOrgId()), false, false);
            // When the goods cannot be loaded, the row keeps its previous price and amount.
            if (null != malGoods) {
                // 商品单价
                getModel().setValue(CART_PRICE, malGoods.getTaxPrice(), index);
                // 商品金额
                BigDecimal cartPrice = (BigDecimal) this.getModel().getValue(CART_PRICE, index);
                getModel().setValue(CART_AMOUNT, cartPrice.multiply(qty), index);
            }
        }
    }

    /**
     * 填充物料报价所关联的商品信息
     * @param malGoodsMap
     */
    private void fillGoods(Map<Long, MalGoods> malGoodsMap) {
        // Goods are looked up by plan entry id, matching the keys built by getGoodsInitParam and
        // getGoodsInitParamFromGoodsMapping. Rows without a plan entry or without loaded goods
        // keep their current values.
        boolean selfInventoryUnlimited = MalOrderParamUtil.isSelfInventoryUnlimited();
        int count = getModel().getEntryRowCount("entryentity");
        for (int i = 0; i < count; i++) {
            Object planEntryId = getModel().getValue(PLANENTRYID, i);
            if (ObjectUtils.isEmpty(planEntryId)) {
                continue;
            }
            MalGoods malGoods = malGoodsMap.get(Long.valueOf(String.valueOf(planEntryId)));
            if (malGoods == null) {
                continue;
            }
            fillRowGoods(malGoods, i, selfInventoryUnlimited);
        }
        this.getView().updateView(ENTRYENTITY);
    }

    private void fillRowGoods(MalGoods malGoods, int index, boolean selfInventoryUnlimited) {
        // All fields are written in init mode, and the amount uses the row's current quantity, not
        // the plan quantity.
        getModel().beginInit();
        // 填充商品信息
        getModel().setValue("cart_stock_qty",
                fillGoodsStock(malGoods, selfInventoryUnlimited), index);
        // 供应商
        getModel().setValue("cart_supplier", malGoods.getSupplierId(), index);
        // SKU
        getModel().setValue(CART_NUMBER, malGoods.getNumber(), index);
        // 商品
        getModel().setValue(CART_GOODS, malGoods.getId(), index);
        getModel().setValue("goods", malGoods.getId(), index);
        // 商品来源
        getModel().setValue(CART_GOODSOURCE, malGoods.getPlatform(), index);
        // 商品描述
        getModel().setValue(CART_DESC, malGoods.getModel(), index);
        // 商品照片
        getModel().setValue("cart_pic", malGoods.getThumbnail(), index);
        // 商品名称
        getModel().setValue(CART_NAME, malGoods.getName(), index);
        // 商品单位
        getModel().setValue("cart_unit", malGoods.getUnitId(), index);
        // 商品单价
        getModel().setValue(CART_PRICE, malGoods.getTaxPrice(), index);
        // 计算当前总价
        getModel().setValue(CART_AMOUNT,
                malGoods.getTaxPrice().multiply((BigDecimal) getModel().getValue(CART_QTY, index)), index);
        // 起订量
        getModel().setValue("minorderqty_unit", malGoods.getUnitId(), index);
        getModel().setValue("cart_minorderqty", malGoods.getMinOrderQty(), index);
        // 当前到货天数
        getModel().setValue("cart_leadtime", malGoods.getLeadtime(), index);
        // Status is set before endInit, so it is written together with the goods fields.
        setGoodsStatus(malGoods, index);
        getModel().endInit();
    }

    /**
     * Unlike initEntry, the first failing check wins and returns. When every check passes, the
     * status is reset to 0 and the message cleared, so a row that became available again loses its
     * old marker.
     */
    private void setGoodsStatus(MalGoods malGoods, int index) {
        String desc = ResManager.loadKDString("库存不足", "MalPurchasePlugin_17", "scm-mal-formplugin");
        String stockDesc = String.valueOf(getModel().getValue("cart_stock_qty", index));
        String goodsource = malGoods.getPlatform();
        if (!malGoods.validateDimensionsSaleable(
                new MalGoodsSaleDimension(this.getOrgId(), this.getAdminDivisionInfoFromAddressCache()))) {
            getModel().setValue("cart_goodsstatus", Integer.valueOf(1), index);
            getModel().setValue("noinventorytext",
                    ResManager.loadKDString("不可售", "MalPurchasePlugin_24", "scm-mal-formplugin"), index);
            return;
        }
        if (!malGoods.validateMallStatus()) {
            getModel().setValue("cart_goodsstatus", Integer.valueOf(1), index);
            getModel().setValue("noinventorytext",
                    ResManager.loadKDString("已下架", "MalPurchasePlugin_23", "scm-mal-formplugin"), index);
            return;
        }
        // Self goods must have mall status SOLD and supplier mall status "B". Other platforms need
        // mall status "1" and supplier mall status "B".
        if (EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(goodsource)) {
            if (!MallStatusEnum.SOLD.getVal().equals(
                    malGoods.getGoodsInfo().getMallStatus()) || !"B".equals(
                    malGoods.getGoodsInfo().getSupplierMallStatus())) {
                getModel().setValue("cart_goodsstatus", Integer.valueOf(1), index);
                getModel().setValue("noinventorytext",
                        ResManager.loadKDString("已下架", "MalPurchasePlugin_23", "scm-mal-formplugin"), index);
                return;
            }
        } else {
            if (!"1".equals(malGoods.getGoodsInfo().getMallStatus()) || !"B".equals(
                    malGoods.getGoodsInfo().getSupplierMallStatus())) {
                getModel().setValue("cart_goodsstatus", Integer.valueOf(1), index);
                getModel().setValue("noinventorytext",
                        ResManager.loadKDString("已下架", "MalPurchasePlugin_23", "scm-mal-formplugin"), index);
                return;
            }
        }
        // Same stock rule as in initEntry: self goods use the stock text, other platforms are
        // asked for one unit.
        if ((desc.equals(stockDesc) && EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(goodsource))
                || ((!EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(goodsource)) && !malGoods.validateStock(
                BigDecimal.ONE))) {
            getModel().setValue("cart_goodsstatus", Integer.valueOf(1), index);
            getModel().setValue("noinventorytext",
                    ResManager.loadKDString("无货", "MalPurchasePlugin_14", "scm-mal-formplugin"), index);
        } else {
            getModel().setValue("cart_goodsstatus", Integer.valueOf(0), index);
            getModel().setValue("noinventorytext", "", index);
        }
    }

    /**
     * Converts the goods stock description into display text. Null becomes no stock. For self
     * goods, an empty string becomes sufficient, and a number of zero or less becomes sufficient
     * or insufficient depending on the unlimited inventory parameter. A positive number such as
     * "15" and any description from other platforms are returned as they are.
     */
    private String fillGoodsStock(MalGoods malGoods, boolean selfInventoryUnlimited) {
        String stockDesc = malGoods.getStockDesc();
        if (stockDesc == null) {
            stockDesc = ResManager.loadKDString("无货", "MalPurchasePlugin_14", "scm-mal-formplugin");
        } else if (EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(malGoods.getPlatform())) {
            if ("".equals(stockDesc)) {
                stockDesc = ResManager.loadKDString("库存充足", "MalPurchasePlugin_16", "scm-mal-formplugin");
            } else {
                BigDecimal stockQty = new BigDecimal(stockDesc);
                if (stockQty.compareTo(BigDecimal.ZERO) <= 0) {
                    if (selfInventoryUnlimited) {
                        stockDesc = ResManager.loadKDString("库存充足", "MalPurchasePlugin_16",
                                "scm-mal-formplugin");
                    } else {
                        stockDesc = ResManager.loadKDString("库存不足", "MalPurchasePlugin_17",
                                "scm-mal-formplugin");
                    }
                }
            }
        }
        return stockDesc;
    }

    /**
     * 取商品映射返回初始商城商品参数
     * @param rowIndexs
     * @return
     */
    private Map<Long, MalMatGoodsInitParam> getGoodsInitParam(int[] rowIndexs, boolean isValidateStock) {
        // retrun
        Map<Long, MalMatGoodsInitParam> res = new HashMap<>();
        // Null or empty row lists give an empty map, so callers get no goods.
        if (rowIndexs == null || rowIndexs.length == 0) {
            return res;
        }
        // 收货地址区域
        String addressId = this.getPageCache().get(ADDRESS);
        for (int rowIndex : rowIndexs) {
            DynamicObject materialDyn = (DynamicObject) this.getModel().getValue("cart_erpmat", rowIndex);
            if (materialDyn == null) {
                continue;
            }
            // The plan entry id is stored as a string on the row and parsed here; it becomes the
            // result key.
            MalMatGoodsInitParam malMatGoodsInitParam = new MalMatGoodsInitParam(materialDyn.getLong("id"),
                    (BigDecimal) this.getModel().getValue(CART_QTY, rowIndex), addressId,
                    Long.valueOf((String) this.getModel().getValue(PLANENTRYID, rowIndex)));
            // 获取组织
            DynamicObject headerOrg = (DynamicObject) this.getModel().getValue("header_org");
            if (headerOrg != null) {
                malMatGoodsInitParam.setEntryReqOrgId(headerOrg.getLong("id"));
            }
            // goodsId为空不计算
            if (!isGoodsNotEmpty(rowIndex)) {
                continue;
            }
            malMatGoodsInitParam.setGoodsId(
                    Long.valueOf(String.valueOf(this.getModel().getValue(CART_GOODS, rowIndex))));
            malMatGoodsInitParam.setGoodsUnitId(Long.valueOf((String) this.getModel().getValue("cart_unit", rowIndex)));
            // The stock query quantity is set only for settlement, so refreshes do not ask for
            // stock at the entered quantity.
            if (isValidateStock) {
                malMatGoodsInitParam.setQtyForQueryStock((BigDecimal) this.getModel().getValue(CART_QTY, rowIndex));
            }
            malMatGoodsInitParam.setSku(String.valueOf(this.getModel().getValue(CART_NUMBER, rowIndex)));
            malMatGoodsInitParam.setPlatform(String.valueOf(this.getModel().getValue(CART_GOODSOURCE, rowIndex)));
            res.put(malMatGoodsInitParam.getPlanEntryId(), malMatGoodsInitParam);
        }
        return res;
    }

    /**
     * 判断商品是否存在
     * @param rowIndex
     * @return
     */
    private boolean isGoodsNotEmpty(int rowIndex) {
        // Both an empty value and the string "0" count as no goods.
        return !ObjectUtils.isEmpty(this.getModel().getValue(CART_GOODS, rowIndex))
                && !"0".equals(this.getModel().getValue(CART_GOODS, rowIndex));
    }

    /**
     * 取商品映射返回初始商城商品参数
     * @param rowIndexs
     * @return
     */
    private Map<Long, MalMatGoodsInitParam> getGoodsInitParamFromGoodsMapping(int[] rowIndexs,
            boolean isValidateStock) {
        // retrun
        Map<Long, MalMatGoodsInitParam> res = new HashMap<>();
        if (rowIndexs == null || rowIndexs.length == 0) {
            return res;
        }
        // Mapping ids are gathered first so they can be loaded in one query; rows without a
        // mapping are skipped in both passes.
        Set<Long> goodsMappingIds = new HashSet<>(rowIndexs.length);
        for (int rowIndex : rowIndexs) {
            DynamicObject goodsMappingDyn = (DynamicObject) this.getModel().getValue("goodsmapping", rowIndex);
            if (goodsMappingDyn == null) {
                continue;
            }
            goodsMappingIds.add(goodsMappingDyn.getLong("id"));
        }
        Map<Long, DynamicObject> goodsMappingMap = queryGoodsMappingByIds(goodsMappingIds);
        // 收货地址区域
        String addressId = this.getPageCache().get(ADDRESS);
        for (int rowIndex : rowIndexs) {
            DynamicObject materialDyn = (DynamicObject) this.getModel().getValue("cart_erpmat", rowIndex);
            if (materialDyn == null) {
                continue;
            }
            DynamicObject goodsMappingDyn = (DynamicObject) this.getModel().getValue("goodsmapping", rowIndex);
            if (goodsMappingDyn == null) {
                continue;
            }
            // Replaces the row's mapping value with the queried record, which carries the goods
            // unit, number and source.
            goodsMappingDyn = goodsMappingMap.get(goodsMappingDyn.getLong("id"));
            MalMatGoodsInitParam malMatGoodsInitParam = new MalMatGoodsInitParam(materialDyn.getLong("id"),
                    (BigDecimal) this.getModel().getValue(CART_QTY, rowIndex), addressId,
                    Long.valueOf((String) this.getModel().getValue(PLANENTRYID, rowIndex)));
            // 获取组织
            DynamicObject headerOrg = (DynamicObject) this.getModel().getValue("header_org");
            if (headerOrg != null) {
                malMatGoodsInitParam.setEntryReqOrgId(headerOrg.getLong("id"));
            }
            malMatGoodsInitParam.setGoodsUnitId(goodsMappingDyn.getLong("goods.unit.id"));
            if (isValidateStock) {
                malMatGoodsInitParam.setQtyForQueryStock((BigDecimal) this.getModel().getValue(CART_QTY, rowIndex));
            }
            malMatGoodsInitParam.setGoodsId(goodsMappingDyn.getLong("goods.id"));
            malMatGoodsInitParam.setSku(goodsMappingDyn.getString("goods.number"));
            malMatGoodsInitParam.setPlatform(goodsMappingDyn.getString("goods.source"));

            res.put(malMatGoodsInitParam.getPlanEntryId(), malMatGoodsInitParam);
        }
        return res;
    }

    /**
     * 点全选
     */
    private void checkAll() {
        CardEntry cardEntry = this.getView().getControl(ENTRYENTITY);
        // The cached flag toggles select-all: present means everything is selected, so the
        // selection is cleared and the flag removed; absent selects every row and sets it.
        // Selection changed by clicking rows does not touch the flag.
        String selected = getPageCache().get(SELECTED);
        if (selected != null) {
            cardEntry.selectRows(new int[]{}, 0);
            getPageCache().put(SELECTED, null);
            updateSelectedValue();
            return;
        }
        // 如果没有缓存 就全选
        getPageCache().put(SELECTED, "1");
        // Selects indexes 0 to rowCount minus 1 with focus on row 0; four rows give 0, 1, 2, 3.
        cardEntry.selectRows(IntStream.range(0, this.getModel().getEntryRowCount(ENTRYENTITY)).toArray(), 0);
        updateSelectedValue();
    }

    /**
     * 清空缺货商品
     */
    private void clearNoStockGoods() {
        boolean selfInventoryUnlimited = MalOrderParamUtil.isSelfInventoryUnlimited();
        // 查询所有库存
        Map<Long, MalStock> malStockMap = MalStock.batchInstanceOfGoodsInitParam(
                getGoodsInitParam(IntStream.range(0, getModel().getEntryRowCount(ENTRYENTITY)).toArray(), false));
        int[] selectedIndexs = getSelectIndexs();
        for (int i = 0; i < this.getModel().getEntryRowCount(ENTRYENTITY); i++) {
            DynamicObject goodsDyn = (DynamicObject) this.getModel().getValue("goods", i);
            if (goodsDyn == null) {
                continue;
            }
            MalStock malStock = malStockMap.get(goodsDyn.getLong("id"));
            // 无库存
            if (!MalBusinessFactory.serviceOf(MalStockService.class).validGoodsStock(malStock, BigDecimal.ONE)) {
                // 将缺货商品清空
                fillRowGoods(MalGoods.EMPTY_GOODS, i, selfInventoryUnlimited);
                // 清空商品映射
                this.getModel().setValue(GOODSMAPPING, null, i);
                selectedIndexs = removeSelectedIndex(selectedIndexs, i);
            }
        }
        this.getView().updateView(ENTRYENTITY);
        // 刷新阶梯价显示
        setEnableLadprice();
        // The guard is needed because selectRows uses the first index as focus and would fail on
        // an empty array.
        if (selectedIndexs.length == 0) {
            return;
        }
        selectRows(selectedIndexs);
    }

    /**
     * 移除指定索引
     * @param selectedIndexs
     * @param removeIndex
     * @return
     */
    private int[] removeSelectedIndex(int[] selectedIndexs, int removeIndex) {
        // Removing 2 from [0, 2, 3] gives [0, 3].
        return Arrays.stream(selectedIndexs).filter(index -> removeIndex != index).toArray();
    }

    /**
     * 选中行
     */
    private void selectRows(int[] selectedIndexArr) {
        CardEntry entry = this.getControl(ENTRYENTITY);
        // The first selected index also becomes the focused row.
        entry.selectRows(selectedIndexArr, selectedIndexArr[0]);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // The receipt list returns the display address, the division id and the receipt id, which
        // are cached like initAddress does. The goods are then refreshed because saleability
        // depends on the division.
        if ("mal_receiptlist".equals(actionId)) {
            Map<String, Object> returnData = (Map<String, Object>) closedCallBackEvent.getReturnData();
            if (null != returnData) {
                this.getModel().setValue(ADDRESS, returnData.get("mapaddress"));
                // 存储收货信息
                this.getPageCache().put(ADDRESS, (String) returnData.get("address"));
                // 存储收货信息id
                this.getPageCache().put(CACHE_ADDRESS, (String) returnData.get("id"));
                // 刷新商品信息
                refresh();
            }
        }
        if (PICK_GOODS.equals(actionId)) {
            Map<String, Object> returnData = (Map<String, Object>) closedCallBackEvent.getReturnData();
            if (ObjectUtils.isEmpty(returnData)) {
                return;
            }
            Object goodsMapping = returnData.get(GOODSMAPPING);
            if (!ObjectUtils.isEmpty(goodsMapping)) {
                // Setting the mapping on the cached row raises propertyChanged, which loads and
                // fills that row's goods.
                int index = Integer.parseInt(this.getPageCache().get(PICK_ROW_INDEX));
                getModel().setValue(GOODSMAPPING, goodsMapping, index);
                selectRow(index);
            }
            // 刷新阶梯价显示
            setEnableLadprice();
        }
        if (ACOUNT.equals(actionId)) {
            // After a successful order the cart is rebuilt from the plan. Any other result,
            // including a null return shown as "null", only refreshes the current rows.
            if ("PLACED_ORDER".equals(String.valueOf(closedCallBackEvent.getReturnData()))) {
                // 订单提交成功，重新加载数据
                allotInitDynamicData();
            } else {
                refresh();
            }
        }
    }

    /**
     * 点击查成上报价格事件
     * @param index
     */
    private void setClickPriceMonitor(int index) {
        // Only rows with goods from a platform other than self raise the price monitor event.
        Object cart_goods = getModel().getValue(CART_GOODS, index);
        Object goodsource = getModel().getValue(CART_GOODSOURCE, index);
        if (!ObjectUtils.isEmpty(cart_goods) && !EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(goodsource)) {
            List<Long> goodsIds = new ArrayList<>(16);
            goodsIds.add(Long.parseLong(String.valueOf(cart_goods)));
            this.doClickPriceMonitorEvent(goodsIds);
        }

    }

    /**
     * 触发点击查询上报价格事件
     * @param goodsIds
     */
    private void doClickPriceMonitorEvent(List<Long> goodsIds) {
        Map<String, Object> dataMap = new HashMap<>(16);
        dataMap.put("goodsIds", goodsIds);
        // Publishes the goods ids as JSON of the form {"goodsIds":[...]} to the price monitor
        // event subscription.
        EventServiceHelper.triggerEventSubscribe("pmm_ecgoods.pricemonitor", SerializationUtils.toJsonString(dataMap));
    }

    /**
     * 选中行
     * @param index
     */
    private void selectRow(int index) {
        // Selects just this row and focuses it, replacing any earlier selection.
        CardEntry entry = this.getControl(ENTRYENTITY);
        entry.selectRows(new int[]{index}, index);
    }

    private void refresh() {
        // Rebuilds goods for every row from its current mapping and quantity without a stock
        // query, then updates the row fields, totals and ladder links.
        Map<Long, MalGoods> malGoods = MalGoods.batchInstanceOfInitParamMap(
                getGoodsInitParam(IntStream.range(0, getModel().getEntryRowCount(ENTRYENTITY)).toArray(), false));
        fillGoods(malGoods);
        updateSelectedValue();
        setEnableLadprice();
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        // 当前点击的行号
        int currentIndex = hyperLinkClickEvent.getRowIndex();
        // Clicking a goods name, number or description opens the goods detail page in a new
        // window, with the header organization passed as the purchase organization when set.
        if (CART_NAME.equals(hyperLinkClickEvent.getFieldName()) || CART_NUMBER.equals(
                hyperLinkClickEvent.getFieldName()) || CART_DESC.equals(hyperLinkClickEvent.getFieldName())) {
            DynamicObject row = this.getModel().getEntryRowEntity(ENTRYENTITY, currentIndex);
            String source = row.getString(CART_GOODSOURCE);
            // 进货组织
            DynamicObject orgDyn = (DynamicObject) this.getModel().getValue("header_org");
            Map<String, Object> customParamMap = new HashMap<>(1);
            if (orgDyn != null) {
                customParamMap.put("purchase_org", orgDyn.getString("id"));
            }
            // 跳转详情页
            getView().showForm(MalProductDetail.getDetailPageFormShowParam(row.getString(CART_GOODS),
                    row.getString(CART_NUMBER), source, row.getString(CART_NAME), MAL_PURCHASE, ShowType.NewWindow,
                    customParamMap, null));
        }
        if (GOODSMAPPING_CLICK.equals(hyperLinkClickEvent.getFieldName())) {
            BasedataEdit goodsMapping = this.getControl(GOODSMAPPING);
            // Opens the goods mapping F7, which beforeF7Select filters for the row's material.
            goodsMapping.click();
        }
        // 选物料
        if (PICK_GOODS.equals(hyperLinkClickEvent.getFieldName())) {
            pickGoods(hyperLinkClickEvent.getRowIndex());
        }
        // 更新选中合计
        Object src = hyperLinkClickEvent.getSource();
        // Totals are recomputed for any hyperlink on the cart entry, since clicking a card can
        // change the selection.
        if (src instanceof CardEntry && ENTRYENTITY.equals(((CardEntry) src).getEntryKey())) {
            updateSelectedValue();
        }
        String fieldName = hyperLinkClickEvent.getFieldName();
        DynamicObject row = this.getModel().getEntryRowEntity(ENTRYENTITY, currentIndex);
        // 查看阶梯价
        if ("viewladderprice".equals(fieldName)) {
            showLadderPrice(row);
            return;
        }
    }

    /**
     * 显示阶梯价
     * @param row 当前行
     */
    private void showLadderPrice(DynamicObject row) {

        // No row means no ladder price page.
        if (row == null) {
            return;
        }

        String source = row.getString("cart_goodsource");
        String goodsId = row.getString("cart_goods");

        // Only self goods have ladder prices; the goods are reloaded with quantity 0 and the
        // cached division id, and the page opens only when ladder prices exist.
        if (EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(source)) {
            List<MalMatGoodsInitParam> malMatGoodsInitParams = new ArrayList<>();
            String admindivisionId = this.getPageCache().get(ADDRESS);
            MalMatGoodsInitParam matGoodsInitParam = MalMatGoodsInitParam.buildGeneralParam(Long.valueOf(goodsId),
                    EcPlatformEnum.ECPLATFORM_SELF.getVal(), BigDecimal.ZERO, admindivisionId, this.getOrgId());
            matGoodsInitParam.setCompareId(0L);
            malMatGoodsInitParams.add(matGoodsInitParam);
            Map<Long, MalGoods> malGoodsMap = MalGoods.batchInstance(malMatGoodsInitParams, false, false);
            MalGoods malGoods = malGoodsMap.get(Long.parseLong(goodsId));
            if (null != malGoods && malGoods.getLadderPriceInfos() != null && !malGoods.getLadderPriceInfos().isEmpty()) {
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("pbd_ladderprice");
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                Map<String, Object> detailParamMap = new HashMap<>();
                detailParamMap.put("status", "1");
                detailParamMap.put("ladderPrices", SerializationUtils.toJsonString(malGoods.getLadderPriceInfos()));
                showParameter.setCustomParams(detailParamMap);
                this.getView().showForm(showParameter);
            }
        }
    }

    /**
     * 获取组织id
     * @return
     */
    private long getOrgId() {
        // The header organization wins; the request context organization is used only when none is
        // set.
        long orgId = RequestContext.get().getOrgId();
        if (this.getModel().getValue("header_org") != null) {
            DynamicObject purchaseOrg = (DynamicObject) this.getModel().getValue("header_org");
            orgId = purchaseOrg.getLong("id");
        }
        return orgId;
    }

    /**
     * 获取当前选中行的索引
     * @return
     */
    private int[] getSelectIndexs() {
        EntryGrid entryentity = this.getView().getControl(ENTRYENTITY);
        return entryentity.getEntryState().getSelectedRows();
    }

    /**
     * 更新选中值
     */
    private void updateSelectedValue() {
        int[] selectedIndexs = getSelectIndexs();
        BigDecimal selectedQty = BigDecimal.ZERO;
        BigDecimal selectedAmount = BigDecimal.ZERO;
        // A first index of -1 is treated as no selection.
        if (selectedIndexs.length > 0 && selectedIndexs[0] != -1) {
            // Rows without goods are skipped. Selected rows with quantities 2 and 3 and amounts 25
            // and 30 give totals of 5 and 55.
            for (int selectedIndex : selectedIndexs) {
                // goodsId不为null才能计算
                if (!isGoodsNotEmpty(selectedIndex)) {
                    continue;
                }
                // 选中结算数量
                selectedQty = selectedQty.add((BigDecimal) this.getModel().getValue(CART_QTY, selectedIndex));
                // 选中金额
                selectedAmount = selectedAmount.add(
                        (BigDecimal) this.getModel().getValue(CART_AMOUNT, selectedIndex));
            }
        }
        this.getModel().setValue(CART_SELECT_QTY, selectedQty);
        this.getModel().setValue(CART_SELECT_AMOUNT, selectedAmount);
        this.getView().updateView(CART_SELECT_QTY);
        this.getView().updateView(CART_SELECT_AMOUNT);
    }

    /**
     * 获取选中的分录行
     * @return
     */
    private DynamicObjectCollection getSelectedEntryCol() {
        // Only selected rows with goods are returned; these are the rows passed to the order
        // pages.
        int[] selectedIndexs = getSelectIndexs();
        DynamicObjectCollection selectedRowsDyObject = new DynamicObjectCollection();
        for (int selectedIndex : selectedIndexs) {
            DynamicObject selectedEntry = this.getModel().getEntryRowEntity(ENTRYENTITY, selectedIndex);
            // goodsId不为null才能计算
            if (!isGoodsNotEmpty(selectedIndex)) {
                continue;
            }
            selectedRowsDyObject.add(selectedEntry);
        }
        return selectedRowsDyObject;
    }

    /**
     * 自营物料校验库存
     * @param malGoodsMap
     * @param goodsInitParamMap
     * @return
     */
    private boolean validSelfStock(Map<Long, MalGoods> malGoodsMap,
            Map<Long, MalMatGoodsInitParam> goodsInitParamMap) {
        StringBuilder goodsNumberSb = new StringBuilder();
        // Only self goods are checked, each against the quantity entered for its plan entry;
        // failing SKUs are listed one per line.
        malGoodsMap.forEach((id, malGoods) -> {
            if (malGoods == null || !EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(malGoods.getPlatform())) {
                return;
            }
            if (!MalBusinessFactory.serviceOf(MalStockService.class).validGoodsStock(malGoods,
                    goodsInitParamMap.get(id).getQty())) {
                goodsNumberSb.append(malGoods.getNumber()).append("\n");
            }
        });
        if (goodsNumberSb.length() > 0) {
            // 检验是否允许无限库存进行结算
            boolean selfInventoryUnlimited = MalOrderParamUtil.isSelfInventoryUnlimited();
            // Insufficient stock blocks settlement only when unlimited self inventory is off.
            if (!selfInventoryUnlimited) {
                getView().showMessage(
                        ResManager.loadKDString("以下商品库存不足，无法结算。", "MalPurchasePlugin_18",
                                "scm-mal-formplugin"), goodsNumberSb.toString(), MessageTypes.Default);
                return false;
            }
        }
        return true;
    }

    /**
     * 打开下单页面
     */
    private void openMakeOrderPage() {
        DynamicObjectCollection selectedEntryCol = getSelectedEntryCol();
        // 转换为转入参数对象
        Map<Long, String> priceMap = new HashMap<>(1024);
        List<MalMatGoodsInitParam> malMatGoodsInitParams = new ArrayList<>(1024);
        for (DynamicObject dyn : selectedEntryCol) {
            // Goods are loaded with quantity 1 to read their compare prices.
            MalMatGoodsInitParam param = MalMatGoodsInitParam.buildGeneralParam(dyn.getLong(CART_GOODS),
                    dyn.getString(CART_GOODSOURCE), BigDecimal.ONE, null, this.getOrgId());
            param.setCompareId(0L);
            malMatGoodsInitParams.add(param);
        }
        Map<Long, MalGoods> malGoodsMap = MalGoods.batchInstance(malMatGoodsInitParams, true, false);
        for (DynamicObject info : selectedEntryCol) {
            Long goodsId = info.getLong(CART_GOODS);
            MalGoods malGoods = malGoodsMap.get(goodsId);
            // The page id of the first compare price is passed per goods id, and goods not loaded
            // or with no compare prices are left out.
            if (null != malGoods && null != malGoods.getComparePrices() && malGoods.getComparePrices().size() > 0) {
                priceMap.put(goodsId, malGoods.getComparePrices().get(0).getPageId().toString());
            }
        }
        Map<String, Object> customParam = new HashMap<>(5);
        customParam.put("slectProd", MalShopCartUtil.dyoColToMap(selectedEntryCol));
        customParam.put("param_amount", this.getModel().getValue(CART_SELECT_AMOUNT));
        // Passes the receipt id, not the division id, so the order form receives the chosen
        // receipt.
        customParam.put("address", this.getPageCache().get(CACHE_ADDRESS));
        // 打开类型
        customParam.put("opentype", MainPageUtils.getShowType(this.getView().getFormShowParameter()));
        // 来源为进货单
        customParam.put("frompurchase", "1");
        customParam.put("compareprice", SerializationUtils.toJsonString(priceMap));
        customParam.put("orgId", this.getOrgId());
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(MAL_PLACEORDER);
        parameter.setCustomParams(customParam);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // The ACOUNT close callback lets closedCallBack rebuild the cart after an order or refresh
        // it otherwise.
        parameter.setCloseCallBack(new CloseCallBack(this, ACOUNT));
        parameter.setShowClose(true);
        parameter.setShowTitle(false);
        this.getView().showForm(parameter);
    }

    /**
     * 打开下单请求
     */
    private void openOrderRequest() {

        Map<String, Object> paramMap = new HashMap<>();
        EntryGrid entryGrid = this.getView().getControl(ENTRYENTITY);
        // Every selected row becomes an order item, while slectProd below only carries selected
        // rows with goods.
        int[] selectRows = entryGrid.getSelectRows();
        MalToPlaceOrderParam malToPlaceOrderParam = new MalToPlaceOrderParam();
        // The department organization is the request context organization, not the header
        // organization.
        malToPlaceOrderParam.setDptOrgId(RequestContext.get().getOrgId());
        List<MalToPlaceOrderItem> malToPlaceOrderItems = new ArrayList<>(selectRows.length);
        for (int selectRow : selectRows) {
            DynamicObject entryRowEntity = this.getModel().getEntryRowEntity(ENTRYENTITY, selectRow);
            MalToPlaceOrderItem malToPlaceOrderItem = new MalToPlaceOrderItem();
            malToPlaceOrderItem.setGoodsId(entryRowEntity.getLong(CART_GOODS));
            malToPlaceOrderItem.setGoodsNumber(entryRowEntity.getString(CART_NUMBER));
            malToPlaceOrderItem.setPlatform(entryRowEntity.getString(CART_GOODSOURCE));
            malToPlaceOrderItem.setQty(entryRowEntity.getBigDecimal(CART_QTY));
            malToPlaceOrderItem.setErpSourceBillType("mal_plan");
            // Each item points back to its mall plan bill and entry through the cart_pk and plan
            // entry id fields.
            malToPlaceOrderItem.setErpSourceId(entryRowEntity.getString("cart_pk"));
            malToPlaceOrderItem.setErpSourceEntryId(entryRowEntity.getString(PLANENTRYID));
            malToPlaceOrderItems.add(malToPlaceOrderItem);
        }
        malToPlaceOrderParam.setMalToPlaceOrderItemList(malToPlaceOrderItems);
        malToPlaceOrderParam.setValidateGoodsForPlaceOrder(false);
        paramMap.put("MAL_TO_PLACEORDER_PARAM", JSON.toJSONString(malToPlaceOrderParam));
        paramMap.put("srctype", MAL_PURCHASE);
        paramMap.put("frompurchase", "1");
        //获取选中物料信息
        DynamicObjectCollection selectedEntryCol = getSelectedEntryCol();
        paramMap.put("slectProd", MalShopCartUtil.dyoColToMap(selectedEntryCol));
        // The order request opens as a new bill in a modal window and closes through the ACOUNT
        // callback like the place-order form.
        OpenFormUtil.openBillPage(this.getView(), "mal_orderrequest", null, BillOperationStatus.ADDNEW,
                ShowType.Modal, paramMap, new CloseCallBack(this, ACOUNT));
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        BasedataEdit goodsMappingEdit = (BasedataEdit) beforeF7SelectEvent.getSource();
        goodsMappingEdit.getDisplayProp();
        // Only rows with a material get a filter; for other rows the F7 shows its default list.
        DynamicObject materialDyn = (DynamicObject) this.getModel().getValue("cart_erpmat",
                beforeF7SelectEvent.getRow());
        if (materialDyn != null) {
            Long materialid = materialDyn.getLong("id");
            // Mappings for the material are read only when their goods has status "C" and enable
            // "1".
            QFilter qFilter = new QFilter("material.id", "=", materialid);
            qFilter.and(new QFilter("goods.status", "=", "C"));
            qFilter.and(new QFilter("goods.enable", "=", "1"));
            DynamicObjectCollection pmm_prodmatmapping = QueryServiceHelper.query("pmm_prodmatmapping",
                    "goods.id,goods.source", qFilter.toArray());
            Set<Long> goodIds = new HashSet<>(1024);
            for (DynamicObject mapping : pmm_prodmatmapping) {
                goodIds.add(mapping.getLong("goods.id"));
            }
            //商城显示控制
            DynamicObjectCollection planDynCol = queryMalPlan();
            List<Long> prodGoodsIds = new ArrayList<>(1024);
            if (!planDynCol.isEmpty()) {
                Long orgId = planDynCol.get(0).getLong("entryentity.entryreqorg.id");
                prodGoodsIds.addAll(goodIds);
                prodGoodsIds = MalProductUtil.getProdIdsByOrg(prodGoodsIds, orgId);
            }

            // Goods from other sources are always added to the allowed ids.
            for (DynamicObject goodsMappingDyn : pmm_prodmatmapping) {
                if (!"1".equals(goodsMappingDyn.getString("goods.source"))) {
                    prodGoodsIds.add(goodsMappingDyn.getLong("goods.id"));
                }
            }
            qFilter = new QFilter("material.id", "=", materialid);
            qFilter.and(new QFilter("goods.id", "in", prodGoodsIds));
            // The F7 list is limited to mappings of this material whose goods id is in the allowed
            // list.
            beforeF7SelectEvent.getCustomQFilters().add(qFilter);
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // Locks are released before the form closes so other users can buy these plan entries.
        super.beforeClosed(e);
        releaseMutex();
    }

    @Override
    public void pageRelease(EventObject e) {
        // Also releases on page release, which covers the page going away without a normal close.
        releaseMutex();
    }
}
