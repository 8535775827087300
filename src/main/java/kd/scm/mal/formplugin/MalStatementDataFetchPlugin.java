/*
 * Builds the parameters for pulling statement data from an online store and hands them back to the
 * form that opened this dialog. When the form is created, it picks a default store, offers only
 * the fetch types that store's platform allows, and sets the start date a few days back. The
 * store's platform then drives the rest of the flow. It filters the fetch-type options, limits
 * which linked orders and stores can be picked through F7 filters, and decides which per-platform
 * order field packageReturnData reads. When the "confirm" operation succeeds, the packaged
 * MalStatementDataFetchParam is returned to the parent and the dialog closes.
 */
package kd.scm.mal.formplugin;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.metadata.entity.commonfield.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scm.common.ecapi.enums.EcPlatformEnum;
import kd.scm.common.util.DateUtil;
import kd.scm.mal.business.statement.entity.MalStatementDataFetchParam;
import kd.scm.mal.business.statement.enums.MalBaseOnEnum;
import kd.scm.mal.business.statement.enums.MalFetchTypeEnum;
import kd.scm.mal.common.util.EntityMetaDataUtil;

/**
 * 账单拉取参数界面插件
 */
public class MalStatementDataFetchPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    /**
     * Hooks clicks on btnok and malorders so that beforeClick can check the dates. It also
     * registers this plugin as the F7 listener for malorders (only when that control exists) and
     * for ecadmit, so beforeF7Select can filter both lookups.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Button bt = this.getControl("btnok");
        bt.addClickListener(this);
        this.addClickListeners("btnok", "malorders");
        MulBasedataEdit mulBasedataEdit = this.getControl("malorders");
        if (null != mulBasedataEdit) {
            mulBasedataEdit.addBeforeF7SelectListener(this);
        }

        BasedataEdit ecadmit = this.getControl("ecadmit");
        ecadmit.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The default start date is today minus getLastSomeDay() days, for example today minus 7.
        // The end date is not set here, so the user must fill it before btnok passes beforeClick.
        this.getModel().setValue("startdate", DateUtil.addDays(TimeServiceHelper.today(), -getLastSomeDay()));
        // Loads stores with openstatus "2" from cache, with platform as the order-by field. When
        // no store matches, nothing below runs, so ecadmit stays empty and the fetch-type combo
        // keeps its full metadata item list.
        Map<Object, DynamicObject> ecAdmitDynMap = BusinessDataServiceHelper.loadFromCache("pmm_ecadmit", "id,name,platform", new QFilter("openstatus", "=", "2").toArray(),"platform");
        if (!ecAdmitDynMap.isEmpty()) {
            // 默认取第一个openstatus=2的网店
            DynamicObject ecAdmitDyn = new ArrayList<>(ecAdmitDynMap.values()).get(0);
            final ComboEdit comboEdit = this.getControl("fetchtype");
            // The options are rebuilt from the field's metadata rather than from the combo's
            // current items, so each run starts from the complete list and then filters it.
            EntityMetadata entityMetaData = EntityMetaDataUtil.getEntityMetaData(this.getView().getEntityId());
            ComboField fetchtype = (ComboField) entityMetaData.getFieldByKey("fetchtype");
            if (null != fetchtype) {
                List<ComboItem> items = fetchtype.getItems();
                final List<kd.bos.form.field.ComboItem> comboItems = new ArrayList<>(16);
                for (final ComboItem item : items) {
                    // Each item is tested against the store's platform. ECPLATFORM_SELF drops
                    // BY_ECORDERID, ECPLATFORM_ZKH keeps only BY_DATERANGE, and every other
                    // platform keeps all items.
                    if (EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(ecAdmitDyn.getString("platform"))) {
                        // 如果是自采，不显示按平台订单号
                        if (!MalFetchTypeEnum.BY_ECORDERID.getVal().equals(item.getValue())) {
                            comboItems.add(new kd.bos.form.field.ComboItem(item.getCaption(), item.getValue()));
                        }
                    } else if (EcPlatformEnum.ECPLATFORM_ZKH.getVal().equals(ecAdmitDyn.getString("platform"))) {
                        // 如果是ZKH平台，只显示按时段拉取
                        if (MalFetchTypeEnum.BY_DATERANGE.getVal().equals(item.getValue())) {
                            comboItems.add(new kd.bos.form.field.ComboItem(item.getCaption(), item.getValue()));
                            // For ECPLATFORM_ZKH the selected value is forced to BY_DATERANGE, so
                            // the value stays within the single remaining option.
                            this.getModel().setValue("fetchtype", MalFetchTypeEnum.BY_DATERANGE.getVal());
                        }
                    } else {
                        // 其他平台显示全部
                        comboItems.add(new kd.bos.form.field.ComboItem(item.getCaption(), item.getValue()));
                    }
                }
                // Replaces the options shown by the combo. The stored metadata is not changed.
                comboEdit.setComboItems(comboItems);
            }
            // The store is written both as the base-data object and as its id field.
            this.getModel().setValue("ecadmit", ecAdmitDyn);
            this.getModel().setValue("ecadmit_id", ecAdmitDyn.getLong("id"));
        }
    }

    /**
     * The number of days before today used for the default start date.
     */
    public int getLastSomeDay() {
        return 7;
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        Control c = (Control) evt.getSource();
        // Only btnok is validated, and other controls pass through untouched. A missing start or
        // end date cancels the click with no message.
        if ("btnok".equals(c.getKey())) {
            Date startDate = (Date) this.getModel().getValue("startdate");
            Date endDate = (Date) this.getModel().getValue("enddate");
            if (startDate == null || endDate == null) {
                evt.setCancel(true);
                return;
            }
            // Only an end strictly earlier than the start is rejected, so equal start and end
            // dates are accepted.
            if (endDate.getTime() < startDate.getTime()) {
                this.getView()
                    .showTipNotification(ResManager.loadKDString("结束日期必须大于开始日期。", "MalStatementDataFetchPlugin_0", "scm-mal-formplugin", new Object[0]));
                evt.setCancel(true);
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // Acts only on a successful "confirm" operation. A failed result or any other operation
        // key leaves the dialog open.
        if (afterDoOperationEventArgs.getOperationResult() != null && afterDoOperationEventArgs.getOperationResult().isSuccess() && "confirm".equals(
            afterDoOperationEventArgs.getOperateKey())) {
            this.getView().updateView();
            // The parameters are packaged from the model at this point, so they reflect the values
            // as saved by the confirm operation.
            this.getView().returnDataToParent(packageReturnData());
            this.getView().close();
        }
    }

    /**
     * 封装返回数据
     */
    public MalStatementDataFetchParam packageReturnData() {
        // The store's platform chooses which multi-select field supplies the platform order ids.
        MalStatementDataFetchParam fetchParam = new MalStatementDataFetchParam();
        DynamicObject dataEntity = this.getModel().getDataEntity();
        DynamicObject ecadmitDyn = dataEntity.getDynamicObject("ecadmit");
        String platform = ecadmitDyn.getString("platform");
        // 平台号为空时返回空参数
        if(StringUtils.isBlank(platform)){
            // When the store has a blank platform, a fresh parameter object is returned instead of
            // fetchParam. Its fetch type, dates and order lists are all left unset.
            return new MalStatementDataFetchParam();
        }
        fetchParam.setPlatform(platform);
        // 封装通用参数
        fetchParam.setFetchType(dataEntity.getString("fetchtype"));
        fetchParam.setStartDate(dataEntity.getDate("startdate"));
        fetchParam.setEndDate(dataEntity.getDate("enddate"));
        // baseon must hold the exact name of a MalBaseOnEnum constant, because Enum.valueOf throws
        // IllegalArgumentException for any other string, including null.
        fetchParam.setBaseOnEnum(MalBaseOnEnum.valueOf(dataEntity.getString("baseon")));
        // 是否仅对已送达数据生成账单
        fetchParam.setOnlyDeliveredData(dataEntity.getBoolean("onlydelivereddata"));

        // 封装多选项参数
        // 京东接口配置
        if (EcPlatformEnum.ECPLATFORM_JD.getVal().equals(fetchParam.getPlatform())
            || EcPlatformEnum.ECPLATFORM_JDPRO.getVal().equals(fetchParam.getPlatform())) {
            // The ECPLATFORM_JD and ECPLATFORM_JDPRO platforms read jdorders and take each order's
            // "number". The other platforms go through addEcOrderIdsParam, which takes "orderid"
            // instead. Rows whose base data is empty are skipped.
            DynamicObjectCollection mulBasedateDyns = dataEntity.getDynamicObjectCollection("jdorders");
            for (DynamicObject mulBaseDataDyn : mulBasedateDyns) {
                DynamicObject ecOrderDyn = mulBaseDataDyn.getDynamicObject("fbasedataid");
                if (null != ecOrderDyn) {
                    fetchParam.getEcOrderIds().add(ecOrderDyn.getString("number"));
                }
            }
        }
        // Each platform maps to its own multi-select field. For example, ECPLATFORM_DL reads
        // dlorders and adds the orderid of each selected order.
        if (EcPlatformEnum.ECPLATFORM_ZKH.getVal().equals(fetchParam.getPlatform())) {
            addEcOrderIdsParam("zkhorders", fetchParam);
        }
        if (EcPlatformEnum.ECPLATFORM_DL.getVal().equals(fetchParam.getPlatform())) {
            addEcOrderIdsParam("dlorders", fetchParam);
        }
        if (EcPlatformEnum.ECPLATFORM_XY.getVal().equals(fetchParam.getPlatform())) {
            addEcOrderIdsParam("xyorders", fetchParam);
        }
        if (EcPlatformEnum.ECPLATFORM_CG.getVal().equals(fetchParam.getPlatform())) {
            addEcOrderIdsParam("cgorders", fetchParam);
        }
        if (EcPlatformEnum.ECPLATFORM_XFS.getVal().equals(fetchParam.getPlatform())) {
            addEcOrderIdsParam("xfsorders", fetchParam);
        }
        // 苏宁
        if (EcPlatformEnum.ECPLATFORM_SUNING.getVal().equals(fetchParam.getPlatform())) {
            addEcOrderIdsParam("snorders", fetchParam);
        }
        // 添加关联单据
        DynamicObjectCollection malOrderDynCol = (DynamicObjectCollection) this.getModel().getValue("malorders");
        // Linked orders are collected as a set of ids, so repeated selections collapse into one.
        // With no linked orders, setMalOrderIds is never called.
        if (!ObjectUtils.isEmpty(malOrderDynCol)) {
            Set<Long> malOrderIdSet = new HashSet<>(malOrderDynCol.size());
            for (DynamicObject mulMalOrderDyn : malOrderDynCol) {
                malOrderIdSet.add(mulMalOrderDyn.getLong("fbasedataid_id"));
            }
            fetchParam.setMalOrderIds(malOrderIdSet);
        }
        return fetchParam;
    }

    /**
     * Appends the "orderid" of every filled row of the given multi-select field to the parameter's
     * platform order id list.
     */
    private void addEcOrderIdsParam(String ecOrderEntity, MalStatementDataFetchParam fetchParam) {
        DynamicObjectCollection mulBasedateDyns = this.getModel().getDataEntity().getDynamicObjectCollection(
            ecOrderEntity);
        for (DynamicObject mulBaseDataDyn : mulBasedateDyns) {
            DynamicObject ecOrderDyn = mulBaseDataDyn.getDynamicObject("fbasedataid");
            if (null != ecOrderDyn) {
                fetchParam.getEcOrderIds().add(ecOrderDyn.getString("orderid"));
            }
        }
    }

    /**
     * Narrows the F7 lookups so the choices stay consistent with the other fields on this form.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // 关联单据所属平台要和所选网店的平台一致
        if ("malorders".equals(evt.getProperty().getName())) {
            DynamicObject ecadmitDyn = (DynamicObject) this.getModel().getValue("ecadmit");
            if (ecadmitDyn != null) {
                // Linked orders are limited to the platform of the store currently selected.
                evt.addCustomQFilter(new QFilter("platform", "=", ecadmitDyn.getString("platform")));
            } else {
                // 未选择网店时，关联单据不可选
                evt.addCustomQFilter(new QFilter("id", "=", -1));
            }
        }
        // 拉取方式为"2"时，排除平台为"8"的网店
        if ("ecadmit".equals(evt.getProperty().getName())) {
            String fetchtype = (String) this.getModel().getValue("fetchtype");
            // This is the counterpart of the combo rule that ECPLATFORM_ZKH stores only offer
            // BY_DATERANGE. While BY_ECORDERID is selected, ZKH stores are hidden from the store
            // lookup.
            if (MalFetchTypeEnum.BY_ECORDERID.getVal().equals(fetchtype)) {
                evt.addCustomQFilter(new QFilter("platform", "!=", EcPlatformEnum.ECPLATFORM_ZKH.getVal()));
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // 网店修改以后，按平台控制账单拉取方式
        if ("ecadmit".equals(e.getProperty().getName())) {
            // Only the first change in the set is read. Clearing the store (a null value) leaves
            // the current fetch-type options unchanged.
            DynamicObject ecadmitDyn = (DynamicObject) (e.getChangeSet()[0].getNewValue());
            boolean fetchTypeControl = this.getModel().getDataEntity().getBoolean("fetchtype_control");
            // The options are re-filtered only when the form's fetchtype_control flag is on.
            // Otherwise a new store keeps whatever options were set before.
            if (ecadmitDyn != null && fetchTypeControl) {
                String platform = ecadmitDyn.getString("platform");
                final ComboEdit comboEdit = this.getControl("fetchtype");
                EntityMetadata entityMetaData = EntityMetaDataUtil.getEntityMetaData(this.getView().getEntityId());
                ComboField fetchtype = (ComboField) entityMetaData.getFieldByKey("fetchtype");
                if (null != fetchtype) {
                    List<ComboItem> items = fetchtype.getItems();
                    final List<kd.bos.form.field.ComboItem> comboItems = new ArrayList<>(16);
                    for (final ComboItem item : items) {
                        // The same platform rules as afterCreateNewData apply here, with ZKH
                        // tested first. ZKH also forces the value to BY_DATERANGE.
                        if (EcPlatformEnum.ECPLATFORM_ZKH.getVal().equals(platform)) {
                            // 如果是ZKH平台，只显示按时段拉取
                            if (MalFetchTypeEnum.BY_DATERANGE.getVal().equals(item.getValue())) {
                                comboItems.add(new kd.bos.form.field.ComboItem(item.getCaption(), item.getValue()));
                                this.getModel().setValue("fetchtype", MalFetchTypeEnum.BY_DATERANGE.getVal());
                            }
                        } else {
                            if (EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(platform)) {
                                // 如果是自采，不显示按平台订单号
                                if (!MalFetchTypeEnum.BY_ECORDERID.getVal().equals(item.getValue())) {
                                    comboItems.add(new kd.bos.form.field.ComboItem(item.getCaption(), item.getValue()));
                                }
                            } else {
                                // 其他平台显示全部
                                comboItems.add(new kd.bos.form.field.ComboItem(item.getCaption(), item.getValue()));
                            }
                        }
                    }
                    comboEdit.setComboItems(comboItems);
                }
            }
        }
    }
}
