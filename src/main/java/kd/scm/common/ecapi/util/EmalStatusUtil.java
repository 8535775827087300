/*
 * Turns platform status codes into localized names for two kinds of code, chosen by the type
 * argument. Each method handles only its own type and returns any other input unchanged, so a
 * wrong type silently yields the raw code. Neither method reads platform.
 */
package kd.scm.common.ecapi.util;

import kd.bos.dataentity.resource.ResManager;

/**
 * 电商订单状态的名称：各平台按标准电商接口应答，订单状态（类型 1）0 已取消、1 已下单、2 已发货、3 已妥投，
 * 开票状态（类型 3）0 未开票、1 开票中、2 已开票；未知的编码原样返回
 */
public class EmalStatusUtil {
    public static final String TYPE_ORDER_STATUS = "1";
    public static final String TYPE_INVOICE_STATE = "3";

    private EmalStatusUtil() {
    }

    /**
     * 平台订单状态编码的名称
     */
    public static String getEmalStatusName(String statusCode, String type, String platform) {
        // A type other than TYPE_ORDER_STATUS, or a null code, is returned as is; e.g. code "2"
        // with type "3" returns "2".
        if (!TYPE_ORDER_STATUS.equals(type) || statusCode == null) {
            return statusCode;
        }
        // Codes are matched as strings, so "02" or " 2" fall to default and are returned
        // unchanged.
        switch (statusCode) {
            case "0":
                return ResManager.loadKDString("已取消", "EmalStatusUtil_0", "scm-common");
            case "1":
                return ResManager.loadKDString("已下单", "EmalStatusUtil_1", "scm-common");
            case "2":
                return ResManager.loadKDString("已发货", "EmalStatusUtil_2", "scm-common");
            case "3":
                return ResManager.loadKDString("已妥投", "EmalStatusUtil_3", "scm-common");
            default:
                return statusCode;
        }
    }

    /**
     * 平台开票状态编码的名称
     */
    public static String getCqNameByCqNumber(String number, String type, String platform) {
        // Only TYPE_INVOICE_STATE codes are named; e.g. "1" with type "3" gives the in-progress
        // name, and "1" with type "1" returns "1".
        if (!TYPE_INVOICE_STATE.equals(type) || number == null) {
            return number;
        }
        switch (number) {
            case "0":
                return ResManager.loadKDString("未开票", "EmalStatusUtil_4", "scm-common");
            case "1":
                return ResManager.loadKDString("开票中", "EmalStatusUtil_5", "scm-common");
            case "2":
                return ResManager.loadKDString("已开票", "EmalStatusUtil_6", "scm-common");
            default:
                return number;
        }
    }
}
