// Stand-in for the host platform: the style of a control made at run time.
package kd.bos.metadata.form;

import java.util.LinkedHashMap;

public class Style extends LinkedHashMap<String, Object> {
    private static final long serialVersionUID = 1L;

    public void setMargin(Margin margin) {
        put("margin", margin);
    }

    public void setPadding(Padding padding) {
        put("padding", padding);
    }

    public void setBorder(Border border) {
        put("border", border);
    }
}
