/*
 * Reads the e-commerce API settings. The endpoint comes from JVM system properties and the account
 * comes from the platform's admission record. Either one, when missing, throws a business
 * exception naming the platform, and getPlatformName supplies the readable name used in those
 * messages.
 */
package kd.scm.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.ecapi.enums.EcPlatformEnum;

/**
 * 外部接口配置：电商平台的接口地址取自设置（mal.ecapi.url.平台，否则 mal.ecapi.url/平台），
 * 接口账号取自该平台的电商准入记录（pmm_ecadmit.appkey）
 */
public class ApiConfigUtil {
    /**
     * 设置：电商平台接口的地址
     */
    public static final String EC_API_URL = "mal.ecapi.url";

    private ApiConfigUtil() {
    }

    /**
     * 电商平台接口地址，未设置时抛出业务异常
     */
    public static String getEcApiUrl(String platform) {
        // The platform-specific property wins, and the shared base is read only when this one is
        // blank.
        String url = System.getProperty(EC_API_URL + "." + platform);
        if (StringUtils.isBlank(url)) {
            String base = System.getProperty(EC_API_URL);
            if (StringUtils.isBlank(base)) {
                throw new KDBizException(String.format(ResManager.loadKDString("电商平台“%s”的接口地址未设置。",
                        "ApiConfigUtil_0", "scm-common"), getPlatformName(platform)));
            }
            // Example: a base of "X" or "X/" with platform "2" both give "X/2", so the separator
            // is never doubled.
            url = (base.endsWith("/") ? base : base + "/") + platform;
        }
        // At most one trailing slash is dropped so callers can append their own paths; "X/2/"
        // becomes "X/2".
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    /**
     * 电商平台接口账号，无准入记录或账号为空时抛出业务异常
     */
    public static String getEcApiAccount(String platform) {
        DynamicObject admit = QueryServiceHelper.queryOne("pmm_ecadmit", "appkey",
                new QFilter("platform", "=", platform).toArray());
        if (admit == null || StringUtils.isBlank(admit.getString("appkey"))) {
            throw new KDBizException(String.format(ResManager.loadKDString("电商平台“%s”没有准入记录或接口账号。",
                    "ApiConfigUtil_1", "scm-common"), getPlatformName(platform)));
        }
        return admit.getString("appkey");
    }

    /**
     * 是否对接了云星瀚供应链（设置 mal.cqscm.url 有值）：采购订单为 pm_purorderbill，可按分录取消
     */
    public static boolean hasCQScmConfig() {
        // Reads through SystemProperties.getWithEnv, unlike getEcApiUrl, which reads
        // System.getProperty directly.
        return StringUtils.isNotBlank(kd.bos.util.SystemProperties.getWithEnv("mal.cqscm.url"));
    }

    /**
     * 是否对接了 EAS（设置 mal.eas.url 有值）：售后退货走批量退货
     */
    public static boolean hasEASConfig() {
        return StringUtils.isNotBlank(kd.bos.util.SystemProperties.getWithEnv("mal.eas.url"));
    }

    /**
     * 平台名称，未知平台为其编码
     */
    public static String getPlatformName(String platform) {
        EcPlatformEnum platformEnum = EcPlatformEnum.fromVal(platform);
        return platformEnum == null ? platform : platformEnum.getName();
    }
}
