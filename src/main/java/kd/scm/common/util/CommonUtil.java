package kd.scm.common.util;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 通用工具
 */
public class CommonUtil {
    private CommonUtil() {
    }

    /**
     * 转为数值：空值与空文本为 0
     */
    public static BigDecimal getBigDecimalPro(Object value) {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        return value == null || value.toString().trim().isEmpty() ? BigDecimal.ZERO : new BigDecimal(value.toString().trim());
    }

    /**
     * 操作失败时抛出其提示
     */
    public static void check(OperationResult result) {
        if (result != null && !result.isSuccess()) {
            throw new KDBizException(result.getMessage());
        }
    }

    /**
     * 实体的新数据对象，字段为默认值，分录为空
     */
    public static DynamicObject createDefaultDyn(String entity) {
        return BusinessDataServiceHelper.newDynamicObject(entity);
    }
}
