/*
 * Small shared helpers for lenient number parsing and for converting a material quantity through
 * the material's unit entries. The class also turns a failed operation result into a business
 * exception and creates blank data objects.
 */
package kd.scm.common.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;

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
        // Text is trimmed before parsing, so " 12.5 " gives 12.5. Text that is not a number makes
        // the BigDecimal constructor throw NumberFormatException.
        return value == null || value.toString().trim().isEmpty() ? BigDecimal.ZERO : new BigDecimal(value.toString().trim());
    }

    /**
     * 物料的数量按其计量单位换算为基本单位的数量：换算率取物料的单位分录（单位名称与对基本单位的换算率，未列出的为 1）；
     * 单位相同或缺少单位时不换算，数量为空时为 0
     */
    public static BigDecimal getDesQtyConv(long materialId, Long srcUnitId, BigDecimal qty, DynamicObject baseUnit) {
        if (qty == null) {
            return BigDecimal.ZERO;
        }
        // A zero unit id counts as no unit, and so does a null one.
        if (srcUnitId == null || srcUnitId == 0L || baseUnit == null || srcUnitId.equals(baseUnit.getPkValue())) {
            return qty;
        }
        DynamicObject srcUnit = BusinessDataServiceHelper.loadSingleFromCache(srcUnitId, "bd_measureunits");
        BigDecimal srcRate = BigDecimal.ONE;
        BigDecimal baseRate = BigDecimal.ONE;
        DynamicObject material = BusinessDataServiceHelper.loadSingleFromCache(materialId, "bd_material");
        // Rates are found by comparing each entry's unit text with the units' names, and a later
        // matching entry overwrites an earlier one.
        for (DynamicObject unit : material == null ? new ArrayList<DynamicObject>() : material.getDynamicObjectCollection("entryentity")) {
            if (srcUnit != null && unit.getString("unit").equals(srcUnit.getString("name"))) {
                srcRate = unit.getBigDecimal("converrate");
            }
            if (unit.getString("unit").equals(baseUnit.getString("name"))) {
                baseRate = unit.getBigDecimal("converrate");
            }
        }
        // The result is qty × source rate ÷ base rate: 3 of a unit with rate 12 into a base with
        // rate 1 gives 36. The division keeps 10 decimals with HALF_UP, then trailing zeros are
        // stripped, so 120 may print as 1.2E+2.
        return qty.multiply(srcRate).divide(baseRate, 10, RoundingMode.HALF_UP).stripTrailingZeros();
    }

    /**
     * 操作失败时抛出其提示
     */
    public static void check(OperationResult result) {
        // A null result counts as success and does nothing.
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
