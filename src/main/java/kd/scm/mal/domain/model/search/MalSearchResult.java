/*
 * Search result rows, each a map from field name to value. resultData stays null until it is set.
 */
package kd.scm.mal.domain.model.search;

import java.util.List;
import java.util.Map;

/**
 * 商品搜索结果：每个商品一行（字段名对应值，如 price）
 */
public class MalSearchResult {
    private List<Map<String, Object>> resultData;

    public List<Map<String, Object>> getResultData() {
        return resultData;
    }

    public void setResultData(List<Map<String, Object>> resultData) {
        this.resultData = resultData;
    }
}
