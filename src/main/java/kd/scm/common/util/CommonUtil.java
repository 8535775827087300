package kd.scm.common.util;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;

/**
 * 通用工具
 */
public class CommonUtil {
    private CommonUtil() {
    }

    /**
     * 操作失败时抛出其提示
     */
    public static void check(OperationResult result) {
        if (result != null && !result.isSuccess()) {
            throw new KDBizException(result.getMessage());
        }
    }
}
