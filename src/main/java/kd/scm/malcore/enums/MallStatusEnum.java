package kd.scm.malcore.enums;

/**
 * 商品在商城的上下架状态（商品池 pmm_prodpool.mallstatus，商品档案 mallstatus）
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
