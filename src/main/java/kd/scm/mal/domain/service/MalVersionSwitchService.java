package kd.scm.mal.domain.service;

/**
 * 按商城版本选择界面
 */
public interface MalVersionSwitchService {
    /**
     * 当前版本的商品搜索界面
     */
    String getMalNewSearchKey();
}
