/*
 * Builds the modal prompt shown when a form is blocked for lack of a license; it only prepares the
 * parameter, and the caller opens it.
 */
package kd.scm.common.util;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;

/**
 * 特性（许可）校验工具
 */
public class FeatureCheckUtil {
    /**
     * 许可不足时的提示界面
     */
    public static final String LICENSE_CANCEL_FORM = "bos_license_cancel";

    private FeatureCheckUtil() {
    }

    /**
     * 构造许可不足的提示界面参数：caption 为空时用界面自身的标题，entityId 为被拦截的界面
     */
    public static FormShowParameter buildCancelFormShowParameter(String caption, String entityId, String msg) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(LICENSE_CANCEL_FORM);
        if (caption != null && !caption.isEmpty()) {
            parameter.setCaption(caption);
        }
        // Both values travel as custom parameters under the keys entityId and msg, so renaming a
        // key changes what the prompt form receives.
        parameter.setCustomParam("entityId", entityId);
        parameter.setCustomParam("msg", msg);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        return parameter;
    }
}
