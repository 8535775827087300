/*
 * Drives the header of the mall shop pages: it opens order, receipt, return, invoice and address
 * pages, and runs search, organisation switching, delivery-division selection and the cart-count
 * badge. Most operation keys open a target form inside mal_newshopcenter in a new window, and only
 * after a view-permission check on the target entity. Searches from the search box, the search
 * flex, the custom search control or the search operation all go through toSearch, which opens
 * whichever search form the version-switch service names. The page cache holds the last typed text
 * under SEARCH_KEY, and while REFRESH_SEARCH is present every search path does nothing. After the
 * data binds, a queued client callback comes back into clientCallBack, and only then is the cart
 * count filled in.
 */
package kd.scm.mal.formplugin;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dc.mc.LoginMCService;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Label;
import kd.bos.form.control.Search;
import kd.bos.form.control.Vector;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.url.UrlService;
import kd.scm.common.enums.LogisticsStatusEnum;
import kd.scm.common.es.storage.EsSuggestParam;
import kd.scm.common.util.ExceptionUtil;
import kd.scm.common.util.ParamConfigUtil;
import kd.scm.mal.business.factory.MalBusinessFactory;
import kd.scm.mal.business.receipt.service.MalReceiptService;
import kd.scm.mal.common.addcart.impl.MalSelfAddToCart;
import kd.scm.mal.domain.service.DomainServiceFactory;
import kd.scm.mal.domain.service.MalEsSearchService;
import kd.scm.mal.domain.service.MalVersionSwitchService;
import kd.scm.mal.formplugin.util.MalProductDetailUtil;
import kd.scm.malcore.domain.MalAdminDivisionInfo;
import kd.scm.malcore.util.MalSysParamUtil;
import kd.sdk.annotation.SdkDeprecated;

import net.sf.json.JSONObject;

/**
 * Implements both listener interfaces so that the controls wired in registerListener report back
 * to click, search and getSearchList on this same instance.
 */
@SdkDeprecated
public class MalNewShopPlugin extends AbstractFormPlugin implements RowClickEventListener, SearchEnterListener {


    /**
     * Shared by setLogo, afterBindData and decode, each of which logs a failure and carries on
     * rather than rethrowing.
     */
    private static final Log log = LogFactory.getLog(MalNewShopPlugin.class);
    /**
     * 搜索模式：数据库搜索
     */
    private static final String SEARCH_MODE_DB = "db";
    /**
     * BILL, DYNAMICFORM and REPORT are the values sent as the formType custom parameter: BILL for
     * most lists, REPORT only for the invoice request and DYNAMICFORM only for the check filter.
     */
    private static final String BILL = "1";
    private static final String DYNAMICFORM = "2";
    private static final String REPORT = "3";
    /**
     * Added to the logistics status filter so that orders with a blank status also count as
     * waiting for receipt.
     */
    private static final String EMPTY = "";

    /**
     * Operation keys matched in beforeDoOperation; ENTERCART and TORECEIPT are handled on every
     * page, the rest are skipped on the shop centre page.
     */
    public static final String ENTERCART = "entercart";
    public static final String ENTERORDER = "enterorder";
    public static final String TORECEIPT = "toreceipt";
    public static final String TAKE = "take";
    public static final String INSTOCK = "instock";
    public static final String ORDER = "order";
    public static final String RETURNREQ = "returnreq";
    public static final String RECEIPTRETURN = "receiptreturn";
    public static final String INSTOCKRETURN = "instockreturn";
    public static final String INVOICEREQUEST = "invoicerequest";
    public static final String CHECK = "check";
    public static final String INVOICE = "invoice";
    public static final String CHECKDATAIMPORT = "checkdataimport";
    public static final String ADDRESS = "address";
    /**
     * Page-cache key for the last text entered in the search box; written by search and
     * getSearchList, read by click and afterDoOperation.
     */
    private static final String SEARCH_KEY = "search_key";
    private static final String ESCONFIG_SUGGEST = "esconfig_suggest";
    private static final String TO_SEARCH_FLEX = "to_search_flex";
    private static final String SEARCHAP = "searchap";
    /**
     * When this page-cache key holds any value, click, search, customEvent and afterDoOperation
     * all skip navigation to the search form; this class reads the key but never writes it.
     */
    public static final String REFRESH_SEARCH = "refreshSearch";
    private static final String OP_SEARCH = "search";
    private static final String PORTAL = "portal";
    private static final String APP = "app";
    private static final String OP_OFFCATALOG = "offcatalog";
    private static final String PM_REQUIRAPPLYBILL = "pm_requirapplybill";

    /**
     * 目录外采购申请的单据类型ID
     */
    private static final long BILLTYPE_OFF_CATALOG = 1908705014403167232L;
    /**
     * Name of the client callback that sendAction queues and clientCallBack matches to refresh the
     * cart count.
     */
    private static final String CLI_UPDATE_SHOP_CART_NUM = "updateShopCartNum";
    /**
     * Model field holding the selected organisation; setOrg and switchOrg write it, and getOrgId
     * reads it for cart counting.
     */
    public static final String HEADER_ORG = "header_org";
    public static final String PURCHASE_ORG = "purchase_org";
    public static final String VECTOR_ORG = "vector_org";
    /**
     * Used both as the model field for the delivery division and as the custom-parameter key that
     * can carry a serialized division from the opener.
     */
    public static final String HEADER_ADMINDIVISION = "header_admindivision";


    /**
     * Each control lookup is null-checked, so a page that lacks one of these controls still
     * registers the others.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Container mycartflex = this.getControl("mycartflex");
        if (mycartflex != null) {
            mycartflex.addClickListener(this);
        }
        Container imgflex = this.getControl("imgflex");
        if (imgflex != null) {
            imgflex.addClickListener(this);
        }
        Search search = this.getControl(SEARCHAP);
        if (search != null) {
            search.addEnterListener(this);
        }
        Container toSearchFlex = this.getControl(TO_SEARCH_FLEX);
        if (toSearchFlex != null) {
            toSearchFlex.addClickListener(this);
        }
        Vector orgVector = this.getControl(VECTOR_ORG);
        if (orgVector != null) {
            orgVector.addClickListener(this);
        }


    }

    /**
     * Has two switches: the first runs on any page, then the shop centre page (mal_newshopcenter)
     * returns early unless the key is portal or app. Unknown keys fall through both switches, and
     * the operation is never cancelled here.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs event) {
        super.beforeDoOperation(event);
        String operateKey = ((AbstractOperate) event.getSource()).getOperateKey();
        //购物车
        switch (operateKey) {
            case ENTERCART:
                // 以新窗口多页签形式打开购物车
                MalProductDetailUtil.showCat(this.getView());
                break;
            case TORECEIPT:
                // Example: toreceipt sends the five statuses plus "" as the logStatus custom
                // parameter, so the order list opened in the shop centre is filtered to orders
                // still awaiting receipt.
                Set<String> logStatus = new HashSet<>();
                logStatus.add(LogisticsStatusEnum.CONFIRM.getVal());
                logStatus.add(LogisticsStatusEnum.ALLOUTSTOCK.getVal());
                logStatus.add(LogisticsStatusEnum.PARTOUTSTOCK.getVal());
                logStatus.add(LogisticsStatusEnum.PARTRECIPT.getVal());
                logStatus.add(LogisticsStatusEnum.PARTINSTOCK.getVal());
                logStatus.add(EMPTY);

                Map<String, Object> params = new HashMap<>();
                params.put("logStatus", logStatus);
                showForm("mal_order",
                        ResManager.loadKDString("待收货订单", "MalNewShopPlugin_20", "scm-mal-formplugin", new Object[0]),
                        BILL, params);
                break;
            default:
        }

        // 商城中心页面只继续处理门户和应用跳转
        if (this.getView().getEntityId().equals("mal_newshopcenter") && !operateKey.equals(PORTAL) && !operateKey.equals(APP)) {
            return;
        }
        switch (operateKey) {
            case ENTERORDER:
                showForm("mal_order",
                        ResManager.loadKDString("我的订单", "MalNewShopPlugin_0", "scm-mal-formplugin", new Object[0]),
                        BILL, null);
                break;
            case TAKE:
                showForm("pur_receipt",
                        ResManager.loadKDString("收货查询", "MalNewShopPlugin_11", "scm-mal-formplugin", new Object[0]),
                        BILL, null);
                break;
            case INSTOCK:
                showForm("pur_instock",
                        ResManager.loadKDString("入库查询", "MalNewShopPlugin_12", "scm-mal-formplugin", new Object[0]),
                        BILL, null);
                break;
            case ORDER:
                // 售后申请
                Map<String, Object> orderRetReqParams = new HashMap<>();
                orderRetReqParams.put("aftersaleReq", "1");
                showForm("mal_order",
                        ResManager.loadKDString("售后申请", "MalNewShopPlugin_21", "scm-mal-formplugin", new Object[0]),
                        BILL, orderRetReqParams);
                break;

            case RETURNREQ:
                showForm("mal_returnreq",
                        ResManager.loadKDString("售后查询", "MalNewShopPlugin_1", "scm-mal-formplugin", new Object[0]),
                        BILL, null);
                break;
            case RECEIPTRETURN:
                showForm("pur_receipt_return",
                        ResManager.loadKDString("退货查询", "MalNewShopPlugin_14", "scm-mal-formplugin", new Object[0]),
                        BILL, null);
                break;
            case INSTOCKRETURN:
                showForm("pur_return",
                        ResManager.loadKDString("退库查询", "MalNewShopPlugin_15", "scm-mal-formplugin", new Object[0]),
                        BILL, null);
                break;
            case INVOICEREQUEST:
                showForm("pur_invoicerequest",
                        ResManager.loadKDString("电商开票", "MalNewShopPlugin_16", "scm-mal-formplugin", new Object[0]),
                        REPORT, null);
                break;
            case CHECK:
                showForm("pur_thirddatafilter",
                        ResManager.loadKDString("电商对账", "MalNewShopPlugin_17", "scm-mal-formplugin", new Object[0]),
                        DYNAMICFORM, null);
                break;
            case INVOICE:
                showForm("pur_invoice",
                        ResManager.loadKDString("发票签收", "MalNewShopPlugin_18", "scm-mal-formplugin", new Object[0]),
                        BILL, null);
                break;
            case CHECKDATAIMPORT:
                showForm("pur_thirddata",
                        ResManager.loadKDString("对账数据", "MalNewShopPlugin_19", "scm-mal-formplugin", new Object[0]),
                        BILL, null);
                break;
            case ADDRESS:
                showForm("mal_address",
                        ResManager.loadKDString("我的地址", "MalNewShopPlugin_3", "scm-mal-formplugin", new Object[0]),
                        BILL, null);
                break;
            case PORTAL:
                toPortal();
                break;
            case APP:
                toApp();
                break;
            // These literal keys open through showMenu, which sends a menu number instead of a
            // caption.
            case "enterrequest":
                this.showMenu("ORDER_REQUEST", "mal_orderrequest", BILL, null);
                break;
            case "checking":
                this.showMenu("018", "mal_statement_data", BILL, null);
                break;
            case "entercheck":
                this.showMenu("menu_pur_check", "pur_check", BILL, null);
                break;
            case "enterinvoice":
                this.showMenu("menu_pur_invoice", "pur_invoice", BILL, null);
                break;
            default:
        }
    }

    /**
     * Opens the bare domain context URL, with no page path added, unlike toPortal.
     */
    private void toApp() {
        getView().openUrl(UrlService.getDomainContextUrl());
    }

    /**
     * 在商城中心新窗口中打开指定表单
     */
    protected void showForm(String entityKey, String caption, String formType, Map<String, Object> params) {
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("mal_newshopcenter");
        fsp.setCustomParam("showFormId", entityKey);
        fsp.setCustomParam("formCaption", caption);
        fsp.setCustomParam("formType", formType);
        if (params != null && !params.isEmpty()) {
            fsp.getCustomParams().putAll(params);
        }
        fsp.getOpenStyle().setShowType(ShowType.NewWindow);
        // 权限拦截
        if (!checkViewPermission(entityKey)) {
            getView().showErrorNotification(ResManager.loadKDString("无当前菜单权限。", "MalNewShopPlugin_22", "scm-mal-formplugin", new Object[0]));
            return;
        }
        getView().showForm(fsp);
    }

    protected void showMenu(String menuNumber, String entityKey, String formType, Map<String, Object> params) {
        // Same as showForm, but no caption is set and the menu number is passed under the key
        // menuNumber, which the shop centre opens.
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("mal_newshopcenter");
        fsp.setCustomParam("showFormId", entityKey);
        fsp.setCustomParam("formType", formType);
        fsp.setCustomParam("menuNumber", menuNumber);
        if (params != null && !params.isEmpty()) {
            fsp.getCustomParams().putAll(params);
        }
        fsp.getOpenStyle().setShowType(ShowType.NewWindow);
        // 权限拦截
        if (!checkViewPermission(entityKey)) {
            getView().showErrorNotification(ResManager.loadKDString("无当前菜单权限。", "MalNewShopPlugin_22", "scm-mal-formplugin", new Object[0]));
            return;
        }
        getView().showForm(fsp);
    }

    /**
     * Checks view permission for the current user on the target entity under a fixed application
     * id, so access is decided per entity and not per menu entry.
     */
    private boolean checkViewPermission(String entityKey) {
        return PermissionServiceHelper.hasViewPermission(RequestContext.get().getCurrUserId(), "UUPIH+47DAK", entityKey);
    }

    /**
     * 购物车使用的组织ID
     */
    private long getOrgId() {
        // Falls back to the request-context organisation while HEADER_ORG is empty; otherwise uses
        // the id of the selected organisation object.
        long orgId = RequestContext.get().getOrgId();
        if (this.getModel().getValue(HEADER_ORG) != null) {
            DynamicObject purchaseOrg = (DynamicObject) this.getModel().getValue(HEADER_ORG);
            orgId = purchaseOrg.getLong("id");
        }
        return orgId;
    }

    /**
     * click 事件
     */
    @Override
    public void click(EventObject evt) {

        super.click(evt);
        String controlKey = "";
        if (evt.getSource() instanceof Container) {
            Container container = (Container) evt.getSource();
            controlKey = container.getKey();
        }
        if (evt.getSource() instanceof Label) {
            Label label = (Label) evt.getSource();
            controlKey = label.getKey();
        }
        if (evt.getSource() instanceof Vector) {
            Vector vector = (Vector) evt.getSource();
            controlKey = vector.getKey();
        }

        if ("mycartflex".equals(controlKey)) {
            // 以新窗口多页签形式打开购物车
            MalProductDetailUtil.showCat(this.getView());
        }
        if ("imgflex".equals(controlKey)) {
            this.toPortal();
        }

        //跳转搜索页面
        if (StringUtils.equals(TO_SEARCH_FLEX, controlKey) && null == this.getPageCache().get(REFRESH_SEARCH)) {
            toSearch(new ArrayList<>(), this.getPageCache().get(SEARCH_KEY));
        }
        if (VECTOR_ORG.equals(controlKey)) {
            showSwitchOrg();
        }
    }

    /**
     * The cached parameter enableMainPage_v1 picks between the two portal pages; both are opened
     * relative to the domain context URL.
     */
    private void toPortal() {
        Boolean isNew = ParamConfigUtil.getCacheBooleanParamConfig("enableMainPage_v1");
        if (isNew) {
            this.getView().openUrl(UrlService.getDomainContextUrl() + "/kingdee/scm/mainpage_v1/malmainpage.html#/");
        } else {
            this.getView().openUrl(UrlService.getDomainContextUrl() + "/kingdee/scm/mainpagenew/mainpage.html#/");
        }
    }

    /**
     * The close callback id svg_switchorg is matched in closedCallBack, which hands the chosen
     * organisation to switchOrg.
     */
    private void showSwitchOrg() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("pbd_switchorg");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCaption(ResManager.loadKDString("切换组织", "MalNewShopPlugin_23", "scm-mal-formplugin", new Object[0]));
        CloseCallBack closeCallBack = new CloseCallBack(this, "svg_switchorg");
        parameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(parameter);
    }

    /**
     * The same version-switch key that toSearch uses as the target form id also decides which of
     * the two search controls is shown. Organisation, logo and division are then set, in that
     * order.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        MalVersionSwitchService malVersionSwitchService = DomainServiceFactory.serviceOf(MalVersionSwitchService.class);
        String newSearchKey = malVersionSwitchService.getMalNewSearchKey();
        if ("mal_newsearch_v1".equals(newSearchKey)) {
            getView().setVisible(true, "searchbar_flex");
            getView().setVisible(false, "scmsearch");
        } else {
            getView().setVisible(false, "searchbar_flex");
            getView().setVisible(true, "scmsearch");
        }
        this.setOrg();
        this.setLogo();
        this.setAdminDivision();
    }

    private void setOrg() {
        // The opener may pass the organisation as a custom parameter; otherwise the header
        // defaults to the login organisation.
        String purchaseOrg = this.getView().getFormShowParameter().getCustomParam(PURCHASE_ORG);
        if (purchaseOrg != null) {
            this.getModel().setValue(HEADER_ORG, purchaseOrg);
        } else {
            this.getModel().setValue(HEADER_ORG, RequestContext.get().getOrgId());
        }
    }

    /**
     * Runs only when isdefaultlogo is false. It reads the tenant login configuration JSON and uses
     * its lefttoplogoimg entry as the logo. Any exception, including a null flag or bad JSON, is
     * logged, and logoimg keeps its current value.
     */
    private void setLogo() {
        try {
            Boolean isDefaultLogo = (Boolean) this.getModel().getValue("isdefaultlogo");
            if (!isDefaultLogo) {
                LoginMCService mcService = LoginMCService.create();
                String urlFromMC = mcService.getMCData(RequestContext.get().getTenantId(),
                        "_tenant_login_config_values_");
                String url = null;
                if (StringUtils.isNotEmpty(urlFromMC)) {
                    Map<String, String> dataMap = SerializationUtils.fromJsonString(urlFromMC,
                            Map.class);
                    url = dataMap.get("lefttoplogoimg");
                    if (!StringUtils.isBlank(url)) {
                        String img = UrlService.getImageFullUrl(url);
                        this.getModel().setValue("logoimg", img);
                    }
                }
            }
        } catch (Exception ex) {
            log.error("img decode error[UnsupportedEncodingException]!\n" + ex.getMessage(), ex);
        }
    }

    /**
     * A division serialized as JSON in the custom parameters takes priority. Without it, the
     * receipt service supplies the user's current division, and only its id is written to the
     * model.
     */
    private void setAdminDivision() {
        MalAdminDivisionInfo userCurrentAdminDivision = new MalAdminDivisionInfo();
        String header_admindivision = this.getView().getFormShowParameter().getCustomParam(HEADER_ADMINDIVISION);
        if (StringUtils.isNotBlank(header_admindivision)) {
            userCurrentAdminDivision = SerializationUtils.fromJsonString(header_admindivision, MalAdminDivisionInfo.class);
        } else {
            MalReceiptService malReceiptService = MalBusinessFactory.serviceOf(MalReceiptService.class);
            userCurrentAdminDivision = malReceiptService.getUserCurrentAdminDivision();
        }
        this.getModel().setValue(HEADER_ADMINDIVISION, userCurrentAdminDivision.getAdminDivisionId());
    }

    @Deprecated
    protected void showContent() {

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        switch (name) {
            case HEADER_ADMINDIVISION:
                doAdminDivisionChange();
                break;
            default:
        }
    }

    /**
     * A non-blank value goes through String and Long to become the id saved as the user's current
     * receipt division; for example, the value 110000 is stored as the Long 110000.
     */
    private void doAdminDivisionChange() {
        Object adminDivision = this.getModel().getValue(HEADER_ADMINDIVISION);
        if (StringUtils.isNotBlank(adminDivision)) {
            MalReceiptService malReceiptService = MalBusinessFactory.serviceOf(MalReceiptService.class);
            malReceiptService.setUserMalCurrentReceipt(Long.valueOf(String.valueOf(adminDivision)));
        } else {
            // A blank selection is replaced with the user's current division rather than left empty.
            MalReceiptService malReceiptService = MalBusinessFactory.serviceOf(MalReceiptService.class);
            this.getModel().setValue(HEADER_ADMINDIVISION, malReceiptService.getUserCurrentAdminDivision().getAdminDivisionId());
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        Object returnData = closedCallBackEvent.getReturnData();
        if ("content".equals(closedCallBackEvent.getActionId())) {
            this.getView().close();
        }
        if ("svg_switchorg".equals(closedCallBackEvent.getActionId()) && returnData instanceof Map) {
            Map<String, Object> map = (Map<String, Object>) returnData;
            switchOrg(map);
        }
    }

    /**
     * The cast needs orgId to be a Long in the returned map. After setting the header, the cart
     * badge is recounted for the new organisation right away, not through a client callback.
     */
    private void switchOrg(Map<String, Object> returnData) {
        long orgId = (long) returnData.get("orgId");
        this.getModel().setValue(HEADER_ORG, orgId);
        updateShopCartNum(orgId);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        try {
            this.sendAction(CLI_UPDATE_SHOP_CART_NUM);
            this.sendDataToCustomControl();
        } catch (UnsupportedEncodingException e1) {

            log.error("kd.scm.mal.formplugin.MalNewShopPlugin.afterBindData:" + ExceptionUtil.getStackTrace(e1));
        }
    }

    @Override
    public void clientCallBack(ClientCallBackEvent e) {
        if (Objects.nonNull(e)) {
            if (CLI_UPDATE_SHOP_CART_NUM.equals(e.getName())) {
                // 更新购物车
                this.updateShopCartNum(this.getOrgId());
            }

        }
    }

    /**
     * 发送clientCallBack事件通知
     */
    private void sendAction(String name) {
        // Asks the client to call back at once (duration 0), asynchronously, with the given name,
        // which arrives in clientCallBack.
        IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
        // 处理回调信息参数初始化
        Map<String, Object> param = new HashMap<String, Object>(8);
        param.put("name", name);
        param.put("duration", 0);
        param.put("async", Boolean.TRUE);
        // 添加回调函数
        proxy.addAction("addClientCallBack", param);
    }

    /**
     * 搜索组件回显数据
     *
     * @throws UnsupportedEncodingException
     */
    private void sendDataToCustomControl() throws UnsupportedEncodingException {
        // onShow hides labelap2. searchText and searchFields fill the control's input and field
        // selector again after the search form reopens this page. The label texts are loaded from
        // resources and URL-decoded before being sent.
        CustomControl customControl = this.getView().getControl("scmsearch");
        Map<String, String> data = new HashMap<>();
        Map<String, Object> showParameterMap = this.getView().getFormShowParameter().getShowParameter().getCustomParams();
        if (null != showParameterMap.get("onShow")) {
            // 隐藏标签
            this.getView().setVisible(Boolean.FALSE, "labelap2");
        }
        if (null != showParameterMap.get("searchText")) {
            // 回显搜索内容
            String searchText = showParameterMap.get("searchText").toString();
            if (Objects.nonNull(showParameterMap.get("searchFields"))) {
                String searchFields = showParameterMap.get("searchFields").toString();

                // A single field arrives as a list string, for example [goods] or ["goods"];
                // stripping brackets, then quotes, gives goods. A value containing a comma, such
                // as [a, b], is passed on unchanged.
                if (!searchFields.contains(",")) {
                    searchFields = StringUtils.strip(searchFields, "[]");
                    searchFields = StringUtils.strip(searchFields, "\"\"");
                }

                data.put("fields", decode(searchFields, "UTF-8"));
            }

            data.put("inputvalue", decode(searchText, "UTF-8"));

        }

        data.put("goods", URLDecoder.decode(ResManager.loadKDString("商品", "MalNewShopPlugin_4", "scm-mal-formplugin", new Object[0]), "UTF-8"));

        data.put("supplierNmae", URLDecoder.decode(ResManager.loadKDString("商家", "MalNewShopPlugin_5", "scm-mal-formplugin", new Object[0]), "UTF-8"));

        data.put("search", URLDecoder.decode(ResManager.loadKDString("搜索", "MalNewShopPlugin_6", "scm-mal-formplugin", new Object[0]), "UTF-8"));

        data.put("test", URLDecoder.decode(ResManager.loadKDString("请搜索", "MalNewShopPlugin_7", "scm-mal-formplugin", new Object[0]), "UTF-8"));
        data.put("brand", URLDecoder.decode(ResManager.loadKDString("品牌", "MalNewShopPlugin_8", "scm-mal-formplugin", new Object[0]), "UTF-8"));
        data.put("models", URLDecoder.decode(ResManager.loadKDString("规格型号", "MalNewShopPlugin_9", "scm-mal-formplugin", new Object[0]), "UTF-8"));
        data.put("classify", URLDecoder.decode(ResManager.loadKDString("商品分类", "MalNewShopPlugin_10", "scm-mal-formplugin", new Object[0]), "UTF-8"));
        // 向自定义控件传递数据

        if (customControl != null) {
            customControl.setData(data);
        }

    }

    /**
     * 更新购物车数量
     */
    private void updateShopCartNum(Long orgId) {
        // Does nothing when the page has no cartno label.
        if (Objects.nonNull(this.getControl("cartno"))) {
            Label cartNo = this.getControl("cartno");
            // 获取购物车数据
            BigDecimal currNo = new MalSelfAddToCart().getShopCartNum(orgId);

            if (cartNo != null) {
                // stripTrailingZeros and then toPlainString turn 3.00 into "3" and 10 into "10";
                // without toPlainString, 10 would show as 1E+1 after stripping.
                cartNo.setText(currNo.stripTrailingZeros().toPlainString());
            }
        }
    }

    /**
     * url解码
     *
     * @param keyWords
     *            字符串
     * @param encode
     *            编码
     * @return String
     * @throws UnsupportedEncodingException
     */
    private String decode(String keyWords, String encode) throws UnsupportedEncodingException {
        // Blank input comes back unchanged. On a malformed escape, every % is escaped and the text
        // is decoded again; for example, 50%off becomes 50%25off and decodes back to 50%off. Any
        // valid escapes elsewhere in that string are then kept literal.
        if (StringUtils.isNotBlank(keyWords)) {
            try {
                keyWords = URLDecoder.decode(keyWords, encode);
            } catch (IllegalArgumentException e) {
                // 含有无法解码的%时，先把%转义后再解码
                keyWords = URLDecoder.decode(keyWords.replaceAll("%", "%25"), encode);
                log.warn(e.getMessage(), e);
            }
        }
        return keyWords;
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        // Handles only click events from the search control, and only while REFRESH_SEARCH is
        // absent. The JSON arguments give the field chosen in select, which becomes the single
        // search field, and the typed input.
        if (null == this.getPageCache().get(REFRESH_SEARCH) && "click".equals(e.getEventName())) {
            String eventArgs = e.getEventArgs();
            JSONObject jo = JSONObject.fromObject(eventArgs);
            String select = jo.getString("select");
            List<String> list = new ArrayList<>(1);
            list.add(select);

            String input = jo.getString("input");
            toSearch(list, input);
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // The search operation reuses the text cached under SEARCH_KEY, like the search flex
        // click, and offcatalog opens an off-catalog purchase requirement.
        if (OP_SEARCH.equals(afterDoOperationEventArgs.getOperateKey()) && null == this.getPageCache().get(REFRESH_SEARCH)) {
            toSearch(new ArrayList<>(), this.getPageCache().get(SEARCH_KEY));
        }
        if (OP_OFFCATALOG.equals(afterDoOperationEventArgs.getOperateKey())) {
            // 申请采购
            toPmRequirApplyBill();
        }
    }


    private void toPmRequirApplyBill() {

        // Opens a new requirement bill in a modal window, presets the off-catalog bill type and
        // attaches an extra plugin by class name to the shown form.
        BillShowParameter bsp = new BillShowParameter();
        bsp.setFormId(PM_REQUIRAPPLYBILL);
        bsp.setBillStatus(BillOperationStatus.ADDNEW);
        bsp.getOpenStyle().setShowType(ShowType.Modal);
        bsp.setCustomParam("billtype", BILLTYPE_OFF_CATALOG);
        // 设置目录外申请插件
        bsp.addCustPlugin("kd.scm.pssc.formplugin.edit.PsscOffCatalogReqApplyBillEdit");
        this.getView().showForm(bsp);
    }

    private void toSearch(List<String> searchFields, String input) {
        // The target form id comes from the version-switch service, so the old and new search
        // forms both receive the same custom parameters. The map replaces any custom parameters
        // already set, and searchfield is copied from this page's model.
        FormShowParameter showParameter = new FormShowParameter();
        MalVersionSwitchService malVersionSwitchService = DomainServiceFactory.serviceOf(MalVersionSwitchService.class);
        String newSearchKey = malVersionSwitchService.getMalNewSearchKey();
        showParameter.setFormId(newSearchKey);
        showParameter.getOpenStyle().setShowType(ShowType.NewWindow);
        Map<String, Object> searchParamMap = new HashMap<>();
        searchParamMap.put("searchText", input);
        searchParamMap.put("searchFields", searchFields);
        searchParamMap.put("searchfield", getModel().getValue("searchfield"));
        searchParamMap.put("opentype", ShowType.NewWindow);
        showParameter.setCustomParams(searchParamMap);
        this.getView().showForm(showParameter);
    }

    public void search(SearchEnterEvent searchEnterEvent) {
        // Caches the entered text before opening the search form, so a later search operation or
        // search flex click repeats the same query.
        if (null == this.getPageCache().get(REFRESH_SEARCH)) {
            this.getView().getPageCache().put(SEARCH_KEY, searchEnterEvent.getText());
            toSearch(new ArrayList<>(), searchEnterEvent.getText());
        }
    }

    public List<String> getSearchList(SearchEnterEvent evt) {
        // The text is cached even in database search mode, where no suggestions are returned.
        // Otherwise, the first field entry of the suggest ES configuration gives the suggest
        // field, and that configuration's id is passed along. An empty or missing configuration
        // gives an empty list.
        this.getView().getPageCache().put(SEARCH_KEY, evt.getText());
        if (SEARCH_MODE_DB.equalsIgnoreCase(MalSysParamUtil.getSearchMode())) {
            return new ArrayList<>();
        }
        DynamicObject suggestEsconfgDyn = (DynamicObject) this.getModel().getValue(ESCONFIG_SUGGEST);
        if (suggestEsconfgDyn != null) {
            DynamicObjectCollection esFieldEntryCol = suggestEsconfgDyn.getDynamicObjectCollection("entryentity");
            if (!esFieldEntryCol.isEmpty()) {
                String suggestField = esFieldEntryCol.get(0).getString("esmapping.number");
                return DomainServiceFactory.serviceOf(MalEsSearchService.class)
                        .suggest(new EsSuggestParam(suggestField, evt.getText()), suggestEsconfgDyn.getLong("id"));
            }
        }

        return new ArrayList<>();

    }

}
