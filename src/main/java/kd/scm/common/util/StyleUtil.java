/*
 * Changes a control's colours at runtime through the view's control metadata.
 */
package kd.scm.common.util;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.form.IFormView;

/**
 * 控件样式工具
 */
public class StyleUtil {
    private StyleUtil() {
    }

    /**
     * 设置控件的前景色与背景色，空串为恢复默认
     */
    public static void setControlerColor(IFormView view, String key, String foreColor, String backColor) {
        Map<String, Object> style = new LinkedHashMap<>();
        // fc and bc are the metadata keys for the fore and back colours. Both keys are always
        // sent, even when one of the colours is empty.
        style.put("fc", foreColor);
        style.put("bc", backColor);
        view.updateControlMetadata(key, style);
    }
}
