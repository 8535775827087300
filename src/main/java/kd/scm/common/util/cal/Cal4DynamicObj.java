/*
 * Recomputes the tax-inclusive and tax-exclusive prices and amounts on every row of a bill entry
 * from price, quantity and tax rate.
 */
package kd.scm.common.util.cal;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 单据金额计算
 */
public class Cal4DynamicObj {
    private static final BigDecimal HUNDRED = BigDecimal.valueOf(100);

    private Cal4DynamicObj() {
    }

    /**
     * 按数量重算分录各行：含税金额 = 含税单价 × 数量，不含税单价与金额 = 含税的 ÷ (1 + 税率%)，预估金额 = 含税金额 + 分摊运费
     */
    public static void calByQty(DynamicObject bill, String entryKey) {
        for (DynamicObject row : bill.getDynamicObjectCollection(entryKey)) {
            BigDecimal taxPrice = value(row, "taxprice");
            // The amount is rounded to 2 decimals before anything else is derived from it.
            BigDecimal taxAmount = taxPrice.multiply(value(row, "qty")).setScale(2, RoundingMode.HALF_UP);
            // The rate percent is scaled to 6 decimals, so a rate of 13 becomes 1.130000.
            BigDecimal rate = BigDecimal.ONE.add(value(row, "taxrate").divide(HUNDRED, 6, RoundingMode.HALF_UP));
            row.set("taxamount", taxAmount);
            row.set("goodprice", taxPrice.divide(rate, 2, RoundingMode.HALF_UP));
            // The ex-tax amount comes from the rounded amount, not from the ex-tax price, so the
            // two can disagree. Price 1.00, qty 3 and rate 13 give amount 3.00, ex-tax price 0.88
            // and ex-tax amount 2.65, not 2.64.
            row.set("goodamount", taxAmount.divide(rate, 2, RoundingMode.HALF_UP));
            if (row.containsProperty("extamount")) {
                row.set("extamount", taxAmount.add(value(row, "avgfreight")));
            }
        }
    }

    private static BigDecimal value(DynamicObject row, String field) {
        // A missing field or a null value counts as 0, so a row without qty gets zero amounts.
        BigDecimal value = row.containsProperty(field) ? row.getBigDecimal(field) : null;
        return value == null ? BigDecimal.ZERO : value;
    }
}
