/*
 * Holds a platform answer both as raw text and, when the text parses to a JSON object, as that
 * object. Every accessor has a fallback for the case where parsing failed or produced something
 * other than an object.
 */
package kd.scm.common.ecapi;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/**
 * 电商平台接口应答：原始报文与标准报文的各部分 {success, resultCode, resultMessage, result}
 */
public class EcApiResponse {
    private final String responseData;
    private final JSONObject body;

    public EcApiResponse(String responseData) {
        this.responseData = responseData;
        JSONObject parsed = null;
        try {
            Object json = JSON.parse(responseData);
            // A JSON array or a plain value is treated the same as unparseable text, and body
            // stays null.
            parsed = json instanceof JSONObject ? (JSONObject) json : null;
        } catch (RuntimeException e) {
            // not a standard answer: isSuccess is false and the message is the body
        }
        this.body = parsed;
    }

    /**
     * 接口返回的原始内容
     */
    public String getResponseData() {
        return responseData;
    }

    public boolean isSuccess() {
        // A missing or false success field counts as not successful.
        return body != null && body.getBooleanValue("success");
    }

    public String getResultCode() {
        return body == null ? null : body.getString("resultCode");
    }

    public String getResultMessage() {
        // With no parsed body, the raw text serves as the message, so error reports still show
        // what the platform sent.
        return body == null ? responseData : body.getString("resultMessage");
    }

    /**
     * 业务结果：JSONArray、JSONObject 或值
     */
    public Object getResult() {
        return body == null ? null : body.get("result");
    }
}
