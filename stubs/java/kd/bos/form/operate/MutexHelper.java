// Stand-in for the host platform: the network lock service. A lock is an (entity, operation, object) key held by the
// user and global session that took it (host entity bos_mutex); nobody else, not even the same session, takes it again.
package kd.bos.form.operate;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class MutexHelper {
    private static final String MUTEX = "bos_mutex";

    private MutexHelper() {
    }

    /** Takes the lock; false, with the holder told in message, when it is held already. */
    public static synchronized boolean require(String entityKey, Object pk, String operationKey, StringBuilder message) {
        Map<String, String> holder = getLockInfo(entityKey, operationKey, String.valueOf(pk));
        if (holder != null) {
            message.append(": held by user ").append(holder.get("userid"));
            return false;
        }
        DynamicObject lock = BusinessDataServiceHelper.newDynamicObject(MUTEX);
        lock.set("entitykey", entityKey);
        lock.set("operationkey", operationKey);
        lock.set("objectid", String.valueOf(pk));
        lock.set("user", RequestContext.get().getCurrUserId());
        lock.set("globalsession", RequestContext.get().getGlobalSessionId());
        SaveServiceHelper.save(new DynamicObject[] {lock});
        return true;
    }

    /** Gives the lock back; only its holder's session can. */
    public static synchronized boolean release(String entityKey, String operationKey, String pk) {
        return DeleteServiceHelper.delete(MUTEX, key(entityKey, operationKey, pk)
                .and("globalsession", "=", RequestContext.get().getGlobalSessionId()).toArray()) > 0;
    }

    /** Who holds the lock: GLOBALSESSION (its global session id) and userid; null when nobody does. */
    public static Map<String, String> getLockInfo(String entityKey, String operationKey, String pk) {
        DynamicObject lock = QueryServiceHelper.queryOne(MUTEX, "user,globalsession", key(entityKey, operationKey, pk).toArray());
        if (lock == null) {
            return null;
        }
        Map<String, String> info = new HashMap<>(4);
        info.put("GLOBALSESSION", lock.getString("globalsession"));
        info.put("userid", lock.getString("user"));
        return info;
    }

    private static QFilter key(String entityKey, String operationKey, String pk) {
        return new QFilter("entitykey", "=", entityKey).and("operationkey", "=", operationKey).and("objectid", "=", pk);
    }
}
