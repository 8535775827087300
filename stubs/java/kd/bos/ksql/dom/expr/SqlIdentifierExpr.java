// Stand-in for the host platform: a column or other name in an expression of the KSQL parser.
package kd.bos.ksql.dom.expr;

public class SqlIdentifierExpr extends SqlExpr {
    public String value;

    public SqlIdentifierExpr(String value) {
        this.value = value;
    }
}
