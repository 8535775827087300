/*
 * Source bill types keyed by entity code; getName loads the localized name from scm-mal-common by
 * the stored name and resource key.
 */
package kd.scm.mal.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 商城计划的来源单据类型
 */
public enum SrcBillTypeEnum {
    PURAPPLYBILL("pm_purapplybill", "采购申请单", "SrcBillTypeEnum_0");

    private final String val;
    private final String name;
    private final String resKey;

    SrcBillTypeEnum(String val, String name, String resKey) {
        this.val = val;
        this.name = name;
        this.resKey = resKey;
    }

    public String getName() {
        return ResManager.loadKDString(name, resKey, "scm-mal-common");
    }

    /**
     * 单据类型编码对应的枚举；未知编码为 null
     */
    public static SrcBillTypeEnum fromVal(String val) {
        for (SrcBillTypeEnum type : values()) {
            // The comparison starts from the constant, so a null code returns null without error.
            if (type.val.equals(val)) {
                return type;
            }
        }
        return null;
    }
}
