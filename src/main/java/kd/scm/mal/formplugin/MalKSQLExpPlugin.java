/*
 * Provides a developer tool form for a chosen entity. The user picks records from the entity's
 * list, and the plugin can generate SQL for them, check KSQL text against the entity's database
 * route, open the platform KSQL translation form, or show the picked records. The picked primary
 * keys are kept as a JSON array in the id field. The selection callback writes that field, the
 * generate, select and detail actions read it, and it is cleared whenever the entity changes.
 * Every button click must first pass the password check in beforeClick.
 */
package kd.scm.mal.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.CoreShowFormHelper;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Button;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.util.SystemProperties;
import kd.scm.common.util.BillFormUtil;
import kd.scm.mal.formplugin.sqlscipt.MalTransInner;

public class MalKSQLExpPlugin  extends AbstractFormPlugin implements ClickListener {

    private static final  String PARTITION = ",";

    /**
     * Action id that ties the list selection window to its close callback.
     */
    private static final  String MAL_SELECTDATA = "mal_selectdata";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // All five button keys have to be registered here for click and beforeClick to fire.
        this.addClickListeners("onekey", "btnselectdata","translate","detail","check");
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        // Cancelling the event stops click from running, so no tool action runs when the check
        // fails.
        if(!checkPassword()){
            this.getView().showErrorNotification("password error");
            evt.setCancel(true);
        }
    }

    private boolean checkPassword() {
        // The negated noneMatch returns true as soon as the current tenant code is one of the
        // listed ones. Elsewhere, the sqlpwdstr field must equal the MAL_KSQL_PWDSTR property read
        // for the environment.
        if(!Stream.of("tenant_devscm_dev","tenant_feature_sit_scm_test",
                "tenant_feature_sit_smoke","tenant_feature_sit_scm_smoke",
                "tenant_patchscm_smoke","patchscm","baseline_a","baseline_b",
                "baseline_c","baseline_d","baseline_smoke","tenant_devscm_test")
            .noneMatch(i-> StringUtils.equals(RequestContext.get().getTenantCode(),i))){
            return true;
        }
        return StringUtils.equals(String.valueOf(this.getModel().getValue("sqlpwdstr")), SystemProperties.getWithEnv("MAL_KSQL_PWDSTR"));
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // The cast holds because only buttons are registered; an unknown key falls through the
        // switch and does nothing.
        Button bt = (Button) evt.getSource();
        switch (bt.getKey()) {
            case "onekey":
                oneKeyGenerateSQL();
                break;
            case "btnselectdata":
                openSelectDataWin();
                break;
            case "translate":
                openKSQLTransWindow();
                break;
            case "detail":
                openDetail();
                break;
            case "check":
                checkksql();
                break;
        }
    }

    private void checkksql() {
        // 获取控件上的sql 执行
        CodeEdit codeSQLshow = this.getView().getControl("ksqltext");

        String sqls = codeSQLshow.getText();
        DynamicObject entityDyn = (DynamicObject) this.getModel().getValue("entity");
        if(entityDyn == null){
            this.getView().showTipNotification(ResManager.loadKDString("请选择实体对象。", "MalKSQLExpPlugin_0", "scm-mal-formplugin", new Object[0]));
            return;
        }
        String entityKey = entityDyn.getString("number");
        // The entity number is resolved to its metadata to get the database route key that the
        // KSQL is checked against.
        MainEntityType mainEntityType = (MainEntityType) EntityMetadataCache.getDataEntityType(entityKey);
        // 主业务库
        String dbRouteKey = mainEntityType.getDBRouteKey();
        // checkKsql returns an error text; a blank result means the SQL passed.
        String error = MalTransInner.checkKsql(dbRouteKey,sqls);
        if(StringUtils.isNotBlank(error)){
            this.getView().showTipNotification(error);
        }else{
            this.getView().showTipNotification("check success!");
        }
    }

    private void openDetail() {
        List<Object> ids = getIds();
        if(! ids.isEmpty()){
            String entityId = getEntityId();
            // One id opens that record as a modal bill view, several open a modal list filtered to
            // those ids, and none does nothing.
            if(ids.size() == 1){
                // The id is parsed through its string form, so it must be numeric.
                BillShowParameter billShowParameter = BillFormUtil.assembleShowBillFormParam(entityId, ShowType.Modal, OperationStatus.VIEW,
                        Long.parseLong(String.valueOf(ids.get(0))), null, null);
                this.getView().showForm(billShowParameter);
            }else{
                ListShowParameter listShowParameter = new ListShowParameter();
                listShowParameter.setBillFormId(entityId);
                listShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                listShowParameter.setStatus(OperationStatus.VIEW);
                List<QFilter> qFilters = new ArrayList<>();
                qFilters.add(new QFilter("id", "in", ids));
                ListFilterParameter listFilterParameter =
                        new ListFilterParameter(qFilters,null);
                listShowParameter.setListFilterParameter(listFilterParameter);
                this.getView().showForm(listShowParameter);
            }
        }
    }

    private List<Object> getIds(){
        List<Object> ids = new ArrayList<>(16);
        String idsStr = (String) getModel().getValue("id");
        if (StringUtils.isNotBlank(idsStr)) {
            // The field holds a JSON array of primary keys. A blank field gives an empty list
            // rather than null, so callers can use the result directly.
            ids = SerializationUtils.fromJsonString(idsStr, List.class);
        }
        return ids;
    }

    protected void openSelectDataWin() {
        String formId = getEntityId();
        // getEntityId has already shown a tip when no entity is chosen, so this just returns.
        if(StringUtils.isEmpty(formId)){
            return;
        }
        if (StringUtils.isBlank(formId)) {
            return;
        }
        ListShowParameter showListForm = CoreShowFormHelper.createShowListForm(formId, true);
        List<Object> ids = getIds();
        // Keys picked earlier are preselected in the list window.
        showListForm.setSelectedRows(ids.toArray());
        showListForm.setCloseCallBack(new CloseCallBack(this, MAL_SELECTDATA));
        this.getView().showForm(showListForm);
    }

    private String getEntityId(){
        DynamicObject dynamicObject = (DynamicObject) this.getModel().getValue("entity");
        if(dynamicObject == null){
            this.getView().showTipNotification(ResManager.loadKDString("请选择实体对象。", "MalKSQLExpPlugin_0", "scm-mal-formplugin", new Object[0]));
            return "";
        }
        return dynamicObject.getString("number");
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if (MAL_SELECTDATA.equals(actionId)) {
            ListSelectedRowCollection selectedRows = (ListSelectedRowCollection)closedCallBackEvent.getReturnData();
            // An empty or null return keeps the earlier ids unchanged.
            if (!ObjectUtils.isEmpty(selectedRows)) {
                // The set drops duplicate keys before they are stored as a JSON array in the id
                // field.
                Set<Object> pks = new HashSet<>(selectedRows.size());
                for (ListSelectedRow row : selectedRows) {
                    pks.add(row.getPrimaryKeyValue());
                }
                getModel().setValue("id", SerializationUtils.toJsonString(pks));
            }
        }
    }

    protected void oneKeyGenerateSQL(){
        // 获取参数
        String[] ids = this.getIds().stream().map(Object::toString).toArray(String[]::new);
        DynamicObject entityDyn = (DynamicObject) this.getModel().getValue("entity");
        if(entityDyn == null){
            return;
        }
        String entityKey = entityDyn.getString("number");

        // The if_not_exist flag is passed to the SQL generator together with the entity number and
        // the keys.
        String sql = MalTransInner.generateSQL(entityKey, ids, this.getModel().getDataEntity().getBoolean("if_not_exist"));
        CodeEdit codeSQLshow = this.getView().getControl("ksqltext");
        // 替换科学计数法表示的零
        sql = sql.replaceAll("0E-10","0");
        codeSQLshow.setText(sql);
    }

    public void openKSQLTransWindow(){
        IFormView parentView = this.getView();
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bos_frame_ksqltrans");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        StyleCss css = new StyleCss();
        css.setWidth("1200px");
        css.setHeight("900px");
        // The translation form opens modally at 1200 by 900 pixels.
        parameter.getOpenStyle().setInlineStyleCss(css);
        parameter.setCaption(ResManager.loadKDString("KSQL翻译工具", "MalKSQLExpPlugin_1", "scm-mal-formplugin", new Object[0]));
        parentView.showForm(parameter);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        if("entity".equals(e.getProperty().getName())){
            // The picked keys belong to the previous entity, so they are cleared when the entity
            // changes.
            getModel().setValue("id","");
        }
    }
}
