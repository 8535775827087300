/*
 * Maps a platform code to the entity that stores its orders and to the field names that differ
 * between those entities. Some field lookups go through getPlatformId and others switch on the
 * same codes, so adding a platform means updating each switch.
 */
package kd.scm.common.util.mal;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 商城订单工具
 */
public class MalNewOrderUtils {
    /**
     * 商品类业务类型的编码：其采购类型的行类型编码以 060 开头，不必录物料与收货组织
     */
    public static final String GOODS_BIZTYPE_NUMBER = "060";

    private MalNewOrderUtils() {
    }

    /**
     * 是否商品类业务类型；为空时不是
     */
    public static boolean checkIsGoodsBizType(DynamicObject bizType) {
        // The number is compared exactly, so a number that only starts with 060 does not match.
        return bizType != null && GOODS_BIZTYPE_NUMBER.equals(bizType.getString("number"));
    }

    /**
     * 电商平台订单的实体，如京东为 pbd_jdorder
     */
    public static String getPlatformId(String platform) {
        // Switching on a null String throws NullPointerException, so platform must not be null.
        // Codes 2 and 9 share one entity, and unknown codes give null.
        switch (platform) {
            case "2":
            case "9":
                return "pbd_jdorder";
            case "3":
                return "pbd_snorder";
            case "4":
                return "pbd_xyorder";
            case "5":
                return "pbd_cgorder";
            case "6":
                return "pbd_dlorder";
            case "7":
                return "pbd_xfsorder";
            case "8":
                return "pbd_zkhorder";
            default:
                return null;
        }
    }

    /**
     * 电商平台订单实体中平台订单号的字段：京东为 number，其余为 orderid
     */
    public static String getPlatformOrderNumberField(String platform) {
        // This goes through getPlatformId, so an unknown code falls back to orderid rather than
        // null.
        return "pbd_jdorder".equals(getPlatformId(platform)) ? "number" : "orderid";
    }

    /**
     * 电商平台订单实体中父订单号（拆单前的订单）的字段：京东为 jdorderid，其余为 porderid
     */
    public static String getPlatformOrderParentField(String platform) {
        // Likewise, an unknown code gets porderid.
        return "pbd_jdorder".equals(getPlatformId(platform)) ? "jdorderid" : "porderid";
    }

    /**
     * 电商平台订单实体中订单状态的字段：京东 jdchildorderstatus，西域 orderstate，晨光、得力、鑫方盛、震坤行 state，
     * 其余 suborderstate
     */
    public static String getPlatformOrderStateField(String platform) {
        // Codes 2 and 9 share a field, just as they share an entity. Any code not listed,
        // including 3, falls through to suborderstate.
        switch (platform) {
            case "2":
            case "9":
                return "jdchildorderstatus";
            case "4":
                return "orderstate";
            case "5":
            case "6":
            case "7":
            case "8":
                return "state";
            default:
                return "suborderstate";
        }
    }

    /**
     * 电商平台订单实体中配送状态（0 新建、1 妥投、2 拒收）的字段：京东 jdstate，西域 state，其余平台没有
     */
    public static String getPlatformOrderDeliveryField(String platform) {
        // Every other code gives null, so callers must check for null before reading a delivery
        // field.
        switch (platform) {
            case "2":
            case "9":
                return "jdstate";
            case "4":
                return "state";
            default:
                return null;
        }
    }
}
