// Stand-in for the host platform: a character literal 'text' of the KSQL parser (text unquoted).
package kd.bos.ksql.dom.expr;

public class SqlCharExpr extends SqlExpr {
    public String text;

    public SqlCharExpr(String text) {
        this.text = text;
    }
}
