// Stand-in for the host platform: INSERT INTO table(columns) VALUES (values) of the KSQL parser.
package kd.bos.ksql.dom.stmt;

import kd.bos.ksql.dom.SqlInsert;
import kd.bos.ksql.visitor.ASTVisitorBase;

public class SqlInsertStmt extends SqlStmt {
    public SqlInsert insert;

    public SqlInsertStmt(SqlInsert insert) {
        super(INSERT);
        this.insert = insert;
    }

    @Override
    public Object accept(ASTVisitorBase<?> visitor) {
        return visitor.visitSqlInsertStmt(this);
    }
}
