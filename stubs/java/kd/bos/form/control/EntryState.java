// Stand-in for the host platform: the state of an entry grid on the client (its focused row).
package kd.bos.form.control;

public class EntryState {
    private final EntryGrid grid;

    EntryState(EntryGrid grid) {
        this.grid = grid;
    }

    /** The row the user is on: the last one clicked or selected, else the first. */
    public int getFocusRow() {
        return grid.getModel().getEntryCurrentRowIndex(grid.getKey());
    }

    /** The focused rows: the row the user is on, none when the entry is empty. */
    public int[] getFocusRows() {
        int row = getFocusRow();
        return row < 0 ? new int[0] : new int[] {row};
    }

    public void selectRow(int[] rows) {
        grid.selectRows(rows);
    }

    /** The rows the user selected. */
    public int[] getSelectedRows() {
        return grid.getSelectRows();
    }
}
