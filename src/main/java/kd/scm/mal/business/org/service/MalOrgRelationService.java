package kd.scm.mal.business.org.service;

import kd.scm.mal.business.org.entity.MalOrgRelation;

/**
 * 下单的组织关系
 */
public interface MalOrgRelationService {
    /**
     * 申请部门的默认组织：部门即成本与费用承担组织，其默认采购组织、该采购组织的默认收货组织与默认结算组织（也是收票组织）；
     * 部门为 0 时全为 0
     */
    MalOrgRelation getOrgRelationByDptOrgId(Long dptOrgId);
}
