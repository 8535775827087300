// Stand-in for the host platform: an expression node of the KSQL parser; it keeps its source text.
package kd.bos.ksql.dom.expr;

public abstract class SqlExpr {
    private String orgValue;

    /** The expression as it stands in the script. */
    public String getOrgValue() {
        return orgValue;
    }

    public void setOrgValue(String orgValue) {
        this.orgValue = orgValue;
    }

    @Override
    public String toString() {
        return orgValue;
    }
}
