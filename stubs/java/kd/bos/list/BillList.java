// Stand-in for the host platform: the grid of a list: its rows, the chosen rows and the focused row.
package kd.bos.list;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.list.QueryResult;
import kd.bos.form.control.Control;
import kd.bos.mvc.list.ListView;

public class BillList extends Control {
    private ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private ListSelectedRow current;
    private final ListUserOption listUserOption = new ListUserOption(this);

    private DynamicObjectCollection rows() {
        return ((ListView) view).getRows();
    }

    /** A user chooses rows by their index in the list; the last one is focused. */
    public void selectRows(int... indexes) {
        selectedRows = new ListSelectedRowCollection();
        DynamicObjectCollection rows = rows();
        for (int i : indexes) {
            ListSelectedRow row = new ListSelectedRow(rows.get(i).get("id"));
            row.setRowKey(i);
            selectedRows.add(row);
            current = row;
        }
        show("selected", java.util.Arrays.toString(indexes));
    }

    public ListUserOption getListUserOption() {
        return listUserOption;
    }

    void showOption(String option, Object value) {
        show(option, value);
    }

    public void clearSelection() {
        selectedRows = new ListSelectedRowCollection();
        current = null;
        show("selected", "[]");
    }

    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    public ListSelectedRow getCurrentSelectedRowInfo() {
        return current;
    }

    public QueryResult queryDataBySelectedRows(ListSelectedRowCollection selected) {
        DynamicObjectCollection rows = rows();
        DynamicObjectCollection found = new DynamicObjectCollection(rows.getDynamicObjectType(), null);
        for (ListSelectedRow s : selected) {
            // This stub finds each row by its row key used as an index into the shown rows,
            // skipping any key out of range, rather than querying by the rows' primary keys as the
            // platform does.
            DynamicObject row = s.getRowKey() >= 0 && s.getRowKey() < rows.size() ? rows.get(s.getRowKey()) : null;
            if (row != null) {
                found.add(row);
            }
        }
        return new QueryResult(found);
    }
}
