// Stand-in for the host platform: base data control. In the stand-in an org sees the base data it
// created (field createorg of the entity).
package kd.bos.servicehelper.basedata;

import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {
    private BaseDataServiceHelper() {
    }

    /** The filter of the records of a base data entity that the org may use. */
    public static QFilter getBaseDataFilter(String entityId, Long orgId) {
        return new QFilter("createorg", "=", orgId);
    }
}
