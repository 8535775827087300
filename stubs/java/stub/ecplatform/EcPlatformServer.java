// Stand-in for the e-commerce platforms' API servers (JD, Suning, XFS, ... all speaking the
// standard e-commerce API): one JDK HTTP server on a free localhost port. It keeps its own
// catalogue (file of setting mal.ecapi.catalogue, default example/ec_catalogue.json, read again
// when it changes): per platform code an account and goods (sku, name, price, stock per area,
// sale attributes ...), its freight rule, its orders (lines, state, the buyer's order number, logistics track, the
// child orders an order of several goods is split into) and settlements, its after-sale services (state, track),
// whether the account has online customer service, and answers every call from that data; an order placed takes
// the stock and joins the orders, a cancel changes the states (in memory, until reload). Started by the shell and the tests.
package stub.ecplatform;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import stub.LocalHttpServer;

public final class EcPlatformServer {
    private static HttpServer server;
    private static Path file;
    private static long loadedVersion = -1;
    private static JSONObject catalogue;

    private EcPlatformServer() {
    }

    /** Starts the server, unless the setting mal.ecapi.url already names one; returns the address. */
    public static synchronized String startIfUnset() throws IOException {
        String url = System.getProperty("mal.ecapi.url");
        if (url != null) {
            return url;
        }
        file = Paths.get(System.getProperty("mal.ecapi.catalogue", "example/ec_catalogue.json"));
        server = LocalHttpServer.start("mal.ecapi.url", InetAddress.getLoopbackAddress().getHostAddress(), "/", EcPlatformServer::handle);
        return System.getProperty("mal.ecapi.url");
    }

    /** The catalogue the answers come from; a change to it changes the answers. */
    public static synchronized JSONObject catalogue() throws IOException {
        long version = Files.getLastModifiedTime(file).toMillis();
        if (catalogue == null || version != loadedVersion) {
            reload();
        }
        return catalogue;
    }

    /** Reads the catalogue file again, dropping changes made to it in memory. */
    public static synchronized void reload() throws IOException {
        loadedVersion = Files.getLastModifiedTime(file).toMillis();
        catalogue = JSON.parseObject(new String(Files.readAllBytes(file), StandardCharsets.UTF_8), Feature.OrderedField);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        JSONObject answer;
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Map<String, String> params = params(exchange.getRequestURI().getRawQuery());
            params.putAll(params(body));
            String[] path = exchange.getRequestURI().getPath().split("/", 3);
            synchronized (EcPlatformServer.class) {
                answer = answer(path.length > 1 ? path[1] : "", path.length > 2 ? "/" + path[2] : "", params);
            }
        } catch (RuntimeException e) {
            answer = fail("5000", "server error: " + e);
        }
        byte[] bytes = answer.toJSONString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static JSONObject answer(String platformCode, String api, Map<String, String> params) throws IOException {
        JSONObject platform = catalogue().getJSONObject(platformCode);
        if (platform == null) {
            return fail("2001", "no platform " + platformCode);
        }
        if (!platform.getString("account").equals(params.get("app_key"))) {
            return fail("1001", "app_key invalid");
        }
        JSONArray goods = platform.getJSONArray("goods");
        JSONArray result = new JSONArray();
        switch (api) {
            case "/api/product/list":
                for (JSONObject g : goods.toJavaList(JSONObject.class)) {
                    result.add(pick(g, "sku", "name", "brand", "price", "image"));
                }
                break;
            case "/api/product/getDetail":
                for (JSONObject g : find(goods, skus(params.get("sku")))) {
                    result.add(pick(g, "sku", "name", "model", "brand", "category", "unit", "taxRate", "image", "images",
                            "saleAttrs", "minBuyNum", "state"));
                }
                break;
            case "/api/price/getSellPrice":
                for (JSONObject g : find(goods, skus(params.get("sku")))) {
                    JSONObject price = pick(g, "price", "marketPrice");
                    price.put("skuId", g.getString("sku"));
                    result.add(price);
                }
                break;
            case "/api/stock/getNewStockById":
                String area = params.get("area");
                if (area == null || params.get("skuNums") == null) {
                    return fail("1002", "skuNums and area are required");
                }
                for (Object o : JSON.parseArray(params.get("skuNums"))) {
                    JSONObject skuNum = (JSONObject) o;
                    for (JSONObject g : find(goods, List.of(skuNum.getString("skuId")))) {
                        int remain = remain(g.getJSONObject("stock"), area);
                        boolean enough = remain >= skuNum.getIntValue("num");
                        JSONObject stock = new JSONObject(true);
                        stock.put("skuId", g.getString("sku"));
                        stock.put("areaId", area);
                        stock.put("stockStateId", enough ? 33 : 34);
                        stock.put("stockStateDesc", enough ? "有货" : "无货");
                        stock.put("remainNum", remain);
                        result.add(stock);
                    }
                }
                break;
            case "/api/order/getFreight":
                JSONObject freight = new JSONObject(true);
                freight.put("freight", freight(platform, lines(goods, params.get("sku"))));
                return ok(freight);
            case "/api/order/submitOrder":
                return submit(platformCode, platform, params);
            case "/api/order/query":
                result.addAll(byOrderOrDate(platform.getJSONArray("orders"), params, "orderTime"));
                break;
            case "/api/settlement/query":
                result.addAll(byOrderOrDate(platform.getJSONArray("settlements"), params, "billDate"));
                break;
            case "/api/order/cancel":
                return cancel(platform, params.get("orderId"));
            case "/api/order/orderTrack":
                JSONObject tracked = findOrder(platform, params.get("orderId"));
                if (tracked == null) {
                    return fail("3004", "no order " + params.get("orderId"));
                }
                result.addAll(tracked.getJSONArray("track") == null ? new JSONArray() : tracked.getJSONArray("track"));
                break;
            case "/api/afterSale/query":
                for (JSONObject afs : afterSales(platform)) {
                    JSONObject order = findOrder(platform, afs.getString("orderId"));
                    if (order != null && (params.get("orderId").equals(afs.getString("orderId"))
                            || params.get("orderId").equals(order.getString("parentId")))) {
                        JSONObject service = pick(afs, "afsServiceId", "orderId", "sku", "num", "state");
                        service.put("canCancel", "10".equals(afs.getString("state")) || "20".equals(afs.getString("state")));
                        result.add(service);
                    }
                }
                break;
            case "/api/afterSale/track":
            case "/api/afterSale/cancel":
                JSONObject afs = null;
                for (JSONObject a : afterSales(platform)) {
                    afs = a.getString("afsServiceId").equals(params.get("afsServiceId")) ? a : afs;
                }
                if (afs == null) {
                    return fail("4001", "no after-sale service " + params.get("afsServiceId"));
                }
                if ("/api/afterSale/track".equals(api)) {
                    result.addAll(afs.getJSONArray("track") == null ? new JSONArray() : afs.getJSONArray("track"));
                    break;
                }
                if (!"10".equals(afs.getString("state")) && !"20".equals(afs.getString("state"))) {
                    return fail("4002", "after-sale service " + afs.getString("afsServiceId") + " is being handled, it cannot be cancelled");
                }
                afs.put("state", "60");
                track(afs, "售后服务单已取消");
                return ok(true);
            case "/api/customerService/login":
                return customerService(platformCode, platform, find(goods, skus(params.get("sku"))));
            default:
                return fail("0404", "no api " + api);
        }
        return ok(result);
    }

    private static JSONObject ok(Object result) {
        JSONObject ok = fail("0000", "");
        ok.put("success", true);
        ok.put("result", result);
        return ok;
    }

    /** The goods and quantities of a sku list ([{skuId, num}]); a sku the platform lacks gives a null goods. */
    private static List<Object[]> lines(JSONArray goods, String skuNums) {
        List<Object[]> lines = new java.util.ArrayList<>();
        for (Object o : skuNums == null ? new JSONArray() : JSON.parseArray(skuNums)) {
            JSONObject line = (JSONObject) o;
            List<JSONObject> found = find(goods, List.of(line.getString("skuId")));
            lines.add(new Object[] {line.getString("skuId"), found.isEmpty() ? null : found.get(0), line.getBigDecimal("num")});
        }
        return lines;
    }

    /** Freight of an order: the platform's fee ("freight": {fee, freeFrom}) unless the goods amount reaches freeFrom. */
    private static java.math.BigDecimal freight(JSONObject platform, List<Object[]> lines) {
        JSONObject rule = platform.getJSONObject("freight");
        java.math.BigDecimal amount = java.math.BigDecimal.ZERO;
        for (Object[] line : lines) {
            if (line[1] != null) {
                amount = amount.add(((JSONObject) line[1]).getBigDecimal("price").multiply((java.math.BigDecimal) line[2]));
            }
        }
        return rule == null || amount.compareTo(rule.getBigDecimal("freeFrom")) >= 0 ? java.math.BigDecimal.ZERO
                : rule.getBigDecimal("fee");
    }

    /** Places an order: every sku on sale and in stock in the area, else refused; the stock is taken. */
    private static JSONObject submit(String platformCode, JSONObject platform, Map<String, String> params) {
        String area = params.get("area");
        if (area == null || area.isEmpty() || params.get("thirdOrder") == null || params.get("sku") == null) {
            return fail("1002", "thirdOrder, sku and area are required");
        }
        List<Object[]> lines = lines(platform.getJSONArray("goods"), params.get("sku"));
        for (Object[] line : lines) {
            JSONObject g = (JSONObject) line[1];
            if (g == null || g.getIntValue("state") != 1) {
                return fail("3001", "sku " + line[0] + " is not on sale");
            }
            if (remain(g.getJSONObject("stock"), area) < ((java.math.BigDecimal) line[2]).intValue()) {
                return fail("3002", "sku " + line[0] + " is out of stock in area " + area);
            }
        }
        JSONArray orders = platform.getJSONArray("orders");
        if (orders == null) {
            orders = new JSONArray();
            platform.put("orders", orders);
        }
        JSONObject order = new JSONObject(true);
        order.put("orderId", String.format("EC%s%06d", platformCode, orders.size() + 1));
        order.put("thirdOrder", params.get("thirdOrder"));
        order.put("orderTime", new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date()));
        order.put("state", "1");
        JSONArray skus = new JSONArray();
        for (Object[] line : lines) {
            JSONObject g = (JSONObject) line[1];
            take(g.getJSONObject("stock"), area, ((java.math.BigDecimal) line[2]).intValue());
            JSONObject sku = pick(g, "sku", "name");
            sku.put("num", line[2]);
            sku.put("price", g.get("price"));
            skus.add(sku);
        }
        order.put("skus", skus);
        order.put("freight", freight(platform, lines));
        track(order, "您提交了订单，等待出库");
        if (skus.size() > 1) {
            // goods of several warehouses: the order is split into one child order a goods
            JSONArray children = new JSONArray();
            for (int i = 0; i < skus.size(); i++) {
                JSONObject child = new JSONObject(true);
                child.put("orderId", order.getString("orderId") + "-" + (i + 1));
                child.put("state", "1");
                JSONArray childSkus = new JSONArray();
                childSkus.add(new JSONObject(skus.getJSONObject(i)));
                child.put("skus", childSkus);
                track(child, "订单已拆分，等待出库");
                children.add(child);
            }
            order.put("childOrders", children);
        }
        orders.add(order);
        return ok(order);
    }

    /** Cancels an order (all its child orders) or a child order (its parent too when no child is left); not once shipped. */
    private static JSONObject cancel(JSONObject platform, String orderId) {
        JSONObject order = findOrder(platform, orderId);
        if (order == null) {
            return fail("3004", "no order " + orderId);
        }
        if (!"1".equals(order.getString("state"))) {
            return fail("3003", "order " + orderId + ("0".equals(order.getString("state")) ? " is cancelled already" : " is shipped, it cannot be cancelled"));
        }
        order.put("state", "0");
        track(order, "订单已取消");
        for (JSONObject child : children(order)) {
            child.put("state", "0");
        }
        JSONObject parent = findOrder(platform, order.getString("parentId"));
        if (parent != null && children(parent).stream().allMatch(c -> "0".equals(c.getString("state")))) {
            parent.put("state", "0");
        }
        return ok(true);
    }

    /** An order, or a child order (which then knows its parent's id), by its id; null when there is none. */
    private static JSONObject findOrder(JSONObject platform, String orderId) {
        JSONArray orders = platform.getJSONArray("orders");
        for (JSONObject order : orders == null || orderId == null ? List.<JSONObject>of() : orders.toJavaList(JSONObject.class)) {
            if (orderId.equals(order.getString("orderId"))) {
                return order;
            }
            for (JSONObject child : children(order)) {
                if (orderId.equals(child.getString("orderId"))) {
                    child.put("parentId", order.getString("orderId"));
                    return child;
                }
            }
        }
        return null;
    }

    private static List<JSONObject> children(JSONObject order) {
        JSONArray children = order.getJSONArray("childOrders");
        return children == null ? List.of() : children.toJavaList(JSONObject.class);
    }

    private static List<JSONObject> afterSales(JSONObject platform) {
        JSONArray services = platform.getJSONArray("afterSales");
        return services == null ? List.of() : services.toJavaList(JSONObject.class);
    }

    /** Adds a step to the track of an order or after-sale service. */
    private static void track(JSONObject record, String content) {
        JSONArray track = record.getJSONArray("track");
        if (track == null) {
            track = new JSONArray();
            record.put("track", track);
        }
        JSONObject step = new JSONObject(true);
        step.put("msgTime", new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date()));
        step.put("content", content);
        track.add(step);
    }

    /** Takes a quantity from the stock entry of the area (the same entry remain reads). */
    private static void take(JSONObject stock, String area, int num) {
        String code = area;
        while (stock != null && !code.isEmpty()) {
            if (stock.containsKey(code)) {
                stock.put(code, stock.getIntValue(code) - num);
                return;
            }
            code = code.contains("_") ? code.substring(0, code.lastIndexOf('_')) : "";
        }
    }

    /** The address of the platform's chat desk about the goods, when the account has online customer service. */
    private static JSONObject customerService(String platformCode, JSONObject platform, List<JSONObject> found) {
        if (!platform.getBooleanValue("customerService")) {
            return fail("3001", "该账号未开通在线客服");
        }
        if (found.isEmpty()) {
            return fail("3002", "商品不存在");
        }
        JSONObject chat = new JSONObject(true);
        chat.put("url", System.getProperty("mal.ecapi.url") + "/" + platformCode + "/im/chat?account=" + platform.getString("account")
                + "&sku=" + found.get(0).getString("sku"));
        JSONObject ok = fail("0000", "");
        ok.put("success", true);
        ok.put("result", chat);
        return ok;
    }

    /** Records of the order ids asked for, else those whose date (day of the date field) lies in the range given. */
    private static List<JSONObject> byOrderOrDate(JSONArray records, Map<String, String> params, String dateField) {
        List<JSONObject> found = new java.util.ArrayList<>();
        List<String> orderIds = params.get("orderIds") == null ? null : Arrays.asList(params.get("orderIds").split(","));
        for (JSONObject r : records == null ? List.<JSONObject>of() : records.toJavaList(JSONObject.class)) {
            String day = r.getString(dateField).substring(0, 10);
            if (orderIds != null ? orderIds.contains(r.getString("orderId"))
                    : (params.get("startDate") == null || day.compareTo(params.get("startDate")) >= 0)
                        && (params.get("endDate") == null || day.compareTo(params.get("endDate")) <= 0)) {
                found.add(r);
            }
        }
        return found;
    }

    /** Stock of the area: the entry of the longest area-code prefix ("1_72" before "1"), else 0. */
    private static int remain(JSONObject stock, String area) {
        String code = area;
        while (stock != null && !code.isEmpty()) {
            if (stock.containsKey(code)) {
                return stock.getIntValue(code);
            }
            code = code.contains("_") ? code.substring(0, code.lastIndexOf('_')) : "";
        }
        return 0;
    }

    private static List<JSONObject> find(JSONArray goods, List<String> skus) {
        List<JSONObject> found = new java.util.ArrayList<>();
        for (String sku : skus) {
            for (JSONObject g : goods.toJavaList(JSONObject.class)) {
                if (g.getString("sku").equals(sku)) {
                    found.add(g);
                }
            }
        }
        return found;
    }

    private static List<String> skus(String text) {
        return text == null ? List.of() : Arrays.asList(text.split(","));
    }

    private static JSONObject pick(JSONObject goods, String... keys) {
        JSONObject picked = new JSONObject(true);
        for (String key : keys) {
            if (goods.containsKey(key)) {
                picked.put(key, goods.get(key));
            }
        }
        return picked;
    }

    private static JSONObject fail(String code, String message) {
        JSONObject answer = new JSONObject(true);
        answer.put("success", false);
        answer.put("resultCode", code);
        answer.put("resultMessage", message);
        return answer;
    }

    private static Map<String, String> params(String encoded) {
        Map<String, String> params = new HashMap<>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                params.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }
}
