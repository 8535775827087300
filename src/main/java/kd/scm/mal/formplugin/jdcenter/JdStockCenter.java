/*
 * Queries JD warehouse stock for one or more SKUs and an area code. The single-SKU overloads wrap
 * the SKU in a one-element list and delegate to the list overloads. The raw-string path sends the
 * SKU list as JSON, together with the area, to the getNewStockById endpoint and returns the
 * response body untouched. The map path hands the list and area to a batch stock helper and
 * returns its stock-info map.
 */
package kd.scm.mal.formplugin.jdcenter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.scm.common.ecapi.jd.JdApiUtil;
import kd.scm.common.ecapi.jd.JdProdUtil;
import kd.scm.common.ecapi.jd.entity.JdStockInfo;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 仓库商品库存查询(getNewStockById)
 *
 */
@Deprecated
public class JdStockCenter {

    /**
     * 查询单个sku的库存，返回接口原始内容
     *
     * @param orgId        组织id
     * @param enterpriseId 企业id
     * @param sku          查询的商品sku
     * @param area         地区编码
     * @return 接口返回原内容
     */
    @SdkDeprecated
    public String getStockJsonString(String orgId, String enterpriseId, String sku, String area) {
        List<String> skuL = new ArrayList<>(1);
        skuL.add(sku);
        return getStockJsonString(orgId, enterpriseId, skuL, area);
    }

    public String getStockJsonString(String orgId, String enterpriseId, List<String> skuL, String area) {
        Map<String, String> map = new HashMap<>(8);//入参
        // The SKU list is turned into the JSON text the endpoint expects for its skuNums
        // parameter.
        String skuNums = JdProdUtil.convertList2JdJson(skuL);
        map.put("skuNums", skuNums);
        map.put("area", area);
        // getResponseData hands back the body as returned by the API, with no parsing into
        // JdStockInfo.
        return JdApiUtil.getJdApiResponse("/api/stock/getNewStockById", map, null).getResponseData();
    }

    /**
     * 查询单个sku的库存
     *
     * @param orgId        组织id
     * @param enterpriseId 企业id
     * @param sku          查询的商品sku
     * @param area         地区编码
     * @return sku对应的库存信息
     */
    public Map<String, JdStockInfo> getStock(String orgId, String enterpriseId, String sku, String area) {
        List<String> skuL = new ArrayList<>(1);
        skuL.add(sku);
        return getStock(orgId, enterpriseId, skuL, area);
    }

    public Map<String, JdStockInfo> getStock(String orgId, String enterpriseId, List<String> skuL, String area) {
        return JdApiUtil.batchGetJdStock(skuL, area);
    }


}
