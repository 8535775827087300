/*
 * Asks a chat service to open a session between the current user and a supplier with one
 * form-encoded POST. The service address comes from the JVM property mal.chatUrl, with "/session"
 * appended. Every outcome, including a missing address or supplier and connection errors, is
 * returned in a map rather than thrown, so callers check succed first.
 */
package kd.scm.common.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;

/**
 * 与供应商的会话：在会话服务（地址取设置 mal.chatUrl）为当前用户与供应商开一个会话。
 * 结果 succed 为 "true" 时 data 为会话的 openId，为 "false" 时 message 为原因
 */
public class SupplierChatEngineUtil {
    private SupplierChatEngineUtil() {
    }

    /**
     * The result holds succed every time, then data on HTTP 200 or message otherwise, and all
     * values are strings.
     */
    public static Map<String, Object> createSupplierChat(DynamicObject supplier) {
        Map<String, Object> result = new HashMap<>(4);
        String server = System.getProperty("mal.chatUrl");
        if (server == null || supplier == null) {
            result.put("succed", "false");
            result.put("message", ResManager.loadKDString("未配置会话服务或订单没有供应商。", "SupplierChatEngineUtil_0", "scm-common"));
            return result;
        }
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("user", String.valueOf(RequestContext.get().getCurrUserId()));
        fields.put("username", RequestContext.get().getUserName());
        fields.put("supplier", String.valueOf(supplier.getPkValue()));
        fields.put("suppliername", supplier.getString("name"));
        StringBuilder body = new StringBuilder();
        // Builds key=value pairs joined by & in insertion order, URL-encoding each value in UTF-8.
        // A null name becomes empty text and a space becomes +, so a username "A B" is sent as
        // username=A+B.
        fields.forEach((key, value) -> body.append(body.length() == 0 ? "" : "&").append(key).append('=')
                .append(URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8)));
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(server + "/session").openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            // Only status 200 counts as success; any other code reads the error stream and returns
            // its body as the message.
            boolean ok = conn.getResponseCode() == 200;
            try (InputStream in = ok ? conn.getInputStream() : conn.getErrorStream()) {
                String answer = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                result.put("succed", String.valueOf(ok));
                // On success the body is parsed as JSON and its sessionId goes into data. A body
                // that is not JSON throws from the parser and is not caught here, because only
                // IOException is caught.
                result.put(ok ? "data" : "message", ok ? JSON.parseObject(answer).getString("sessionId") : answer);
            }
        } catch (IOException e) {
            result.put("succed", "false");
            // The exception's own message is appended to the localized prefix.
            result.put("message", ResManager.loadKDString("会话服务无法连接：", "SupplierChatEngineUtil_1", "scm-common") + e.getMessage());
        }
        return result;
    }
}
