/*
 * Immutable pair of purchasing organization id and delivery administrative division, set once in
 * the constructor and only read afterwards.
 */
package kd.scm.mal.domain.model.goods;

import kd.scm.malcore.domain.MalAdminDivisionInfo;

/**
 * 销售维度：采购组织与收货区划
 */
public class MalGoodsSaleDimension {
    private final Long orgId;
    private final MalAdminDivisionInfo adminDivisionInfo;

    public MalGoodsSaleDimension(Long orgId, MalAdminDivisionInfo adminDivisionInfo) {
        this.orgId = orgId;
        this.adminDivisionInfo = adminDivisionInfo;
    }

    public Long getOrgId() {
        return orgId;
    }

    public MalAdminDivisionInfo getAdminDivisionInfo() {
        return adminDivisionInfo;
    }
}
