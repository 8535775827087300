// Stand-in for the host platform: a national character literal N'text' of the KSQL parser.
package kd.bos.ksql.dom.expr;

public class SqlNCharExpr extends SqlExpr {
    public String text;

    public SqlNCharExpr(String text) {
        this.text = text;
    }
}
