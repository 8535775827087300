/*
 * Lists the source platforms with the code stored in the platform or source fields and a display
 * name. fromVal maps a stored code back to its constant.
 */
package kd.scm.common.ecapi.enums;

/**
 * 商品来源平台：自营商城与各电商平台，值存于订单、申请与商品的 platform/source 字段
 */
public enum EcPlatformEnum {
    ECPLATFORM_SELF("1", "自营"),
    ECPLATFORM_JD("2", "京东"),
    ECPLATFORM_SUNING("3", "苏宁"),
    ECPLATFORM_XY("4", "西域"),
    ECPLATFORM_CG("5", "晨光"),
    ECPLATFORM_DL("6", "得力"),
    ECPLATFORM_XFS("7", "鑫方盛"),
    ECPLATFORM_ZKH("8", "震坤行"),
    ECPLATFORM_JDPRO("9", "京东慧采");

    /**
     * The stored code; EcApiClient and ApiConfigUtil receive this string as their platform
     * argument.
     */
    private final String val;
    private final String name;

    EcPlatformEnum(String val, String name) {
        this.val = val;
        this.name = name;
    }

    public String getVal() {
        return val;
    }

    public String getName() {
        return name;
    }

    /**
     * A linear scan; it returns null for an unknown code, and also for null input because
     * equals(null) is false.
     */
    public static EcPlatformEnum fromVal(String val) {
        for (EcPlatformEnum platform : values()) {
            if (platform.val.equals(val)) {
                return platform;
            }
        }
        return null;
    }
}
