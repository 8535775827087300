// Stand-in for the host platform: the parts of a DELETE statement of the KSQL parser.
package kd.bos.ksql.dom;

public class SqlDelete {
    public String tableName;
}
