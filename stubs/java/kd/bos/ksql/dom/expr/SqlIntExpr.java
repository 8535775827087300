// Stand-in for the host platform: an integer literal in the int range, of the KSQL parser.
package kd.bos.ksql.dom.expr;

public class SqlIntExpr extends SqlExpr {
    public int value;

    public SqlIntExpr(int value) {
        this.value = value;
    }
}
