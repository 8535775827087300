// Stand-in for the host platform: DELETE FROM table [WHERE ...] of the KSQL parser.
package kd.bos.ksql.dom.stmt;

import kd.bos.ksql.dom.SqlDelete;
import kd.bos.ksql.visitor.ASTVisitorBase;

public class SqlDeleteStmt extends SqlStmt {
    public SqlDelete delete;

    public SqlDeleteStmt(SqlDelete delete) {
        super(DELETE);
        this.delete = delete;
    }

    @Override
    public Object accept(ASTVisitorBase<?> visitor) {
        return visitor.visitSqlDeleteStmt(this);
    }
}
