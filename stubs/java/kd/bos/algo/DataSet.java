// Stand-in for the host platform: a result set of query rows, read once and closed.
package kd.bos.algo;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

public class DataSet implements Iterable<Row>, Iterator<Row>, AutoCloseable {
    private final List<DynamicObject> rows;
    private int next;

    public DataSet(List<DynamicObject> rows) {
        this.rows = rows;
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    @Override
    public boolean hasNext() {
        return next < rows.size();
    }

    @Override
    public Row next() {
        DynamicObject row = rows.get(next++);
        return row::get;
    }

    /** The number of rows (or of distinct values of the field) left to read. */
    public int count(String field, boolean distinct) {
        if (!distinct) {
            return rows.size() - next;
        }
        Set<Object> seen = new HashSet<>();
        for (DynamicObject row : rows.subList(next, rows.size())) {
            seen.add(row.get(field));
        }
        return seen.size();
    }

    @Override
    public void close() {
        next = rows.size();
    }
}
