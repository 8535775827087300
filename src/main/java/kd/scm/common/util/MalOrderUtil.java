/*
 * Reads mall order settings from system parameters and inspects a form's attachment panel.
 */
package kd.scm.common.util;

import kd.bos.form.IFormView;
import kd.bos.form.control.AttachmentPanel;
import kd.scm.malcore.util.MalSysParamUtil;

/**
 * 商城订单工具
 */
public class MalOrderUtil {
    private MalOrderUtil() {
    }

    /**
     * 默认币种的 id（文本）：系统参数 currency，未设置时为空文本
     */
    public static String getDefaultCurrency() {
        Object currency = MalSysParamUtil.getParam("currency");
        // A stored "0" is treated the same as unset, so callers get empty text and never "0".
        return currency == null || "0".equals(currency.toString()) ? "" : currency.toString();
    }

    /**
     * 是否启用默认（新版）商城：系统参数 defaultmalversion
     */
    public static boolean getDefaultMalVersion() {
        Object value = MalSysParamUtil.getParam("defaultmalversion");
        // Only "1" or "true" in any case enable it; any other value, or none at all, disables it.
        return value != null && ("1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString()));
    }

    /**
     * 页面的附件面板（attachmentpanel）是否有文件仍在上传
     */
    public static boolean hasAttachmentUploading(IFormView view) {
        AttachmentPanel panel = view.getControl("attachmentpanel");
        // A view without that control gives false. Otherwise any attachment whose status entry
        // equals "uploading" makes it true.
        return panel != null && panel.getAttachmentData().stream().anyMatch(file -> "uploading".equals(file.get("status")));
    }
}
