package kd.scm.mal.domain.model.plan;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 采购计划（mal_plan）
 */
public class MalPlan {
    private MalPlan() {
    }

    /**
     * 来源单据分录所在的计划：表头的业务类型、联系人、备注、采购组织与该分录的申请人、需求日期、需求与收货组织；没有时为 null
     */
    public static DynamicObject queryMalPlanBySrcEntryId(String srcEntryId) {
        return QueryServiceHelper.queryOne("mal_plan", "businesstype,person,remark,org.id,entryentity.entryreqperson.id,"
                + "entryentity.reqdate,entryentity.entryreqorg.id,entryentity.entryrcvorg.id",
                new QFilter("entryentity.srcentryid", "=", srcEntryId).toArray());
    }
}
