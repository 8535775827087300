/*
 * Carries filters, sort fields and paging for one search request; every field is set through its
 * setter and starts as 0 or null.
 */
package kd.scm.common.es.storage;

import java.util.List;

/**
 * 搜索请求：过滤条件、排序与分页（页码从 0 起）
 */
public class EsSearchParam {
    /**
     * Zero-based; with pageSize 20, page 0 covers items 0 to 19 and page 2 covers items 40 to 59.
     */
    private int pageNum;
    private int pageSize;
    private List<EsFilterField> esFilterFields;
    private EsSortField[] esSortFields;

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

    public List<EsFilterField> getEsFilterFields() {
        return esFilterFields;
    }

    public void setEsFilterFields(List<EsFilterField> esFilterFields) {
        this.esFilterFields = esFilterFields;
    }

    public EsSortField[] getEsSortFields() {
        return esSortFields;
    }

    public void setEsSortFields(EsSortField[] esSortFields) {
        this.esSortFields = esSortFields;
    }
}
