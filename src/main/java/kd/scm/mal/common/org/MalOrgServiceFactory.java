/*
 * Hands out one shared MalOrgServiceImpl instance, which keeps no per-call state.
 */
package kd.scm.mal.common.org;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 下单组织规则的服务
 */
public class MalOrgServiceFactory {
    private static final IMalOrgService SERVICE = new MalOrgServiceImpl();

    private MalOrgServiceFactory() {
    }

    public static IMalOrgService getMalOrgService() {
        return SERVICE;
    }

    /**
     * 是否维护了组织间的委托关系（采购、收货或结算委托）：有时部门、采购、收货与结算组织按委托关系取，否则按组织的隶属
     */
    public static boolean hasDelegantRalation() {
        // exists with no filters is true as soon as any bos_org_delegation row exists, of any
        // type.
        return QueryServiceHelper.exists(MalOrgServiceImpl.DELEGATION, new QFilter[0]);
    }
}
