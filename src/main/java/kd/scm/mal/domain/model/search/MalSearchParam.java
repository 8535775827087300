/*
 * Mall goods search parameters: the sort key, custom filters and paging, set by the caller and
 * read by the search. There is no validation; the paging fields default to 0 until set.
 */
package kd.scm.mal.domain.model.search;

import java.util.ArrayList;
import java.util.List;

import kd.scm.common.es.storage.EsFilterField;

/**
 * 商品搜索参数：排序（如 price_true 为价格升序）、自定义过滤与分页
 */
public class MalSearchParam {
    private String sort;
    /**
     * Starts empty, so it is not null unless the setter is given null.
     */
    private List<EsFilterField> customEsFilterFields = new ArrayList<>();
    private int pageNum;
    private int pageSize;

    public String getSort() {
        return sort;
    }

    public void setSort(String sort) {
        this.sort = sort;
    }

    public List<EsFilterField> getCustomEsFilterFields() {
        return customEsFilterFields;
    }

    /**
     * Stores the given list as it is, without copying it.
     */
    public void setCustomEsFilterFields(List<EsFilterField> customEsFilterFields) {
        this.customEsFilterFields = customEsFilterFields;
    }

    public int getPageNum() {
        return pageNum;
    }

    public void setPageNum(int pageNum) {
        this.pageNum = pageNum;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }
}
