// Stand-in for the host platform: a button. A button bound to an operation (declared in the
// metadata as "Button <operationKey>") runs it after its click.
package kd.bos.form.control;

import com.alibaba.fastjson.JSONObject;

import kd.bos.mvc.form.FormView;

public class Button extends Control {
    @Override
    public void click() {
        if (fireClick() && getOperationKey() != null) {
            view.invokeOperation(getOperationKey());
        }
    }

    /** The operation the button runs, or null. */
    public String getOperationKey() {
        JSONObject controls = view instanceof FormView ? ((FormView) view).getMeta().getMeta().getJSONObject("controls") : null;
        String spec = controls == null ? null : controls.getString(key);
        String[] parts = spec == null ? new String[0] : spec.trim().split("\\s+");
        return parts.length > 1 ? parts[1] : null;
    }
}
