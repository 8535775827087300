// Stand-in for the host platform: the event centre. A triggered business event is journalled with its data; its
// subscribers (other applications' services) are not part of this build.
package kd.bos.servicehelper.workflow;

import kd.bos.mvc.SessionManager;

public class EventServiceHelper {
    private EventServiceHelper() {
    }

    public static void triggerEventSubscribe(String eventNumber, String variables) {
        SessionManager.getCurrent().getJournal().add("[event] " + eventNumber + ": " + variables);
    }
}
