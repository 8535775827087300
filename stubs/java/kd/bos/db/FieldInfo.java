// Stand-in for the host platform: a column of a table as the database describes it.
package kd.bos.db;

public class FieldInfo {
    private final String fieldName;
    private final int jdbcDataType;

    public FieldInfo(String fieldName, int jdbcDataType) {
        this.fieldName = fieldName;
        this.jdbcDataType = jdbcDataType;
    }

    public String getFieldName() {
        return fieldName;
    }

    /** The column's java.sql.Types code. */
    public int getJDBCDataType() {
        return jdbcDataType;
    }
}
