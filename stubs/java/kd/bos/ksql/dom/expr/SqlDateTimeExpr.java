// Stand-in for the host platform: a date-time literal {ts'yyyy-MM-dd HH:mm:ss'} of the KSQL parser.
package kd.bos.ksql.dom.expr;

public class SqlDateTimeExpr extends SqlExpr {
    public String value;

    public SqlDateTimeExpr(String value) {
        this.value = value;
    }
}
