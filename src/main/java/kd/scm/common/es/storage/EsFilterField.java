/*
 * Builds a filter tree of field, compare type and values that is serialized for the search
 * service. The and and or methods append child filters and return this, so conditions can be
 * chained.
 */
package kd.scm.common.es.storage;

import java.util.ArrayList;
import java.util.List;

/**
 * 搜索过滤条件：字段、比较符与取值（序列化后交给搜索服务）；可再与（and）、或（or）其它条件：
 * 本条件与各 and 条件都满足，或满足任一 or 条件
 */
public class EsFilterField {
    private final String field;
    private final String compareType;
    /**
     * The array is kept as passed in; changing it afterwards changes the filter.
     */
    private final Object[] values;
    private List<EsFilterField> and;
    private List<EsFilterField> or;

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

    public List<EsFilterField> getAnd() {
        return and;
    }

    public List<EsFilterField> getOr() {
        return or;
    }

    /**
     * Returns this, so calls chain; e.g. a.and(b).or(c) reads as (a and b) or c under the class
     * rule.
     */
    public EsFilterField and(EsFilterField filter) {
        // The lists are created on first use, so getAnd and getOr return null, not an empty list,
        // until a condition is added.
        if (and == null) {
            and = new ArrayList<>();
        }
        and.add(filter);
        return this;
    }

    public EsFilterField or(EsFilterField filter) {
        if (or == null) {
            or = new ArrayList<>();
        }
        or.add(filter);
        return this;
    }
}
