// Stand-in for the host platform: the licence service. No licence is installed here, so it always refuses; the
// deployment mode is a setting.
package kd.bos.servicehelper.license;

import kd.bos.license.api.LicenseCheckResult;

public class LicenseServiceHelper {
    private LicenseServiceHelper() {
    }

    /** The deployment mode of the instance: a setting (kd.license.modetype), not a licence; 0 when unset. */
    public static int getModeType() {
        String mode = kd.bos.util.SystemProperties.getWithEnv("kd.license.modetype");
        return mode == null ? 0 : Integer.parseInt(mode.trim());
    }

    public static LicenseCheckResult checkByAppAndBizObj(String appId, String bizObjNumber) {
        return new LicenseCheckResult(false, "应用 " + appId + " 的业务对象 " + bizObjNumber + " 未获得许可，请联系管理员。");
    }
}
