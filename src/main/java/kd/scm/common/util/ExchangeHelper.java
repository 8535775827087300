/*
 * Finds the rate that converts one currency into another. Equal ids give 1, a direct bd_exrate row
 * is used as it is, and otherwise a reverse row is inverted.
 */
package kd.scm.common.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 汇率：同币别为 1，否则取汇率表（bd_exrate：原币、目标币、汇率），只有反向汇率时取其倒数
 */
public class ExchangeHelper {
    private ExchangeHelper() {
    }

    /**
     * 组织下原币 srcCurrId 折为目标币 targetCurrId 的汇率；没有汇率时为 null
     */
    public static BigDecimal getExChangeRateByOrg(Long targetCurrId, Long srcCurrId, Long orgId) {
        // A null target never matches, so the table is still queried even when both ids are null.
        if (targetCurrId != null && targetCurrId.equals(srcCurrId)) {
            return BigDecimal.ONE;
        }
        DynamicObject rate = QueryServiceHelper.queryOne("bd_exrate", "excval",
                new QFilter("curr", "=", srcCurrId).and("exchcurr", "=", targetCurrId).toArray());
        if (rate != null) {
            return rate.getBigDecimal("excval");
        }
        DynamicObject reverse = QueryServiceHelper.queryOne("bd_exrate", "excval",
                new QFilter("curr", "=", targetCurrId).and("exchcurr", "=", srcCurrId).toArray());
        // A zero reverse rate yields null instead of a division by zero. Otherwise the result is 1
        // ÷ rate to 10 decimals with HALF_UP, so a reverse rate of 7.1 gives 0.1408450704.
        return reverse == null || reverse.getBigDecimal("excval").signum() == 0 ? null
                : BigDecimal.ONE.divide(reverse.getBigDecimal("excval"), 10, RoundingMode.HALF_UP);
    }
}
