// Stand-in for the host platform: the base visitor of KSQL statement trees. A subclass overrides
// the kinds it handles; an IF is walked into the statement it guards.
package kd.bos.ksql.visitor;

import kd.bos.ksql.dom.stmt.SqlDeleteStmt;
import kd.bos.ksql.dom.stmt.SqlIfStmt;
import kd.bos.ksql.dom.stmt.SqlInsertStmt;

public class ASTVisitorBase<T> {
    public T visitSqlDeleteStmt(SqlDeleteStmt stmt) {
        return null;
    }

    public T visitSqlInsertStmt(SqlInsertStmt stmt) {
        return null;
    }

    /** Visits the guarded statement with this visitor and returns its result. */
    @SuppressWarnings("unchecked")
    public T visitSqlIfStmt(SqlIfStmt stmt) {
        return (T) stmt.stmt.accept(this);
    }
}
