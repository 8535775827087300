/*
 * One constant whose getVal returns the text stored in the mall status field.
 */
package kd.scm.malcore.enums;

/**
 * 商品在商城的上下架状态（商品池 pmm_prodpool.mallstatus，电商商品的档案 mallstatus；自营商品档案的已上架为 B）
 */
public enum MallStatusEnum {
    /**
     * 已上架
     */
    SOLD("1");

    private final String val;

    MallStatusEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
