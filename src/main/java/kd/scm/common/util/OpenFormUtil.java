/*
 * Opens a dynamic form, a bill or a list from a view. Each public method prepares its own kind of
 * show parameter and hands it to one private step. That step sets the show type, adds the custom
 * parameters and the close callback, and asks the view to show the form.
 */
package kd.scm.common.util;

import java.util.Map;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;

/**
 * 打开界面工具
 */
public class OpenFormUtil {
    private OpenFormUtil() {
    }

    /**
     * 打开动态表单，参数与关闭回调可为空
     */
    public static void openDynamicPage(IFormView view, String formId, ShowType showType, Map<String, Object> params,
            CloseCallBack closeCallBack) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        show(view, parameter, showType, params, closeCallBack);
    }

    /**
     * 打开单据：pkId 为空时按状态新建，参数作为自定义参数传入
     */
    public static void openBillPage(IFormView view, String formId, Object pkId, BillOperationStatus status,
            ShowType showType, Map<String, Object> params, CloseCallBack closeCallBack) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(formId);
        parameter.setPkId(pkId);
        // Uses setBillStatus with a BillOperationStatus, whereas BillFormUtil sets an
        // OperationStatus through setStatus.
        parameter.setBillStatus(status);
        show(view, parameter, showType, params, closeCallBack);
    }

    /**
     * 打开列表，按过滤条件显示
     */
    public static void openListPage(IFormView view, String formId, ShowType showType, Map<String, Object> params,
            kd.bos.orm.query.QFilter filter, CloseCallBack closeCallBack) {
        kd.bos.list.ListShowParameter parameter = new kd.bos.list.ListShowParameter();
        parameter.setBillFormId(formId);
        if (filter != null) {
            // The filter is added to the list's existing filters rather than replacing them, and a
            // null filter adds nothing.
            parameter.getListFilterParameter().getQFilters().add(filter);
        }
        show(view, parameter, showType, params, closeCallBack);
    }

    private static void show(IFormView view, FormShowParameter parameter, ShowType showType, Map<String, Object> params,
            CloseCallBack closeCallBack) {
        parameter.getOpenStyle().setShowType(showType);
        if (params != null) {
            // The params are added with putAll into the parameter's existing custom map, unlike
            // BillFormUtil, which calls setCustomParams; a key already present is overwritten.
            parameter.getCustomParams().putAll(params);
        }
        if (closeCallBack != null) {
            parameter.setCloseCallBack(closeCallBack);
        }
        // showForm is the last step, so everything must be set on the parameter before this call.
        view.showForm(parameter);
    }
}
