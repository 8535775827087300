/*
 * Carries the EsSearchParam for a goods comment search as a single settable field, null until set.
 */
package kd.scm.mal.business.model.comment;

import kd.scm.common.es.storage.EsSearchParam;

/**
 * 商品评价的搜索请求
 */
public class MalCommentEsSearchParam {
    private EsSearchParam esSearchParam;

    public EsSearchParam getEsSearchParam() {
        return esSearchParam;
    }

    public void setEsSearchParam(EsSearchParam esSearchParam) {
        this.esSearchParam = esSearchParam;
    }
}
