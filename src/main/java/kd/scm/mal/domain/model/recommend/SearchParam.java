/*
 * Search conditions and page size for recommended goods. Callers add filters directly to the list
 * it returns.
 */
package kd.scm.mal.domain.model.recommend;

import java.util.ArrayList;
import java.util.List;

import kd.scm.common.es.storage.EsFilterField;

/**
 * 推荐商品的搜索条件（序列化后交给推荐商品页）
 */
public class SearchParam {
    /**
     * No setter; callers change this list in place, as MalConverRuleServiceImpl does.
     */
    private List<EsFilterField> esFilterFields = new ArrayList<>();
    private int pageSize;

    public List<EsFilterField> getEsFilterFields() {
        return esFilterFields;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }
}
