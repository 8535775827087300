// Stand-in for the host platform: a value bound to a '?' of a statement.
package kd.bos.dataentity;

public class SqlParameter {
    private final Object value;

    public SqlParameter(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }
}
