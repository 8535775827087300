/*
 * Holds only the count of matching comments, which stays 0 until set.
 */
package kd.scm.mal.business.model.comment;

/**
 * 商品评价的搜索结果：符合条件的评价总数
 */
public class MalCommentEsSearchResult {
    private long totals;

    public long getTotals() {
        return totals;
    }

    public void setTotals(long totals) {
        this.totals = totals;
    }
}
