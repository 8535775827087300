/*
 * Derives ordering organizations from three sources: user positions, org delegations and the org
 * parent chain. Each public method tries delegations first and falls back to the business unit
 * found by walking up parents. addNew drops zero and duplicate ids from lists. Every call runs
 * fresh queries, with no caching.
 */
package kd.scm.mal.common.org;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 组织规则：用户的任职（bos_user 的任职分录），组织间的委托（bos_org_delegation：委托方、受托方、类型
 * pur 采购、inv 收货、settle 结算，是否默认），组织的隶属与是否业务单元（bos_org 的 parent、isbizunit）
 */
class MalOrgServiceImpl implements IMalOrgService {
    static final String DELEGATION = "bos_org_delegation";
    private static final String PURCHASE = "pur";
    private static final String INVENTORY = "inv";
    private static final String SETTLEMENT = "settle";

    @Override
    public List<Long> getDemandOrgList(Long userId) {
        List<Long> orgs = new ArrayList<>();
        for (DynamicObject position : positions(userId)) {
            // Keeps position order (entry seq) and skips positions without a department as well as
            // repeats.
            if (position.getLong("dpt") != 0L && !orgs.contains(position.getLong("dpt"))) {
                orgs.add(position.getLong("dpt"));
            }
        }
        return orgs;
    }

    @Override
    public Long getDefaultDemandOrgByUser(Long userId) {
        DynamicObjectCollection positions = positions(userId);
        for (DynamicObject position : positions) {
            if (!position.getBoolean("ispartjob") && position.getLong("dpt") != 0L) {
                return position.getLong("dpt");
            }
        }
        // Without a main-job department the first position's dpt is used, which may itself be 0;
        // no positions gives 0.
        return positions.isEmpty() ? 0L : positions.get(0).getLong("dpt");
    }

    @Override
    public List<Long> getPurchaseOrgList(Long dptOrgId) {
        List<Long> orgs = delegated(dptOrgId, PURCHASE);
        // The fallback list holds the department's business unit, or is empty when none is found.
        return orgs.isEmpty() ? nonZero(bizUnit(dptOrgId)) : orgs;
    }

    @Override
    public Long getDefaultPurchaseOrg(Long dptOrgId) {
        List<Long> orgs = delegated(dptOrgId, PURCHASE);
        // Delegations are sorted with the default first, so get(0) is the default one.
        return orgs.isEmpty() ? bizUnit(dptOrgId) : orgs.get(0);
    }

    @Override
    public List<Long> getInvOrgList(Long purOrgId) {
        List<Long> orgs = delegated(purOrgId, INVENTORY);
        return orgs.isEmpty() ? nonZero(purOrgId) : orgs;
    }

    @Override
    public Long getDefaultInvOrg(Long purOrgId) {
        List<Long> orgs = delegated(purOrgId, INVENTORY);
        // Unlike the list method, this fallback returns purOrgId as is, including 0 or null.
        return orgs.isEmpty() ? purOrgId : orgs.get(0);
    }

    @Override
    public List<Long> getSettleOrgList(Long orgId, Long otherOrgId) {
        // Order: the other org's settlement delegations, then the first org's, then the other
        // org's business unit, then the first's. For example, delegations 5 and 5,7 with units 2
        // and 3 give 5,7,2,3.
        List<Long> orgs = new ArrayList<>(delegated(otherOrgId, SETTLEMENT));
        for (Long org : delegated(orgId, SETTLEMENT)) {
            addNew(orgs, org);
        }
        addNew(orgs, bizUnit(otherOrgId));
        addNew(orgs, bizUnit(orgId));
        return orgs;
    }

    @Override
    public Long getDefaultSettleOrg(Long orgId, Long otherOrgId) {
        List<Long> orgs = delegated(otherOrgId, SETTLEMENT);
        if (orgs.isEmpty()) {
            orgs = delegated(orgId, SETTLEMENT);
        }
        if (!orgs.isEmpty()) {
            return orgs.get(0);
        }
        Long bizUnit = bizUnit(otherOrgId);
        // Business unit of the other org, or of the first org when that is 0.
        return bizUnit != 0L ? bizUnit : bizUnit(orgId);
    }

    private static DynamicObjectCollection positions(Long userId) {
        return QueryServiceHelper.query("bos_user", "entryentity.dpt dpt,entryentity.ispartjob ispartjob",
                new QFilter("id", "=", userId).toArray(), "entryentity.seq");
    }

    /**
     * 组织委托给的组织，默认的在前
     */
    private static List<Long> delegated(Long fromOrgId, String viewType) {
        List<Long> orgs = new ArrayList<>();
        // A null or 0 source org means no delegation query is run.
        if (fromOrgId == null || fromOrgId == 0L) {
            return orgs;
        }
        QFilter filter = new QFilter("fromorg", "=", fromOrgId).and("viewtype", "=", viewType);
        // Sorting by isdefault desc, then id, puts the default delegation first and keeps the rest
        // in a stable order.
        for (DynamicObject row : QueryServiceHelper.query(DELEGATION, "toorg", filter.toArray(), "isdefault desc,id")) {
            addNew(orgs, row.getLong("toorg"));
        }
        return orgs;
    }

    /**
     * 组织所属的业务单元：自身或最近的是业务单元的上级；没有时为 0
     */
    private static Long bizUnit(Long orgId) {
        Long current = orgId;
        // Each step queries one bos_org row; a missing row, or reaching a null or 0 parent, ends
        // with 0.
        while (current != null && current != 0L) {
            DynamicObject org = QueryServiceHelper.queryOne("bos_org", "isbizunit,parent", new QFilter("id", "=", current).toArray());
            if (org == null) {
                return 0L;
            }
            if (org.getBoolean("isbizunit")) {
                return current;
            }
            current = org.getLong("parent");
        }
        return 0L;
    }

    private static List<Long> nonZero(Long orgId) {
        List<Long> orgs = new ArrayList<>(1);
        addNew(orgs, orgId);
        return orgs;
    }

    private static void addNew(List<Long> orgs, Long orgId) {
        if (orgId != null && orgId != 0L && !orgs.contains(orgId)) {
            orgs.add(orgId);
        }
    }
}
