// Stand-in for the host platform: the editor of a base data field: its picker lists the referred entity and the chosen key
// becomes the field's value.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.ShowType;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;

public class BasedataEdit extends FieldEdit {
    private final List<BeforeF7SelectListener> f7Listeners = new ArrayList<>();
    private final List<QFilter> qFilters = new ArrayList<>();

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        if (!f7Listeners.contains(listener)) {
            f7Listeners.add(listener);
        }
    }

    public void setQFilter(QFilter filter) {
        qFilters.clear();
        if (filter != null) {
            qFilters.add(filter);
        }
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    /** The field's property shown in the picker and the cell: the referred entity's name. */
    public String getDisplayProp() {
        return "name";
    }

    /** A click on the field (or a code's click() for it): after the click listeners, its picker opens on the current row. */
    @Override
    public void click() {
        if (fireClick()) {
            AbstractFormDataModel model = (AbstractFormDataModel) getModel();
            f7(model.entryOf(key) == null ? -1 : model.getEntryCurrentRowIndex(model.entryOf(key).getName()));
        }
    }

    /** A user opens the picker of the field (on an entry row, or -1 for a head field). */
    public void f7(int row) {
        AbstractFormDataModel model = (AbstractFormDataModel) getModel();
        if (row >= 0) {
            // the cell's row becomes the entry's current row, as in the client
            model.setEntryCurrentRowIndex(model.entryOf(key).getName(), row);
        }
        IDataEntityProperty p = model.entryOf(key) == null ? model.getDataEntityType().getProperty(key)
                : model.entryOf(key).getProperty(key);
        ListShowParameter list = new ListShowParameter();
        list.setBillFormId(p instanceof MulBasedataProp ? ((MulBasedataProp) p).getBaseEntityId()
                : ((BasedataProp) p).getBaseEntityId());
        list.setLookUp(true);
        list.setMultiSelect(p instanceof MulBasedataProp);
        list.getOpenStyle().setShowType(ShowType.Modal);
        list.getListFilterParameter().getQFilters().addAll(qFilters);
        BeforeF7SelectEvent e = new BeforeF7SelectEvent(this, row, p, list);
        for (BeforeF7SelectListener l : new ArrayList<>(f7Listeners)) {
            l.beforeF7Select(e);
        }
        if (e.isCancel()) {
            return;
        }
        list.getListFilterParameter().getQFilters().addAll(e.getCustomQFilters());
        ((FormView) view).showForm(list, data -> {
            if (data instanceof ListSelectedRowCollection && !((ListSelectedRowCollection) data).isEmpty()) {
                Object[] keys = ((ListSelectedRowCollection) data).getPrimaryKeyValues();
                getModel().setValue(key, p instanceof MulBasedataProp ? keys : keys[0], row);
            }
        });
    }
}
