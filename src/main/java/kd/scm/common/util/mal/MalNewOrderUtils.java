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
        return bizType != null && GOODS_BIZTYPE_NUMBER.equals(bizType.getString("number"));
    }

    /**
     * 电商平台订单的实体，如京东为 pbd_jdorder
     */
    public static String getPlatformId(String platform) {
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
}
