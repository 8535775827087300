/*
 * Keeps a filter grid on this form in step with the entity picked in the "entity" field, and
 * stores whatever condition the user builds in it. Changing the entity, or binding data, rebuilds
 * the grid's columns from that entity's metadata. Saving serializes the grid's condition to JSON
 * in filter_tag, and binding reads that JSON back into the grid. The "layout" F7 is limited to
 * form metadata that shares the chosen entity's base structure, and it is cancelled until an
 * entity is set. After binding, the "flexpanelap" panel is hidden and disabled when the menu
 * group's entity is neither a bill nor a base-data model.
 */
package kd.scm.mal.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.treebuilder.FilterFieldBuildOption;
import kd.bos.metadata.treebuilder.FormTreeBuilder;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class MalTabPlugin extends AbstractBasePlugIn implements BeforeF7SelectListener {

    private static final String FILTERGRID = "filtergrid";

    /**
     * Model field holding the filter condition as a JSON string; it is set to null when the grid
     * had no condition at save time.
     */
    private static final String FILTER_TAG = "filter_tag";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit layoutEdit = this.getControl("layout");
        // The listener is attached only when the layout control is found; beforeF7Select acts only
        // on the layout property.
        if (layoutEdit != null) {
            layoutEdit.addBeforeF7SelectListener(this);
        }
    }

    /**
     * 按所选实体填充过滤面板字段
     */
    public void fillFilterGridFields() {
        setFilterGrid();
    }

    /**
     * Rebuilds the columns from the selected entity, or gives the grid no columns when no entity
     * is selected. Both branches reset the grid value to an empty list, so any earlier condition
     * is dropped; a caller that wants to keep a condition must set it afterwards, as
     * beforeBindData does.
     */
    private void setFilterGrid(){
        MainEntityType mainType = getSrcMainType();
        FilterGrid filterGrid = this.getView().getControl(FILTERGRID);

        if(mainType != null){
            FilterFieldBuildOption option = new FilterFieldBuildOption();
            option.setCompatibleProductMode(true);
            // Compatible product mode is switched on before the column tree is built from the
            // entity's fields.
            List<Map<String, Object>> cols = FormTreeBuilder.buildFilterColumns(mainType, option);
            filterGrid.setEntityNumber(mainType.getName());
            filterGrid.setFilterColumns(cols);

            filterGrid.SetValue(new ArrayList<Object>());

            this.getView().updateView(FILTERGRID);
        }else{
            filterGrid.setFilterColumns(new ArrayList<>());
        }
        filterGrid.SetValue(new ArrayList<Object>());
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Any change of entity wipes the condition the user had built, because setFilterGrid
        // clears the grid value.
        if(e.getProperty().getName().equals("entity")){
            setFilterGrid();
        }
    }

    private MainEntityType getSrcMainType() {
        DynamicObject entityDyn = (DynamicObject)this.getModel().getValue("entity");
        if(entityDyn!=null){
            // Metadata is looked up by the entity's number, the same key getMetaQfilter uses to
            // find its bos_formmeta row.
            return EntityMetadataCache.getDataEntityType(entityDyn.getString("number"));
        }else{
            return null;
        }
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs evt) {
        FormOperate oprate = (FormOperate)evt.getSource();
        String operationKey = oprate.getOperateKey();

        // Keys are compared ignoring case, so "Save" or "SAVE" also writes the condition. Because
        // this runs in beforeDoOperation, filter_tag already holds the JSON when the save
        // processes the data.
        if (StringUtils.equalsIgnoreCase("save", operationKey) ){
            FilterCondition filterCondition = getFilter();
            saveFilterToText(filterCondition);
        }
        super.beforeDoOperation(evt);
    }

    private FilterCondition getFilter(){
        FilterGrid filterGrid = this.getView().getControl(FILTERGRID);
        FilterGrid.FilterGridState filterGridState = filterGrid.getFilterGridState();
        return filterGridState.getFilterCondition();
    }

    /**
     * A null condition clears filter_tag instead of leaving the old JSON in place. The caller does
     * not use the returned string.
     */
    private String saveFilterToText(FilterCondition filterCondition){
        String filter = null;
        if(filterCondition != null){
            filter = SerializationUtils.toJsonString(filterCondition);
        }
        this.getModel().setValue(FILTER_TAG, filter);
        return filter;
    }
    /**
     * Columns must be set before the stored condition is written back, because filling the fields
     * resets the grid value to empty.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        // 确保在搜索面板中设置实体编号
        fillFilterGridFields();
        // 回写存值
        bindFilterGrid();

    }

    private void bindFilterGrid(){
        String filterConditonJson = (String)this.getModel().getValue(FILTER_TAG);
        // Blank or missing JSON leaves the grid with the empty value that setFilterGrid gave it.
        if(StringUtils.isBlank(filterConditonJson)){
            return;
        }
        // 查询条件还原
        FilterCondition filterCondition = SerializationUtils.fromJsonString(filterConditonJson, FilterCondition.class);
        FilterGrid filterGrid = this.getControl(FILTERGRID);
        filterGrid.SetValue(filterCondition);
    }

    @Override
    public void afterBindData(EventObject e) {
        Object filterObj =  this.getModel().getValue(FILTER_TAG);
        FilterCondition filterCondition = null;
        // Restores the condition once more after binding, from the same filter_tag JSON that
        // bindFilterGrid used.
        if(!StringUtils.isBlank(filterObj)){
            filterCondition = SerializationUtils.fromJsonString(filterObj.toString(), FilterCondition.class);
        }
        if(filterCondition != null){
            FilterGrid filterGrid = this.getView().getControl(FILTERGRID);
            filterGrid.SetValue(filterCondition);
        }
        super.afterBindData(e);
        // 菜单实体不是单据或基础资料时，隐藏并禁用flexpanelap
        Object group = this.getModel().getValue("group");
        if(null != group){
            DynamicObject gruoupDyn = (DynamicObject) group;
            // The group's id selects the mal_menu row whose entity model type is read.
            QFilter qFilter = new QFilter("id","=",gruoupDyn.getLong("id"));
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("mal_menu", "entity.modeltype", qFilter.toArray());
            String type = dynamicObject.getString("entity.modeltype");
            // Only "BillFormModel" and "BaseFormModel" keep the panel; any other type, including
            // null, hides and disables it.
            if(!"BillFormModel".equals(type)&& !"BaseFormModel".equals(type)){
                this.getView().setEnable(Boolean.FALSE, "flexpanelap");
                this.getView().setVisible( Boolean.FALSE, "flexpanelap");
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        if("layout".equals(beforeF7SelectEvent.getProperty().getName())){
            DynamicObject entityDyn = this.getModel().getDataEntity().getDynamicObject("entity");
            // Without an entity there is nothing to filter layouts by, so the lookup is cancelled
            // and a tip is shown.
            if(entityDyn==null){
                beforeF7SelectEvent.setCancel(true);
                String msg = ResManager.loadKDString("请先维护实体对象。", "MalTabPlugin_0", "scm-mal-formplugin");
                this.getView().showTipNotification(msg);
                return;
            }
            String number = entityDyn.getString("number");
            QFilter metaQfilter = getMetaQfilter(number);
            ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
            // The metadata filter is appended to the list's existing filters rather than replacing
            // them.
            showParameter.getListFilterParameter().getQFilters().add(metaQfilter);
        }
    }

    /**
     * Resolves the master id that candidate layouts must point to: the row's masterid, or the id
     * of its basedatafield when masterid is blank. For example, a form with a blank masterid and
     * basedatafield id 88 yields "basedatafield = 88 and id <> basedatafield". That matches rows
     * built on that base, but not a row that points at itself.
     */
    private QFilter getMetaQfilter(String formId){
        //通过formId按number查询bos_formmeta元数据
        QFilter numberFilter = new QFilter("number", "=", formId);
        QFilter[] filters = new QFilter[] { numberFilter };
        DynamicObject formData = BusinessDataServiceHelper.loadSingle("bos_formmeta",
                "id, number,name,basedatafield, masterid", filters);
        String masterid = formData.getString("masterid");
        if(StringUtils.isBlank(masterid)){
            //单据主实体
            masterid = formData.getDynamicObject("basedatafield").getString("id");
        }
        //不是单据主实体，同时基础结构相同
        filters = new QFilter[] { QFilter.of("id <> basedatafield")
                .and(new QFilter("basedatafield", "=", masterid)) };
        // The array holds a single element, which carries the combined filter.
        return filters[0];
    }
}
