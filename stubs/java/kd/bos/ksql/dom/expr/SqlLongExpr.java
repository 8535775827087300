// Stand-in for the host platform: an integer literal beyond the int range, of the KSQL parser.
package kd.bos.ksql.dom.expr;

public class SqlLongExpr extends SqlExpr {
    public long value;

    public SqlLongExpr(long value) {
        this.value = value;
    }
}
