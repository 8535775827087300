// Stand-in for the host platform: whom to call, under which action id, when a child form closes.
package kd.bos.form;

import kd.bos.form.plugin.IFormPlugin;

public class CloseCallBack {
    private final Object plugin;
    private final String actionId;

    public CloseCallBack(IFormPlugin plugin, String actionId) {
        this.plugin = plugin;
        this.actionId = actionId;
    }

    public CloseCallBack() {
        this((IFormPlugin) null, null);
    }

    /** A call back to the parent's plug-in of the named class. */
    public CloseCallBack(String className, String actionId) {
        this.plugin = className;
        this.actionId = actionId;
    }

    public String getActionId() {
        return actionId;
    }

    /** The plug-in object, or the class name it was given by. */
    public Object getPlugin() {
        return plugin;
    }
}
