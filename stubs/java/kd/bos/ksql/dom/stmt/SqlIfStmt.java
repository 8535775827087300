// Stand-in for the host platform: IF condition statement, of the KSQL parser.
package kd.bos.ksql.dom.stmt;

import kd.bos.ksql.dom.expr.SqlExpr;
import kd.bos.ksql.visitor.ASTVisitorBase;

public class SqlIfStmt extends SqlStmt {
    public SqlExpr condition;
    /** The statement run when the condition holds. */
    public SqlStmt stmt;

    public SqlIfStmt(SqlExpr condition, SqlStmt stmt) {
        super(IF);
        this.condition = condition;
        this.stmt = stmt;
    }

    @Override
    public Object accept(ASTVisitorBase<?> visitor) {
        return visitor.visitSqlIfStmt(this);
    }
}
