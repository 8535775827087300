// Stand-in for the host platform: the metadata of a control made at run time; createControl gives
// the description the host sends to the client (and that Container.addControls takes).
package kd.bos.metadata.form;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

public class ControlAp {
    protected final Map<String, Object> props = new LinkedHashMap<>();

    public String getId() {
        return (String) props.get("id");
    }

    public void setId(String id) {
        props.put("id", id);
    }

    public String getKey() {
        return (String) props.get("key");
    }

    public void setKey(String key) {
        props.put("key", key);
    }

    public void setParentId(String parentId) {
        props.put("parentId", parentId);
    }

    public void setName(LocaleString name) {
        props.put("name", name == null ? null : name.toString());
    }

    public void setWidth(LocaleString width) {
        props.put("width", width == null ? null : width.toString());
    }

    public void setClickable(boolean clickable) {
        props.put("clickable", clickable);
    }

    public void setForeColor(String foreColor) {
        props.put("fc", foreColor);
    }

    public void setFontSize(int fontSize) {
        props.put("fs", fontSize);
    }

    public void setStyle(Style style) {
        props.put("style", style);
    }

    public Map<String, Object> createControl() {
        Map<String, Object> control = new LinkedHashMap<>();
        control.put("type", getClass().getSimpleName());
        control.putAll(props);
        return control;
    }
}
