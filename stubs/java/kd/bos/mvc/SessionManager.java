// Stand-in for the host platform: the open views of the session, found by page id, and the journal of what they showed.
package kd.bos.mvc;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.mvc.form.FormView;

public class SessionManager {
    private static final SessionManager CURRENT = new SessionManager();
    private final Map<String, FormView> views = new LinkedHashMap<>();
    private final List<String> journal = new ArrayList<>();

    public static SessionManager getCurrent() {
        return CURRENT;
    }

    public IFormView getView(String pageId) {
        return views.get(pageId);
    }

    public void put(FormView view) {
        views.put(view.getPageId(), view);
    }

    public void remove(String pageId) {
        views.remove(pageId);
    }

    /** The open views, oldest first. */
    public List<FormView> getViews() {
        return new ArrayList<>(views.values());
    }

    /** Everything the views showed, one line each, in order. */
    public List<String> getJournal() {
        return journal;
    }

    /** Closes nothing: forgets every view and line (a new session). */
    public void clear() {
        views.clear();
        journal.clear();
    }
}
