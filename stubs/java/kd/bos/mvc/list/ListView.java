// Stand-in for the host platform: an open list of an entity (a page, or a picker when look-up).
// Its plug-ins are the entity's "listPlugins"; its rows come from the list data provider.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.ShowType;
import kd.bos.form.control.Toolbar;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.metadata.entity.commonfield.ComboItem;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class ListView extends FormView {
    private final MainEntityType billMeta;
    private DynamicObjectCollection rows = new DynamicObjectCollection();

    public ListView(ListShowParameter parameter) {
        super(parameter, EntityMetadataCache.getDataEntityType("bos_list"));
        this.billMeta = EntityMetadataCache.getDataEntityType(entityOf(parameter.getBillFormId()));
    }

    /** A layout (a form design of bos_formmeta without metadata of its own) lists its base form's entity. */
    private static String entityOf(String formId) {
        if (EntityMetadataCache.exists(formId)) {
            return formId;
        }
        kd.bos.dataentity.entity.DynamicObject design = kd.bos.servicehelper.QueryServiceHelper.queryOne("bos_formmeta",
                "basedatafield.number", new QFilter("number", "=", formId).toArray());
        return design == null ? formId : design.getString("basedatafield.number");
    }

    public ListShowParameter getListShowParameter() {
        return (ListShowParameter) parameter;
    }

    @Override
    public String getEntityId() {
        return billMeta.getName();
    }

    @Override
    public String getFormId() {
        return "list " + billMeta.getName();
    }

    @Override
    protected MainEntityType operationMeta() {
        return billMeta;
    }

    @Override
    protected List<String> pluginClassNames() {
        List<String> names = new ArrayList<>();
        JSONArray list = billMeta.getMeta().getJSONArray("listPlugins");
        if (list != null) {
            for (Object n : list) {
                names.add(n.toString());
            }
        }
        return names;
    }

    @Override
    protected void loadData() {
        super.loadData();
        refreshRows();
        Object[] chosen = getListShowParameter().getSelectedRows();
        if (chosen != null && chosen.length > 0) {
            List<String> keys = new ArrayList<>();
            for (Object k : chosen) {
                keys.add(String.valueOf(k));
            }
            List<Integer> indexes = new ArrayList<>();
            for (int i = 0; i < rows.size(); i++) {
                if (keys.contains(String.valueOf(rows.get(i).get("id")))) {
                    indexes.add(i);
                }
            }
            getBillList().selectRows(indexes.stream().mapToInt(Integer::intValue).toArray());
        }
    }

    /** The list's plug-ins hear its toolbars' item clicks; the filter panel is built before the list shows. */
    @Override
    protected void bindData() {
        JSONObject controls = meta.getMeta().getJSONObject("controls");
        for (String key : controls == null ? new ArrayList<String>() : controls.keySet()) {
            if (controls.getString(key).startsWith("Toolbar")) {
                for (AbstractFormPlugin p : plugins()) {
                    ((Toolbar) getControl(key)).addItemClickListener(p);
                }
            }
        }
        initFilterContainer();
        super.bindData();
    }

    /** The common filter columns: the entity's "commonFilters" ({"field": [default values]}), a combo offering its items. */
    private void initFilterContainer() {
        JSONObject declared = billMeta.getMeta().getJSONObject("commonFilters");
        if (declared == null) {
            return;
        }
        List<FilterColumn> columns = new ArrayList<>();
        for (String field : declared.keySet()) {
            List<kd.bos.form.field.ComboItem> items = new ArrayList<>();
            Object design = new EntityMetadata(billMeta).getFieldByKey(field);
            if (design instanceof ComboField) {
                for (ComboItem item : ((ComboField) design).getItems()) {
                    items.add(new kd.bos.form.field.ComboItem(item.getCaption(), item.getValue()));
                }
            }
            columns.add(new CommonFilterColumn(field, new ArrayList<>(declared.getJSONArray(field)), items));
        }
        FilterContainerInitArgs args = new FilterContainerInitArgs(this, columns);
        for (AbstractFormPlugin p : plugins()) {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).filterContainerInit(args);
            }
        }
        for (FilterColumn column : columns) {
            setControlState("filtercontainerap", column.getFieldName(), ((CommonFilterColumn) column).getComboItems());
        }
    }

    /** Queries the rows again: the list's conditions, the plug-ins' filters, their data provider. */
    public void refreshRows() {
        List<QFilter> filters = new ArrayList<>(getListShowParameter().getListFilterParameter().getQFilters());
        if (!getListShowParameter().getLinkQueryPkIds().isEmpty()) {
            filters.add(new QFilter("id", "in", getListShowParameter().getLinkQueryPkIds()));
        }
        SetFilterEvent filterEvent = new SetFilterEvent(this, filters);
        BeforeCreateListDataProviderArgs providerArgs = new BeforeCreateListDataProviderArgs(this);
        for (AbstractFormPlugin p : plugins()) {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).setFilter(filterEvent);
            }
        }
        for (AbstractFormPlugin p : plugins()) {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).beforeCreateListDataProvider(providerArgs);
            }
        }
        ListDataProvider provider = providerArgs.getListDataProvider() == null ? new ListDataProvider()
                : providerArgs.getListDataProvider();
        provider.setQuery(billMeta.getName(), filters);
        // All rows load at once here, whereas the platform's list fetches its rows a page at a
        // time.
        rows = provider.getData(0, Integer.MAX_VALUE);
        record("rows: " + rows.size());
    }

    /** Updating the list's grid shows its rows as they now are. */
    @Override
    public void updateView(String key) {
        // Any other key is ignored in this stub, unlike the platform, where updating a key sends
        // that control's current state to the client.
        if ("billlistap".equals(key)) {
            refreshRows();
        }
    }

    public DynamicObjectCollection getRows() {
        return rows;
    }

    public BillList getBillList() {
        return getControl("billlistap");
    }

    /** A click on a link cell of a row: the plug-ins first, then the row's bill opens. */
    public void hyperLinkClick(String fieldName, int row) {
        HyperLinkClickArgs args = new HyperLinkClickArgs(getBillList(), fieldName, row);
        getBillList().selectRows(row);
        for (AbstractFormPlugin p : plugins()) {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).billListHyperLinkClick(args);
            }
        }
        if (!args.isCancel()) {
            BillShowParameter bill = "base".equals(billMeta.getKind()) ? new kd.bos.base.BaseShowParameter() : new BillShowParameter();
            bill.setFormId(billMeta.getName());
            bill.setPkId(rows.get(row).get("id"));
            bill.setBillStatus(BillOperationStatus.VIEW);
            bill.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showForm(bill);
        }
    }

    /** A picker returns its chosen rows to the form that opened it, and closes. */
    public void returnSelection() {
        returnDataToParent(getBillList().getSelectedRows());
        close();
    }

    @Override
    protected OperationResult doOperation(String operateKey, String type, OperateOption option) {
        if ("refresh".equals(type)) {
            refreshRows();
            return new OperationResult();
        } else if ("close".equals(type)) {
            close();
            return new OperationResult();
        }
        // an operation runs once on each bill of the selected rows (a bill shows one row per entry row)
        OperationResult result = OperationServiceHelper.executeOperate(operateKey, billMeta.getName(),
                java.util.Arrays.stream(getBillList().getSelectedRows().getPrimaryKeyValues()).distinct().toArray(), option);
        if (!"donothing".equals(type)) {
            refreshRows();
        }
        return result;
    }
}
