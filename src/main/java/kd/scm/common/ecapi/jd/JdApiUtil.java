/*
 * Thin wrapper over EcApiClient that defaults to the ECPLATFORM_JD code.
 */
package kd.scm.common.ecapi.jd;

import java.util.List;
import java.util.Map;

import kd.scm.common.ecapi.EcApiClient;
import kd.scm.common.ecapi.EcApiResponse;
import kd.scm.common.ecapi.enums.EcPlatformEnum;
import kd.scm.common.ecapi.jd.entity.JdStockInfo;

/**
 * 京东接口
 */
public class JdApiUtil {
    private JdApiUtil() {
    }

    /**
     * 调用京东接口（platform 为空即京东，也可为按京东接口应答的其它平台），返回应答，getResponseData() 为原始内容
     */
    public static EcApiResponse getJdApiResponse(String apiPath, Map<String, String> params, String platform) {
        // A null platform falls back to ECPLATFORM_JD's code; this calls post, so errors come back
        // in the response and are not thrown.
        return EcApiClient.post(platform == null ? EcPlatformEnum.ECPLATFORM_JD.getVal() : platform, apiPath, params);
    }

    /**
     * 批量查询京东商品在地区的库存，按 sku
     */
    public static Map<String, JdStockInfo> batchGetJdStock(List<String> skus, String area) {
        // Always queries ECPLATFORM_JD; other platforms must call EcApiClient.getStock directly.
        return EcApiClient.getStock(EcPlatformEnum.ECPLATFORM_JD.getVal(), skus, area);
    }
}
