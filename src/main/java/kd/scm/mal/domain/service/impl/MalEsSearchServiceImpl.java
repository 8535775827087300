/*
 * Gets search suggestions from the search server. It reads the index name from the mal_esconfig
 * row, takes the server base address from the mal.searchUrl system property, sends a GET to the
 * _suggest endpoint, and parses the JSON array of strings in the response. Any missing setting,
 * bad status or I/O failure becomes a KDBizException.
 */
package kd.scm.mal.domain.service.impl;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.es.storage.EsSuggestParam;
import kd.scm.mal.domain.service.MalEsSearchService;

/**
 * 向搜索服务器（地址取设置 mal.searchUrl）的索引请求联想：GET /索引/_suggest?field=&text=
 */
public class MalEsSearchServiceImpl implements MalEsSearchService {
    /**
     * Read with System.getProperty, so it must be set as a JVM system property.
     */
    public static final String SEARCH_URL = "mal.searchUrl";

    @Override
    public List<String> suggest(EsSuggestParam param, long esConfigId) {
        DynamicObject config = QueryServiceHelper.queryOne("mal_esconfig", "index", new QFilter("id", "=", esConfigId).toArray());
        String server = System.getProperty(SEARCH_URL);
        // Either a missing config row or a missing property gives the same not-configured error.
        if (config == null || server == null) {
            throw new KDBizException(ResManager.loadKDString("未配置搜索服务。", "MalEsSearchServiceImpl_0", "scm-mal-business"));
        }
        // Both query values are URL-encoded as UTF-8. A null text is sent as empty, but a null
        // field makes URLEncoder.encode throw NullPointerException.
        String url = server + "/" + config.getString("index") + "/_suggest?field="
                + URLEncoder.encode(param.getField(), StandardCharsets.UTF_8) + "&text="
                + URLEncoder.encode(param.getText() == null ? "" : param.getText(), StandardCharsets.UTF_8);
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            // getResponseCode sends the request. Any status except 200 is reported with its code,
            // and this KDBizException is not an IOException, so the catch below lets it pass
            // unchanged.
            if (conn.getResponseCode() != 200) {
                throw new KDBizException(ResManager.loadKDString("搜索服务出错：", "MalEsSearchServiceImpl_1", "scm-mal-business") + conn.getResponseCode());
            }
            try (InputStream in = conn.getInputStream()) {
                // The whole body is read, decoded as UTF-8 and parsed as a JSON array of strings.
                return JSON.parseArray(new String(in.readAllBytes(), StandardCharsets.UTF_8), String.class);
            }
        } catch (IOException e) {
            // Connect and read failures are turned into a business error carrying the I/O message.
            throw new KDBizException(ResManager.loadKDString("搜索服务无法连接：", "MalEsSearchServiceImpl_2", "scm-mal-business") + e.getMessage());
        }
    }
}
