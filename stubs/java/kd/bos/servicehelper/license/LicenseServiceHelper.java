// Stand-in for the host platform: the licence service. No licence is installed here, so it always refuses.
package kd.bos.servicehelper.license;

import kd.bos.license.api.LicenseCheckResult;

public class LicenseServiceHelper {
    private LicenseServiceHelper() {
    }

    public static LicenseCheckResult checkByAppAndBizObj(String appId, String bizObjNumber) {
        return new LicenseCheckResult(false, "应用 " + appId + " 的业务对象 " + bizObjNumber + " 未获得许可，请联系管理员。");
    }
}
