/*
 * Holds one sort key: the field name and whether it sorts ascending.
 */
package kd.scm.common.es.storage;

/**
 * 搜索排序：字段与升降序
 */
public class EsSortField {
    private final String field;
    private final boolean asc;

    public EsSortField(String field, boolean asc) {
        this.field = field;
        this.asc = asc;
    }

    public String getField() {
        return field;
    }

    public boolean isAsc() {
        return asc;
    }
}
