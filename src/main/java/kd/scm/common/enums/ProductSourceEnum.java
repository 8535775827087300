/*
 * Holds the self-run and ECPLATFORM_JD sources only; their codes equal EcPlatformEnum's values, so
 * the two can be compared.
 */
package kd.scm.common.enums;

/**
 * 商品来源：自营商城或电商平台，值与平台编码（EcPlatformEnum）一致
 */
public enum ProductSourceEnum {
    PRODUCTSOURCE_SELF("1"),
    PRODUCTSOURCE_JD("2");

    private final String val;

    ProductSourceEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
