// Stand-in for the host platform: a number literal with a fraction (or beyond long), of the KSQL parser.
package kd.bos.ksql.dom.expr;

import java.math.BigDecimal;

public class SqlDecimalExpr extends SqlExpr {
    public BigDecimal value;

    public SqlDecimalExpr(BigDecimal value) {
        this.value = value;
    }
}
