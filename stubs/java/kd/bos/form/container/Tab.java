// Stand-in for the host platform: a tab control: selecting one of its pages fires tabSelected.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;

public class Tab extends Container {
    private final List<TabSelectListener> tabListeners = new ArrayList<>();

    public void addTabSelectListener(TabSelectListener listener) {
        if (!tabListeners.contains(listener)) {
            tabListeners.add(listener);
        }
    }

    public void activeTab(String pageKey) {
        show("current", pageKey);
        TabSelectEvent e = new TabSelectEvent(this, pageKey);
        for (TabSelectListener l : new ArrayList<>(tabListeners)) {
            l.tabSelected(e);
        }
    }

    public String getCurrentTab() {
        Object current = shown("current");
        return current == null ? null : current.toString();
    }
}
