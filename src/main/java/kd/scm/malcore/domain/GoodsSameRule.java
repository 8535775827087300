/*
 * Holds the search filter fields and the sort string used to look up same-style goods, with no
 * validation.
 */
package kd.scm.malcore.domain;

import java.util.List;

import kd.scm.common.es.storage.EsFilterField;

/**
 * 同款商品规则：按规则查同款商品的搜索条件与排序
 */
public class GoodsSameRule {
    private List<EsFilterField> esFilterFields;
    private String sort;

    public List<EsFilterField> getEsFilterFields() {
        return esFilterFields;
    }

    public void setEsFilterFields(List<EsFilterField> esFilterFields) {
        this.esFilterFields = esFilterFields;
    }

    public String getSort() {
        return sort;
    }

    public void setSort(String sort) {
        this.sort = sort;
    }
}
