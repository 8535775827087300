// Stand-in for the host platform: the installed applications, read from the app registry
// (bos_devportal_bizapp, preset in stubs/resources/data).
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class AppMetadataCache {
    private AppMetadataCache() {
    }

    /** The application with the number, or null when none is installed under it. */
    public static AppInfo getAppInfo(String appNumber) {
        DynamicObject app = QueryServiceHelper.queryOne("bos_devportal_bizapp", "id, number",
                new QFilter("number", "=", appNumber).toArray());
        return app == null ? null : new AppInfo(app.getString("id"), app.getString("number"));
    }
}
