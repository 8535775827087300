// Stand-in for the host platform: the network locks of bills: one holder (user) per entity, bill and operation.
package kd.bos.form.operate;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.context.RequestContext;

public class MutexHelper {
    private static final Map<String, Map<String, String>> LOCKS = new LinkedHashMap<>();

    private MutexHelper() {
    }

    /** Takes the lock of the bill's operation for the current user; false, with the holder in msg, when another holds it. */
    public static synchronized boolean require(String entityKey, Object pk, String operationKey, StringBuilder msg) {
        String user = String.valueOf(RequestContext.get().getCurrUserId());
        Map<String, String> held = LOCKS.get(key(entityKey, operationKey, String.valueOf(pk)));
        if (held != null && !user.equals(held.get("userid"))) {
            msg.append("locked by user ").append(held.get("userid"));
            return false;
        }
        Map<String, String> lock = new LinkedHashMap<>();
        lock.put("userid", user);
        lock.put("username", RequestContext.get().getUserName());
        LOCKS.put(key(entityKey, operationKey, String.valueOf(pk)), lock);
        return true;
    }

    public static synchronized void release(String entityKey, String operationKey, String pk) {
        LOCKS.remove(key(entityKey, operationKey, pk));
    }

    /** The holder of the lock (userid, username), or null when the bill's operation is not locked. */
    public static synchronized Map<String, String> getLockInfo(String entityKey, String operationKey, String pk) {
        return LOCKS.get(key(entityKey, operationKey, pk));
    }

    private static String key(String entityKey, String operationKey, String pk) {
        return entityKey + "/" + pk + "/" + operationKey;
    }
}
