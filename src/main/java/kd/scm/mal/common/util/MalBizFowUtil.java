package kd.scm.mal.common.util;

import kd.bos.dataentity.OperateOption;

/**
 * 商城业务流工具
 */
public class MalBizFowUtil {
    private MalBizFowUtil() {
    }

    /**
     * 后台执行操作的默认选项：不校验权限
     */
    public static OperateOption createDefaultOpiton() {
        OperateOption option = OperateOption.create();
        option.setVariableValue("ishasright", String.valueOf(true));
        return option;
    }
}
