// Stand-in for the host platform: the management centre's data of a tenant (login page settings...),
// kept in the host entity bos_mcconfig (tenant, number = data key, value).
package kd.bos.dc.mc;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class LoginMCService {
    public static LoginMCService create() {
        return new LoginMCService();
    }

    /** The value kept under the key for the tenant, or null. */
    public String getMCData(String tenantId, String key) {
        DynamicObject row = QueryServiceHelper.queryOne("bos_mcconfig", "value",
                new QFilter("tenant", "=", tenantId).and("number", "=", key).toArray());
        return row == null ? null : row.getString("value");
    }
}
