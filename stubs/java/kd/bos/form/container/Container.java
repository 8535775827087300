// Stand-in for the host platform: a panel that holds other controls and can be clicked; controls may
// be added to it and deleted from it at run time (their metadata, as ControlAp.createControl gives it).
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.Control;

public class Container extends Control {
    private final Map<String, Map<String, Object>> added = new LinkedHashMap<>();

    public void addControls(List<Map<String, Object>> controls) {
        for (Map<String, Object> c : controls) {
            added.put(String.valueOf(c.get("key")), c);
        }
        show("controls", describe(new ArrayList<>(added.values())));
    }

    public void deleteControls(String... keys) {
        for (String k : keys) {
            added.remove(k);
        }
        show("controls", describe(new ArrayList<>(added.values())));
    }

    /** Each control as "name (key)", a panel with its children in brackets. */
    @SuppressWarnings("unchecked")
    private static List<String> describe(List<Map<String, Object>> controls) {
        List<String> out = new ArrayList<>();
        for (Map<String, Object> c : controls) {
            Object name = c.get("name");
            String text = name == null ? String.valueOf(c.get("key")) : name + " (" + c.get("key") + ")";
            Object items = c.get("items");
            out.add(items instanceof List && !((List<?>) items).isEmpty() ? text + describe((List<Map<String, Object>>) items) : text);
        }
        return out;
    }
}
