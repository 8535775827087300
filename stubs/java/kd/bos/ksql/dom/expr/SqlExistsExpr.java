// Stand-in for the host platform: [NOT] EXISTS (subquery) of the KSQL parser.
package kd.bos.ksql.dom.expr;

import kd.bos.ksql.dom.SqlSelectBase;

public class SqlExistsExpr extends SqlExpr {
    public SqlSelectBase subQuery;
    public boolean not;

    public SqlExistsExpr(SqlSelectBase subQuery, boolean not) {
        this.subQuery = subQuery;
        this.not = not;
    }
}
