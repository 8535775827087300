// Stand-in for the host platform: a control of a form; what it shows is kept on its view.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.mvc.form.FormView;

public class Control {
    protected String key;
    protected IFormView view;
    protected final List<ClickListener> clickListeners = new ArrayList<>();

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public IDataModel getModel() {
        return view.getModel();
    }

    public void addClickListener(ClickListener listener) {
        if (!clickListeners.contains(listener)) {
            clickListeners.add(listener);
        }
    }

    /** A user's click: before-click to every listener, then the click unless one cancelled. */
    public void click() {
        fireClick();
    }

    /** Fires a click; false when a listener cancelled it. */
    protected boolean fireClick() {
        BeforeClickEvent before = new BeforeClickEvent(this);
        for (ClickListener l : new ArrayList<>(clickListeners)) {
            l.beforeClick(before);
        }
        if (before.isCancel()) {
            return false;
        }
        EventObject e = new EventObject(this);
        for (ClickListener l : new ArrayList<>(clickListeners)) {
            l.click(e);
        }
        return true;
    }

    /** The client posts an event of the control itself (shell: custom); most controls have none. */
    public void post(String eventName, String args) {
    }

    /** Keeps what the control shows (text, source, data) on the view, and journals it. */
    protected void show(String property, Object value) {
        if (view instanceof FormView) {
            ((FormView) view).setControlState(key, property, value);
        }
    }

    /** What the control was last given to show under the property. */
    public Object shown(String property) {
        return view instanceof FormView ? ((FormView) view).getControlState(key, property) : null;
    }
}
