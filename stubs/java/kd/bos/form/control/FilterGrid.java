// Stand-in for the host platform: a filter grid: the columns it offers and the condition the user put
// together. The client posts the condition as JSON (shell: custom <key> filter <FilterCondition json>).
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import com.alibaba.fastjson.JSON;

import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;

public class FilterGrid extends Control {
    private String entityNumber;
    private final List<String> fieldNames = new ArrayList<>();
    private FilterCondition condition;

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public void setFilterColumns(List<Map<String, Object>> columns) {
        fieldNames.clear();
        for (Map<String, Object> column : columns) {
            fieldNames.add(String.valueOf(column.get("fieldName")));
        }
        show("columns", new ArrayList<>(fieldNames));
    }

    /** Shows a condition; anything else (an empty list) clears the grid. */
    public void SetValue(Object value) {
        FilterCondition next = value instanceof FilterCondition && !((FilterCondition) value).getFilterRow().isEmpty()
                ? (FilterCondition) value : null;
        String before = condition == null ? null : JSON.toJSONString(condition);
        String after = next == null ? null : JSON.toJSONString(next);
        condition = next;
        if (!Objects.equals(before, after)) {
            show("condition", after);
        }
    }

    public FilterGridState getFilterGridState() {
        return new FilterGridState();
    }

    /** The client posts the condition the user built from the grid's columns. */
    @Override
    public void post(String eventName, String args) {
        if (!"filter".equals(eventName)) {
            return;
        }
        FilterCondition posted = JSON.parseObject(args, FilterCondition.class);
        for (SimpleFilterRow row : posted.getFilterRow()) {
            if (!fieldNames.contains(row.getFieldName())) {
                throw new IllegalArgumentException("No column " + row.getFieldName() + " in the filter of " + entityNumber);
            }
        }
        SetValue(posted);
    }

    public class FilterGridState {
        public FilterCondition getFilterCondition() {
            return condition;
        }
    }
}
