/*
 * Maps a platform value to an after-sale service: unknown platforms and the self-operated mall get
 * null, and any other platform gets a new StandardAfterSaleServiceImpl.
 */
package kd.scm.mal.common.aftersale;

import kd.scm.common.ecapi.enums.EcPlatformEnum;
import kd.scm.mal.common.aftersale.impl.StandardAfterSaleServiceImpl;

/**
 * 按售后渠道（平台）取售后服务：自营商城没有
 */
public class AfterSaleFactory {
    private AfterSaleFactory() {
    }

    public static IAfterSaleService getAfterSaleServiceBySource(String platform) {
        EcPlatformEnum platformEnum = EcPlatformEnum.fromVal(platform);
        return platformEnum == null || platformEnum == EcPlatformEnum.ECPLATFORM_SELF ? null
                : new StandardAfterSaleServiceImpl(platform);
    }
}
