// Stand-in for the host platform: an entry shown as cards. The user checks cards to select them; the
// host then tells the row-click listeners, as the selection of a card is made by clicking it.
package kd.bos.form.cardentry;

import kd.bos.form.control.EntryGrid;

public class CardEntry extends EntryGrid {
    public void setChildVisible(boolean visible, int row, String... keys) {
        for (String k : keys) {
            show(k + "[" + row + "].visible", visible);
        }
    }

    /** A user's check of cards: these rows become the selection, then the last one is clicked. */
    public void userSelect(int[] rows) {
        selectRows(rows);
        rowClick(rows.length == 0 ? -1 : rows[rows.length - 1]);
    }
}
