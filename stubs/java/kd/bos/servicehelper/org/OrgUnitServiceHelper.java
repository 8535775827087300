// Stand-in for the host platform: the org structure: the administrative tree of bos_org (field parent).
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class OrgUnitServiceHelper {
    private OrgUnitServiceHelper() {
    }

    /** The orgs below the given ones in the administrative tree, at any depth; with includeSelf also the given ones. */
    public static List<Long> getAdminOrgRelation(List<Long> orgIds, boolean includeSelf) {
        List<Long> found = new ArrayList<>(includeSelf ? orgIds : new ArrayList<>());
        List<Long> level = new ArrayList<>(orgIds);
        while (!level.isEmpty()) {
            List<Long> next = new ArrayList<>();
            for (DynamicObject org : QueryServiceHelper.query("bos_org", "id", new QFilter("parent", "in", level).toArray())) {
                if (!found.contains(org.getLong("id"))) {
                    found.add(org.getLong("id"));
                    next.add(org.getLong("id"));
                }
            }
            level = next;
        }
        return found;
    }
}
