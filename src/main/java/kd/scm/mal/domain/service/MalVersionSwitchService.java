package kd.scm.mal.domain.service;

/**
 * 按商城版本选择界面
 */
public interface MalVersionSwitchService {
    /**
     * 当前版本的商品搜索界面
     */
    String getMalNewSearchKey();

    /**
     * 当前版本的选品界面
     */
    String getMalPickGoodsKey();

    /**
     * 当前版本的添加对比商品界面
     */
    String getMalAddCompareGoodsKey();

    /**
     * 当前版本的推荐商品界面
     */
    String getMalRecommendedGoodsKey();
}
