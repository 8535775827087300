// Stand-in for the host platform: the borders of a control's style ("1px_solid_#d9d9d9").
package kd.bos.metadata.form;

import java.util.LinkedHashMap;

public class Border extends LinkedHashMap<String, Object> {
    private static final long serialVersionUID = 1L;

    public void setTop(String top) {
        put("top", top);
    }

    public void setLeft(String left) {
        put("left", left);
    }

    public void setBottom(String bottom) {
        put("bottom", bottom);
    }

    public void setRight(String right) {
        put("right", right);
    }
}
