/*
 * Plain data holder for one goods item in a price comparison; it validates nothing, so every field
 * stays null until it is set.
 */
package kd.scm.mal.domain.model.compare;

/**
 * 比价记录：参与比价的商品与其比价结果（"1" 为最低价）
 */
public class ComparePriceInfo {
    /**
     * Boxed, so an id that was never set reads as null rather than 0.
     */
    private Long goodsId;
    private String compareResult;
    private Long pageId;

    public Long getGoodsId() {
        return goodsId;
    }

    public void setGoodsId(Long goodsId) {
        this.goodsId = goodsId;
    }

    public String getCompareResult() {
        return compareResult;
    }

    public void setCompareResult(String compareResult) {
        this.compareResult = compareResult;
    }

    /**
     * 比价单 id
     */
    public Long getPageId() {
        return pageId;
    }
}
