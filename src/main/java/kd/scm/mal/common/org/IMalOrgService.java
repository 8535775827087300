package kd.scm.mal.common.org;

import java.util.List;

/**
 * 下单的组织规则：申请人的部门，部门可用的采购组织，采购组织可用的收货组织，可用的结算组织，及各自的默认值
 */
public interface IMalOrgService {
    /**
     * 申请人任职的部门
     */
    List<Long> getDemandOrgList(Long userId);

    /**
     * 申请人的主职部门（没有主职时为第一个任职部门），没有时为 0
     */
    Long getDefaultDemandOrgByUser(Long userId);

    /**
     * 部门可用的采购组织：委托给的采购组织，没有委托时为部门所属的业务单元
     */
    List<Long> getPurchaseOrgList(Long dptOrgId);

    /**
     * 部门的默认采购组织：默认的委托，否则第一个委托，否则部门所属的业务单元；没有时为 0
     */
    Long getDefaultPurchaseOrg(Long dptOrgId);

    /**
     * 采购组织可用的收货组织：委托给的收货组织，没有委托时为采购组织自身
     */
    List<Long> getInvOrgList(Long purOrgId);

    /**
     * 采购组织的默认收货组织（默认的委托，否则第一个，否则自身），采购组织为 0 时为 0
     */
    Long getDefaultInvOrg(Long purOrgId);

    /**
     * 可用的结算组织：两个组织委托给的结算组织与它们所属的业务单元
     */
    List<Long> getSettleOrgList(Long orgId, Long otherOrgId);

    /**
     * 默认结算组织：后一个组织的默认结算委托，否则前一个的，否则后一个（为 0 时前一个）所属的业务单元；没有时为 0
     */
    Long getDefaultSettleOrg(Long orgId, Long otherOrgId);
}
