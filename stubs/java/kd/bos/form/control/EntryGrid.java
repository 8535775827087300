// Stand-in for the host platform: the grid of an entry: selected rows, row clicks and link cells.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;

public class EntryGrid extends Control {
    private final List<HyperLinkClickListener> linkListeners = new ArrayList<>();
    private final List<RowClickEventListener> rowListeners = new ArrayList<>();
    private int[] selectRows = new int[0];
    private final List<kd.bos.entity.datamodel.events.PackageDataListener> packageListeners = new ArrayList<>();

    public void addPackageDataListener(kd.bos.entity.datamodel.events.PackageDataListener listener) {
        packageListeners.add(listener);
    }

    public String getEntryKey() {
        return key;
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        if (!linkListeners.contains(listener)) {
            linkListeners.add(listener);
        }
    }

    public void addRowClickListener(RowClickEventListener listener) {
        if (!rowListeners.contains(listener)) {
            rowListeners.add(listener);
        }
    }

    public EntryState getEntryState() {
        return new EntryState(this);
    }

    public int[] getSelectRows() {
        return selectRows.clone();
    }

    public void selectRows(int[] rows) {
        selectRows = rows == null ? new int[0] : rows.clone();
        show("selected", java.util.Arrays.toString(selectRows));
    }

    public void selectRows(int[] rows, int focusRow) {
        selectRows(rows);
        getModel().setEntryCurrentRowIndex(key, focusRow);
    }

    public void selectRows(int row) {
        selectRows(new int[] {row}, row);
    }

    /** A user's click on a row: it becomes the current row, then the listeners hear of it. */
    public void rowClick(int row) {
        getModel().setEntryCurrentRowIndex(key, row);
        RowClickEvent e = new RowClickEvent(this, row);
        for (RowClickEventListener l : new ArrayList<>(rowListeners)) {
            l.entryRowClick(e);
        }
    }

    /** A user's click on a link cell of a row. */
    public void hyperLinkClick(String fieldName, int row) {
        getModel().setEntryCurrentRowIndex(key, row);
        // the row is rendered as the listeners say: a cell rendered as plain text is no link
        kd.bos.entity.datamodel.events.PackageDataEvent rendered = new kd.bos.entity.datamodel.events.PackageDataEvent(this,
                getModel().getEntryRowEntity(key, row));
        packageListeners.forEach(l -> l.packageData(rendered));
        if (rendered.getNoLinkKey().contains(fieldName)) {
            show(fieldName + "[" + row + "]", "no link");
            return;
        }
        HyperLinkClickEvent e = new HyperLinkClickEvent(this, fieldName, row);
        for (HyperLinkClickListener l : new ArrayList<>(linkListeners)) {
            l.hyperLinkClick(e);
        }
    }
}
