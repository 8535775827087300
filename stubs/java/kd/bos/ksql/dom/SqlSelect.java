// Stand-in for the host platform: a SELECT ... FROM ... [WHERE condition] of the KSQL parser.
package kd.bos.ksql.dom;

import kd.bos.ksql.dom.expr.SqlExpr;

public class SqlSelect extends SqlSelectBase {
    /** The WHERE condition, or null. */
    public SqlExpr condition;
}
