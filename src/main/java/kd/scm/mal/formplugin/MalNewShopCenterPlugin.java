/*
 * Builds a shopping-center page whose side menu is generated at runtime from audited, enabled menu
 * records grouped by menu class, and whose main area shows tab pages and an embedded list, form or
 * report for the chosen menu. On creation the menu is built and then one menu is opened, chosen by
 * the menuNumber parameter or looked up from showFormId. Menu label clicks and the listed
 * operations also open menus through showMenu, which checks the license and permission, highlights
 * the label, rebuilds the tabs and activates a tab. On tab selection, showContent embeds the
 * target form in the "content" container. The page cache carries state between requests: generated
 * control ids to delete on rebuild, the current menu id and form id, the selected label and tab,
 * and pending link-query ids.
 */
package kd.scm.mal.formplugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;
import kd.bos.form.container.TabPage;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.container.TabPageAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.metadata.form.control.VectorAp;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.scm.common.util.FeatureCheckUtil;
import kd.scm.common.util.MalLicenseUtil;
import kd.scm.mal.business.shopcenter.INewShopCenterService;
import kd.scm.mal.business.shopcenter.MalAddressService;
import kd.scm.mal.business.shopcenter.MalDefaultService;
import kd.scm.mal.business.shopcenter.MalInstockService;
import kd.scm.mal.business.shopcenter.MalMyCheckDataService;
import kd.scm.mal.business.shopcenter.MalMyInvoiceService;
import kd.scm.mal.business.shopcenter.MalMyOrderCommentService;
import kd.scm.mal.business.shopcenter.MalMyOrderService;
import kd.scm.mal.business.shopcenter.MalOftenBuyBillService;
import kd.scm.mal.business.shopcenter.MalPurschemeService;
import kd.scm.mal.business.shopcenter.MalReceiptReturnService;
import kd.scm.mal.business.shopcenter.MalReceiptService;
import kd.scm.mal.business.shopcenter.MalReturnReqService;
import kd.scm.mal.business.shopcenter.MalReturnService;
import kd.scm.mal.business.shopcenter.MalStartCheckService;
import kd.scm.mal.business.shopcenter.MalStartInvoiceService;
import kd.scm.mal.formplugin.util.MalProductDetailUtil;

/**
 * Also registered as tab-select listener so tabSelected receives tab switches on "tabap";
 * generated menu labels send their clicks to click().
 */
public class MalNewShopCenterPlugin extends AbstractFormPlugin implements TabSelectListener {

    
    private static final Log log = LogFactory.getLog(MalNewShopCenterPlugin.class);
    /**
     * Custom parameter through which the opener passes primary keys; they are applied once, to the
     * first bill list shown.
     */
    public static final String LINK_QUERY_PK_IDS = "LINK_QUERY_PK_IDS";
    /**
     * Form type codes, set in showContent from the entity model type or taken from
     * service.getFormType().
     */
    private static final String BILL = "1";
    private static final String DYNAMICFORM = "2";
    private static final String REPORT = "3";
    /**
     * Page cache key holding the link-query ids as a JSON array until showContent consumes them.
     */
    private static final String CACHE_LINK_QUERY_PK_IDS = "CACHE_LINK_QUERY_PK_IDS";

    /**
     * Page cache key for the id of the menu last opened by showMenu; getService uses it to choose
     * a dedicated or default service.
     */
    private static final String CACHE_MENUID = "menuid";
    @Deprecated
    private static final Map<String, INewShopCenterService> serviceMap;

    static {
        // Shared by all plugin instances; getService reads it only for the fixed list of menu ids,
        // keyed by entity number.
        serviceMap = new HashMap<>(8);
        serviceMap.put("mal_order", new MalMyOrderService());
        serviceMap.put("pur_receipt", new MalReceiptService());
        serviceMap.put("pur_instock", new MalInstockService());
        serviceMap.put("mal_returnreq", new MalReturnReqService());
        serviceMap.put("pur_receipt_return", new MalReceiptReturnService());
        serviceMap.put("pur_return", new MalReturnService());
        serviceMap.put("mal_oftenbuybill", new MalOftenBuyBillService());
        serviceMap.put("mal_purscheme", new MalPurschemeService());
        serviceMap.put("mal_address", new MalAddressService());
        serviceMap.put("pur_invoicerequest", new MalStartInvoiceService());
        serviceMap.put("pur_thirddata", new MalMyCheckDataService());
        serviceMap.put("pur_thirddatafilter", new MalStartCheckService());
        serviceMap.put("pur_invoice", new MalMyInvoiceService());
        serviceMap.put("mal_order_comment", new MalMyOrderCommentService());
    }

    /**
     * Operation keys handled in afterDoOperation; each opens a fixed menu number, except
     * entercart.
     */
    public static final String ENTERCART = "entercart";
    public static final String ENTERORDER = "enterorder";
    public static final String TAKE = "take";
    public static final String INSTOCK = "instock";
    public static final String RETURNREQ = "returnreq";
    public static final String RECEIPTRETURN = "receiptreturn";
    public static final String INSTOCKRETURN = "instockreturn";
    public static final String INVOICEREQUEST = "invoicerequest";
    public static final String CHECK = "check";
    public static final String INVOICE = "invoice";
    public static final String CHECKDATAIMPORT = "checkdataimport";
    public static final String ADDRESS = "address";

    /**
     * Prefixes for the keys of generated class heading panels and their icons; the menu class id
     * is appended.
     */
    public static final String HEADFLEX = "headflex_";
    public static final String VECTOR = "vector_";

    /**
     * Name used both as a custom parameter and as an operation variable carrying the number of a
     * menu to open.
     */
    public static final String OP_PARAM_MENU_NUMBER = "menuNumber";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // Stored as a JSON string because the page cache holds strings; empty or missing lists
        // leave the cache untouched.
        List<Object> linkQueryPkIds = getView().getFormShowParameter().getCustomParam(LINK_QUERY_PK_IDS);
        if (!ObjectUtils.isEmpty(linkQueryPkIds)) {
            getPageCache().put(CACHE_LINK_QUERY_PK_IDS, JSON.toJSONString(linkQueryPkIds));
        }
        // Menus are built first so the label controls that showMenu recolours already exist.
        createMenus();
        String menuNumber = getView().getFormShowParameter().getCustomParam(OP_PARAM_MENU_NUMBER);
        // menuNumber takes precedence over showFormId; when neither is given, only the menu is
        // built and no content opens.
        if (StringUtils.isNotBlank(menuNumber)) {
            log.info("入参menuNumber：" + menuNumber);

            showMenu(menuNumber);
        } else {
            String formId = getView().getFormShowParameter().getCustomParam("showFormId");
            if (StringUtils.isNotBlank(formId)) {
                log.info("入参showFormId：" + formId);

                // Only an audited (status C), enabled menu for the requested entity qualifies;
                // queryOne yields one row, so when several menus match only one is opened, and
                // when none match nothing opens.
                QFilter filter = new QFilter("entity.number", "=", formId).and("status", "=", "C")
                        .and("enable", "=", "1");
                DynamicObject menuDyn = QueryServiceHelper.queryOne("mal_menu", "id,number,entity.number", new QFilter[] { filter });
                if (menuDyn != null) {
                    menuNumber = menuDyn.getString("number");
                    showMenu(menuNumber);
                }
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    @Override
    public void tabSelected(TabSelectEvent e) {
        // Tab keys are the ids produced by getDatas, later matched against the mal_tab tabnumber
        // field.
        String tabKey = e.getTabKey();
        String formId = getPageCache().get("showFormId");
        // The service is rebuilt from cached values on every tab switch, using the form id and
        // menu id stored by showMenu.
        INewShopCenterService service = getService(formId, getPageCache().get(CACHE_MENUID));
        showContent(service, tabKey);
    }

    /**
     * Resolves the form to embed for a tab: an audited, enabled mal_tab record supplies entity and
     * model type, and anything it leaves empty falls back to the service. For example, a tab
     * record whose entity has model type "ReportFormModel" gives formType "3" and a report; with
     * no record, service.getFormId and getFormType decide.
     */
    protected void showContent(INewShopCenterService service, String tabKey) {
        QFilter tabQfilter = new QFilter("tabnumber", "=", tabKey);
        tabQfilter.and(new QFilter("status", "=", "C"));
        tabQfilter.and(new QFilter("enable", "=", "1"));
        String selectFields = "number,name,filter,filter_tag,id,entity.number,entity.modeltype,custplugin,layout.number";
        DynamicObject tabInfo = QueryServiceHelper.queryOne("mal_tab", selectFields, tabQfilter.toArray());
        String formId = "";
        String formType = "";
        if (tabInfo != null) {
            formId = tabInfo.getString("entity.number");
            String modelType = tabInfo.getString("entity.modeltype");
            // Model types other than these three leave formType empty, so the service's type is
            // used.
            if ("BillFormModel".equals(modelType)) {
                formType = BILL;
            }
            if ("DynamicFormModel".equals(modelType)) {
                formType = DYNAMICFORM;
            }
            if ("ReportFormModel".equals(modelType)) {
                formType = REPORT;
            }
        }

        if (StringUtils.isEmpty(formId)) {
            formId = service.getFormId();
        }

        if (StringUtils.isEmpty(formType)) {
            formType = service.getFormType();
        }

        // Service parameters are merged last at showForm time, so they override same-named custom
        // parameters of this page.
        Map<String, Object> paramMap = service.getBillParams(tabKey);
        // Permission is checked for the resolved form, not for the menu.
        boolean permission = checkPermission(formId);
        if (!permission) {
            getView().showErrorNotification(ResManager.loadKDString("无当前菜单权限。", "MalNewShopCenterPlugin_0", "scm-mal-formplugin", new Object[0]));
            return;
        }
        if (StringUtils.isNotEmpty(formId)) {
            FormShowParameter fsp = null;
            // Bill entities are shown as lists, not single bills.
            if (BILL.equals(formType)) {
                fsp = new ListShowParameter();
                // Link ids are used once: the cache entry and the page's custom parameter are both
                // removed, so later tab switches show unfiltered lists and the ids are not
                // forwarded again by the custom-parameter copy below.
                String cacheLinkQueryPkIds = getPageCache().get(CACHE_LINK_QUERY_PK_IDS);
                if (StringUtils.isNotEmpty(cacheLinkQueryPkIds)) {
                    JSONArray linkQueryPkIdsJa = JSON.parseArray(cacheLinkQueryPkIds);
                    if (!ObjectUtils.isEmpty(linkQueryPkIdsJa)) {
                        // Each element goes through String.valueOf before Long.valueOf, so numeric
                        // and numeric-string JSON elements both work; a non-numeric element throws
                        // NumberFormatException.
                        for (Object linkQueryPkId : linkQueryPkIdsJa) {
                            ((ListShowParameter) fsp).addLinkQueryPkId(Long.valueOf(String.valueOf(linkQueryPkId)));
                        }
                        getView().getFormShowParameter().getCustomParams().remove(LINK_QUERY_PK_IDS);
                    }
                    getPageCache().remove(CACHE_LINK_QUERY_PK_IDS);
                }
                String layoutNumber = "";
                if (tabInfo != null)
                    layoutNumber = tabInfo.getString("layout.number");
                // A layout configured on the tab replaces the entity number as the list's bill
                // form id.
                if (StringUtils.isNotBlank(layoutNumber)) {
                    ((ListShowParameter) fsp).setBillFormId(layoutNumber);
                } else {
                    ((ListShowParameter) fsp).setBillFormId(formId);
                }
                // For the invoice list, rows come from the entryentity1 entry.
                if ("pur_invoice".equals(formId)) {
                    ((ListShowParameter) fsp).setSelectedEntity("entryentity1");
                }

                // The tab's filter configuration is turned into a list filter; a null result adds
                // nothing, and a null tabInfo is passed through as is.
                QFilter qfilter = (new MalDefaultService()).getQfilter(tabInfo, null);
                if (qfilter != null) {
                    ((ListShowParameter) fsp).getListFilterParameter().getQFilters().add(qfilter);
                }
            } else if (DYNAMICFORM.equals(formType)) {
                fsp = new FormShowParameter();
                fsp.setFormId(formId);
            } else if (REPORT.equals(formType)) {
                fsp = new ReportShowParameter();
                fsp.setFormId(formId);
            }

            // Any other formType code leaves fsp null, so nothing is shown.
            if (fsp != null) {
                if (tabInfo != null
                        && StringUtils.isNotBlank(tabInfo.getString("custplugin")))
                    fsp.addCustPlugin(tabInfo.getString("custplugin"));
                // Embedded in the "content" container; the close callback with key "content"
                // returns to this plugin.
                fsp.getOpenStyle().setShowType(ShowType.InContainer);
                fsp.getOpenStyle().setTargetKey("content");
                fsp.setCloseCallBack(new CloseCallBack(this, "content"));
                // The child receives all of this page's custom parameters, such as menuNumber and
                // showFormId.
                fsp.getCustomParams().putAll(getView().getFormShowParameter().getCustomParams());

                if (null != paramMap) {
                    fsp.getCustomParams().putAll(paramMap);
                }
                fsp.setAppId("mal");
                // The child is marked as permitted, relying on the view-permission check above.
                fsp.setHasRight(true);
                getView().showForm(fsp);
            }
        }
    }

    /**
     * Looks up the entity by its number in bos_entityobject to find its business app, then asks
     * for view permission of the current user in that app; an unknown entity yields false, so the
     * caller shows the no-permission error.
     */
    private boolean checkPermission(String formId) {
        QFilter qFilter = new QFilter("id", "=", formId);
        DynamicObject bos_entityobject = QueryServiceHelper.queryOne("bos_entityobject", "bizappid.id", qFilter.toArray());
        if (null != bos_entityobject) {
            String bizappid = bos_entityobject.getString("bizappid.id");
            return PermissionServiceHelper.hasViewPermission(RequestContext.get().getCurrUserId(), bizappid, formId);
        }
        return false;
    }

    /**
     * Only the listed preset menu ids get the shared instance from serviceMap; a blank id, a blank
     * form id or any other menu gets a new MalDefaultService per call. For example, menu id
     * 1626983868018355200 with form "pur_receipt" returns the shared MalReceiptService, while the
     * same form under another menu gets a new MalDefaultService("pur_receipt", id). A non-blank
     * menu id must be numeric for Long.valueOf.
     */
    private INewShopCenterService getService(String formId, String menuid) {
        INewShopCenterService service;
        // 预置菜单使用专用服务，其余菜单使用默认服务
        if (StringUtils.isNotBlank(menuid) && StringUtils.isNotBlank(formId)
                && Arrays.asList(new Long[] { 1697871655000752128L, 1626983868018355200L, 1626983448998996992L, 1626983225929133056L, 1626982999377998848L, 1626982779017655296L, 1626982601095279616L,
                        1626982309054280704L, 1626981964819360768L, 1626981673046797312L, 1626981398219222016L, 1626981129221729280L, 1626980458208588800L, 1626983671179668480L })
                .contains(Long.valueOf(menuid)))
            service = serviceMap.get(formId);
        else
            service = new MalDefaultService(formId, menuid);
        return service;
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        String key = e.getKey();
        if (key != null && key.contains("tabap")) {
            TabPage tabPage = new TabPage();
            tabPage.setKey(e.getKey());
            tabPage.setView(getView());
            e.setControl(tabPage);
        }
        String labelStr = getPageCache().get("labelids");
        if (null != labelStr) {
            List<String> labelKeys = SerializationUtils.fromJsonString(labelStr, List.class);
            for (String labelKey : labelKeys) {

                if (labelKey.equals(e.getKey())) {
                    Label label = new Label();
                    label.addClickListener(this);
                    label.setKey(labelKey);
                    label.setView(getView());
                    e.setControl(label);
                }
            }
        }
    }

    @Override
    public void registerListener(EventObject e) {
        // Selection events come from the "tabap" tab; click listeners are set on the "menuflex"
        // container that holds the generated labels.
        super.registerListener(e);
        addTabSelectListener(this, new String[] { "tabap" });
        addClickListeners(new String[] { "menuflex" });
        Container menuFlex = getView().getControl("menuflex");
        menuFlex.addClickListener(this);
    }

    /**
     * Tabs not found on the view are skipped.
     */
    protected void addTabSelectListener(TabSelectListener form, String... tabName) {
        int len = tabName.length;
        for (int i = 0; i < len; i++) {
            Tab tab = getControl(tabName[i]);
            if (tab != null) {
                tab.addTabSelectListener(form);
            }
        }
    }

    /**
     * Replaces the tab pages for a menu: the pages recorded in "removetabkey" on the previous
     * build are deleted first, so switching menus does not pile up pages.
     */
    private void createDynamic(String formId) {
        Tab tab = getView().getControl("tabap");
        if (null != getPageCache().get("removetabkey")) {
            String removetabkey = getPageCache().get("removetabkey");
            List<String> tabkeyList = SerializationUtils.fromJsonString(removetabkey, List.class);
            tab.deleteControls(tabkeyList.toArray(new String[0]));
        }
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        Object tabNumber = customParams.get("showTab");

        List<Map<String, Object>> items = new ArrayList<>();
        List<Map<String, Object>> datas = getDatas(formId);
        List<String> tabKeys = new ArrayList<>(1024);
        String cacheTabPageId = "";
        if (datas != null) {
            for (int i = 0; i < datas.size(); i++) {
                // Each row must carry non-null id, name and type, or toString throws.
                String id = datas.get(i).get("id").toString();
                String name = datas.get(i).get("name").toString();
                String type = datas.get(i).get("type").toString();

                TabPageAp tabPageAp = new TabPageAp();
                tabPageAp.setKey(id);
                tabPageAp.setName(new LocaleString(name));
                // The showTab parameter applies only while no tab key is cached. Every row is then
                // reset to type "0" except the one whose id equals showTab. For example, showTab
                // "t2" with rows t1 (type 1) and t2 (type 0) caches t2 as the active tab.
                if (null != tabNumber && StringUtils.isEmpty(getPageCache().get("tabkey"))) {
                    type = "0";
                    if (id.equals(tabNumber)) {
                        type = "1";
                    }
                }
                // Rows of type "1" mark the tab to activate; with several, the last one wins.
                if (StringUtils.equals(type, "1")) {
                    cacheTabPageId = id;
                }

                tabKeys.add(id);
                Map<String, Object> tabPageMap = tabPageAp.createControl();
                tabPageMap.put(id, tabPageAp);
                items.add(tabPageMap);
            }

            // When no row is marked, the previously cached tab key stays as it is.
            if (StringUtils.isNotEmpty(cacheTabPageId)) {
                getPageCache().put("tabkey", cacheTabPageId);
            }
            if (null != tabNumber) {
                // Removed so showTab takes effect only once and is not forwarded to embedded
                // forms.
                getView().getFormShowParameter().getCustomParams().remove("showTab");
            }
            // Recorded so the next rebuild can delete exactly these pages.
            getPageCache().put("removetabkey", SerializationUtils.toJsonString(tabKeys));
        }
        tab.addControls(items);
    }

    private List<Map<String, Object>> getDatas(String formId) {
        // With no form id, the tab rows default to those of "mal_order".
        formId = (formId == null) ? "mal_order" : formId;
        INewShopCenterService service = getService(formId, getPageCache().get(CACHE_MENUID));
        List<Map<String, Object>> tabDataList = service.getTabData();
        return tabDataList;
    }

    /**
     * Rebuilds the side menu. Controls generated earlier, listed in "Alllabelids", are deleted
     * first. Audited, enabled menus are then read in class sequence and menu sequence order and
     * grouped by class name, with menus whose class is disabled ("0") skipped. Each group gets one
     * heading panel followed by one label per menu.
     */
    private void createMenus() {
        Container menuFlex = getView().getControl("menuflex");
        List<Map<String, Object>> list = new ArrayList<>();
        String Alllabelids = getPageCache().get("Alllabelids");
        if (null != Alllabelids) {
            List<String> ids = SerializationUtils.fromJsonString(Alllabelids, List.class);
            menuFlex.deleteControls(ids.toArray(new String[0]));
        }
        QFilter qFilter = new QFilter("status", "=", "C");
        qFilter.and(new QFilter("enable", "=", "1"));
        DynamicObjectCollection menuRows = QueryServiceHelper.query("mal_menu", "number,menuseq,name,id,class.enable,class.name,class.id,entity.number,entity.bizappid,class.vector", qFilter.toArray(),
                "class.mseq,menuseq");
        // LinkedHashMap keeps the first-seen class order given by the query sort; the capacity is
        // four times the row count, e.g. 40 for 10 rows.
        Map<String, List<DynamicObject>> menusMap = new LinkedHashMap<>(menuRows.size() << 2);
        for (DynamicObject info : menuRows) {
            String classEnable = info.getString("class.enable");
            if ("0".equals(classEnable)) {
                continue;
            }
            String className = info.getString("class.name");
            // Grouping is by class name, so classes sharing a name merge under the heading of the
            // first row.
            List<DynamicObject> menus = menusMap.computeIfAbsent(className, key -> new ArrayList<>());
            menus.add(info);
        }
        List<String> labelApIds = new ArrayList<>(1024);
        List<String> allLabelApIds = new ArrayList<>(1024);
        for (Map.Entry<String, List<DynamicObject>> entry : menusMap.entrySet()) {
            List<DynamicObject> menus = entry.getValue();
            if (null != menus && menus.size() > 0) {
                // The heading comes from the group's first menu row; only class fields are read
                // from it.
                createHeadLabel(list, menus.get(0));
                allLabelApIds.add(HEADFLEX + menus.get(0).getString("class.id"));
                for (DynamicObject info : menus) {
                    createLabel(list, info);
                    // Ids are recorded whether or not createLabel added a control for that menu.
                    labelApIds.add(info.getString("id"));
                    allLabelApIds.add(info.getString("id"));
                    allLabelApIds.add("labelflex_" + info.getString("id"));
                }

            }
        }
        // labelids tells onGetControl which keys are clickable labels; Alllabelids lists
        // everything to delete on the next rebuild, including "labelflex_" keys.
        getPageCache().put("labelids", SerializationUtils.toJsonString(labelApIds));
        getPageCache().put("Alllabelids", SerializationUtils.toJsonString(allLabelApIds));

        menuFlex.addControls(list);
    }

    /**
     * Adds a non-clickable, fixed-width heading panel keyed by the class id, 16px below the
     * previous item, holding the class icon and name.
     */
    private void createHeadLabel(List<Map<String, Object>> list, DynamicObject info) {
        FlexPanelAp res = new FlexPanelAp();
        res.setId(HEADFLEX + info.getString("class.id"));
        res.setKey(HEADFLEX + info.getString("class.id"));
        res.setGrow(0);
        res.setShrink(0);
        res.setWrap(false);
        res.setAlignItems("center");
        res.setIndex(1);
        res.setJustifyContent("center");
        res.setName(new LocaleString(info.getString("class.name")));
        res.setWidth(new LocaleString("136px"));
        res.setClickable(false);
        Margin margin = new Margin();
        margin.setTop("16px");
        Style style = new Style();
        style.setMargin(margin);
        res.setStyle(style);
        createHeadIconAndLable(res, info);

        list.add(res.createControl());
    }

    /**
     * The icon takes its font class from class.vector and is shifted 22px left; the caption label
     * uses the bare class id as key and id.
     */
    private void createHeadIconAndLable(FlexPanelAp res, DynamicObject info) {
        VectorAp vectorAp = new VectorAp();
        vectorAp.setParentId(res.getId());
        vectorAp.setKey(VECTOR + info.getString("class.id"));
        vectorAp.setId(VECTOR + info.getString("class.id"));
        vectorAp.setFontSize(16);
        vectorAp.setClickable(false);
        vectorAp.setForeColor("themeColor");
        vectorAp.setNeedHoverClass(false);
        vectorAp.setfontClass(info.getString("class.vector"));
        Margin vectorMargin = new Margin();
        vectorMargin.setLeft("-22px");
        Style vectorStyle = new Style();
        vectorStyle.setMargin(vectorMargin);
        vectorAp.setStyle(vectorStyle);
        res.getItems().add(vectorAp);
        LabelAp labelAp = new LabelAp();
        labelAp.setParentId(res.getId());
        labelAp.setId(info.getString("class.id"));
        labelAp.setName(new LocaleString(info.getString("class.name")));
        labelAp.setKey(info.getString("class.id"));
        labelAp.setFontSize(15);
        labelAp.setFontWeight("bolder");
        labelAp.setForeColor("#333333");
        labelAp.setLineHeight("31px");
        Margin labelMargin = new Margin();
        labelMargin.setLeft("6px");
        Style labelStyle = new Style();
        labelStyle.setMargin(labelMargin);
        labelAp.setStyle(labelStyle);
        labelAp.setTextAlign("center");
        res.getItems().add(labelAp);
    }

    /**
     * Menus whose service denies permission get no label. The label key is the menu id, which
     * click() parses back to query the menu.
     */
    private void createLabel(List<Map<String, Object>> list, DynamicObject info) {
        String name = info.getString("name");
        String entityNumber = info.getString("entity.number");
        INewShopCenterService service = getService(entityNumber, info.getString("id"));
        if (!service.checkPermission()) {
            return;
        }
        String id = info.getString("id");
        Style style = new Style();
        String color = "#333333";
        LabelAp labelAp = new LabelAp();
        labelAp.setId(id);
        labelAp.setClickable(true);
        labelAp.setName(new LocaleString(name));
        labelAp.setKey(id);
        labelAp.setFontSize(14);
        labelAp.setForeColor(color);
        labelAp.setWidth(new LocaleString("136px"));
        labelAp.setLineHeight("31px");
        labelAp.setStyle(style);
        labelAp.setTextAlign("center");
        list.add(labelAp.createControl());
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs event) {
        super.beforeDoOperation(event);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        AbstractOperate operate = (AbstractOperate) afterDoOperationEventArgs.getSource();
        String operateKey = operate.getOperateKey();
        switch (operateKey) {
        case ENTERCART:
            MalProductDetailUtil.showCat(getView());
            return;
        case ENTERORDER:
            showMenu("001");
            return;
        case TAKE:
            showMenu("003");
            return;
        case INSTOCK:
            showMenu("002");
            return;
        case RETURNREQ:
            showMenu("004");
            return;
        case RECEIPTRETURN:
            showMenu("005");
            return;
        case INSTOCKRETURN:
            showMenu("006");
            return;
        case INVOICEREQUEST:
            showMenu("012");
            return;
        case CHECK:
            showMenu("011");
            return;
        case INVOICE:
            showMenu("013");
            return;
        case CHECKDATAIMPORT:
            showMenu("010");
            return;
        case ADDRESS:
            showMenu("009");
            return;
        case "checking":
            showMenu("018");
            return;
        case "entercheck":
            showMenu("menu_pur_check");
            return;
        case "enterinvoice":
            showMenu("menu_pur_invoice");
            return;
        case "enterrequest":
            showMenu("ORDER_REQUEST");
            return;
        default:
            // 根据操作参数中的菜单编码进行跳转
            if (operate.getOption().containsVariable(OP_PARAM_MENU_NUMBER)) {
                showMenu(operate.getOption().getVariableValue(OP_PARAM_MENU_NUMBER));
            }
            break;
        }
    }

    /**
     * Opens a menu by number; blank numbers and menus that are not audited and enabled are
     * ignored. The caption is set and the menu id cached before the license and permission checks,
     * so both take effect even if a check then stops the menu from opening.
     */
    private void showMenu(String menuNumber) {
        if (StringUtils.isBlank(menuNumber)) {
            return;
        }
        QFilter qFilter = new QFilter("number", "=", menuNumber)
                .and("status", "=", "C")
                .and("enable", "=", "1");
        DynamicObject menu = QueryServiceHelper.queryOne("mal_menu", "id,entity.number,name", qFilter.toArray());
        if (menu == null) {
            return;
        }
        getView().executeClientCommand("setCaption", new Object[] { menu.getString("name") });
        String formId = menu.getString("entity.number");
        getPageCache().put(CACHE_MENUID, menu.getString("id"));
        LicenseCheckResult checkResult = MalLicenseUtil.check(formId, "UUPIH+47DAK");
        // A null check result is treated as licensed; without a license a cancel form with the
        // message is shown instead.
        if (checkResult != null && !checkResult.getHasLicense()) {
            FormShowParameter parameter = FeatureCheckUtil.buildCancelFormShowParameter("", getView().getEntityId(), checkResult.getMsg());
            getView().showForm(parameter);
            return;
        }
        INewShopCenterService service = getService(formId, menu.getString("id"));
        boolean permission = service.checkPermission();
        if (!permission) {
            getView().showErrorNotification(ResManager.loadKDString("无当前菜单权限。", "MalNewShopCenterPlugin_0", "scm-mal-formplugin", new Object[0]));
            return;
        }
        // The highlighted label, the tabs and the cached form id are updated only after both
        // checks pass.
        UpdateLabelColor(menu.getString("id"));
        createDynamic(formId);
        getView().updateView("flexcontent");
        // Cached for tabSelected, which rebuilds the service from this form id and the cached menu
        // id.
        getPageCache().put("showFormId", formId);
        Tab tab = getView().getControl("tabap");
        // The tab key may still be from an earlier menu when the new menu's rows mark no tab.
        String tabkey = getPageCache().get("tabkey");
        tab.activeTab(tabkey);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Object source = evt.getSource();
        if (source instanceof Label) {
            Label label = (Label) source;
            QFilter qFilter = new QFilter("id", "=", Long.valueOf(label.getKey()));
            DynamicObject menu = QueryServiceHelper.queryOne("mal_menu", "name,number,entity.number", qFilter.toArray());
            if (menu != null) {
                showMenu(menu.getString("number"));
                getView().updateView();
            }
        }
    }

    /**
     * Gives the chosen label the theme colour and resets the previously cached label to #666666.
     * For example, selecting A then B leaves B themed, A grey and "label" set to B. Selecting the
     * cached label again only re-applies the theme colour.
     */
    public void UpdateLabelColor(String labelKey) {
        Map<String, Object> map = new HashMap<>();
        map.put("fc", "themeColor");
        getView().updateControlMetadata(labelKey, map);
        if (null != getView().getPageCache().get("label")) {
            String srcLabel = getView().getPageCache().get("label");
            if (srcLabel.equals(labelKey)) {
                return;
            }
            Map<String, Object> srcmap = new HashMap<>();
            srcmap.put("fc", "#666666");
            getView().updateControlMetadata(srcLabel, srcmap);
        }
        getView().getPageCache().put("label", labelKey);
    }
}
