/*
 * Sends form-encoded POST requests to an e-commerce platform and turns its standard answer into
 * typed entities. Most public methods build a parameter map and call result. result calls post and
 * throws KDBizException unless the answer's success flag is true. The untyped result is then
 * written back to JSON text with fastjson and parsed into the entity class, so fields are matched
 * by name. post adds app_key from ApiConfigUtil.getEcApiAccount and targets
 * ApiConfigUtil.getEcApiUrl(platform) plus a path constant. cancelOrder, cancelAfterSale and
 * customerServiceLogin return the raw EcApiResponse, so a platform refusal reaches their caller as
 * an unsuccessful response rather than an exception.
 */
package kd.scm.common.ecapi;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.scm.common.ecapi.entity.EcAfterSaleInfo;
import kd.scm.common.ecapi.entity.EcGoodsInfo;
import kd.scm.common.ecapi.entity.EcOrderInfo;
import kd.scm.common.ecapi.entity.EcOrderSkuInfo;
import kd.scm.common.ecapi.entity.EcPriceInfo;
import kd.scm.common.ecapi.entity.EcSettlementInfo;
import kd.scm.common.ecapi.entity.EcTrackInfo;
import kd.scm.common.ecapi.jd.JdProdUtil;
import kd.scm.common.ecapi.jd.entity.JdStockInfo;
import kd.scm.common.util.ApiConfigUtil;

/**
 * 电商平台接口：地址与账号按平台取自 ApiConfigUtil，参数以表单提交（账号为 app_key），
 * 应答为标准报文 {success, resultCode, resultMessage, result}。各平台按标准电商接口（与京东接口同形）应答。
 * <p>
 * 商品列表、商品详情、价格、区域库存、运费、下单、订单与其取消和物流、售后服务单、结算查询在此；其余接口照此增加：一个路径常量，
 * 一个以 {@link #post} 调用并解析其 result 的方法。接口路径不同的平台，在 post 前按平台换路径。
 */
public class EcApiClient {
    public static final String PATH_GOODS_LIST = "/api/product/list";
    public static final String PATH_GOODS_DETAIL = "/api/product/getDetail";
    public static final String PATH_PRICE = "/api/price/getSellPrice";
    public static final String PATH_STOCK = "/api/stock/getNewStockById";
    public static final String PATH_ORDER_QUERY = "/api/order/query";
    public static final String PATH_SETTLEMENT_QUERY = "/api/settlement/query";
    public static final String PATH_ORDER_SUBMIT = "/api/order/submitOrder";
    public static final String PATH_FREIGHT = "/api/order/getFreight";
    public static final String PATH_CUSTOMER_SERVICE = "/api/customerService/login";
    public static final String PATH_ORDER_CANCEL = "/api/order/cancel";
    public static final String PATH_ORDER_TRACK = "/api/order/orderTrack";
    public static final String PATH_AFTERSALE_QUERY = "/api/afterSale/query";
    public static final String PATH_AFTERSALE_TRACK = "/api/afterSale/track";
    public static final String PATH_AFTERSALE_CANCEL = "/api/afterSale/cancel";

    /**
     * One client is shared by every call; only the 10-second connect timeout is set here, and post
     * sets the 30-second limit on each request.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();

    private EcApiClient() {
    }

    /**
     * 调用平台接口，返回应答（平台的业务错误也在应答中）；接口不可达时抛出业务异常
     */
    public static EcApiResponse post(String platform, String path, Map<String, String> params) {
        // app_key always comes first, and keys and values are URL-encoded in UTF-8; e.g. account a
        // with {sku=1,2} gives the body app_key=a&sku=1%2C2.
        StringBuilder body = new StringBuilder("app_key=").append(encode(ApiConfigUtil.getEcApiAccount(platform)));
        for (Map.Entry<String, String> param : params.entrySet()) {
            // Null values are left out of the body entirely, so a null start or end date from
            // orderParam is simply not sent.
            if (param.getValue() != null) {
                body.append('&').append(encode(param.getKey())).append('=').append(encode(param.getValue()));
            }
        }
        HttpRequest request = HttpRequest.newBuilder(URI.create(ApiConfigUtil.getEcApiUrl(platform) + path))
                .timeout(Duration.ofSeconds(30))
                .header("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
                .build();
        try {
            HttpResponse<String> response = HTTP.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
            // Only status 200 counts as a delivered answer; any other status, even another 2xx, is
            // thrown as a call failure with the code in the message. Business errors inside a 200
            // body are not checked here and are left to the caller.
            if (response.statusCode() != 200) {
                throw failed(platform, path, "HTTP " + response.statusCode());
            }
            return new EcApiResponse(response.body());
        } catch (IOException e) {
            throw failed(platform, path, e.toString());
        } catch (InterruptedException e) {
            // The interrupt flag is restored before the exception is converted, so code further up
            // this thread can still see the interruption.
            Thread.currentThread().interrupt();
            throw failed(platform, path, e.toString());
        }
    }

    /**
     * 平台的商品列表（商品池）
     */
    public static List<EcGoodsInfo> listGoods(String platform) {
        // The empty map still sends app_key. The JSON round trip maps each element of the result
        // array onto EcGoodsInfo fields by name.
        return JSON.parseArray(JSON.toJSONString(result(platform, PATH_GOODS_LIST, new HashMap<>(0))), EcGoodsInfo.class);
    }

    /**
     * 商品详情，按 sku；平台没有的 sku 不在结果中
     */
    public static Map<String, EcGoodsInfo> getGoodsDetail(String platform, List<String> skus) {
        // LinkedHashMap keeps the platform's answer order; if the same sku appears twice, the
        // later entry replaces the earlier one.
        Map<String, EcGoodsInfo> details = new LinkedHashMap<>();
        for (EcGoodsInfo info : JSON.parseArray(JSON.toJSONString(result(platform, PATH_GOODS_DETAIL, skuParam(skus))),
                EcGoodsInfo.class)) {
            details.put(info.getSku(), info);
        }
        return details;
    }

    /**
     * 商品价格，按 sku
     */
    public static Map<String, EcPriceInfo> getPrice(String platform, List<String> skus) {
        Map<String, EcPriceInfo> prices = new LinkedHashMap<>();
        for (EcPriceInfo info : JSON.parseArray(JSON.toJSONString(result(platform, PATH_PRICE, skuParam(skus))),
                EcPriceInfo.class)) {
            // Keyed by skuId rather than sku, because that is the field EcPriceInfo parses from
            // the price answer.
            prices.put(info.getSkuId(), info);
        }
        return prices;
    }

    /**
     * 商品在地区（如 1_72_2799）的库存，按 sku
     */
    public static Map<String, JdStockInfo> getStock(String platform, List<String> skus, String area) {
        Map<String, String> params = new HashMap<>(4);
        // Stock queries send skuNums as a JSON array with num fixed at 1 per sku, not the comma
        // list that skuParam builds.
        params.put("skuNums", JdProdUtil.convertList2JdJson(skus));
        params.put("area", area);
        Map<String, JdStockInfo> stocks = new LinkedHashMap<>();
        for (JdStockInfo info : JSON.parseArray(JSON.toJSONString(result(platform, PATH_STOCK, params)), JdStockInfo.class)) {
            stocks.put(info.getSkuId(), info);
        }
        return stocks;
    }

    /**
     * 平台订单：按订单号（orderIds 非空时），否则按下单日期在时段内（含两端，为空不限）
     */
    public static List<EcOrderInfo> queryOrders(String platform, Collection<String> orderIds, Date startDate, Date endDate) {
        // Order ids take precedence: when orderIds is non-empty, startDate and endDate are
        // ignored.
        return JSON.parseArray(JSON.toJSONString(result(platform, PATH_ORDER_QUERY, orderParam(orderIds, startDate, endDate))),
                EcOrderInfo.class);
    }

    /**
     * 平台结算数据：按订单号（orderIds 非空时），否则按结算日期在时段内（含两端，为空不限）
     */
    public static List<EcSettlementInfo> querySettlements(String platform, Collection<String> orderIds, Date startDate,
            Date endDate) {
        // Uses the same parameter rules as queryOrders; the dates apply to the settlement date
        // instead of the order date.
        return JSON.parseArray(JSON.toJSONString(result(platform, PATH_SETTLEMENT_QUERY,
                orderParam(orderIds, startDate, endDate))), EcSettlementInfo.class);
    }

    /**
     * 在平台下单：商城订单号（平台的第三方单号）、商品行（sku 与数量）、收货地区（如 2_2813_51976）与收货人；
     * 返回平台订单。平台拒绝（如无货）时抛出业务异常
     */
    public static EcOrderInfo submitOrder(String platform, String thirdOrder, List<EcOrderSkuInfo> skus, String area,
            String name, String mobile, String address) {
        Map<String, String> params = new HashMap<>(8);
        params.put("thirdOrder", thirdOrder);
        // Lines are sent as a JSON array of {skuId, num} built by skuNums.
        params.put("sku", skuNums(skus));
        params.put("area", area);
        params.put("name", name);
        params.put("mobile", mobile);
        params.put("address", address);
        // A rejection raises KDBizException inside result, so a returned EcOrderInfo means the
        // platform accepted the order.
        return JSON.parseObject(JSON.toJSONString(result(platform, PATH_ORDER_SUBMIT, params)), EcOrderInfo.class);
    }

    /**
     * 商品行（sku 与数量）送到收货地区的运费
     */
    public static BigDecimal getFreight(String platform, List<EcOrderSkuInfo> skus, String area) {
        Map<String, String> params = new HashMap<>(4);
        params.put("sku", skuNums(skus));
        params.put("area", area);
        // The result must be a JSON object with a freight field, which is read as BigDecimal.
        return JSON.parseObject(JSON.toJSONString(result(platform, PATH_FREIGHT, params))).getBigDecimal("freight");
    }

    /**
     * 取消平台订单（或拆出的子订单）：已发货的订单平台不取消，应答带平台的提示
     */
    public static EcApiResponse cancelOrder(String platform, String orderId) {
        // Calls post directly, not result, so an unsuccessful answer is returned and the caller
        // must check isSuccess.
        return post(platform, PATH_ORDER_CANCEL, orderIdParam("orderId", orderId));
    }

    /**
     * 平台订单（或子订单）的物流跟踪
     */
    public static List<EcTrackInfo> getOrderTrack(String platform, String orderId) {
        return JSON.parseArray(JSON.toJSONString(result(platform, PATH_ORDER_TRACK, orderIdParam("orderId", orderId))), EcTrackInfo.class);
    }

    /**
     * 平台订单的售后服务单
     */
    public static List<EcAfterSaleInfo> queryAfterSales(String platform, String orderId) {
        return JSON.parseArray(JSON.toJSONString(result(platform, PATH_AFTERSALE_QUERY, orderIdParam("orderId", orderId))),
                EcAfterSaleInfo.class);
    }

    /**
     * 售后服务单的跟踪（审核、取件、退换的进度与物流）
     */
    public static List<EcTrackInfo> getAfterSaleTrack(String platform, String afsServiceId) {
        // Uses the same one-entry map helper as the order calls, with the key afsServiceId.
        return JSON.parseArray(JSON.toJSONString(result(platform, PATH_AFTERSALE_TRACK, orderIdParam("afsServiceId", afsServiceId))),
                EcTrackInfo.class);
    }

    /**
     * 取消售后服务单：平台已受理处理的不取消，应答带平台的提示
     */
    public static EcApiResponse cancelAfterSale(String platform, String afsServiceId) {
        return post(platform, PATH_AFTERSALE_CANCEL, orderIdParam("afsServiceId", afsServiceId));
    }

    /**
     * Builds a one-entry map under the given key; it serves both the orderId and the afsServiceId
     * parameter.
     */
    private static Map<String, String> orderIdParam(String key, String value) {
        Map<String, String> params = new HashMap<>(2);
        params.put(key, value);
        return params;
    }

    private static String skuNums(List<EcOrderSkuInfo> skus) {
        // Example: lines (A, 2) and (B, 1) become [{"skuId":"A","num":2},{"skuId":"B","num":1}];
        // LinkedHashMap keeps skuId before num in each object.
        List<Map<String, Object>> lines = new ArrayList<>(skus.size());
        for (EcOrderSkuInfo sku : skus) {
            Map<String, Object> line = new LinkedHashMap<>(4);
            line.put("skuId", sku.getSku());
            line.put("num", sku.getNum());
            lines.add(line);
        }
        return JSON.toJSONString(lines);
    }

    /**
     * 登录平台在线客服，咨询这些 sku：成功时 result 为 {url}（客服页面地址），否则应答带平台的提示
     */
    public static EcApiResponse customerServiceLogin(String platform, List<String> skus) {
        return post(platform, PATH_CUSTOMER_SERVICE, skuParam(skus));
    }

    private static Map<String, String> orderParam(Collection<String> orderIds, Date startDate, Date endDate) {
        Map<String, String> params = new HashMap<>(4);
        if (orderIds != null && !orderIds.isEmpty()) {
            // Ids are joined with commas in the collection's iteration order; e.g. [1001, 1002]
            // gives orderIds=1001,1002.
            params.put("orderIds", String.join(",", orderIds));
        } else {
            // Only the day is sent, formatted as yyyy-MM-dd in the JVM's default time zone; the
            // time of day in either date is dropped.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
            params.put("startDate", startDate == null ? null : format.format(startDate));
            params.put("endDate", endDate == null ? null : format.format(endDate));
        }
        return params;
    }

    /**
     * 调用须成功的接口，返回其 result；平台返回错误时抛出业务异常
     */
    private static Object result(String platform, String path, Map<String, String> params) {
        EcApiResponse response = post(platform, path, params);
        if (!response.isSuccess()) {
            // The message shows the platform's display name and resultMessage; if the body could
            // not be parsed, resultMessage is the raw body text.
            throw new KDBizException(String.format(ResManager.loadKDString("电商平台“%1$s”返回错误：%2$s",
                    "EcApiClient_0", "scm-common"), ApiConfigUtil.getPlatformName(platform), response.getResultMessage()));
        }
        return response.getResult();
    }

    private static Map<String, String> skuParam(List<String> skus) {
        Map<String, String> params = new HashMap<>(2);
        // Joined with commas; e.g. [100, 200] gives sku=100,200, and an empty list sends an empty
        // sku value.
        params.put("sku", String.join(",", skus));
        return params;
    }

    /**
     * Returns the exception instead of throwing it, so each caller writes throw failed(...) and
     * the compiler sees that branch end.
     */
    private static KDBizException failed(String platform, String path, String reason) {
        return new KDBizException(String.format(ResManager.loadKDString("电商平台“%1$s”接口 %2$s 调用失败：%3$s",
                "EcApiClient_1", "scm-common"), ApiConfigUtil.getPlatformName(platform), path, reason));
    }

    private static String encode(String text) {
        // Standard form encoding in UTF-8: spaces become + and reserved characters become %XX.
        return URLEncoder.encode(text, StandardCharsets.UTF_8);
    }
}
