package kd.scm.common.es.storage;

/**
 * 搜索过滤条件：字段、比较符与取值（序列化后交给搜索服务）
 */
public class EsFilterField {
    private final String field;
    private final String compareType;
    private final Object[] values;

    public EsFilterField(String field, String compareType, Object[] values) {
        this.field = field;
        this.compareType = compareType;
        this.values = values;
    }

    public String getField() {
        return field;
    }

    public String getCompareType() {
        return compareType;
    }

    public Object[] getValues() {
        return values;
    }
}
