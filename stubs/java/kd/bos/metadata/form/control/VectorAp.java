// Stand-in for the host platform: the metadata of a vector icon made at run time.
package kd.bos.metadata.form.control;

import kd.bos.metadata.form.ControlAp;

public class VectorAp extends ControlAp {
    public void setNeedHoverClass(boolean needHoverClass) {
        props.put("needHoverClass", needHoverClass);
    }

    public void setfontClass(String fontClass) {
        props.put("fontClass", fontClass);
    }
}
