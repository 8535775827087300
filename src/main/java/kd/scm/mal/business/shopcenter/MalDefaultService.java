/*
 * Default INewShopCenterService for a shop-center menu, configured by a form id and a menu id that
 * subclasses pass in. A non-blank form id is used as given; otherwise the form comes from the
 * menu's entity. Form type and permission build on getFormId, and tabs build on the menu id; each
 * call runs its own queries with no caching. getQfilter turns a tab's saved filter into a list
 * QFilter and can be used on its own.
 */
package kd.scm.mal.business.shopcenter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 商城中心菜单的通用服务：表单取自菜单的实体，类型取自实体的模型，页签为菜单下已审核启用的 mal_tab
 */
public class MalDefaultService implements INewShopCenterService {
    /**
     * Form type codes returned by getFormType, matching the values documented on the interface.
     */
    private static final String BILL = "1";
    private static final String DYNAMICFORM = "2";
    private static final String REPORT = "3";

    private String formId;
    private String menuId;

    /**
     * Leaves both ids null, so getFormId returns null and getTabData an empty list.
     */
    public MalDefaultService() {
    }

    public MalDefaultService(String formId, String menuId) {
        this.formId = formId;
        this.menuId = menuId;
    }

    @Override
    public String getFormId() {
        // The explicit form id wins. The menu's entity number is read only when the form id is
        // blank and a menu id exists; a missing menu gives null.
        if (StringUtils.isBlank(formId) && StringUtils.isNotBlank(menuId)) {
            DynamicObject menu = QueryServiceHelper.queryOne("mal_menu", "entity.number",
                    new QFilter("id", "=", Long.valueOf(menuId)).toArray());
            return menu == null ? null : menu.getString("entity.number");
        }
        return formId;
    }

    @Override
    public String getFormType() {
        DynamicObject entity = QueryServiceHelper.queryOne("bos_entityobject", "modeltype",
                new QFilter("id", "=", getFormId()).toArray());
        // A missing entity gives an empty model type, which, like any type other than the
        // dynamic-form and report models, maps to "1".
        String modelType = entity == null ? "" : entity.getString("modeltype");
        if ("DynamicFormModel".equals(modelType)) {
            return DYNAMICFORM;
        }
        return "ReportFormModel".equals(modelType) ? REPORT : BILL;
    }

    @Override
    public Map<String, Object> getBillParams(String tabKey) {
        // Returns null for every tab; subclasses can override it to pass list parameters.
        return null;
    }

    /**
     * 按表单所属应用校验查看权
     */
    @Override
    public boolean checkPermission() {
        String entityNumber = getFormId();
        DynamicObject entity = QueryServiceHelper.queryOne("bos_entityobject", "bizappid.id",
                new QFilter("id", "=", entityNumber).toArray());
        // False when the form's entity row is not found; otherwise the view check uses the current
        // user, the entity's app id and the entity number.
        return entity != null && PermissionServiceHelper.hasViewPermission(RequestContext.get().getCurrUserId(),
                entity.getString("bizappid.id"), entityNumber);
    }

    @Override
    public List<Map<String, Object>> getTabData() {
        List<Map<String, Object>> tabs = new ArrayList<>();
        // Without a menu id there are no tabs and no query.
        if (StringUtils.isBlank(menuId)) {
            return tabs;
        }
        // Only this menu's tabs with status C and enable "1" are returned, in tabseq order.
        QFilter filter = new QFilter("group", "=", Long.valueOf(menuId)).and("status", "=", "C").and("enable", "=", "1");
        for (DynamicObject row : QueryServiceHelper.query("mal_tab", "tabnumber,name,type", filter.toArray(), "tabseq")) {
            Map<String, Object> tab = new HashMap<>();
            tab.put("id", row.getString("tabnumber"));
            tab.put("name", row.getString("name"));
            // Any type other than "1" becomes "0", so callers see only "default" or "not default".
            tab.put("type", "1".equals(row.getString("type")) ? "1" : "0");
            tabs.add(tab);
        }
        return tabs;
    }

    /**
     * 页签保存的过滤条件（filter_tag，过滤面板条件的 JSON）转成的列表过滤，再与另给的过滤相与；都没有时为空
     */
    public QFilter getQfilter(DynamicObject tabInfo, QFilter otherFilter) {
        QFilter result = null;
        String filterTag = tabInfo == null ? null : tabInfo.getString("filter_tag");
        if (StringUtils.isNotBlank(filterTag)) {
            // Each saved row becomes a field-compare-value filter. The first row seeds the result;
            // a later row joins with or when its logic is "or" in any case, and with and
            // otherwise, including a blank logic.
            FilterCondition condition = SerializationUtils.fromJsonString(filterTag, FilterCondition.class);
            for (SimpleFilterRow row : condition.getFilterRow()) {
                QFilter rowFilter = new QFilter(row.getFieldName(), row.getCompareType(), filterValue(row));
                if (result == null) {
                    result = rowFilter;
                } else if ("or".equalsIgnoreCase(row.getLogic())) {
                    result.or(rowFilter);
                } else {
                    result.and(rowFilter);
                }
            }
        }
        // When otherFilter is null, the tab result is returned as is, possibly null; when both
        // exist, the tab filter is and-ed with otherFilter.
        if (otherFilter == null) {
            return result;
        }
        return result == null ? otherFilter : result.and(otherFilter);
    }

    private static Object filterValue(SimpleFilterRow row) {
        // After trimming and lower-casing, compare types ending in "in", such as "IN" or "not in",
        // take the whole value list. All others take the first value, or null when the list is
        // empty.
        String compareType = row.getCompareType().trim().toLowerCase();
        if (compareType.endsWith("in")) {
            return row.getValue();
        }
        return row.getValue().isEmpty() ? null : row.getValue().get(0);
    }
}
