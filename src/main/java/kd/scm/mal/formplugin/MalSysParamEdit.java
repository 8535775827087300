/*
 * Keeps the mall's menus, tabs, statement rule and integration schemas in step with the system
 * parameters edited on this form. When the form is created, the current order-request and new
 * check-invoice settings are saved in the page cache as a baseline. While the user edits, some
 * fields are kept from becoming blank, and switching on the new check-invoice forces automatic
 * e-invoicing on. When the page is released, the baseline is compared with the values
 * MalSysParamUtil reports now, and the matching mall menus and tabs are enabled or disabled. Each
 * change is skipped when the target set is already in the wanted state.
 */
package kd.scm.mal.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.util.StringUtils;
import kd.scm.common.ecapi.enums.EcPlatformEnum;
import kd.scm.common.util.CommonUtil;
import kd.scm.common.util.ExceptionUtil;
import kd.scm.mal.common.util.MalBizFowUtil;
import kd.scm.malcore.util.MalSysParamUtil;

/**
 * 系统参数设置屏蔽/启用相关菜单
 **/
public class MalSysParamEdit extends AbstractFormPlugin {
    private static final Log log = LogFactory.getLog(MalSysParamEdit.class);

    /**
     * Page-cache keys holding the parameter values taken when the form was created. pageRelease
     * compares against these to detect a change.
     */
    private static final String CACHE_ENABLE_ORDER_REQUEST = "enableOrderRequest";
    private static final String CACHE_ENABLE_NEW_EC_CHECK_INVOICE = "enableNewEcCheckInvoice";

    @Override
    public void afterCreateNewData(EventObject e) {
        // Values are stored as "true"/"false" strings. If a key is missing later,
        // Boolean.parseBoolean(null) gives false, so a parameter that is currently on counts as
        // newly switched on.
        getPageCache().put(CACHE_ENABLE_ORDER_REQUEST, String.valueOf(MalSysParamUtil.enableOrderRequest()));
        getPageCache().put(CACHE_ENABLE_NEW_EC_CHECK_INVOICE, String.valueOf(MalSysParamUtil.enableNewEcCheckInvoice()));
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        ChangeData[] changeSets = e.getChangeSet();
        String key = e.getProperty().getName();
        for (ChangeData changeSet : changeSets) {
            int rowIndex = changeSet.getRowIndex();
            Object oldValue = changeSet.getOldValue();
            Object newValue = changeSet.getNewValue();
            // For these four fields, a null or empty new value is replaced by the old value in the
            // same row, so they can never be cleared.
            if(("confirmorder".equals(key)
                || "isshowalways".equals(key)
                || "isselfshowalways".equals(key)
                || "enable_auto_ecinvoice".equals(key))
              && (newValue == null || StringUtils.isEmpty(newValue.toString()))){
                getModel().setValue(key, oldValue, rowIndex);
            }
            // Switching enable_new_eccheckinvoice on while latestversion is set also turns
            // enable_auto_ecinvoice on and shows a notice. Switching it off changes nothing else.
            if("enable_new_eccheckinvoice".equals(key) && (Boolean)newValue
                && (Boolean) getModel().getValue("latestversion")){
                getModel().setValue("enable_auto_ecinvoice", true);
                getView().showTipNotification(ResManager.loadKDString("开启新版前，请先处理完在途的电商开票业务，新版不处理在途单据。",
                    "MalSysParamEdit_0", "scm-mal-formplugin"));
            }
        }
    }

    @Override
    public void pageRelease(EventObject e) {
        // Menu switching happens only once the page is released, using the parameter values as
        // saved by then rather than the edited model values.
        handleParamChange();
    }

    private void handleParamChange() {
        // Each handler has its own try/catch, so a failure in the check-invoice step still lets
        // the order-request step run.
        handleNewEcCheckinvoiceChange();
        handleOrderRequestChange();
    }

    private void handleOrderRequestChange() {
        Object[] newMenuIds = new Object[]{2079877852660006912L};
        OperateOption defaultOpiton = MalBizFowUtil.createDefaultOpiton();
        try {
            boolean enableOrderRequest = MalSysParamUtil.enableOrderRequest();
            // Acts only on a transition. A change from off to on enables the menu, a change from
            // on to off disables it, and an unchanged value does nothing.
            if(!Boolean.parseBoolean(getPageCache().get(CACHE_ENABLE_ORDER_REQUEST)) && enableOrderRequest){
                OperationServiceHelper.executeOperate("enable", "mal_menu", newMenuIds, defaultOpiton);
            }
            if (Boolean.parseBoolean(getPageCache().get(CACHE_ENABLE_ORDER_REQUEST)) && !enableOrderRequest) {
                OperationServiceHelper.executeOperate("disable", "mal_menu", newMenuIds, defaultOpiton);
            }
        }catch (Exception e){
             // Errors are only logged, so releasing the page is never blocked by a failed menu
             // operation.
             log.warn(ExceptionUtil.getStackTrace(e));
        }
    }

    private void handleNewEcCheckinvoiceChange() {
        Object[] oldMenuIds = new Object[]{1626983225929133056L, 1626983448998996992L,
            1626983671179668480L,1626983868018355200L};
        Object[] newMenuIds = new Object[]{2019888777052703744L, 2117646063031671808L,
            2119049700790322176L};
        Object[] newTabIds = new Object[]{2117653009243691008L, 2117648004608547840L, 2117651207446190080L,
            2119059292945465344L, 2119060103972865024L, 2119061035762664448L};
        Object[] zjStatementRuleId = new Object[]{2269037133006313472L};
        OperateOption defaultOpiton = MalBizFowUtil.createDefaultOpiton();
        try {
            boolean enableNewEcCheckInvoice = MalSysParamUtil.enableNewEcCheckInvoice();
            // When the parameter goes from off to on, the switch is skipped if any of the new
            // menus is already enabled. The schemas are still refreshed for every enabled non-self
            // platform.
            if(!Boolean.parseBoolean(getPageCache().get(CACHE_ENABLE_NEW_EC_CHECK_INVOICE)) && enableNewEcCheckInvoice){
                // 如果新版启用了
                if(!QueryServiceHelper.exists("mal_menu", new QFilter("id", "in", newMenuIds)
                    .and("enable", "=", "1").toArray())){
                    log.info("启用新版菜单");
                    OperationServiceHelper.executeOperate("disable", "mal_menu", oldMenuIds, defaultOpiton);
                    OperationServiceHelper.executeOperate("enable", "mal_menu", newMenuIds, defaultOpiton);
                    OperationServiceHelper.executeOperate("enable", "mal_tab", newTabIds, defaultOpiton);
                }
                // Refreshing is done per platform, and updateEcIscSchema catches its own errors,
                // so one failed platform does not stop the others.
                Set<String> enableStandardPlats = getEnableStandardPlats();
                for(String platform : enableStandardPlats){
                    updateEcIscSchema(platform);
                }
            }
            // When the parameter goes from on to off, the old menus are restored and the new menus
            // and tabs are disabled. This is skipped if any old menu is already enabled.
            if(Boolean.parseBoolean(getPageCache().get(CACHE_ENABLE_NEW_EC_CHECK_INVOICE)) && !enableNewEcCheckInvoice){
                if(!QueryServiceHelper.exists("mal_menu", new QFilter("id", "in", oldMenuIds)
                    .and("enable", "=", "1").toArray())) {
                    log.info("启用旧版菜单");
                    OperationServiceHelper.executeOperate("disable", "mal_menu", newMenuIds, defaultOpiton);
                    OperationServiceHelper.executeOperate("enable", "mal_menu", oldMenuIds, defaultOpiton);
                    OperationServiceHelper.executeOperate("disable", "mal_tab", newTabIds, defaultOpiton);
                }
            }
            // The statement rule is reconciled on every release, whether or not a parameter
            // changed. It is enabled unless already enabled, and disabled unless already disabled.
            if (MalSysParamUtil.enableUnifiedStatement()) {
                if (!QueryServiceHelper.exists("mal_statement_rule", new QFilter("id", "in", zjStatementRuleId)
                    .and("enable", "=", "1").toArray())) {
                    OperationServiceHelper.executeOperate("enable", "mal_statement_rule", zjStatementRuleId, defaultOpiton);
                }
            } else {
                if (!QueryServiceHelper.exists("mal_statement_rule", new QFilter("id", "in", zjStatementRuleId)
                    .and("enable", "=", "0").toArray())) {
                    OperationServiceHelper.executeOperate("disable", "mal_statement_rule", zjStatementRuleId, defaultOpiton);
                }
            }
        }catch (Exception e){
            // An exception anywhere in this block also skips the statement-rule step after it,
            // because all steps share one try.
            log.warn(ExceptionUtil.getStackTrace(e));
        }
    }

    private Set<String> getEnableStandardPlats() {
        // Selects stores that are enabled, have openstatus "2", and are not on ECPLATFORM_SELF.
        QFilter qFilter = new QFilter("enable", "=", Boolean.TRUE)
            .and(new QFilter("openstatus", "=", "2"))
            .and(new QFilter("platform", "!=", EcPlatformEnum.ECPLATFORM_SELF.getVal()));
        Map<Object, DynamicObject> ecadmits = BusinessDataServiceHelper.loadFromCache("pmm_ecadmit", "platform", new QFilter[]{qFilter});
        // A set is used so that several stores on the same platform lead to just one schema update
        // for that platform.
        Set<String> platForms = new HashSet<>(16);
        for (Map.Entry<Object, DynamicObject> infoMap : ecadmits.entrySet()) {
            platForms.add(infoMap.getValue().getString("platform"));
        }
        return platForms;
    }

    /**
     * Maps each supported platform to its statement schema package path.
     */
    private static String getFilePath(String platform){
        if(EcPlatformEnum.ECPLATFORM_JD.getVal().equals(platform)){
            return "/kd/scm/pmm/SCM-JD/SCHEMA/STATEMENT.zip";
        }else if (EcPlatformEnum.ECPLATFORM_SUNING.getVal().equals(platform)){
            return "/kd/scm/pmm/SCM-SN/SCHEMA/STATEMENT.zip";
        }else if(EcPlatformEnum.ECPLATFORM_XY.getVal().equals(platform)){
            return "/kd/scm/pmm/SCM-XY/SCHEMA/STATEMENT.zip";
        }else if(EcPlatformEnum.ECPLATFORM_CG.getVal().equals(platform)){
            return "/kd/scm/pmm/SCM-CG/SCHEMA/STATEMENT.zip";
        }else if(EcPlatformEnum.ECPLATFORM_DL.getVal().equals(platform)){
            return "/kd/scm/pmm/SCM-DL/SCHEMA/STATEMENT.zip";
        }else if(EcPlatformEnum.ECPLATFORM_XFS.getVal().equals(platform)){
            return "/kd/scm/pmm/SCM-XFS/SCHEMA/STATEMENT.zip";
        }else if(EcPlatformEnum.ECPLATFORM_JDPRO.getVal().equals(platform)){
            return "/kd/scm/pmm/SCM-JDPRO/SCHEMA/STATEMENT.zip";
        }else if(EcPlatformEnum.ECPLATFORM_ZKH.getVal().equals(platform)){
            return "/kd/scm/pmm/SCM-ZKH/SCHEMA/STATEMENT.zip";
        }
        // A platform with no mapped path gets an empty string, which makes updateEcIscSchema
        // return without doing anything.
        return "";
    }

    private static void updateEcIscSchema(String platform) {
        String filePath = getFilePath(platform);
        if(StringUtils.isEmpty(filePath)){
            return;
        }
        try {
            // Asks the pmm business service to apply the schema package at this path.
            DispatchServiceHelper.invokeBizService("scm", "pmm", "PmmEcIscSchemaManageService",
                "updateEcIscSchema", new Object[] {filePath});
            // XFS平台还需重新发布服务流
            if(EcPlatformEnum.ECPLATFORM_XFS.getVal().equals(platform)) {
                // Only ECPLATFORM_XFS also releases its service flow, passing the "ishasright" and
                // "isStrict" options to the release operation.
                List<Long> flowIds = new ArrayList<>(2);
                flowIds.add(2096573384530953216L);
                OperateOption option = OperateOption.create();
                option.setVariableValue("ishasright", String.valueOf(true));
                option.setVariableValue("isStrict", String.valueOf(false));
                Object[] ids = flowIds.toArray(new Object[0]);
                OperationResult opResult = OperationServiceHelper.executeOperate("release", "isc_service_flow", ids, option);
                CommonUtil.check(opResult);
            }
        }catch (Exception e){
            // The failure is logged together with the platform, and the exception is not rethrown.
            log.warn("{}:updateEcIscSchema失败：{}", platform, ExceptionUtil.getStackTrace(e));
        }
    }
}
