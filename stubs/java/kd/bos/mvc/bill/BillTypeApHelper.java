// Stand-in for the host platform: bill types (bos_billtype) of a bill form.
package kd.bos.mvc.bill;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BillTypeApHelper {
    private BillTypeApHelper() {
    }

    /** The default bill type of the form (else its first one), 0 when it has none. */
    public static Long getDefaultBillTypeId(String formId) {
        DynamicObjectCollection types = QueryServiceHelper.query("bos_billtype", "id",
                new QFilter("billformid", "=", formId).toArray(), "isdefault desc,id", 1);
        return types.isEmpty() ? 0L : types.get(0).getLong("id");
    }
}
