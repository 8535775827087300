// Stand-in for the host platform: a statement of the KSQL parser; visitors walk it through accept.
package kd.bos.ksql.dom.stmt;

import kd.bos.ksql.visitor.ASTVisitorBase;

public abstract class SqlStmt {
    /** Statement types: the data-changing ones are 1 to 3 (3 is UPDATE, which is not read here). */
    public static final int INSERT = 1;
    public static final int DELETE = 2;
    public static final int IF = 10;

    public int type;

    protected SqlStmt(int type) {
        this.type = type;
    }

    /** Hands this statement to the visitor's method for its kind; returns what that gives. */
    public abstract Object accept(ASTVisitorBase<?> visitor);
}
