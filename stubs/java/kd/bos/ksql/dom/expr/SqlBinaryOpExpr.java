// Stand-in for the host platform: a binary operation (comparison, AND, OR) of the KSQL parser.
package kd.bos.ksql.dom.expr;

public class SqlBinaryOpExpr extends SqlExpr {
    public SqlExpr left;
    public String operator;
    public SqlExpr right;

    public SqlBinaryOpExpr(SqlExpr left, String operator, SqlExpr right) {
        this.left = left;
        this.operator = operator;
        this.right = right;
    }
}
