/*
 * Builds the skuNums parameter for stock queries from a plain sku list.
 */
package kd.scm.common.ecapi.jd;

import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * 京东商品接口参数
 */
public class JdProdUtil {
    private JdProdUtil() {
    }

    /**
     * sku 列表转为库存接口的 skuNums：[{"skuId": sku, "num": 1}, ...]
     */
    public static String convertList2JdJson(List<String> skus) {
        JSONArray skuNums = new JSONArray();
        for (String sku : skus) {
            JSONObject skuNum = new JSONObject();
            skuNum.put("skuId", sku);
            // num is always 1, whatever the caller needs; e.g. [A, B] gives
            // [{"skuId":"A","num":1},{"skuId":"B","num":1}].
            skuNum.put("num", 1);
            skuNums.add(skuNum);
        }
        return skuNums.toJSONString();
    }
}
