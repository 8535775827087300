// Stand-in for the host platform: the parts of an INSERT statement of the KSQL parser: the table,
// the column names (strings) and the value expressions, in order.
package kd.bos.ksql.dom;

import java.util.ArrayList;
import java.util.List;

public class SqlInsert {
    public String tableName;
    public List<Object> columnList = new ArrayList<>();
    public List<Object> valueList = new ArrayList<>();
}
