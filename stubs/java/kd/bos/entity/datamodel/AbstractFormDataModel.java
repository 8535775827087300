// Stand-in for the host platform: the data model of a form. Values live in one DynamicObject of the form's type; a field of an
// entry is read and written on a row (the entry's current row when none is given).
package kd.bos.entity.datamodel;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.Store;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;

public class AbstractFormDataModel implements IDataModel {
    private final MainEntityType type;
    private DynamicObject data;
    private final IDataModelListener listener;
    private int initDepth;
    private boolean dataChanged;
    private final Map<String, Integer> currentRows = new HashMap<>();

    public AbstractFormDataModel(MainEntityType type, IDataModelListener listener) {
        this.type = type;
        this.listener = listener;
        this.data = new DynamicObject(type);
    }

    @Override
    public MainEntityType getDataEntityType() {
        return type;
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return data;
    }

    /** Puts another object (loaded, or made by the caller) in the model. */
    public void setDataEntity(DynamicObject data) {
        this.data = data;
        currentRows.clear();
        dataChanged = false;
    }

    @Override
    public void createNewData() {
        setDataEntity(new DynamicObject(type));
    }

    @Override
    public void load(Object pk) {
        DynamicObject loaded = Store.get().loadOne(type, pk);
        if (loaded == null) {
            throw new IllegalArgumentException("No " + type.getName() + " with id " + pk);
        }
        setDataEntity(loaded);
    }

    @Override
    public Object getPKValue() {
        return data.getPkValue();
    }

    @Override
    public boolean isDataLoaded() {
        return data.getLong("id") != 0L;
    }

    @Override
    public void beginInit() {
        initDepth++;
    }

    @Override
    public void endInit() {
        initDepth = Math.max(0, initDepth - 1);
    }

    @Override
    public void setDataChanged(boolean changed) {
        dataChanged = changed;
    }

    @Override
    public boolean getDataChanged() {
        return dataChanged;
    }

    // ------------------------------------------------------------ values

    /** The entry (row type) that holds a field, or null for a head field. */
    public DynamicObjectType entryOf(String field) {
        return entryOf(type, field);
    }

    private static DynamicObjectType entryOf(DynamicObjectType t, String field) {
        for (IDataEntityProperty p : t.getProperties()) {
            if (p instanceof EntryProp) {
                DynamicObjectType item = ((EntryProp) p).getItemType();
                if (item.getProperty(field) != null || item.getProperty(stripId(field)) != null) {
                    return item;
                }
                DynamicObjectType deeper = entryOf(item, field);
                if (deeper != null) {
                    return deeper;
                }
            }
        }
        return null;
    }

    private static String stripId(String field) {
        return field.endsWith("_id") ? field.substring(0, field.length() - 3) : field;
    }

    /** The object a field lives on: the head, or the given row of its entry. */
    private DynamicObject owner(String field, int row) {
        if (data.getDataEntityType().getProperty(field) != null || data.containsProperty(field)) {
            return data;
        }
        DynamicObjectType entry = entryOf(field);
        if (entry == null) {
            throw new IllegalArgumentException("No field '" + field + "' in form " + type.getName());
        }
        if (row < 0) {
            row = getEntryCurrentRowIndex(entry.getName());
        }
        DynamicObjectCollection rows = getEntryEntity(entry.getName());
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    @Override
    public Object getValue(String key) {
        return getValue(key, -1);
    }

    @Override
    public Object getValue(String key, int row) {
        DynamicObject owner = owner(key, row);
        return owner == null ? null : owner.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        setValue(key, value, -1);
    }

    @Override
    public void setValue(String key, Object value, int row) {
        DynamicObject owner = owner(key, row);
        if (owner == null) {
            return;
        }
        IDataEntityProperty p = owner.getDataEntityType().getProperty(key);
        Object old = owner.get(key);
        if (p instanceof DynamicComplexProperty && value != null && !(value instanceof DynamicObject)) {
            owner.set(p, value);
            if (owner.get(p) == null) {
                owner.set(p, null);
            }
        } else {
            owner.set(key, value);
        }
        Object now = owner.get(key);
        if (same(old, now)) {
            return;
        }
        dataChanged = true;
        if (initDepth == 0 && listener != null && p != null) {
            int index = owner == data ? 0 : rowIndexOf(owner);
            listener.propertyChanged(new PropertyChangedArgs(p, new ChangeData[] {new ChangeData(index, owner, old, now)}));
        }
    }

    private static int rowIndexOf(DynamicObject row) {
        DynamicObject parent = row.getParent();
        if (parent != null) {
            for (IDataEntityProperty p : parent.getDataEntityType().getProperties()) {
                if (p instanceof DynamicCollectionProperty && ((DynamicCollectionProperty) p).getItemType() == row.getDataEntityType()) {
                    return parent.getDynamicObjectCollection(p.getName()).indexOf(row);
                }
            }
        }
        return 0;
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof DynamicObject) {
            a = ((DynamicObject) a).getPkValue();
        }
        if (b instanceof DynamicObject) {
            b = ((DynamicObject) b).getPkValue();
        }
        if (a instanceof BigDecimal && b instanceof BigDecimal) {
            return ((BigDecimal) a).compareTo((BigDecimal) b) == 0;
        }
        return Objects.equals(a == null ? null : a.toString(), b == null ? null : b.toString());
    }

    // ------------------------------------------------------------ entries

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        IDataEntityProperty p = data.getDataEntityType().getProperty(entryKey);
        if (p instanceof EntryProp) {
            return data.getDynamicObjectCollection(entryKey);
        }
        for (IDataEntityProperty head : data.getDataEntityType().getProperties()) {
            if (head instanceof EntryProp && ((EntryProp) head).getItemType().getProperty(entryKey) instanceof EntryProp) {
                DynamicObjectCollection parents = data.getDynamicObjectCollection(head.getName());
                int row = getEntryCurrentRowIndex(head.getName());
                if (row >= 0 && row < parents.size()) {
                    return parents.get(row).getDynamicObjectCollection(entryKey);
                }
                return new DynamicObjectCollection(((EntryProp) ((EntryProp) head).getItemType().getProperty(entryKey)).getItemType(), null);
            }
        }
        throw new IllegalArgumentException("No entry '" + entryKey + "' in form " + type.getName());
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        rows.addNew();
        dataChanged = true;
        return rows.size() - 1;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        int[] rows = new int[count];
        for (int i = 0; i < count; i++) {
            rows[i] = createNewEntryRow(entryKey);
        }
        return rows;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, TableValueSetter values) {
        int[] rows = batchCreateNewEntryRow(entryKey, values.getCount());
        DynamicObjectCollection entry = getEntryEntity(entryKey);
        for (int i = 0; i < rows.length; i++) {
            for (Map.Entry<String, Object> v : values.getRow(i).entrySet()) {
                entry.get(rows[i]).set(v.getKey(), v.getValue());
            }
        }
        return rows;
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
        currentRows.remove(entryKey);
        dataChanged = true;
    }

    @Override
    public void deleteEntryRow(String entryKey, int row) {
        deleteEntryRows(entryKey, new int[] {row});
    }

    @Override
    public void deleteEntryRows(String entryKey, int[] rows) {
        DynamicObjectCollection entry = getEntryEntity(entryKey);
        List<DynamicObject> gone = new ArrayList<>();
        for (int r : rows) {
            if (r >= 0 && r < entry.size()) {
                gone.add(entry.get(r));
            }
        }
        entry.removeAll(gone);
        for (int i = 0; i < entry.size(); i++) {
            if (entry.get(i).getDataEntityType().getProperty("seq") != null) {
                entry.get(i).set("seq", i + 1);
            }
        }
        dataChanged = true;
        if (listener != null) {
            IDataEntityProperty p = type.getProperty(entryKey);
            listener.afterDeleteRow(new AfterDeleteRowEventArgs(p instanceof EntryProp ? (EntryProp) p : null, rows));
        }
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        Integer row = currentRows.get(entryKey);
        if (row == null) {
            return getEntryEntity(entryKey).isEmpty() ? -1 : 0;
        }
        return row;
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entryKey, row);
    }

    @Override
    public void updateEntryCache(DynamicObjectCollection rows) {
        // values are held in the data entity itself; nothing is cached apart
    }
}
