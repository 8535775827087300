// Stand-in for the host platform: the KSQL translator's entry point; here it parses a script into
// statement trees (see KSqlParser for what it reads).
package kd.bos.ksql;

import java.util.List;

import kd.bos.ksql.dom.stmt.SqlStmt;

public class TransInner {
    /** The statements of a script, in order; a syntax error throws with its line. */
    public static List<SqlStmt> parseStatement(String sql) {
        return new KSqlParser(sql).script();
    }
}
