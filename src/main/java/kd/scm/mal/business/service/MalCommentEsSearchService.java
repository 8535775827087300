/*
 * Posts the parameter's search body as JSON over a plain HttpURLConnection and turns the reply's
 * total into a MalCommentEsSearchResult. Each call reads the server base from the system property
 * again and opens its own connection, so a changed property takes effect on the next call.
 */
package kd.scm.mal.business.service;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.scm.mal.business.model.comment.MalCommentEsSearchParam;
import kd.scm.mal.business.model.comment.MalCommentEsSearchResult;

/**
 * 在搜索服务器（地址取设置 mal.searchUrl）的商品评价索引 mal_comment 中搜索：POST /mal_comment/_search，
 * 请求为搜索参数（过滤、排序、分页）的 JSON，应答为 {total, hits}
 */
public class MalCommentEsSearchService {
    private static final String INDEX = "mal_comment";

    /**
     * Every failure surfaces as KDBizException: a missing property, a non-200 status with its code
     * appended to the message, or any IOException from connecting, writing or reading.
     */
    public MalCommentEsSearchResult search(MalCommentEsSearchParam param) {
        String server = System.getProperty("mal.searchUrl");
        if (server == null) {
            throw new KDBizException(ResManager.loadKDString("未配置搜索服务。", "MalCommentEsSearchService_0", "scm-mal-business"));
        }
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(server + "/" + INDEX + "/_search").openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            // The body must be fully written and the stream closed before getResponseCode, which
            // sends the request and waits for the answer.
            try (OutputStream out = conn.getOutputStream()) {
                out.write(JSON.toJSONString(param.getEsSearchParam()).getBytes(StandardCharsets.UTF_8));
            }
            if (conn.getResponseCode() != 200) {
                throw new KDBizException(ResManager.loadKDString("搜索服务出错：", "MalCommentEsSearchService_1", "scm-mal-business")
                        + conn.getResponseCode());
            }
            try (InputStream in = conn.getInputStream()) {
                JSONObject answer = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                MalCommentEsSearchResult result = new MalCommentEsSearchResult();
                // fastjson's getLongValue gives 0 when total is absent, so such a reply reads as
                // zero results.
                result.setTotals(answer.getLongValue("total"));
                return result;
            }
        } catch (IOException e) {
            throw new KDBizException(ResManager.loadKDString("搜索服务无法连接：", "MalCommentEsSearchService_2", "scm-mal-business") + e.getMessage());
        }
    }
}
