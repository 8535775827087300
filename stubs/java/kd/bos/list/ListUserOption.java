// Stand-in for the host platform: a list's display options set by its plug-ins; the grid shows them.
package kd.bos.list;

public class ListUserOption {
    private final BillList list;
    private boolean mergeRow;

    ListUserOption(BillList list) {
        this.list = list;
    }

    public boolean isMergeRow() {
        return mergeRow;
    }

    /** The head columns of one bill's entry rows are shown merged into one cell. */
    public void setMergeRow(boolean mergeRow) {
        this.mergeRow = mergeRow;
        list.showOption("mergeRow", mergeRow);
    }
}
