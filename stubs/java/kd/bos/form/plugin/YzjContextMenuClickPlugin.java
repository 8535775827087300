// Stand-in for the host platform: the plug-in of the host's instant-messaging client (YZJ). createAndChat opens the chat
// page of the session whose open id it is given, on the chat service of the setting mal.chatUrl.
package kd.bos.form.plugin;

import java.util.Map;

public class YzjContextMenuClickPlugin extends AbstractFormPlugin {
    public void yzjInterface(String action, Map<String, Object> data) {
        if ("createAndChat".equals(action)) {
            getView().openUrl(System.getProperty("mal.chatUrl") + "/session/" + data.get("openId") + "?chattype=" + data.get("chattype"));
        }
    }
}
