// Stand-in for the host platform: the metadata of a label made at run time.
package kd.bos.metadata.form.control;

import kd.bos.metadata.form.ControlAp;

public class LabelAp extends ControlAp {
    public void setFontWeight(String fontWeight) {
        props.put("fontWeight", fontWeight);
    }

    public void setLineHeight(String lineHeight) {
        props.put("lineHeight", lineHeight);
    }

    public void setTextAlign(String textAlign) {
        props.put("textAlign", textAlign);
    }
}
