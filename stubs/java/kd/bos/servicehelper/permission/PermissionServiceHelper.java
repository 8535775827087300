// Stand-in for the host platform: the users' rights. An administrator (bos_user.isadmin) holds every
// right; another user holds the rights granted to him in bos_permission (user, app, entity, item).
package kd.bos.servicehelper.permission;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class PermissionServiceHelper {
    /** The permission item of viewing an entity. */
    public static final String VIEW = "view";

    private PermissionServiceHelper() {
    }

    public static boolean hasViewPermission(long userId, String appId, String entityNum) {
        return checkPermission(userId, appId, entityNum, VIEW);
    }

    /** 1 when the user holds the permission item on the entity of the application in the org (a grant without org holds in all), else 0. */
    public static int checkPermission(long userId, long orgId, String orgViewType, String appId, String entityNum, String permItemId) {
        return QueryServiceHelper.exists("bos_user", new QFilter("id", "=", userId).and("isadmin", "=", true).toArray())
                || QueryServiceHelper.exists("bos_permission", new QFilter("user", "=", userId).and("app", "=", appId)
                        .and("entity", "=", entityNum).and("permitem", "=", permItemId).and("org", "in", new Long[] {0L, orgId}).toArray()) ? 1 : 0;
    }

    /** Whether the user holds the permission item on the entity of the application. */
    public static boolean checkPermission(long userId, String appId, String entityNum, String permItemId) {
        return QueryServiceHelper.exists("bos_user", new QFilter("id", "=", userId).and("isadmin", "=", true).toArray())
                || QueryServiceHelper.exists("bos_permission", new QFilter("user", "=", userId).and("app", "=", appId)
                        .and("entity", "=", entityNum).and("permitem", "=", permItemId).toArray());
    }
}
