/*
 * Drives a cart page whose card entry cart_entryentity shows one of three views: the current
 * user's cart records from mal_shopcartbill, the "often buy" list, or a saved purchase scheme.
 * Page cache keys carry state between events: cache_isscheme ("0" cart, "1" often buy, "2"
 * scheme), cache_schemeid, address (admin division id) and staddress (receipt id), fromCart, and
 * the selection flags. Cart rows are loaded by a query, turned into MalGoods through
 * MalGoods.batchInstance, reordered so unusable goods sink to the end of each group, and written
 * in one batch through a TableValueSetter. refresh() clears the entry and rebuilds whichever view
 * is current. Checkout ("acountnew") is validated in beforeDoOperation, and afterDoOperation then
 * opens either the order request bill or the place-order form.
 */
package kd.scm.mal.formplugin;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillOperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.ORMUtil;
import kd.scm.common.ecapi.enums.EcPlatformEnum;
import kd.scm.common.util.CommonUtil;
import kd.scm.common.util.MalOrderParamUtil;
import kd.scm.common.util.MalOrderUtil;
import kd.scm.common.util.OpenFormUtil;
import kd.scm.common.util.ParamUtil;
import kd.scm.mal.business.factory.MalBusinessFactory;
import kd.scm.mal.business.placeorder.entity.MalPlaceOrderValidateOption;
import kd.scm.mal.business.placeorder.entity.MalPlaceOrderValidateParam;
import kd.scm.mal.business.placeorder.entity.MalPlaceOrderValidateResult;
import kd.scm.mal.business.placeorder.entity.MalToPlaceOrderItem;
import kd.scm.mal.business.placeorder.entity.MalToPlaceOrderParam;
import kd.scm.mal.business.placeorder.service.MalPlaceOrderService;
import kd.scm.mal.business.receipt.entity.MalReceipt;
import kd.scm.mal.business.receipt.service.MalReceiptService;
import kd.scm.mal.business.service.MalGoodsMonitorLogService;
import kd.scm.mal.business.shopcart.service.MalShopCartService;
import kd.scm.mal.business.shopcart.vo.MalOftenBuyItemVo;
import kd.scm.mal.business.shopcart.vo.MalOftenBuyVo;
import kd.scm.mal.common.util.MainPageUtils;
import kd.scm.mal.common.util.MalProductUtil;
import kd.scm.mal.domain.model.compare.ComparePriceInfo;
import kd.scm.mal.domain.model.ecadmit.MalEcAdmit;
import kd.scm.mal.domain.model.goods.MalGoods;
import kd.scm.mal.domain.model.goods.MalGoodsSaleDimension;
import kd.scm.mal.domain.model.goods.MalMatGoodsInitParam;
import kd.scm.mal.domain.service.MalPriceMonitorService;
import kd.scm.mal.formplugin.util.MalAddToOftenBuyUtil;
import kd.scm.mal.formplugin.util.MalShopCartUtil;
import kd.scm.malcore.domain.GoodsMonitorLog;
import kd.scm.malcore.domain.LadderPriceInfo;
import kd.scm.malcore.domain.MalAdminDivisionInfo;
import kd.scm.malcore.util.MalSysParamUtil;

/**
 * 购物车表单插件
 */
@SuppressWarnings("unchecked")
public class MalNewShopCartPlugin extends AbstractFormPlugin implements RowClickEventListener, HyperLinkClickListener {

    /**
     * Used only to log the computed order-by and select field lists before the cart query runs.
     */
    private static final Log log = LogFactory.getLog(MalNewShopCartPlugin.class);

    private static final String CART_GOODS = "cart_goods";
    /**
     * Key of the card entry that holds every displayed row; listeners, row reads, selection and
     * rebuilds all address it by this key.
     */
    private static final String CART_ENTRYENTITY = "cart_entryentity";
    private static final String CART_QTY = "cart_qty";
    private static final String CART_PRICE = "cart_price";
    private static final String CART_AMOUNT = "cart_amount";
    private static final String CART_NUMBER = "cart_number";
    /**
     * Entry field holding the goods platform value; comparing it with
     * EcPlatformEnum.ECPLATFORM_SELF decides between own-mall handling (stock text, ladder price,
     * detail page by id) and external e-commerce handling.
     */
    private static final String CART_GOODSOURCE = "cart_goodsource";
    private static final String FLEX_MYCARTFLE1 = "mycartfle1";
    private static final String FLEX_OFTENBUYFLEX = "oftenbuyflex";
    private static final String SELECTGROUPBTN = "groupselectallbtn";
    private static final String UNSELECTGROUPBTN = "groupunselectallbtn";
    /**
     * Serves as both the form id of the scheme-name dialog and the close-callback action id that
     * closedCallBack matches to save the scheme.
     */
    private static final String MAL_SAVEPURSCHEME = "mal_savepurscheme";
    /**
     * Callback id shared by the order request bill and the place-order form, so closing either one
     * restores the window caption.
     */
    private static final String CCB_PLACEORDER = "CCB_PLACEORDER";

    /**
     * Grid row clicks recompute the totals, and hyperlink clicks are routed through
     * hyperLinkClick. The two view tabs and the group select/unselect buttons get click listeners,
     * so they reach both beforeClick and click.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid grid = this.getView().getControl(CART_ENTRYENTITY);
        grid.addRowClickListener(this);
        grid.addHyperClickListener(this);
        this.addClickListeners(FLEX_MYCARTFLE1, FLEX_OFTENBUYFLEX, SELECTGROUPBTN, UNSELECTGROUPBTN);
    }

    /**
     * 创建新数据
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The browser caption is replaced by client command only when the page opens as a new
        // window or with the default style.
        ShowType showType = this.getView().getFormShowParameter().getOpenStyle().getShowType();
        if(showType == ShowType.NewWindow || showType == ShowType.Default) {
            this.getView().executeClientCommand("setCaption", new Object[]{ResManager.loadKDString("购物车", "MalNewShopCartPlugin_0", "scm-mal-formplugin")});
        }
        this.getModel().setValue("mycart1", ResManager.loadKDString("购物车", "MalNewShopCartPlugin_0", "scm-mal-formplugin"));
        this.getModel().setValue("myoften", ResManager.loadKDString("我的常买", "MalNewShopCartPlugin_1", "scm-mal-formplugin"));
        // cartcheckall marks the cart view as the selected one; fromCart is later passed to the
        // place-order form so it knows the rows came from the cart.
        this.getPageCache().put("cartcheckall", "true");
        this.getPageCache().put("fromCart", "true");
        // Order matters: the currency must be set before rows are built, because the price-change
        // text reads its precision. initAddress must also run before allotInitDynamicData, because
        // the cached admin division drives goods pricing and saleability.
        this.initCurrency();
        this.initAddress();
        this.allotInitDynamicData();
        this.createPurSchemeLabels();
        // Runs last so a caller that asks for the often-buy list or a scheme can replace the cart
        // rows just loaded.
        this.showInShopCenter();
    }

    private void initCurrency() {
        String defaultCurrency = MalOrderUtil.getDefaultCurrency();
        if (StringUtils.isNotBlank(defaultCurrency)) {
            this.getModel().setValue("currency", defaultCurrency);
        }
    }

    /**
     * 从云购物中心显示购物车商品。
     */
    private void showInShopCenter() {
        // 云购物中心穿过来的参数
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object srcname = customParams.get("srcname");
        IFormView view = this.getView();
        if("oftenbuy".equals(srcname)) {
            // 显示购物车常买的商品。
            view.setVisible(Boolean.FALSE, new String []{"searchcontainer","flexpanelap6","searchpanel","header_flex"});
            this.showOftenBuy();
            // Marks the often-buy view after showOftenBuy has rendered it, so later refreshes
            // reload the often-buy list instead of the cart.
            this.getPageCache().put("cache_isscheme", "1");
            this.getPageCache().put("fromCart", "false");
        } else if("purscheme".equals(srcname)) {
            // The scheme id is turned into text. The literal text "NULL" clears all rows and
            // stops, while a missing parameter (Java null) returns with the cart rows untouched.
            String purschemeid = customParams.get("purschemeid") == null ? null : String.valueOf(customParams.get("purschemeid"));
            view.setVisible(Boolean.FALSE, new String []{"searchcontainer","flexpanelap6","searchpanel","header_flex"});
            if("NULL".equals(purschemeid)) {
                this.getModel().deleteEntryData(CART_ENTRYENTITY);
                return;
            }
            if(null == purschemeid) {
                return;
            }
            // The cache is switched to scheme view "2" before rendering, and showPurSchemeInCart
            // records cache_schemeid, so a later refresh or delScheme acts on this scheme.
            this.getPageCache().put("oftencheckall", purschemeid);
            this.getPageCache().put("cartcheckall", null);
            this.getPageCache().put("cache_isscheme", "2");
            this.showPurSchemeInCart(purschemeid);
            this.getPageCache().put("fromCart", "false");
        }
    }
    /**
     * 绑定数据
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.setCardMode();
        // 设置是否显示最新阶梯价
        this.setEnableLadprice();
        this.refreshGroupView();
        this.refreshProtocol();
    }

    /**
     * 处理协同价协议号显隐
     */
    private void refreshProtocol(){
        DynamicObjectCollection entryCols = this.getModel().getDataEntity(true).getDynamicObjectCollection(CART_ENTRYENTITY);
        // 根据协议号设置协议面板是否显示。
        CardEntry cardEntry = this.getControl(CART_ENTRYENTITY);
        for(int i = 0; i < entryCols.size(); i++) {
            DynamicObject row = entryCols.get(i);
            cardEntry.setChildVisible(!StringUtils.isEmpty(row.getString("cart_protocol")), i, "protocolpanelap11","protocolinfopanelap11");
        }
    }

    /**
     * Sends the client action "u" with the entry key and cardmode 1 through the client view proxy,
     * which per the comment toggles the rows between expanded and collapsed.
     */
    private void setCardMode() {
        // toggle分录展开收起。
        Map<String, Object> data = new HashMap<>(2);
        data.put("k", CART_ENTRYENTITY);
        data.put("cardmode", 1);
        IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
        proxy.addAction("u", data);
    }

    /**
     * Resets every row to show the "select group" button first. groupkey is split on "_" into a
     * value field and a name field. With two or more parts, rows arrive sorted so equal groupvalue
     * rows are adjacent, and only the first row of each run keeps its grouppanel. Example:
     * groupvalues A, A, B, B, B show headers at rows 0 and 2. A key without "_" hides grouppanel
     * on all rows (row -1).
     */
    private void refreshGroupView() {
        this.doShowGroupSelectBtn(false);
        DynamicObjectCollection shopCartDynList = this.getModel().getEntryEntity(CART_ENTRYENTITY);
        if(shopCartDynList.isEmpty()) {
            return;
        }
        CardEntry cardEntry = this.getControl(CART_ENTRYENTITY);
        String groupKey = (String) this.getModel().getValue("groupkey");
        String[] groupFields = groupKey.split("_");
        if(groupFields.length > 1){
            String firstGroupValue = shopCartDynList.get(0).getString("groupvalue");
            for(int i = 1; i < shopCartDynList.size(); i++) {
                DynamicObject shopCartDyn = shopCartDynList.get(i);
                String groupValue = shopCartDyn.getString("groupvalue");
                if(StringUtils.equals(firstGroupValue,groupValue)) {
                    cardEntry.setChildVisible(Boolean.FALSE, i, new String[]{"grouppanel"});
                }else{
                    firstGroupValue = groupValue;
                }
            }
        }else{
            cardEntry.setChildVisible(false,-1,new String[]{"grouppanel"});
        }
    }

    /**
     * When the latestladderprice system parameter is not "true", the viewladderprice link is
     * hidden on every row; the card row index is taken as seq - 1.
     */
    private void setEnableLadprice() {
        DynamicObjectCollection entrys = this.getModel().getDataEntity(true).getDynamicObjectCollection(CART_ENTRYENTITY);
        // 是否显示最新阶梯价。
        String param = ParamUtil.getSysCtrlParam("UUPIH+47DAK", "latestladderprice");
        CardEntry cardEntry = this.getControl(CART_ENTRYENTITY);
        List<Long> goodsIdSet = new ArrayList<>(1024);
        if(!Boolean.parseBoolean(param)) {
            for(DynamicObject row:entrys) {
                cardEntry.setChildVisible(false, row.getInt("seq") - 1, new String[]{"viewladderprice"});
            }
            return;
        }

        // Only own-mall goods can have ladder prices, so only their ids are loaded. They are built
        // with quantity zero, compare id 0 and the cached admin division.
        for(DynamicObject row : entrys) {
            if(EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(row.getString(CART_GOODSOURCE))){
                goodsIdSet.add(row.getLong(CART_GOODS));
            }
        }

        List<MalMatGoodsInitParam> malMatGoodsInitParams = new ArrayList<>(goodsIdSet.size());
        String admindivisionId = this.getPageCache().get("address");
        for (Long goodsId : goodsIdSet) {
            MalMatGoodsInitParam matGoodsInitParam = MalMatGoodsInitParam.buildGeneralParam(goodsId, EcPlatformEnum.ECPLATFORM_SELF.getVal(), BigDecimal.ZERO, admindivisionId, getOrgId());
            matGoodsInitParam.setCompareId(0L);
            malMatGoodsInitParams.add(matGoodsInitParam);
        }
        Map<Long, MalGoods> malGoodsMap = MalGoods.batchInstance(malMatGoodsInitParams, false, false);

        for(DynamicObject row : entrys) {
            if(EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(row.getString(CART_GOODSOURCE))){
                MalGoods malGoods = malGoodsMap.get(row.getLong(CART_GOODS));
                // The link is shown only when the goods has at least one ladder price entry. An
                // own-mall row whose goods did not resolve is left as it was.
                if(malGoods != null) {
                    List<LadderPriceInfo> ladderPriceInfos = malGoods.getLadderPriceInfos();
                    if(null != ladderPriceInfos && !ladderPriceInfos.isEmpty()) {
                        cardEntry.setChildVisible(true, row.getInt("seq") - 1, new String[]{"viewladderprice"});
                        continue;
                    }
                    cardEntry.setChildVisible(false, row.getInt("seq") - 1, new String[]{"viewladderprice"});
                }
            }else{
                cardEntry.setChildVisible(false, row.getInt("seq") - 1, new String[]{"viewladderprice"});
            }
        }
    }
    /**
     * 初始化收货地址
     */
    private void initAddress(){
        // 上级下单页面带过来的receiptId，要使用这个。
        Long receiptId = this.getView().getFormShowParameter().getCustomParam("RECEIPT_ID");
        MalReceipt defaultReceipt = null;
        if(receiptId != null) {
            // 根据上级下单带过来的收货地址
            defaultReceipt = MalBusinessFactory.serviceOf(MalReceiptService.class).getReceiptById(receiptId);
        }
        // 如果不是从下单过来的则使用默认的收货信息
        if(defaultReceipt == null){
            Long headerOrgId = (Long) this.getModel().getValue("header_org_id");
            defaultReceipt = MalBusinessFactory.serviceOf(MalReceiptService.class).getDefaultReceiptByOrg(headerOrgId);
        }
        // A receipt id of 0 means no usable address. The error is shown and both address caches
        // stay unset, so later goods lookups get a null admin division id and an empty
        // MalAdminDivisionInfo.
        if(0L == defaultReceipt.getReceiptId()) {
            this.getView().showErrorNotification(ResManager.loadKDString("请维护默认收货地址。", "MalNewShopCartPlugin_2",
                    "scm-mal-formplugin"));
            return;
        }
        Label labeurge = this.getView().getControl("labeurge");
        String msg = ResManager.loadKDString("配送至：", "MalNewShopCartPlugin_3",
                "scm-mal-formplugin");
        labeurge.setText(msg + defaultReceipt.getMapAddress());
        // "address" holds the admin division id, used for pricing and saleability. "staddress"
        // holds the receipt id, passed to the place-order form and to the scheme item lookup.
        this.getPageCache().put("address", String.valueOf(defaultReceipt.getAdmindivisionId()));
        this.getPageCache().put("staddress", String.valueOf(defaultReceipt.getReceiptId()));
    }

    /**
     * 查询购物车信息，并渲染显示.
     */
    private void allotInitDynamicData() {
        DynamicObjectCollection shopCartDyns = this.queryShopCartDyns();
        List<MalMatGoodsInitParam> malMatGoodsInitParams = new ArrayList<>(shopCartDyns.size());
        String admindivisionId = this.getPageCache().get("address");
        for (DynamicObject shopCartDyn : shopCartDyns) {
            MalMatGoodsInitParam param = MalMatGoodsInitParam.buildGeneralParam(shopCartDyn.getLong("goods.id"), shopCartDyn.getString("goodsource"), shopCartDyn.getBigDecimal("qty"), admindivisionId, getOrgId());
            param.setCompareId(0L);
            malMatGoodsInitParams.add(param);
        }
        Map<Long, MalGoods> malGoodsMap = MalGoods.batchInstance(malMatGoodsInitParams, true, false);
        // Rows and totals are built only when records exist, but the groupkey selector is made
        // visible in every case; renderOftenBuyItems hides it again for the other views.
        if(shopCartDyns.size() > 0)
        {
            this.showEntryList(shopCartDyns, malGoodsMap);
            MalShopCartUtil.setDefualAcountValue(getView());
        }
        this.getView().setVisible(true, new String[] {"groupkey"});
    }

    /**
     * Cart records come back already ordered by the group field and the user's order-by, which
     * refreshGroupView and handleGroup rely on.
     */
    private DynamicObjectCollection queryShopCartDyns() {
        String selectFields = this.getSelectFields();
        String orderBy = this.getOrderBy();
        QFilter qFilter = this.queryShopCartDynFilter();
        log.info("orderBy:"+orderBy+System.lineSeparator()+"selectFields:"+selectFields);
        DynamicObjectCollection shopCartDyns = QueryServiceHelper.query("mal_shopcartbill", selectFields,
                new QFilter[]{qFilter}, orderBy);
        return shopCartDyns;
    }
    /**
     * When grouping is on, both group fields are appended so handleGroup and setVsShopCart can
     * read the group value and name from each record. Example: groupkey "x_y" adds ",x,y" to the
     * list. "supplier.number supplier" aliases the supplier number as supplier.
     */
    private String getSelectFields() {
        String selectFields = "id,goods.id,goods.source,goods.thumbnail,goods.number,remark,goods.name," +
                "goods.model,goodsdesc,stockqty,taxprice,qty,goods.unit.id,taxamount,goodsource," +
                "supplier.id,supplier.number supplier,org,billdate,supplier.name";
        String group = (String) this.getModel().getValue("groupkey");
        // 获取分组字段
        String[] groupFields = group.split("_");
        if(groupFields.length > 1){
            selectFields += "," + StringUtils.join(groupFields,",");
        }
        return selectFields;
    }
    /**
     * Puts the group value field first so rows of the same group are adjacent, then appends the
     * orderby field's comma-separated entries with blanks dropped. Example: groupkey "x_y" and
     * orderby "a,,b" give "x,a,b"; with no grouping they give "a,b"; with both empty the result is
     * "".
     */
    private String getOrderBy() {
        //通过分组字段拼接排序字段
        String group = (String) this.getModel().getValue("groupkey");
        // 获取分组字段
        String[] groupFields = group.split("_");
        String orderBy = "";
        if(groupFields.length > 1){
            orderBy = groupFields[0];
        }
        String orderByFromCart = (String) this.getModel().getValue("orderby");
        if(StringUtils.isNotBlank(orderByFromCart)) {
            String[] splits = orderByFromCart.split(",");
            List<String> splitList = new ArrayList<>(Arrays.asList(splits));
            splitList.removeIf(str -> StringUtils.isBlank(str));
            splits = splitList.toArray(new String[]{});
            if (!StringUtils.isBlank(orderBy)) {
                orderBy += ("," + StringUtils.join(splits, ","));
            }else{
                orderBy = StringUtils.join(splits, ",");
            }
        }
        return orderBy;
    }
    /**
     * Limits the query to the current user's records whose goods has a number, and to org 0 or the
     * current org, so records saved with org 0 appear under every org.
     */
    private QFilter queryShopCartDynFilter() {
        QFilter qFilter = new QFilter("person", "=", RequestContext.get().getCurrUserId())
                .and(new QFilter("goods.number", "is not null", null));
        QFilter orgFilter = new QFilter("org", "=", 0L);
        long currentOrgId = this.getOrgId();
        orgFilter.or(new QFilter("org", "=", currentOrgId));
        qFilter.and(orgFilter);
        return qFilter;
    }

    /**
     * The header_org field, when filled, overrides the request context org for every goods lookup
     * and the cart filter.
     */
    private long getOrgId() {
        long orgId = RequestContext.get().getOrgId();
        if(this.getModel().getValue("header_org") != null) {
            DynamicObject purchaseOrg = (DynamicObject) this.getModel().getValue("header_org");
            orgId = purchaseOrg.getLong("id");
        }
        return orgId;
    }

    /**
     * 显示购物车商品.
     *
     * @param shopcartDynList
     *            商品信息
     * @param malGoodsMap
     *            商品对象
     */
    private void showEntryList(List<DynamicObject> shopcartDynList, Map<Long, MalGoods> malGoodsMap) {
        TableValueSetter vs = new TableValueSetter();
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();

        boolean selfInventoryUnlimited = MalOrderParamUtil.isSelfInventoryUnlimited();

        shopcartDynList = handleGroup(shopcartDynList, malGoodsMap, selfInventoryUnlimited);

        int index = 0;
        for (int i = 0; i < shopcartDynList.size(); i++) {
            DynamicObject shopcartDyn = shopcartDynList.get(i);
            Long goodsId = shopcartDyn.getLong("goods.id");
            MalGoods malGoods = malGoodsMap.get(goodsId); // 商品
            if (malGoods != null) {
                this.setVsShopCart(malGoods, shopcartDyn, index, vs, selfInventoryUnlimited);
                index++;
            }
        }
        model.beginInit();
        model.batchCreateNewEntryRow(CART_ENTRYENTITY, vs);
        model.endInit();
        this.getView().updateView(CART_ENTRYENTITY);
    }

    /**
     * Splits records into groups by the first group field, keeping first-seen order through
     * LinkedHashMap. Within each group, off-shelf rows, then out-of-stock rows, then unsaleable
     * rows are moved to the end in turn. Groups whose key is empty or "0" are placed after all
     * named groups. Without grouping, all records go into a single bucket, which becomes the whole
     * result whichever list it lands in.
     */
    private LinkedList<DynamicObject> handleGroup(List<DynamicObject> shopcartDynList, Map<Long, MalGoods> malGoodsMap, boolean selfInventoryUnlimited) {
        Map<String, Set<Long>> differentColMap = this.getDifferentColMap(shopcartDynList, malGoodsMap, selfInventoryUnlimited);
        // 下架商品 id 集合
        Set<Long> downGoodsIds = differentColMap.get("down");
        // 无库存商品 id 集合
        Set<Long> noStockGoodsIds = differentColMap.get("nostock");
        // 不可销售商品 id 集合
        Set<Long> noSoldGoodsIds = differentColMap.get("nosold");

        Map<Object, LinkedList<DynamicObject>> groupToShopcartDynListMap = new LinkedHashMap<>();
        // 按分组字段对购物车数据分组
        String group = (String) this.getModel().getValue("groupkey");
        // 获取分组字段
        String[] groupFields = group.split("_");
        if (groupFields.length > 1) {
            for (DynamicObject shopcartDyn : shopcartDynList) {
                // 商品购物车数据对应分组组名
                Object groupValue = shopcartDyn.get(groupFields[0]);
                // 对应分组组名商品购物车 map 中对应的 list
                LinkedList<DynamicObject> groupToShopcartDynList =
                        groupToShopcartDynListMap.getOrDefault(groupValue, new LinkedList<>());
                groupToShopcartDynList.add(shopcartDyn);
                groupToShopcartDynListMap.put(groupValue, groupToShopcartDynList);
            }
        }else{
            groupToShopcartDynListMap.put(" ",new LinkedList<>(shopcartDynList));
        }

        // 有分组商品与无分组商品
        LinkedList<DynamicObject> groupSortShopCartDynList = new LinkedList<>();
        List<DynamicObject> notGroupSortCartDynList = new ArrayList<>(shopcartDynList.size());

        for (Map.Entry<Object, LinkedList<DynamicObject>> groupShopCartListEntry : groupToShopcartDynListMap.entrySet()) {
            // 找出各个分组中的不同商品情况：下架、无库存、不可售
            List<DynamicObject> downGoodsShopCartList = new ArrayList<>(groupShopCartListEntry.getValue().size());
            List<DynamicObject> noStockShopCartList = new ArrayList<>(groupShopCartListEntry.getValue().size());
            List<DynamicObject> noSoldShopCartList = new ArrayList<>(groupShopCartListEntry.getValue().size());
            // A goods falls into at most one of the three sets because getDifferentColMap
            // classifies with else-if, so each row is moved at most once below.
            for (DynamicObject shopCartDyn : groupShopCartListEntry.getValue()) {
                if (downGoodsIds.contains(shopCartDyn.getLong("goods.id"))) {
                    downGoodsShopCartList.add(shopCartDyn);
                }
                if (noStockGoodsIds.contains(shopCartDyn.getLong("goods.id"))) {
                    noStockShopCartList.add(shopCartDyn);
                }
                if (noSoldGoodsIds.contains(shopCartDyn.getLong("goods.id"))) {
                    noSoldShopCartList.add(shopCartDyn);
                }
            }

            // 将下架商品排到分组最后
            groupShopCartListEntry.getValue().removeAll(downGoodsShopCartList);
            for (DynamicObject shopCartDyn : downGoodsShopCartList) {
                groupShopCartListEntry.getValue().addLast(shopCartDyn);
            }

            // 将无库存商品排到分组最后
            groupShopCartListEntry.getValue().removeAll(noStockShopCartList);
            for (DynamicObject shopCartDyn : noStockShopCartList) {
                groupShopCartListEntry.getValue().addLast(shopCartDyn);
            }

            //将不可售商品排到分组最后
            groupShopCartListEntry.getValue().removeAll(noSoldShopCartList);
            for (DynamicObject shopCartDyn : noSoldShopCartList) {
                groupShopCartListEntry.getValue().addLast(shopCartDyn);
            }

            // Records whose group value is null or 0 count as ungrouped and are collected
            // separately so they follow every named group.
            if (ObjectUtils.isEmpty(groupShopCartListEntry.getKey()) || groupShopCartListEntry.getKey().toString().equals("0")) {
                notGroupSortCartDynList.addAll(groupShopCartListEntry.getValue());
            } else {
                groupSortShopCartDynList.addAll(groupShopCartListEntry.getValue());
            }
        }

        groupSortShopCartDynList.addAll(notGroupSortCartDynList);

        return groupSortShopCartDynList;
    }

    /**
     * Classifies each resolved goods in priority order: unsaleable for the current org and address
     * first, then off-shelf, then out of stock. Own-mall stock is judged by getStockDesc yielding
     * the localized "insufficient" text; external goods by validateStock failing for one unit.
     * Goods missing from the map land in no set. The result holds the keys "nostock", "down" and
     * "nosold".
     */
    private Map<String, Set<Long>> getDifferentColMap(List<DynamicObject> shopcartDynList, Map<Long, MalGoods> malGoodsMap, boolean selfInventoryUnlimited) {
        // 下架商品 id 集合
        Set<Long> downGoodsIds = new HashSet<>(16);
        // 无库存商品 id 集合
        Set<Long> noStockGoodsIds = new HashSet<>(16);
        // 不可销售商品 id 集合
        Set<Long> noSoldGoodsIds = new HashSet<>(16);

        for (int i = 0; i < shopcartDynList.size(); i++) {
            DynamicObject shopcartDyn = shopcartDynList.get(i);
            Long goodsId = shopcartDyn.getLong("goods.id");
            MalGoods malGoods = malGoodsMap.get(goodsId); // 商品
            if (malGoods != null) {
                // Both sides come from the same resource key, so the text comparison works in any
                // UI language.
                String desc = ResManager.loadKDString("库存不足", "MalNewShopCartPlugin_39", "scm-mal-formplugin");
                String stockDesc = this.getStockDesc(malGoods, selfInventoryUnlimited);
                String goodsource = shopcartDyn.getString("goods.source");
                if(!malGoods.validateDimensionsSaleable(new MalGoodsSaleDimension(getOrgId(), this.getAdminDivisionInfoFromAddressCache()))){
                    // 没有销售权限。不可售商品
                    noSoldGoodsIds.add(goodsId);
                } else if (!malGoods.validateMallStatus()) {
                    // 已下架商品。
                    downGoodsIds.add(goodsId);
                } else if ((desc.equals(stockDesc) && EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(goodsource))
                        || (!EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(goodsource) && !malGoods.validateStock(BigDecimal.ONE))) {
                    // 无库存商品
                    noStockGoodsIds.add(goodsId);
                }
            }
        }
        Map<String, Set<Long>> returnMap = new HashMap<>(16);
        returnMap.put("nostock", noStockGoodsIds);
        returnMap.put("down", downGoodsIds);
        returnMap.put("nosold", noSoldGoodsIds);
        return returnMap;
    }

    /**
     * Fills row i from the cart record and its resolved goods. Price, stock, tax rate and
     * descriptive fields come from the current goods, while quantity, source and supplier come
     * from the stored cart record.
     */
    private void setVsShopCart(MalGoods malGoods, DynamicObject shopcartDyn, int i, TableValueSetter vs, boolean selfInventoryUnlimited) {
        String group = (String) this.getModel().getValue("groupkey");

        String[] groupFields = group.split("_");
        // Stores the group value and name on the row so the group header can show the name and
        // doSelectGroup can match rows by value.
        if(group.split("_").length > 1){
            vs.set("groupvalue", shopcartDyn.get(groupFields[0]), i);
            vs.set("groupname", shopcartDyn.get(groupFields[1]), i);
        }

        BigDecimal shopcartPrice = shopcartDyn.getBigDecimal("taxprice"); // 加入购物车的价格
        Long goodsId = shopcartDyn.getLong("goods.id");
        vs.set("cart_pk", shopcartDyn.get("id"), i);
        vs.set("cart_goods", Long.parseLong(malGoods.getProductId()), i);
        vs.set("goods_id", Long.parseLong(malGoods.getProductId()), i); // 商品
        vs.set("cart_number", malGoods.getNumber(), i); // 商品编码
        // 商品涨降价
        if (BigDecimal.ZERO.compareTo(malGoods.getPriceChange()) != 0) {
            DynamicObject currObj = (DynamicObject) this.getModel().getDataEntity(true).get("currency");
            // 价格变化小于零为降价，大于零为涨价
            if (malGoods.priceChange(shopcartPrice).compareTo(BigDecimal.ZERO) < 0) {
                BigDecimal reducePrice = malGoods.getPriceChange().setScale(
                        currObj.getInt("priceprecision"), BigDecimal.ROUND_HALF_UP).abs();
                String reduceText = ResManager.loadKDString("比加入时降￥", "MalNewShopCartPlugin_5",
                        "scm-mal-formplugin");
                vs.set("cart_pricedesc", reduceText + reducePrice, i);
            }
            if (malGoods.priceChange(shopcartPrice).compareTo(BigDecimal.ZERO) > 0) {
                BigDecimal risePrice = malGoods.getPriceChange().setScale(
                        currObj.getInt("priceprecision"), BigDecimal.ROUND_HALF_UP);
                String riseText = ResManager.loadKDString("比加入时涨￥", "MalNewShopCartPlugin_4",
                        "scm-mal-formplugin");
                vs.set("cart_pricedesc", riseText + risePrice, i);
            }
        }
        // The unit price shown is the goods' current tax price, not the stored cart price.
        vs.set("cart_price", malGoods.getTaxPrice(), i); // 单价
        this.fillGoodsStockQty(malGoods, selfInventoryUnlimited, vs, i);
        vs.set("cart_taxrate", malGoods.getTaxrateId(), i); // 税率
        vs.set("cart_protocol",malGoods.getProtocolBillno(),i);//协议号
        vs.set("cart_desc", malGoods.getModel(), i); // 规格型号
        vs.set("cart_pic", malGoods.getThumbnail(), i); // 图片
        vs.set("cart_name", malGoods.getName(), i); // 商品名称
        vs.set(CART_QTY, shopcartDyn.getBigDecimal("qty"), i); // 数量
        vs.set("cart_unit", malGoods.getProductUnitID(), i); // 默认单位
        vs.set("unit", malGoods.getProductUnitID(), i); // 下单单位
        vs.set("cart_leadtime", malGoods.getLeadtime(), i); // 交货期
        // Amount is the stored quantity times the current tax price. Example: 3 × 12.50 = 37.50.
        vs.set(CART_AMOUNT, shopcartDyn.getBigDecimal("qty").multiply(malGoods.getTaxPrice()), i); // 金额
        // 商品来源及供应商
        vs.set(CART_GOODSOURCE, shopcartDyn.get("goodsource"),i);
        vs.set("cart_supplier", shopcartDyn.get("supplier.id"),i);
        vs.set("cart_minorderqty",malGoods.getMinOrderQty(),i);

        // "Lowest price" is shown only when some compare entry is for this row's goods id with
        // result "1". Any other non-empty compare list shows "not lowest", and an empty or null
        // list shows "not compared".
        if(null == malGoods.getComparePrices() || malGoods.getComparePrices().size() == 0) {
            vs.set("cart_compareresult", ResManager.loadKDString("未比价", "MalNewShopCartPlugin_32",
                    "scm-mal-formplugin"), i);
        } else {
            List<ComparePriceInfo> comparePrices = malGoods.getComparePrices();
            boolean isLowPrice = false;
            for(ComparePriceInfo priceInfo : comparePrices) {
                if(priceInfo.getGoodsId().equals(goodsId) && priceInfo.getCompareResult().equals("1")) {
                    isLowPrice = true;
                }
            }
            if(isLowPrice) {
                vs.set("cart_compareresult", ResManager.loadKDString("最低价", "MalNewShopCartPlugin_33",
                        "scm-mal-formplugin"), i);
            } else {
                vs.set("cart_compareresult", ResManager.loadKDString("非最低价", "MalNewShopCartPlugin_34",
                        "scm-mal-formplugin"), i);
            }
        }
        // Must run after fillGoodsStockQty, because the out-of-stock check reads cart_stock_qty
        // back from the setter.
        this.setGoodsStatus(malGoods, vs, i);
    }

    /**
     * Uses the same precedence as getDifferentColMap, so a row's status text matches the bucket it
     * was sorted into. cart_goodsstatus 1 flags unsaleable, off-shelf and out-of-stock rows alike,
     * and the first failing check decides the text.
     */
    private void setGoodsStatus(MalGoods malGoods, TableValueSetter vs, int i) {
        if(!malGoods.validateDimensionsSaleable(new MalGoodsSaleDimension(getOrgId(), this.getAdminDivisionInfoFromAddressCache()))){
            // 没有销售权限。不可售商品
            vs.set("cart_goodsstatus",1,i);
            vs.set("noinventorytext", ResManager.loadKDString("不可售",
                    "MalNewShopCartPlugin_45", "scm-mal-formplugin"), i);
            return;
        }

        if (!malGoods.validateMallStatus()) {
            // 已下架商品。
            vs.set("cart_goodsstatus",1,i);
            vs.set("noinventorytext", ResManager.loadKDString("已下架",
                    "MalNewShopCartPlugin_44", "scm-mal-formplugin"), i);
            return;
        }

        String goodsource = malGoods.getProductSource();
        String desc = ResManager.loadKDString("库存不足", "MalNewShopCartPlugin_39", "scm-mal-formplugin");
        String stockDesc = String.valueOf(vs.get("cart_stock_qty", i));
        if ((desc.equals(stockDesc) && EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(goodsource))
                || (!EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(goodsource) && !malGoods.validateStock(BigDecimal.ONE))) {
            // 无库存商品
            vs.set("cart_goodsstatus",1,i);
            vs.set("noinventorytext", ResManager.loadKDString("无货",
                    "MalNewShopCartPlugin_43", "scm-mal-formplugin"), i);
        }

    }

    /**
     * Writes the stock text, and also sets cart_isinventorylimited "1" for own-mall goods whose
     * text is the localized "insufficient".
     */
    private void fillGoodsStockQty(MalGoods malGoods, boolean selfInventoryUnlimited, TableValueSetter vs, int i) {
        String stockDesc = this.getStockDesc(malGoods, selfInventoryUnlimited);
        if (EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(malGoods.getPlatform())) {
            String desc = ResManager.loadKDString("库存不足", "MalNewShopCartPlugin_39", "scm-mal-formplugin");
            if (desc.equals(stockDesc)) {
                vs.set("cart_isinventorylimited", "1", i); // 商城自有库存不足标识
            }
        }
        vs.set("cart_stock_qty", stockDesc, i); // 库存响应信息
    }

    /**
     * Only own-mall stock is rewritten; external goods keep their raw description. Empty text
     * counts as sufficient. A number of zero or less becomes "sufficient" when own-mall inventory
     * is unlimited, otherwise "insufficient". Positive numbers stay as the number text. Example:
     * "0" with limits on gives "库存不足", while "15" stays "15". Non-numeric, non-empty text would
     * make the BigDecimal constructor throw.
     */
    private String getStockDesc(MalGoods malGoods, boolean selfInventoryUnlimited) {
        String stockDesc = malGoods.getStockDesc();
        if (EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(malGoods.getPlatform())) {
            // 商城自营
            if ("".equals(stockDesc)) {
                // 自营无库存视为有库存
                stockDesc = ResManager.loadKDString("库存充足", "MalNewShopCartPlugin_38", "scm-mal-formplugin");
            } else {
                BigDecimal stockQty = new BigDecimal(stockDesc);
                if(stockQty.compareTo(BigDecimal.ZERO) <= 0) {
                    if(selfInventoryUnlimited) {
                        stockDesc = ResManager.loadKDString("库存充足", "MalNewShopCartPlugin_38", "scm-mal-formplugin");
                    } else {
                        stockDesc =  ResManager.loadKDString("库存不足", "MalNewShopCartPlugin_39", "scm-mal-formplugin");
                    }
                }
            }
        }
        return stockDesc;
    }

    /**
     * Serves both the often-buy list and purchase schemes. The receipt id is read from staddress,
     * or null when it is missing or empty, and a null scheme id becomes 0. The scheme id is cached
     * only after rendering.
     */
    private void showPurSchemeInCart(String purSchemeId) {
        String staddress = this.getPageCache().get("staddress");
        Long receiptId = staddress == null || staddress.isEmpty() ? null : Long.valueOf(staddress);
        Long schemeId = purSchemeId == null ? 0L : Long.parseLong(purSchemeId);
        // 使用 Service 获取数据
        MalOftenBuyVo schemeVo = MalBusinessFactory.serviceOf(MalShopCartService.class)
                .getPurSchemeItems(schemeId, receiptId);
        // 渲染到分录
        this.renderOftenBuyItems(schemeVo);
        this.getPageCache().put("cache_schemeid", purSchemeId);
    }

    /**
     * Returns the current user's schemes ordered by most recently modified, so the newest ones get
     * the limited label slots.
     */
    private DynamicObjectCollection getPurSchemes() {
        QFilter qfilter = new QFilter("creator", "=", RequestContext.get().getCurrUserId());
        DynamicObjectCollection purSchemeDyns = QueryServiceHelper.query("mal_purscheme", "id,number,name",
                new QFilter[] { qfilter }, "modifytime desc");
        return purSchemeDyns;
    }

    /**
     * 创建套餐标签.
     */
    private void createPurSchemeLabels() {
        String enablePurscheme = ParamUtil.getSysCtrlParam("UUPIH+47DAK", "enable_purscheme");
        if (Boolean.parseBoolean(enablePurscheme)) {
            this.getView().setVisible(false, new String[] { "del_purscheme" });
            return;
        }
        DynamicObjectCollection purSchemeDyns = this.getPurSchemes();
        Container purSchemeFlexAp = this.getView().getControl("purschemeflexap");
        purSchemeFlexAp.deleteControls(new String[] { this.getPageCache().get("cache_schemeid") });
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        Style style = new Style();
        String color = "#666666";
        LabelAp labelAp = new LabelAp();
        int count = 0;
        for (DynamicObject dyn : purSchemeDyns) {
            purSchemeFlexAp.deleteControls(new String[] { dyn.getString("id") });
            if (count < 5 && !ResManager.loadKDString("我的常买", "MalNewShopCartPlugin_1",
                    "scm-mal-formplugin").equals(dyn.getString("name"))) {
                labelAp.setId(dyn.getString("id"));
                labelAp.setClickable(true);
                labelAp.setName(new LocaleString(dyn.getString("name")));
                labelAp.setKey(dyn.getString("id"));
                labelAp.setFontSize(14);
                labelAp.setForeColor(color);
                labelAp.setWidth(new LocaleString("136px"));
                labelAp.setLineHeight("31px");
                labelAp.setStyle(style);
                labelAp.setTextAlign("center");
                list.add(labelAp.createControl());
                count++;
            }
        }
        purSchemeFlexAp.addControls(list);
    }

    /**
     * 删除行
     */
    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        Boolean schemeEmptied = Boolean.FALSE;
        String schemeId = this.getPageCache().get("cache_schemeid");
        String isscheme = this.getPageCache().get("cache_isscheme");
        if (StringUtils.equals(this.getPageCache().get("delete_key"), "batchdelete")) {
            if (!StringUtils.equals("1", isscheme) && !StringUtils.equals("2", isscheme)) {
                MalShopCartUtil.realDeleteData(this.getPageCache().get("slectPks").split(","));
            } else {
                String[] goodsId = this.getPageCache().get("cache_goodsid").split(",");
                schemeEmptied = MalShopCartUtil.realDeleteSchemeData(this.getView(), schemeId, goodsId);
            }
            MalShopCartUtil.updateAcountValue(this.getView(), new int[] {});
        }

        if (schemeEmptied && StringUtils.equals("2", isscheme)) {
            this.delScheme();
        } else {
            CardEntry cardEntry = this.getView().getControl(CART_ENTRYENTITY);
            cardEntry.selectRows(new int[]{}, 0);
        }
        this.getView().updateView();
    }

    /**
     * 单击行事件.
     *
     * @param evt
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        EntryGrid grid = (EntryGrid) evt.getSource();
        if (CART_ENTRYENTITY.equals(grid.getKey())) {
            // 选中商品计算
            Control entryentity = this.getView().getControl(CART_ENTRYENTITY);
            int[] selectedIndexs = MalShopCartUtil.getSelectIndex(entryentity);
            MalShopCartUtil.updateAcountValue(this.getView(), selectedIndexs);
        }
    }

    /**
     * For "acountnew", the "onlyvalidate" option means the caller only wanted the
     * beforeDoOperation checks, so no order page opens. Otherwise the order-request system
     * parameter chooses between the order request bill and the place-order form.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        switch (operateKey){
            case "acountnew":
                // 只校验（购物车选择界面返回前）时不打开下单界面
                if (Boolean.parseBoolean(((AbstractOperate) afterDoOperationEventArgs.getSource()).getOption().getVariableValue("onlyvalidate", "false"))) {
                    break;
                }
                //参数开启, 跳转订货申请下单界面
                if (MalSysParamUtil.enableOrderRequest()) {
                    this.openOrderRequest();
                } else {
                    this.openMakeOrderPage();
                }
                break;
        }
    }

    /**
     * Builds one order item per selected grid row from the row's goods id, number, platform and
     * quantity, with compare id 0. The department org comes from the request context, not
     * header_org. The parameter is serialized to JSON with fastjson under MAL_TO_PLACEORDER_PARAM
     * and opened as a modal new bill.
     */
    private void openOrderRequest() {

        Map<String, Object> paramMap = new HashMap<>();
        EntryGrid entryGrid = this.getView().getControl(CART_ENTRYENTITY);  //  参与订单商品
        int[] selectRows = entryGrid.getSelectRows();   //  选中商品行索引

        MalToPlaceOrderParam malToPlaceOrderParam = new MalToPlaceOrderParam();
        malToPlaceOrderParam.setDptOrgId(RequestContext.get().getOrgId());
        List<MalToPlaceOrderItem> malToPlaceOrderItems = new ArrayList<>(selectRows.length);
        for (int selectRow : selectRows) {
            DynamicObject entryRowEntity = this.getModel().getEntryRowEntity(CART_ENTRYENTITY, selectRow);
            MalToPlaceOrderItem malToPlaceOrderItem = new MalToPlaceOrderItem();
            malToPlaceOrderItem.setGoodsId(entryRowEntity.getLong(CART_GOODS));
            malToPlaceOrderItem.setGoodsNumber(entryRowEntity.getString(CART_NUMBER));
            malToPlaceOrderItem.setPlatform(entryRowEntity.getString(CART_GOODSOURCE));
            malToPlaceOrderItem.setQty(entryRowEntity.getBigDecimal(CART_QTY));
            malToPlaceOrderItem.setCompareId(0L);
            malToPlaceOrderItems.add(malToPlaceOrderItem);
        }
        malToPlaceOrderParam.setMalToPlaceOrderItemList(malToPlaceOrderItems);
        malToPlaceOrderParam.setValidateGoodsForPlaceOrder(false);
        paramMap.put("MAL_TO_PLACEORDER_PARAM", JSON.toJSONString(malToPlaceOrderParam));

        OpenFormUtil.openBillPage(this.getView(),"mal_orderrequest",null, BillOperationStatus.ADDNEW, ShowType.Modal,paramMap,new CloseCallBack(this,CCB_PLACEORDER));
    }

    /**
     * 操作前事件
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs event) {
        super.beforeDoOperation(event);
        String operateKey = ((AbstractOperate) event.getSource()).getOperateKey();
        switch (operateKey) {
            case "refreshcart":// 刷新购物车
                this.refresh();
                break;
            case "deleteselectentry":// 删除商品
                this.getPageCache().put("delete_key", "batchdelete");
                ConfirmCallBackListener confirmListener = new ConfirmCallBackListener("key_deleteselect", this);
                MalShopCartUtil.deleteSelectedEntry(this.getView(), confirmListener);
                break;
            case "acountnew": // 结算
                this.checkAccountNew(event);
                break;
            case "save_purscheme": // 保存采购方案
                this.savePurScheme();
                break;
            case "add2oftenbuy": // 添加到我的常买
                this.add2Oftenbuy();
                break;
            case "understock": // 剔除所有失效商品
                this.underStock();
                break;
            case "delscheme": // 删除这个方案
                this.delScheme();
                break;
            case "checkall": // 全选购物车
                this.checkall();
                break;
            case "staddress": // 修改地址
                this.modifyReceipt();
                break;
            default:
                break;
        }
    }

    /**
     * The "continue" cache key, put by confirmCallBack after the user accepts a price-monitor
     * warning, skips all checks once and is removed. Otherwise the checks run in order and the
     * first failure cancels the operation: a supplier on every selected row, e-commerce SKU limits
     * per source, goods validation, then price monitoring unless IGNORE_MONITOR is true.
     */
    private void checkAccountNew(BeforeDoOperationEventArgs event) {
        if(null != this.getPageCache().get("continue")) {
            this.getPageCache().remove("continue");
            return;
        }
        Control entryentity = this.getView().getControl(CART_ENTRYENTITY);
        int[] selectedIndexs = MalShopCartUtil.getSelectIndex(entryentity);
        if (selectedIndexs.length > 0) {
            DynamicObjectCollection shopcartDynCol = MalShopCartUtil.getSelectedDyObject(selectedIndexs, entryentity);
            Map<String, List<String>> sourceCartsGoodsIdMap = new HashMap<>(8);
            List<MalMatGoodsInitParam> malMatGoodsInitParams = new ArrayList<>(shopcartDynCol.size());
            // Keyed by goods id, so if two selected rows share a goods, the later row's quantity
            // is the one validated.
            Map<Long, BigDecimal> goodsIdToQtyMap = new HashMap<>();
            String admindivisionId = this.getPageCache().get("address");
            for (DynamicObject dyn : shopcartDynCol) {
                DynamicObject supplier = (DynamicObject) dyn.get("cart_supplier");
                if (null == supplier) {
                    this.getView().showMessage(ResManager.loadKDString("电商供应商数据异常，请检查电商授权。","MalNewShopCartPlugin_19", "scm-mal-formplugin"));
                    event.setCancel(true);
                    return;
                }
                // Collects goods ids per platform so validateEcSkuLimitNum can count selected rows
                // for each e-commerce source.
                List<String> sourceCartGoodsIdList =
                        sourceCartsGoodsIdMap.computeIfAbsent(dyn.getString(CART_GOODSOURCE), s -> new ArrayList<>());
                sourceCartGoodsIdList.add(dyn.getString(CART_GOODS));
                MalMatGoodsInitParam param = MalMatGoodsInitParam.buildGeneralParam(dyn.getLong(CART_GOODS), dyn.getString(CART_GOODSOURCE), dyn.getBigDecimal("cart_qty"), admindivisionId, getOrgId());
                param.setCompareId(0L);
                malMatGoodsInitParams.add(param);
                goodsIdToQtyMap.put(dyn.getLong(CART_GOODS), dyn.getBigDecimal("cart_qty"));
            }

            //校验电商商品数量及限制数量是否匹配
            if (!this.validateEcSkuLimitNum(sourceCartsGoodsIdMap)) {
                event.setCancel(true);
                return;
            }

            Map<Long, MalGoods> malGoodsMap = MalGoods.batchInstance(malMatGoodsInitParams, true, false);
            if (!this.validateGoods(malGoodsMap, goodsIdToQtyMap)) {
                event.setCancel(true);
                return;
            }

            // 价格监控逻辑扩展
            AbstractOperate source = (AbstractOperate)event.getSource();
            boolean ignoreMonitor = false;
            if(source.getOption().containsVariable("IGNORE_MONITOR")) {
                ignoreMonitor = Boolean.parseBoolean(source.getOption().getVariableValue("IGNORE_MONITOR"));
            }
            if(!ignoreMonitor && !this.validateMalGoodsMonitorRule(malGoodsMap)) {
                // 价格监控校验
                event.setCancel(true);
            }
        } else {
            this.getView().showMessage(ResManager.loadKDString("请选择一条商品记录。", "MalNewShopCartPlugin_23",
                    "scm-mal-formplugin"));
            event.setCancel(true);
        }
    }

    /**
     * Validates stock but not minimum order quantity, and allows at most 10 suppliers. The admin
     * division is attached only when an address is cached, and the org comes from the request
     * context. All error texts are joined by ";" plus a line break into one message.
     */
    private boolean validateGoods(Map<Long, MalGoods> malGoodsMap, Map<Long, BigDecimal> goodsIdToQtyMap) {
        // 商品校验参数设置
        MalPlaceOrderValidateOption malPlaceOrderValidateOption = new MalPlaceOrderValidateOption();
        malPlaceOrderValidateOption.setValidateMinOrderQty(false);
        malPlaceOrderValidateOption.setValidateStock(true);
        malPlaceOrderValidateOption.setMaxSupplierCount(10);

        // 获取地址对象
        MalAdminDivisionInfo malAdminDivisionInfo = this.getAdminDivisionInfoFromAddressCache();

        List<MalPlaceOrderValidateParam> malPlaceOrderValidateParams = new ArrayList<>(malGoodsMap.size());
        for (Map.Entry<Long, MalGoods> entry : malGoodsMap.entrySet()) {
            MalPlaceOrderValidateParam malPlaceOrderValidateParam = new MalPlaceOrderValidateParam();
            malPlaceOrderValidateParam.setGoodsId(entry.getKey());
            malPlaceOrderValidateParam.setMalGoods(entry.getValue());
            malPlaceOrderValidateParam.setQty(goodsIdToQtyMap.get(entry.getKey()));
            malPlaceOrderValidateParam.setOrgId(RequestContext.get().getOrgId());

            if (StringUtils.isNotBlank(this.getPageCache().get("address"))) {
                malPlaceOrderValidateParam.setMalAdminDivisionInfo(malAdminDivisionInfo);
            }
            malPlaceOrderValidateParams.add(malPlaceOrderValidateParam);
        }

        MalPlaceOrderValidateResult malPlaceOrderValidateResult = MalBusinessFactory.serviceOf(MalPlaceOrderService.class)
                .validateGoods(malPlaceOrderValidateParams, malPlaceOrderValidateOption);

        if (!malPlaceOrderValidateResult.getErrorInfos().isEmpty()) {
            String msg = ResManager.loadKDString("您所选择的商品状态异常，无法结算。","MalNewShopCartPlugin_49",
                    "scm-mal-formplugin");
            this.getView().showMessage(msg, String.join(";" + System.lineSeparator(),malPlaceOrderValidateResult.getErrorInfos()), MessageTypes.Default);
            return false;
        }
        return true;
    }

    /**
     * Returns an empty MalAdminDivisionInfo when no address is cached. Each call performs a fresh
     * service lookup, and getDifferentColMap and setGoodsStatus call it once per goods.
     */
    private MalAdminDivisionInfo getAdminDivisionInfoFromAddressCache() {
        MalReceiptService malReceiptService = MalBusinessFactory.serviceOf(MalReceiptService.class);
        MalAdminDivisionInfo malAdminDivisionInfo = new MalAdminDivisionInfo();
        if (StringUtils.isNotBlank(this.getPageCache().get("address"))) {
            malAdminDivisionInfo = malReceiptService.getAdminDivisionInfoByAdminDivisionId(Long.valueOf(this.getPageCache().get("address")));
        }
        return malAdminDivisionInfo;
    }

    /**
     * Own-mall goods also contribute their product pool ids to the monitor log lookup. A disable
     * message blocks checkout with a message. Failing that, a notify message opens an OK/Cancel
     * confirm with callback "notifymsg" and still returns false, so the current checkout is
     * cancelled and is re-invoked only if the user chooses continue. Returns true when there are
     * no logs or both messages are empty.
     */
    private boolean validateMalGoodsMonitorRule(Map<Long, MalGoods> malGoodsMap) {
        List<String> goodIds = new ArrayList<>(16);
        List<Long> goodsPoolIds = new ArrayList<>(16);
        for(Map.Entry<Long, MalGoods> entry : malGoodsMap.entrySet()) {
            MalGoods malGoods = entry.getValue();
            if(null != malGoods) {
                goodIds.add(malGoods.getProductId());
                if (EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(malGoods.getProductSource())) {
                    goodsPoolIds.add(malGoods.getGoodsInfo().getProdPoolId());
                }
            }
        }
        if(goodIds.size() > 0) {
            MalGoodsMonitorLogService malGoodsMonitorLogService = new MalGoodsMonitorLogService();
            Collection<GoodsMonitorLog> goodsMonitorLogs = malGoodsMonitorLogService.getGoodsMonitorLogs(goodIds,goodsPoolIds);
            if (goodsMonitorLogs != null && goodsMonitorLogs.size() > 0) {
                String disableDeatialMsg = malGoodsMonitorLogService.getDisableDetailMsg(goodsMonitorLogs);
                if(!StringUtils.isEmpty(disableDeatialMsg)) {
                    String msg = ResManager.loadKDString("部分商品超出了企业规定的监控阈值，禁止下单，请重新选择。 详情可联系企业商城运营人员或查询商品监控日志。",
                            "MalNewShopCartPlugin_40","scm-mal-formplugin");
                    this.getView().showMessage(msg, disableDeatialMsg, MessageTypes.Default);
                    return false;
                }
                String notifyDeatialMsg = malGoodsMonitorLogService.getNotifyDetailMsg(goodsMonitorLogs);
                if(!StringUtils.isEmpty(notifyDeatialMsg)) {
                    String msg = ResManager.loadKDString("部分商品超出了企业规定的监控阈值，请谨慎操作。详情可联系企业商城运营人员或查询商品监控日志。", "MalNewShopCartPlugin_41", "scm-mal-formplugin");
                    // 继续下单或者取消下单。
                    Map<Integer,String> btnNameMaps = new HashMap<>(16);
                    btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("继续下单", "MalNewShopCartPlugin_42", "scm-mal-formplugin"));
                    this.getView().showConfirm(msg, notifyDeatialMsg, MessageBoxOptions.OKCancel,
                            ConfirmTypes.Default, new ConfirmCallBackListener("notifymsg", this), btnNameMaps);
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Opens the receipt list as a modal filtered by the header org. Its close callback,
     * "mal_receiptlist", updates the address label and caches and then refreshes the rows.
     */
    private void modifyReceipt() {
        Long header_org = (Long) this.getModel().getValue("header_org_id");
        FormShowParameter param = new FormShowParameter();
        param.setFormId("mal_receiptlist");
        param.setCaption(ResManager.loadKDString("收货人信息列表","MalNewShopCartPlugin_6", "scm-mal-formplugin"));
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setCloseCallBack(new CloseCallBack(this, "mal_receiptlist"));
        param.setCustomParam("query_org", String.valueOf(header_org));
        this.getView().showForm(param);
    }
    /**
     * 删除当前采购方案
     */
    private void delScheme() {
        String isScheme = this.getPageCache().get("cache_isscheme");
        String cacheSchemeId = this.getPageCache().get("cache_schemeid");
        if (StringUtils.isEmpty(cacheSchemeId)) {
            this.getView().showMessage(ResManager.loadKDString("请选择要删除的套餐。","MalNewShopCartPlugin_7",
                    "scm-mal-formplugin"));
            return;
        }
        long schemeId = Long.parseLong(cacheSchemeId); // 方案ID
        if(null == isScheme || "0".equals(isScheme) || "1".equals(isScheme)) {
            this.getView().showMessage(ResManager.loadKDString("请选择要删除的套餐。","MalNewShopCartPlugin_7", "scm-mal-formplugin"));
            return;
        }
        // 删除采购方案
        DeleteServiceHelper.delete("mal_purscheme", new QFilter[] { new QFilter("id", "=", schemeId) });
        // 删除界面上采购方案
        this.getView().setVisible(Boolean.FALSE, new String[] {this.getPageCache().get("cache_schemeid")});
        this.getPageCache().put("cache_isscheme", "0");
        this.getPageCache().put("cache_schemeid", null);
        this.setIsClicking(FLEX_MYCARTFLE1, false, "themeColor", "themeColor", "themeColor");
        this.refresh();
        this.getPageCache().put("cartcheckall", "true");
    }
    /**
     * 添加到常买
     */
    private void add2Oftenbuy() {
        Control entryentity = this.getView().getControl(CART_ENTRYENTITY);
        int[] selectedIndexs = MalShopCartUtil.getSelectIndex(entryentity);
        if (selectedIndexs.length > 0) {
            DynamicObjectCollection dyObject = MalShopCartUtil.getSelectedDyObject(selectedIndexs, entryentity);
            List<String> prodIdList = MalProductUtil.getListByProperty(dyObject, CART_GOODS);
            List<String> prodNumberList = MalProductUtil.checkProdSupplierStates(prodIdList);
            if (prodNumberList.size() > 0) {
                this.getView().showMessage(ResManager.loadKDString("选择的商品部分供应商已被冻结，请联系商家或管理员。", "MalNewShopCartPlugin_27", "scm-mal-formplugin"),
                        ResManager.loadKDString("商品编码：", "MalNewShopCartPlugin_9","scm-mal-formplugin") + "\n" + String.join(",", prodNumberList),
                        MessageTypes.Default);
                return;
            }

            if (MalAddToOftenBuyUtil.add(prodIdList)) {
                this.getView().showSuccessNotification(ResManager.loadKDString("商品添加我的常买成功。", "MalNewShopCartPlugin_10",
                        "scm-mal-formplugin"));
            } else {
                this.getView().showErrorNotification(ResManager.loadKDString("商品添加我的常买失败。", "MalNewShopCartPlugin_11",
                        "scm-mal-formplugin"));
            }
        } else {
            this.getView().showMessage(ResManager.loadKDString("请选择至少一条商品记录。", "MalNewShopCartPlugin_12",
                    "scm-mal-formplugin"));
        }
    }
    /**
     * 显示我的常买.
     */
    private void showOftenBuy() {
        DynamicObject oftenbuyDyn = MalShopCartUtil.getOftenBuy();
        if (oftenbuyDyn == null) {
            this.getPageCache().put("myoften", null);
            this.getModel().deleteEntryData(CART_ENTRYENTITY);
            this.getView().updateView();
        } else {
            this.getPageCache().put("myoften", oftenbuyDyn.getString("id"));
            this.showPurSchemeInCart(oftenbuyDyn.getString("id"));
            this.getPageCache().put("oftencheckall", oftenbuyDyn.getString("id"));
            this.getPageCache().put("cartcheckall", null); // 购物车已经没有了选中
        }
    }
    /**
     * 将常买或套餐商品显示到分录（接收 VO 参数）
     */
    private void renderOftenBuyItems(MalOftenBuyVo oftenBuyVo) {
        this.getModel().deleteEntryData(CART_ENTRYENTITY); // 先删除全部分录
        List<MalOftenBuyItemVo> items = oftenBuyVo.getItems();
        if (items == null || items.isEmpty()) {
            MalShopCartUtil.setDefualAcountValue(getView());
            CardEntry cardEntry = this.getControl("cart_entryentity");
            cardEntry.setChildVisible(false,-1,new String[]{"grouppanel"});
            this.getView().setVisible(false, new String[] {"groupkey"});
            this.getView().updateView();
            return;
        }
        boolean selfInventoryUnlimited = MalOrderParamUtil.isSelfInventoryUnlimited();
        TableValueSetter vs = new TableValueSetter();
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();

        // 分组：正常商品、不可售商品、下架商品、无库存商品
        List<MalOftenBuyItemVo> normalItems = new ArrayList<>();
        List<MalOftenBuyItemVo> noSoldItems = new ArrayList<>();
        List<MalOftenBuyItemVo> downItems = new ArrayList<>();
        List<MalOftenBuyItemVo> noStockItems = new ArrayList<>();

        for (MalOftenBuyItemVo item : items) {
            if (!item.isDimensionsSaleable()) {
                noSoldItems.add(item);
            } else if (!item.isMallStatusValid()) {
                downItems.add(item);
            } else if (!item.isInStock()) {
                noStockItems.add(item);
            } else {
                normalItems.add(item);
            }
        }

        // 按顺序添加分录
        int index = 0;
        for (MalOftenBuyItemVo item : normalItems) {
            this.setVsFromOftenBuyItem(item, index, vs, selfInventoryUnlimited);
            index++;
        }
        for (MalOftenBuyItemVo item : noSoldItems) {
            this.setVsFromOftenBuyItem(item, index, vs, selfInventoryUnlimited);
            index++;
        }
        for (MalOftenBuyItemVo item : downItems) {
            this.setVsFromOftenBuyItem(item, index, vs, selfInventoryUnlimited);
            index++;
        }
        for (MalOftenBuyItemVo item : noStockItems) {
            this.setVsFromOftenBuyItem(item, index, vs, selfInventoryUnlimited);
            index++;
        }

        // Rows are created without the beginInit/endInit bracket used by showEntryList.
        model.batchCreateNewEntryRow(CART_ENTRYENTITY, vs);
        MalShopCartUtil.setDefualAcountValue(getView());
        CardEntry cardEntry = this.getControl("cart_entryentity");
        // Protocol panels are hidden on every row because these rows carry no protocol number.
        for (int i = 0; i < (items != null ? items.size() : 0); i++) {
            // 隐藏协议面板
            cardEntry.setChildVisible(false, i, "protocolpanelap11","protocolinfopanelap11");
        }
        cardEntry.setChildVisible(false,-1,new String[]{"grouppanel"});
        this.getView().setVisible(false, new String[] {"groupkey"});
        this.getView().updateView();
    }

    /**
     * 从 MalOftenBuyItemVo 填充 TableValueSetter
     */
    private void setVsFromOftenBuyItem(MalOftenBuyItemVo item, int i, TableValueSetter vs,
                                        boolean selfInventoryUnlimited) {
        Long goodsId = item.getGoodsId();

        // 库存状态显示
        String stockDesc = item.getStockDesc();
        if (EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(item.getSource())) {
            if (stockDesc == null || "".equals(stockDesc)) {
                stockDesc = ResManager.loadKDString("库存充足", "MalNewShopCartPlugin_38", "scm-mal-formplugin");
            } else {
                BigDecimal stockQty = new BigDecimal(stockDesc);
                if (stockQty.compareTo(BigDecimal.ZERO) <= 0) {
                    if (selfInventoryUnlimited) {
                        stockDesc = ResManager.loadKDString("库存充足", "MalNewShopCartPlugin_38", "scm-mal-formplugin");
                    } else {
                        stockDesc = ResManager.loadKDString("库存不足", "MalNewShopCartPlugin_39", "scm-mal-formplugin");
                    }
                }
            }
            String insufficientDesc = ResManager.loadKDString("库存不足", "MalNewShopCartPlugin_39", "scm-mal-formplugin");
            if (insufficientDesc.equals(stockDesc)) {
                vs.set("cart_isinventorylimited", "1", i);
            }
        }
        vs.set("cart_stock_qty", stockDesc, i);
        vs.set("cart_desc", item.getModel(), i);

        // 价格
        vs.set("cart_price", item.getTaxPrice(), i);
        vs.set("cart_pk", goodsId, i);
        vs.set("cart_goods", goodsId, i);
        vs.set("goods_id", goodsId, i);
        vs.set("cart_number", item.getGoodsNumber(), i);
        vs.set("cart_pic", item.getThumbnail(), i);
        vs.set("cart_name", item.getGoodsName(), i);
        vs.set(CART_QTY, item.getQty(), i);
        vs.set("cart_unit", item.getUnitId(), i);
        vs.set("unit", item.getUnitId(), i);
        vs.set("cart_leadtime", item.getLeadtime(), i);

        // 计算金额
        BigDecimal amount = item.getQty() != null && item.getTaxPrice() != null
            ? item.getQty().multiply(item.getTaxPrice())
            : BigDecimal.ZERO;
        vs.set(CART_AMOUNT, amount, i);

        vs.set(CART_GOODSOURCE, item.getSource(), i);
        vs.set("cart_supplier", item.getSupplierId(), i);
        vs.set("cart_minorderqty", item.getMinOrderQty(), i);

        // 设置商品状态（不可售/下架/无货）
        if (!item.isDimensionsSaleable()) {
            // 不可售商品
            vs.set("cart_goodsstatus", 1, i);
            vs.set("noinventorytext", ResManager.loadKDString("不可售", "MalNewShopCartPlugin_45", "scm-mal-formplugin"), i);
        } else if (!item.isMallStatusValid()) {
            // 已下架商品
            vs.set("cart_goodsstatus", 1, i);
            vs.set("noinventorytext", ResManager.loadKDString("已下架", "MalNewShopCartPlugin_44", "scm-mal-formplugin"), i);
        } else {
            // 检查无货状态
            String insufficientDesc = ResManager.loadKDString("库存不足", "MalNewShopCartPlugin_39", "scm-mal-formplugin");
            String currentStockDesc = String.valueOf(vs.get("cart_stock_qty", i));
            if (currentStockDesc.equals(insufficientDesc) && EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(item.getSource())
                || (!EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(item.getSource()) && !item.isInStock())) {
                // 无货商品
                vs.set("cart_goodsstatus", 1, i);
                vs.set("noinventorytext", ResManager.loadKDString("无货", "MalNewShopCartPlugin_43", "scm-mal-formplugin"), i);
            }
        }
    }

    /**
     * 值改变事件
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String fieldKey = e.getProperty().getName();
        MalShopCartUtil.updateQty(e, this.getModel(), e.getProperty().getName(), this.getView());
        if(StringUtils.equals("header_org", fieldKey)) {
            this.refresh();
        }
        if(StringUtils.equals("groupkey", e.getProperty().getName())) {
            this.refresh();
        }
    }

    /**
     * 全选
     */
    private void checkall() {
        int entryRowCount = this.getModel().getEntryRowCount(CART_ENTRYENTITY);
        int[] allRowIndexes = new int[entryRowCount];
        for (int i = 0; i < entryRowCount; i++) {
            allRowIndexes[i] = i;
        }
        CardEntry cardEntry = this.getView().getControl(CART_ENTRYENTITY);
        String allSelectedFlag = this.getPageCache().get("or");
        if (StringUtils.isNotBlank(allSelectedFlag) && Integer.parseInt(allSelectedFlag) == 1) {
            cardEntry.selectRows(new int[] {}, 0);
            this.getPageCache().put("or", null);
            MalShopCartUtil.updateAcountValue(this.getView(), new int[] {});
            this.doShowGroupSelectBtn(false);
        } else {
            cardEntry.selectRows(allRowIndexes, 0);
            MalShopCartUtil.updateAcountValue(this.getView(), allRowIndexes);
            this.getPageCache().put("or", "1");
            this.doShowGroupSelectBtn(true);
        }
    }

    /**
     * 剔除下架、无库存及不可售商品。
     */
    private void underStock() {
        DynamicObjectCollection shopCartDyns = this.queryShopCartDyns();
        if (shopCartDyns.isEmpty()) {
            return;
        }

        List<MalMatGoodsInitParam> malMatGoodsInitParams = new ArrayList<>();
        String admindivisionId = this.getPageCache().get("address");
        long orgId = this.getOrgId();
        for (DynamicObject dyn : shopCartDyns) {
            malMatGoodsInitParams.add(MalMatGoodsInitParam.buildGeneralParam(dyn.getLong("goods.id"),
                dyn.getString("goodsource"), dyn.getBigDecimal("qty"), admindivisionId, orgId));
        }
        Map<Long, MalGoods> malGoodsMap = MalGoods.batchInstance(malMatGoodsInitParams, true, false);

        boolean selfInventoryUnlimited = MalOrderParamUtil.isSelfInventoryUnlimited();
        Map<String, Set<Long>> differentColMap = this.getDifferentColMap(shopCartDyns, malGoodsMap, selfInventoryUnlimited);
        List<Long> delGoodsIds = new ArrayList<>();
        for (Set<Long> invalidGoodsIdSet : differentColMap.values()) {
            delGoodsIds.addAll(invalidGoodsIdSet);
        }

        if (!delGoodsIds.isEmpty()) {
            DeleteServiceHelper.delete("mal_shopcartbill", new QFilter[] { new QFilter("goods", "in", delGoodsIds).and(this.queryShopCartDynFilter()) });
            this.refresh();
        }
    }

    /**
     * 切换套餐逻辑：点购物车套餐购物车下的商品，点我的常买空间，显示我的常买空间，点云购物中心穿过来的套餐空间
     */
    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        Control source = (Control) evt.getSource();
        IPageCache pageCache = this.getPageCache();

        if (source.getKey().equalsIgnoreCase(FLEX_MYCARTFLE1)) {
            // 购物车空间
            this.getPageCache().put("cartcheckall", "true");
            this.getPageCache().put("oftencheckall", null);
            this.getPageCache().put("cache_isscheme", "0");
            this.getPageCache().put("cache_schemeid", null);
            this.refresh();
            this.cancelClicking();
            this.getModel().setValue("mycart1",
                    ResManager.loadKDString("购物车", "MalNewShopCartPlugin_0", "scm-mal-formplugin"));
            this.getModel().setValue("myoften",
                    ResManager.loadKDString("我的常买", "MalNewShopCartPlugin_1", "scm-mal-formplugin"));
            pageCache.put("fromCart", "true");
            this.setIsClicking(FLEX_MYCARTFLE1, false, "themeColor", "themeColor", "themeColor");
            this.setIsClicking(FLEX_OFTENBUYFLEX, false, "#666666", "#666666", "#ffffff");
            // 购物车空间显示比价信息
            this.getView().setVisible(Boolean.TRUE,new String[]{"comparepricelable"});
            DynamicObjectCollection entryCols = this.getModel().getDataEntity(true).getDynamicObjectCollection(CART_ENTRYENTITY);
            CardEntry cardEntry = this.getControl(CART_ENTRYENTITY);
            for(int i = 0; i < entryCols.size(); i++) {
                // 根据行数设置价格监控页签是否显示。
                cardEntry.setChildVisible(true, i, "comprice");
            }
            this.getView().setVisible(Boolean.TRUE,new String[]{"compriceflex"});
            pageCache.put("cache_isscheme", "0");
        }

        if (source.getKey().equalsIgnoreCase(FLEX_OFTENBUYFLEX)) { // 常买空间
            // Renders the often-buy list, then hides the price-compare parts and marks view "1" so
            // later refreshes and deletes act on the often-buy list.
            this.showOftenBuy();
            this.cancelClicking();
            this.getModel().setValue("mycart1",
                    ResManager.loadKDString("购物车", "MalNewShopCartPlugin_0", "scm-mal-formplugin"));
            this.getModel().setValue("myoften",
                    ResManager.loadKDString("我的常买", "MalNewShopCartPlugin_1", "scm-mal-formplugin"));
            pageCache.put("fromCart", "false");
            this.setIsClicking(FLEX_OFTENBUYFLEX, false, "themeColor", "themeColor", "themeColor");
            this.setIsClicking(FLEX_MYCARTFLE1, false, "#666666", "#666666", "#ffffff");
            // 根据行数设置价格监控页签是否显示。
            DynamicObjectCollection entryCols = this.getModel().getDataEntity(true).getDynamicObjectCollection(CART_ENTRYENTITY);
            CardEntry cardEntry = this.getControl(CART_ENTRYENTITY);
            for(int i = 0; i < entryCols.size(); i++) {
                // 根据行数设置价格监控页签是否显示。
                cardEntry.setChildVisible(false, i, "comprice");
            }
            this.getView().setVisible(Boolean.FALSE,new String[]{"compriceflex"});
            pageCache.put("cache_isscheme", "1"); //设置常买空间
            this.getView().updateView();
        }

        DynamicObjectCollection purSchemes = MalShopCartUtil.getPurSchemes();
        String selectedPurSchemeId = "";
        for (DynamicObject dyn : purSchemes) {
            String purSchemeId = dyn.getString("id");
            if (source.getKey().equals(purSchemeId)) {
                selectedPurSchemeId = purSchemeId;
            } else {
                this.setIsClicking(dyn.getString("id"), false, "#666666", "#666666", "#ffffff");
            }
        }
        // A scheme is shown only when the clicked key matches one of the user's scheme ids.
        if (StringUtils.isNotEmpty(selectedPurSchemeId)) {
            this.showSelectedPurScheme(selectedPurSchemeId);
        }
        this.getPageCache().put("or", null);
        this.getPageCache().put("cart", null);
    }

    /**
     * Renders the scheme's items, highlights its label, de-highlights both tabs, hides
     * price-compare parts, and caches view "2" with the scheme id as the checked one.
     */
    private void showSelectedPurScheme(String purSchemeId) {
        this.showPurSchemeInCart(purSchemeId);
        this.setIsClicking(purSchemeId, true, "themeColor", "themeColor", "themeColor");
        this.setIsClicking(FLEX_MYCARTFLE1, false, "#666666", "#666666", "#ffffff");
        this.setIsClicking(FLEX_OFTENBUYFLEX, false, "#666666", "#666666", "#ffffff");
        this.getModel().setValue("mycart1",
                ResManager.loadKDString("购物车", "MalNewShopCartPlugin_0", "scm-mal-formplugin"));
        this.getModel().setValue("myoften",
                ResManager.loadKDString("我的常买", "MalNewShopCartPlugin_1", "scm-mal-formplugin"));
        //  根据行数设置价格监控页签是否显示。
        DynamicObjectCollection entryCols = this.getModel().getDataEntity(true).getDynamicObjectCollection(CART_ENTRYENTITY);
        CardEntry cardEntry = this.getControl(CART_ENTRYENTITY);
        for(int i = 0; i < entryCols.size(); i++) {
            // 根据行数设置价格监控页签是否显示。
            cardEntry.setChildVisible(false, i, "comprice");
        }
        this.getView().setVisible(Boolean.FALSE,new String[]{"compriceflex"});

        // 标记当前为采购方案空间
        this.getView().getPageCache().put("cache_isscheme", "2");
        this.getView().getPageCache().put("fromCart", "false");
        // 记录当前选中的方案
        this.getView().getPageCache().put("oftencheckall", purSchemeId);
        this.getView().getPageCache().put("cartcheckall", null);
    }

    /**
     * 单击事件
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        int index = this.getModel().getEntryCurrentRowIndex(CART_ENTRYENTITY);
        CardEntry cardEntry = this.getControl(CART_ENTRYENTITY);
        switch (key) {
            case SELECTGROUPBTN:
                cardEntry.setChildVisible(Boolean.TRUE, index, UNSELECTGROUPBTN);
                cardEntry.setChildVisible(Boolean.FALSE, index, SELECTGROUPBTN);
                this.doSelectGroup(index, true);
                this.updateAcount();
                break;
            case UNSELECTGROUPBTN:
                cardEntry.setChildVisible(Boolean.FALSE, index, UNSELECTGROUPBTN);
                cardEntry.setChildVisible(Boolean.TRUE, index, SELECTGROUPBTN);
                this.doSelectGroup(index, false);
                this.updateAcount();
                break;
            default:
                break;
        }
    }

    /**
     * Recomputes totals from whatever rows are currently selected.
     */
    private void updateAcount() {
        Control entryentity = this.getView().getControl(CART_ENTRYENTITY);
        int[] selectedIndexs = MalShopCartUtil.getSelectIndex(entryentity);
        MalShopCartUtil.updateAcountValue(this.getView(), selectedIndexs);
    }

    /**
     * Scans from the clicked row to the end and adds or removes rows with the same groupvalue,
     * keeping other selections. Rows above are not scanned, which matches the group header sitting
     * on the first row of each run. Example: selection {0} and rows 2–4 in the clicked group give
     * {0,2,3,4} when selecting.
     */
    private void doSelectGroup(Integer row, boolean isSelect) {
        DynamicObjectCollection shopCartDynCol = this.getModel().getEntryEntity(CART_ENTRYENTITY);
        DynamicObject groupData = shopCartDynCol.get(row);
        String groupValue = groupData.getString("groupvalue");
        CardEntry cardEntry = this.getControl(CART_ENTRYENTITY);
        List<Integer> selectRowsIndexList = Arrays.stream(cardEntry.getSelectRows()).boxed().collect(Collectors.toList());

        for(int i = row; i < shopCartDynCol.size(); i++){
            DynamicObject shopCartDyn = shopCartDynCol.get(i);
            if(StringUtils.equals(groupValue,shopCartDyn.getString("groupvalue"))){
                if(isSelect){
                    if(!selectRowsIndexList.contains(i)){
                        selectRowsIndexList.add(i);
                    }
                }else{
                    selectRowsIndexList.remove(Integer.valueOf(i));
                }
            }
        }
        cardEntry.selectRows(selectRowsIndexList.stream().mapToInt(Integer::valueOf).toArray(), -1);
    }

    /**
     * Shows exactly one of the two group buttons on each row: "unselect" when everything is
     * selected, otherwise "select".
     */
    private void doShowGroupSelectBtn(boolean isSelectAll){
        DynamicObjectCollection itemList = this.getModel().getEntryEntity(CART_ENTRYENTITY);
        CardEntry cardEntry = this.getControl(CART_ENTRYENTITY);
        for(int i = 0; i < itemList.size(); i++){
            cardEntry.setChildVisible(!isSelectAll, i, SELECTGROUPBTN);
            cardEntry.setChildVisible(isSelectAll, i, UNSELECTGROUPBTN);
        }
    }


    /**
     * De-highlights every scheme label of the current user.
     */
    private void cancelClicking() {
        for (DynamicObject dyn : MalShopCartUtil.getPurSchemes()) {
            this.setIsClicking(dyn.getString("id"), false, "#666666", "#666666", "#ffffff");
        }
    }

    /**
     * Sends a metadata update with a 2px solid border in backColor and font colour foreColor.
     * Example: ("k", false, "#666666", "#666666", "#ffffff") sends border "2px_solid_#ffffff" and
     * font colour "#666666".
     */
    private void setIsClicking(String key, boolean isClicking, String foreColor, String borderColor, String backColor) {
        Map<String, Object> uiParam = new HashMap<>();
        Map<String, Object> border = new HashMap<>();
        border.put("b", "2px_solid_" + backColor);
        Map<String, Object> style = new HashMap<>();
        style.put("b", border);
        uiParam.put("s", style);
        uiParam.put("fc", foreColor);
        this.getView().updateControlMetadata(key, uiParam);
    }

    /**
     * 保存采购方案。
     */
    private void savePurScheme() {
        DynamicObjectCollection saveScheme = MalShopCartUtil.saveScheme(this.getView());
        if (null != saveScheme) {
            CloseCallBack closeCallBack = new CloseCallBack(this, MAL_SAVEPURSCHEME);
            this.openSavePurScheme(this.getView(), closeCallBack);
        }
    }

    private void openSavePurScheme(IFormView view, CloseCallBack closeCallBack) {
        FormShowParameter param = new FormShowParameter();
        param.setFormId(MAL_SAVEPURSCHEME);
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setCloseCallBack(closeCallBack);
        view.showForm(param);
    }

    /**
     * Needs a returned name and at least one selected row. It loads the user's scheme with that
     * name or creates a new one, then merges the selected rows. An existing goods keeps its entry,
     * takes the row's unit, and has the quantities added; new goods get new entries. Example:
     * scheme qty 2 plus selected qty 3 of the same goods gives 5. The scheme is saved enabled with
     * status "C" and the current time.
     */
    @SuppressWarnings("unchecked")
    private void saveGoods2PurScheme(Map<String, Object> info) {
        int[] selectedIndexs = MalShopCartUtil.getSelectIndex(this.getView().getControl(CART_ENTRYENTITY));
        if (null != info.get("name") && selectedIndexs.length > 0) {
            Long userId = Long.valueOf(RequestContext.get().getUserId());
            String schemeName = String.valueOf(info.get("name"));
            QFilter qFilter = new QFilter("creator", "=", userId).and(new QFilter("name", "=", schemeName));
            DynamicObject schemeDyo = BusinessDataServiceHelper.loadSingle("mal_purscheme",
                    "id,name,status,enable,goodsentry,goodsentry.goods,goodsentry.unit,goodsentry.qty,creator.id,modifytime",
                    new QFilter[] { qFilter });
            if (schemeDyo == null) {
                schemeDyo = ORM.create().newDynamicObject("mal_purscheme");
            }
            DynamicObjectCollection saveDyObject = MalShopCartUtil.getSelectedDyObject(selectedIndexs,
                    this.getView().getControl(CART_ENTRYENTITY));
            schemeDyo.set("name", schemeName);
            schemeDyo.set("creator_id", userId);
            DynamicObjectCollection entryDyoCol = (DynamicObjectCollection) schemeDyo
                    .get("goodsentry");
            Map<Long, DynamicObject> existGoodsEntryMap = new HashMap<>();
            for (DynamicObject entry : entryDyoCol) {
                existGoodsEntryMap.put(entry.getLong("goods_id"), entry);
            }
            for (DynamicObject dyo : saveDyObject) {
                Long goodsId = Long.parseLong(dyo.getString(CART_GOODS));
                DynamicObject schemeEntry = existGoodsEntryMap.get(goodsId);
                if (schemeEntry != null) {
                    // 商品已经存在则更新数量
                    schemeEntry.set("unit", dyo.get("cart_unit"));
                    schemeEntry.set("qty",
                            schemeEntry.getBigDecimal("qty").add(dyo.getBigDecimal(CART_QTY)));
                } else {
                    // 否则新增
                    DynamicObject entryDyo = ORMUtil.newDynamicObject(entryDyoCol.getDynamicObjectType());
                    entryDyo.set("goods_id", goodsId);
                    entryDyo.set("unit", dyo.get("cart_unit"));
                    entryDyo.set("qty", dyo.get(CART_QTY));
                    entryDyoCol.add(entryDyo);
                }
            }
            schemeDyo.set("goodsentry", entryDyoCol);
            schemeDyo.set("enable", "1"); // 启用状态
            schemeDyo.set("status", "C");
            schemeDyo.set("modifytime", TimeServiceHelper.now());

            OperateOption option = OperateOption.create();
            // The save runs with the ishasright option set to true, and its result is handed to
            // CommonUtil.check.
            option.setVariableValue("ishasright", String.valueOf(true));
            CommonUtil.check(SaveServiceHelper.saveOperate("save", "mal_purscheme",
                    new DynamicObject[] { schemeDyo }, option));
        } else {
            this.getView().showErrorNotification(
                    ResManager.loadKDString("保存采购方案失败。", "MalNewShopCartPlugin_17", "scm-mal-formplugin"));
        }
    }

    /**
     * Each control lookup creates a fresh label that reports clicks to this plugin and hands it to
     * MalShopCartUtil.saveSchemeId together with the lookup arguments.
     */
    @Override
    public void onGetControl(OnGetControlArgs e) {
        Label label = new Label();
        label.addClickListener(this);
        MalShopCartUtil.saveSchemeId(e, this.getView(), label);
    }

    /**
     * Handles three callbacks. A scheme-name dialog that returns data saves the scheme and
     * rebuilds the labels. The receipt list returns mapaddress, address (admin division id) and id
     * (receipt id), which replace the label text and both caches before a refresh. Closing an
     * order page resets the caption.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        Map<String, Object> returnData = (HashMap<String, Object>) event.getReturnData();
        if(null != returnData && MAL_SAVEPURSCHEME.equals(actionId)) {
            this.saveGoods2PurScheme(returnData);
            this.createPurSchemeLabels();
            this.getView()
                .showSuccessNotification(ResManager.loadKDString("保存成功。", "MalNewShopCartPlugin_46",
                    "scm-mal-formplugin"));
        }
        if ("mal_receiptlist".equals(actionId) && null != returnData) {
            Label labeurge = this.getView().getControl("labeurge");
            String msg = ResManager.loadKDString("配送至：", "MalNewShopCartPlugin_3",
                    "scm-mal-formplugin");
            labeurge.setText(msg + returnData.get("mapaddress"));
            this.getPageCache().put("address",(String) returnData.get("address"));
            this.getPageCache().put("staddress",(String) returnData.get("id"));
            this.refresh();
        }
        if(CCB_PLACEORDER.equals(actionId)) {
            this.getView().executeClientCommand("setCaption", new Object[]{ResManager.loadKDString("购物车", "MalNewShopCartPlugin_0", "scm-mal-formplugin")});
        }
    }

    /**
     * MalShopCartUtil.confirmScheme sees every confirm result first. Choosing continue on the
     * "notifymsg" price-monitor warning sets "continue" (only its presence matters) and re-invokes
     * "acountnew", so checkAccountNew skips its checks that one time.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        MalShopCartUtil.confirmScheme(event, this.getView(), new CloseCallBack(this, "mal_purscheme"));
        String callBackId = event.getCallBackId();
        if("notifymsg".equals(callBackId) && event.getResult() == MessageBoxResult.Yes) {
            this.getPageCache().put("continue", "false");
            this.getView().invokeOperation("acountnew");
        }
    }

    /**
     * 刷新购物车。
     */
    private void refresh() {
        this.getModel().deleteEntryData(CART_ENTRYENTITY);
        String isscheme = this.getPageCache().get("cache_isscheme");
        String schemeid = this.getPageCache().get("cache_schemeid");
        if(StringUtils.equals(isscheme, "1")) { // 刷新常买
            this.showOftenBuy();
            this.getModel().setValue("mycart1",
                ResManager.loadKDString("购物车", "MalNewShopCartPlugin_0", "scm-mal-formplugin"));
            this.setIsClicking(schemeid, true, "themeColor", "themeColor", "themeColor");
        } else if (StringUtils.equals(isscheme, "2")) {// 刷新套餐
            this.showPurSchemeInCart(schemeid);
            this.getModel().setValue("mycart1",
                ResManager.loadKDString("购物车", "MalNewShopCartPlugin_0", "scm-mal-formplugin"));
            this.setIsClicking(schemeid, true, "themeColor", "themeColor", "themeColor");
        } else { // 购物车空间
            this.allotInitDynamicData();
        }

        if(StringUtils.equals(isscheme, "1") || StringUtils.equals(isscheme, "2")) {
            DynamicObjectCollection entryCols = this.getModel().getDataEntity(true).getDynamicObjectCollection(CART_ENTRYENTITY);
            CardEntry cardEntry = this.getControl(CART_ENTRYENTITY);
            for(int i = 0; i < entryCols.size(); i++) {
                cardEntry.setChildVisible(false, i, "comprice");
            }
            this.getView().setVisible(Boolean.FALSE, new String[]{"compriceflex"});
        }

        this.setEnableLadprice();
        this.refreshGroupView();
    }

    /**
     * Unsaved quantity edits are saved first, and the target row is the entry's current row.
     * "comparedetail" opens price monitoring when there is data for it. "viewladderprice" opens
     * ladder prices for own-mall goods. Any other link opens the goods detail page in a new
     * window, by goods id for own-mall goods and by goods number otherwise.
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {
        MalShopCartUtil.saveAllChangedQty(this.getView());
        // 获取所在i行的商品id
        int currentIndex = this.getModel().getEntryCurrentRowIndex(CART_ENTRYENTITY);
        DynamicObject row = this.getModel().getEntryRowEntity(CART_ENTRYENTITY, currentIndex);

        String source = row.getString(CART_GOODSOURCE);
        String goodsId = row.getString(CART_GOODS);
        if ("comparedetail".equals(event.getFieldName())) {
             // 显示价格监控
            Object pricemonitortab = this.getModel().getValue("pricemonitortab");
            List<String> invisibletabs = new ArrayList<>(16);
            if(null != pricemonitortab) {
                String[] tabs = String.valueOf(pricemonitortab).split(",");
                for (String tab : tabs) {
                    if(!StringUtils.isEmpty(tab))
                        invisibletabs.add(tab);
                }
            }

            MalPriceMonitorService service = new MalPriceMonitorService();
            List<MalMatGoodsInitParam> malMatGoodsInitParams = new ArrayList<>();
            String admindivisionId = this.getPageCache().get("address");
            long orgId = this.getOrgId();
            MalMatGoodsInitParam param = MalMatGoodsInitParam.buildGeneralParam(row.getLong(CART_GOODS), source, BigDecimal.ONE, admindivisionId, orgId);
            param.setCompareId(0L);
            malMatGoodsInitParams.add(param);
            Map<Long, MalGoods> malGoodsMap = MalGoods.batchInstance(malMatGoodsInitParams, true, false);
            // Goods are resolved for one unit. If the monitor service finds nothing to show with
            // the hidden tabs excluded, a tip is shown instead of the form.
            if (!service.checkIsShowPriceMonitorForm(malGoodsMap.get(row.getLong(CART_GOODS)), invisibletabs)) {
                this.getView().showTipNotification(ResManager.loadKDString("暂无比价记录、同款商品、半年内的历史价格和本组织交易价数据。",
                        "MalNewShopCartPlugin_36", "scm-mal-formplugin"));
                return;
            }

            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("mal_pricemonitordetail");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            Map<String, Object> detailParamMap = new HashMap<String, Object>();
            detailParamMap.put("goodsId", goodsId);
            detailParamMap.put("source", source);
            detailParamMap.put("org", this.getOrgId());
            detailParamMap.put("addressId", this.getPageCache().get("address"));
            detailParamMap.put("sourceForm", this.getModel().getDataEntity().getDataEntityType().getName());
            detailParamMap.put("invisibletabs",SerializationUtils.toJsonString(invisibletabs));
            detailParamMap.put("purchase_org", this.getView().getFormShowParameter().getCustomParams().get("purchase_org"));
            showParameter.setCustomParams(detailParamMap);
            this.getView().showForm(showParameter);
            return;
        }

        if("viewladderprice".equals(event.getFieldName())) {
            // 查看最新阶梯价
            if(EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(source)) {
                List<MalMatGoodsInitParam> malMatGoodsInitParams = new ArrayList<>();
                String admindivisionId = this.getPageCache().get("address");
                MalMatGoodsInitParam matGoodsInitParam = MalMatGoodsInitParam.buildGeneralParam(Long.valueOf(goodsId), EcPlatformEnum.ECPLATFORM_SELF.getVal(), BigDecimal.ZERO, admindivisionId, getOrgId());
                matGoodsInitParam.setCompareId(0L);
                malMatGoodsInitParams.add(matGoodsInitParam);
                // Reloads the goods without extra lookups and opens the ladder-price form, with
                // the price list as JSON, only when at least one ladder price exists. Otherwise
                // nothing happens.
                Map<Long, MalGoods> malGoodsMap = MalGoods.batchInstance(malMatGoodsInitParams, false, false);

                MalGoods malGoods = malGoodsMap.get(Long.parseLong(goodsId));
                if (malGoods != null && malGoods.getLadderPriceInfos() != null && !malGoods.getLadderPriceInfos().isEmpty()) {
                    FormShowParameter showParameter = new FormShowParameter();
                    showParameter.setFormId("pbd_ladderprice");
                    showParameter.getOpenStyle().setShowType(ShowType.Modal);
                    Map<String, Object> detailParamMap = new HashMap<String, Object>();
                    detailParamMap.put("status", "1");
                    detailParamMap.put("ladderPrices", SerializationUtils.toJsonString(malGoods.getLadderPriceInfos()));
                    showParameter.setCustomParams(detailParamMap);
                    this.getView().showForm(showParameter);
                }
            }
            return;
        }
        if(EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(source)) {
            MainPageUtils.showNewDetailPage(this.getView(), row.getString(CART_GOODS), source, row.getString("cart_name"), ShowType.NewWindow);
        }else {
            MainPageUtils.showNewDetailPage(this.getView(), row.getString("cart_number"), source, row.getString("cart_name"), ShowType.NewWindow);
        }

        // After opening a detail page, totals are recomputed when the link came from this card
        // entry.
        Object src = event.getSource();
        if (src instanceof CardEntry && "cart_entryentity".equals(((CardEntry) src).getEntryKey())) {
            this.updateAcount();
        }
    }

    /**
     * 跳转下单页面。
     */
    private void openMakeOrderPage() {
        Control entryentity = this.getView().getControl(CART_ENTRYENTITY);
        int[] selectedIndexs = MalShopCartUtil.getSelectIndex(entryentity);
        if (selectedIndexs.length > 0) {
            DynamicObjectCollection shopcartDynCol = MalShopCartUtil.getSelectedDyObject(selectedIndexs, entryentity);
            this.open(shopcartDynCol);
        }
    }

    /**
     * Passes the selected rows as maps, the cached selected amount, the receipt id, the org, the
     * caller's show type and the fromCart flag. The place-order form opens as a modal without
     * title or close button, and closing it triggers the CCB_PLACEORDER callback.
     */
    private void open(DynamicObjectCollection shopcartDynCol) {
        Map<String, Object> customParams = new HashMap<>(5);
        customParams.put("slectProd", MalShopCartUtil.dyoColToMap(shopcartDynCol));
        customParams.put("param_amount", this.getPageCache().get("cart_select_amount"));
        customParams.put("address", this.getPageCache().get("staddress"));
        customParams.put("orgId", this.getOrgId());
        ShowType showType = MainPageUtils.getShowType(this.getView().getFormShowParameter());
        customParams.put("opentype", showType);
        customParams.put("fromCart", this.getPageCache().get("fromCart"));
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("mal_placeorder");
        parameter.setCustomParams(customParams);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setShowClose(false);
        parameter.setShowTitle(false);
        parameter.setCloseCallBack(new CloseCallBack(this, CCB_PLACEORDER));
        this.getView().showForm(parameter);
    }

    /**
     * 校验电商商品数量和限制数量是否匹配。
     * @param sourceCartsGoodsIdMap key 是商品来源，value 是购物车商品 id
     */
    private boolean validateEcSkuLimitNum(Map<String, List<String>> sourceCartsGoodsIdMap) {
        Map<String, Integer> ecSkuNumLimitMap = MalEcAdmit.getEcSkuLimitNum();
        if (!ecSkuNumLimitMap.isEmpty()) {
            StringBuilder tipMsg = new StringBuilder();
            for (Map.Entry<String, List<String>> entry : sourceCartsGoodsIdMap.entrySet()) {
                String source = entry.getKey();
                Integer limit = ecSkuNumLimitMap.get(source);
                if (limit != null && limit < entry.getValue().size()) {
                    tipMsg.append(ResManager.loadKDString("结算商品数不能超过电商限制数。（结算商品数：{0}；电商限制数：{1}）", "MalNewShopCartPlugin_24", "scm-mal-formplugin", entry.getValue().size(), ecSkuNumLimitMap.get(source)))
                            .append(System.lineSeparator());
                }
            }
            if (tipMsg.length() > 0) {
                tipMsg.append(ResManager.loadKDString("请重新选择结算商品或联系管理员处理。", "MalNewShopCartPlugin_25", "scm-mal-formplugin"));
                this.getView().showMessage(tipMsg.toString());
                return false;
            }
        }
        return true;
    }
}
