// Stand-in for the host platform: the condition a filter grid holds: rows of field, compare type (the
// operator: =, <>, >, >=, <, <=, like, in, is null...), values, and how a row joins the one before (and/or).
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

public class FilterCondition {
    private List<SimpleFilterRow> filterRow = new ArrayList<>();

    public List<SimpleFilterRow> getFilterRow() {
        return filterRow;
    }

    public void setFilterRow(List<SimpleFilterRow> filterRow) {
        this.filterRow = filterRow == null ? new ArrayList<>() : filterRow;
    }
}
