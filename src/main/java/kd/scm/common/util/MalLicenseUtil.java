/*
 * Checks a form's license within an application through the platform license service.
 */
package kd.scm.common.util;

import kd.bos.license.api.LicenseCheckResult;
import kd.bos.servicehelper.license.LicenseServiceHelper;

/**
 * 商城许可校验
 */
public class MalLicenseUtil {
    private MalLicenseUtil() {
    }

    /**
     * 校验应用下的表单是否获得许可
     */
    public static LicenseCheckResult check(String formId, String appId) {
        // Note the argument order: the service takes the app id first, the reverse of this
        // method's signature.
        return LicenseServiceHelper.checkByAppAndBizObj(appId, formId);
    }
}
