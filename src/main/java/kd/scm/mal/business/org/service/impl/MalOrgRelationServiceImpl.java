package kd.scm.mal.business.org.service.impl;

import kd.scm.mal.business.org.entity.MalOrgRelation;
import kd.scm.mal.business.org.service.MalOrgRelationService;
import kd.scm.mal.common.org.IMalOrgService;
import kd.scm.mal.common.org.MalOrgServiceFactory;

public class MalOrgRelationServiceImpl implements MalOrgRelationService {
    @Override
    public MalOrgRelation getOrgRelationByDptOrgId(Long dptOrgId) {
        MalOrgRelation relation = new MalOrgRelation();
        if (dptOrgId == null || dptOrgId == 0L) {
            return relation;
        }
        IMalOrgService orgService = MalOrgServiceFactory.getMalOrgService();
        Long purOrgId = orgService.getDefaultPurchaseOrg(dptOrgId);
        Long rcvOrgId = orgService.getDefaultInvOrg(purOrgId);
        Long settleOrgId = MalOrgServiceFactory.hasDelegantRalation() ? orgService.getDefaultSettleOrg(purOrgId, rcvOrgId)
                : orgService.getDefaultSettleOrg(dptOrgId, purOrgId);
        relation.setDepOrgId(dptOrgId);
        relation.setCostOrgId(dptOrgId);
        relation.setExpenseOrgId(dptOrgId);
        relation.setPurOrgId(purOrgId);
        relation.setRcvOrgId(rcvOrgId);
        relation.setSettleOrgId(settleOrgId);
        relation.setInvoiceOrgId(settleOrgId);
        return relation;
    }
}
