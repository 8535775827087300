// Stand-in for the host platform: the metadata of a label made at run time.
package kd.bos.metadata.form.control;

import kd.bos.dataentity.entity.LocaleString;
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

    public void setLabelStyle(String labelStyle) {
        props.put("labelStyle", labelStyle);
    }

    public void setRadius(String radius) {
        props.put("radius", radius);
    }

    public void setHeight(LocaleString height) {
        props.put("height", height == null ? null : height.toString());
    }

    public void setAlignSelf(String alignSelf) {
        props.put("alignSelf", alignSelf);
    }

    public void setAutoTextWrap(boolean autoTextWrap) {
        props.put("autoTextWrap", autoTextWrap);
    }

    /** The states ("new,edit,view") in which the label is locked: it shows, but takes no click. */
    public void setLock(String lock) {
        props.put("lock", lock);
    }
}
