// Stand-in for the host platform: the users' permissions, as granted in perm_userperm (user,
// application, entity and permission item).
package kd.bos.servicehelper.permission;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class PermissionServiceHelper {
    private PermissionServiceHelper() {
    }

    /** Whether the user holds the permission item on the entity of the application. */
    public static boolean checkPermission(long userId, String appId, String entityNum, String permItemId) {
        QFilter filter = new QFilter("user", "=", userId);
        filter.and("appid", "=", appId);
        filter.and("entitynum", "=", entityNum);
        filter.and("permitem", "=", permItemId);
        return QueryServiceHelper.exists("perm_userperm", filter.toArray());
    }
}
