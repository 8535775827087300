/*
 * Builds the query filter that limits which mall documents a user may view, working from the
 * user's admin flag, departments and view-permission grants.
 */
package kd.scm.mal.common.util;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.scm.common.util.ParamUtil;

/**
 * 商城单据的数据权限
 */
public class MalAuthorityUtils {
    private MalAuthorityUtils() {
    }

    /**
     * 用户可查看的部门的单据：管理员与不限组织地授予了查看权的用户不受限（为 null），其他用户限于其所在部门与授予了
     * 查看权的组织
     */
    public static QFilter getMalOrderViewAuthorityFilter(String userId, String orgField, String entityKey) {
        long user = Long.parseLong(userId);
        // A null result stands for no restriction.
        if (QueryServiceHelper.exists("bos_user", new QFilter("id", "=", user).and("isadmin", "=", true).toArray())) {
            return null;
        }
        Set<Long> orgIds = new LinkedHashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("bos_user", "entryentity.dpt dpt", new QFilter("id", "=", user).toArray())) {
            orgIds.add(row.getLong("dpt"));
        }
        QFilter granted = new QFilter("user", "=", user).and("app", "=", ParamUtil.MAL_APP_ID).and("entity", "=", entityKey)
                .and("permitem", "=", PermissionServiceHelper.VIEW);
        for (DynamicObject row : QueryServiceHelper.query("bos_permission", "org", granted.toArray())) {
            // A grant whose org is 0 counts as unrestricted, so the method returns null at the
            // first such row, whatever departments were collected.
            if (row.getLong("org") == 0L) {
                return null;
            }
            orgIds.add(row.getLong("org"));
        }
        // Drops any 0 id so the in-filter lists only nonzero org ids; the set already merges
        // duplicates between departments and grants.
        orgIds.remove(0L);
        return new QFilter(orgField, "in", orgIds);
    }
}
