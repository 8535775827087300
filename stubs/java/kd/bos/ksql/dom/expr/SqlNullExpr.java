// Stand-in for the host platform: the NULL literal of the KSQL parser.
package kd.bos.ksql.dom.expr;

public class SqlNullExpr extends SqlExpr {
}
