/*
 * Helpers that a product detail page uses to open the shopping cart and to start a
 * customer-service chat about a goods item. showCat builds a show parameter for the cart form
 * whose page id is tied to the global session id. weChat loads the goods from pmm_prodmanage and
 * builds a form-encoded body of user and goods fields. It posts that body to the session endpoint
 * of the service named by the mal.chatUrl system property, then opens the url field of the JSON
 * reply in the view. Missing configuration, a non-200 reply or an I/O failure all end as a
 * KDBizException.
 */
package kd.scm.mal.formplugin.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 商品详情工具
 */
public class MalProductDetailUtil {
    /**
     * 购物车界面
     */
    public static final String SHOP_CART = "mal_newshopcart";
    /**
     * 设置：客服会话服务的地址
     */
    public static final String CHAT_URL = "mal.chatUrl";

    private MalProductDetailUtil() {
    }

    /**
     * 以新窗口打开购物车；每个会话一个购物车页签，已打开时切换到它
     */
    public static void showCat(IFormView view) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(SHOP_CART);
        // The page id is the cart form id, "_" and the global session id, so one session always
        // gets the same page id and the platform can switch to an open cart tab instead of opening
        // another.
        parameter.setPageId(SHOP_CART + "_" + RequestContext.get().getGlobalSessionId());
        parameter.getOpenStyle().setShowType(ShowType.NewWindow);
        // The show type is also passed as custom parameter "opentype", so the cart form can read
        // how it was opened.
        parameter.setCustomParam("opentype", ShowType.NewWindow);
        view.showForm(parameter);
    }

    /**
     * 与自营商品的供应商发起会话：会话服务（地址取设置 mal.chatUrl）记下会话，打开其会话页面
     */
    public static void weChat(IFormView view, String goodsId) {
        DynamicObject goods = QueryServiceHelper.queryOne("pmm_prodmanage", "number,name,supplier,supplier.name",
                new QFilter("id", "=", Long.valueOf(goodsId)).toArray());
        // Read from JVM system properties; null when the property is not set, which leads to the
        // exception below.
        String server = System.getProperty(CHAT_URL);
        if (goods == null || server == null) {
            throw new KDBizException(ResManager.loadKDString("未配置客服会话服务或商品不存在。", "MalProductDetailUtil_0", "scm-mal-formplugin"));
        }
        RequestContext context = RequestContext.get();
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("user", String.valueOf(context.getCurrUserId()));
        fields.put("username", context.getUserName());
        // A supplier id of 0 means no supplier; the value becomes null, and the loop below leaves
        // the field out of the body.
        fields.put("supplier", goods.getLong("supplier") == 0L ? null : goods.getString("supplier"));
        fields.put("suppliername", goods.getString("supplier.name"));
        fields.put("goods", goods.getString("number"));
        fields.put("goodsname", goods.getString("name"));
        StringBuilder body = new StringBuilder();
        // The LinkedHashMap keeps insertion order and null values are skipped; for example, user 7
        // named "A B" starts the body "user=7&username=A+B".
        fields.forEach((key, value) -> {
            if (value != null) {
                body.append(body.length() == 0 ? "" : "&").append(key).append('=').append(URLEncoder.encode(value, StandardCharsets.UTF_8));
            }
        });
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(server + "/session").openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            // Closing the output stream completes the request body before the response code is
            // read.
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            // Only an exact 200 counts as success; any other status puts the error stream text
            // into the message.
            if (conn.getResponseCode() != 200) {
                throw new KDBizException(ResManager.loadKDString("客服会话服务拒绝了会话：", "MalProductDetailUtil_1", "scm-mal-formplugin")
                        + new String(conn.getErrorStream().readAllBytes(), StandardCharsets.UTF_8));
            }
            try (InputStream in = conn.getInputStream()) {
                // The reply must be a JSON object, and its "url" field is opened in the current
                // view.
                view.openUrl(JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getString("url"));
            }
        } catch (IOException e) {
            // Connection and read failures are rethrown as business exceptions with the I/O
            // message appended, so callers only see KDBizException.
            throw new KDBizException(ResManager.loadKDString("客服会话服务无法连接：", "MalProductDetailUtil_2", "scm-mal-formplugin") + e.getMessage());
        }
    }
}
