/*
 * Builds show parameters for dynamic forms and bills without opening anything. Both public
 * builders hand their object to one generic step that fills the shared fields and returns the same
 * instance with its concrete type kept, so callers get a BillShowParameter back where they passed
 * one.
 */
package kd.scm.common.util;

import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;

/**
 * 单据界面打开参数
 */
public class BillFormUtil {

    private BillFormUtil() {
    }

    /**
     * 动态表单的打开参数；关闭回调可为空
     */
    public static kd.bos.form.FormShowParameter assembleShowDynamicFormParam(String formId, Map<String, Object> customParams,
            CloseCallBack closeCallBack, ShowType showType) {
        return assemble(new kd.bos.form.FormShowParameter(), formId, showType, customParams, closeCallBack);
    }

    /**
     * 按单据标识、主键、界面状态和打开方式组装单据打开参数；自定义参数和关闭回调可为空
     */
    public static BillShowParameter assembleShowBillFormParam(String formId, ShowType showType, OperationStatus status,
            Object pkId, Map<String, Object> customParams, CloseCallBack closeCallBack) {
        BillShowParameter parameter = new BillShowParameter();
        // Bill-only settings are applied here, before the shared step, because the generic step
        // only knows FormShowParameter.
        parameter.setPkId(pkId);
        parameter.setStatus(status);
        return assemble(parameter, formId, showType, customParams, closeCallBack);
    }

    /**
     * 填入界面标识和打开方式，及不为空的自定义参数和关闭回调
     */
    private static <P extends kd.bos.form.FormShowParameter> P assemble(P parameter, String formId, ShowType showType,
            Map<String, Object> customParams, CloseCallBack closeCallBack) {
        parameter.setFormId(formId);
        parameter.getOpenStyle().setShowType(showType);
        // A null map leaves the parameter's own custom parameters untouched; a non-null map is
        // handed to setCustomParams as a whole rather than added entry by entry.
        if (customParams != null) {
            parameter.setCustomParams(customParams);
        }
        if (closeCallBack != null) {
            parameter.setCloseCallBack(closeCallBack);
        }
        return parameter;
    }
}
