package kd.scm.mal.business.shopcenter;

import java.util.List;
import java.util.Map;

/**
 * 商城中心菜单服务：菜单打开的表单、类型、页签、列表参数与权限
 */
public interface INewShopCenterService {
    /**
     * 菜单打开的表单
     */
    String getFormId();

    /**
     * 表单类型："1" 单据列表，"2" 动态表单，"3" 报表
     */
    String getFormType();

    /**
     * 页签打开的列表另带的参数，可为空
     */
    Map<String, Object> getBillParams(String tabKey);

    /**
     * 当前用户能否查看菜单的表单
     */
    boolean checkPermission();

    /**
     * 菜单的页签：id（页签编码）、name、type（"1" 为默认页签）
     */
    List<Map<String, Object>> getTabData();
}
