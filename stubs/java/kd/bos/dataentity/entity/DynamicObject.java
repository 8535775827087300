// Stand-in for the host platform: an entity's data, values held by property name for its type.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();
    /** Keys of base data references, by the reference property's name. */
    private final Map<String, Object> refIds = new HashMap<>();
    private DynamicObject parent;

    public DynamicObject() {
        this(new DynamicObjectType("dynamicobject"));
    }

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (IDataEntityProperty p : type.getProperties()) {
            String key = p.getName().toLowerCase();
            if (p instanceof DynamicCollectionProperty) {
                values.put(key, new DynamicObjectCollection(
                        ((DynamicCollectionProperty) p).getItemType(), this));
            } else if (p instanceof DynamicProperty) {
                values.put(key, ((DynamicProperty) p).getDefaultValue());
            }
        }
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObject getParent() {
        return parent;
    }

    public void setParent(DynamicObject parent) {
        this.parent = parent;
    }

    public boolean containsProperty(String name) {
        return type.getProperty(name) != null || refProperty(name) != null;
    }

    private DynamicComplexProperty refProperty(String name) {
        if (name.toLowerCase().endsWith("_id")) {
            IDataEntityProperty p = type.getProperty(name.substring(0, name.length() - 3));
            if (p instanceof DynamicComplexProperty) {
                return (DynamicComplexProperty) p;
            }
        }
        return null;
    }

    public Object get(String name) {
        IDataEntityProperty p = type.getProperty(name);
        if (p != null) {
            return get(p);
        }
        DynamicComplexProperty ref = refProperty(name);
        if (ref != null) {
            Object id = refIds.get(ref.getName().toLowerCase());
            return id == null ? 0L : id;
        }
        String column = name.length() > 3 && name.toLowerCase().endsWith("_id") ? name.substring(0, name.length() - 3) : null;
        if (column != null && type.getProperty(column) != null) {
            Object referred = get(column);
            if (referred == null || referred instanceof DynamicObject) {
                // a list or query row's column holding a referred object answers its key too; an empty one, none
                return referred == null ? null : ((DynamicObject) referred).getPkValue();
            }
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object head = get(name.substring(0, dot));
            if (head instanceof DynamicObject) {
                return ((DynamicObject) head).get(name.substring(dot + 1));
            }
            if (head == null) {
                return null;
            }
        }
        throw new IllegalArgumentException("No property '" + name + "' in entity " + type.getName());
    }

    public Object get(IDataEntityProperty p) {
        String key = p.getName().toLowerCase();
        if (!values.containsKey(key) && !refIds.containsKey(key) && p instanceof DynamicProperty) {
            // a property added to the type after this object was made
            return ((DynamicProperty) p).getDefaultValue();
        }
        Object v = values.get(key);
        if (v == null && p instanceof DynamicComplexProperty) {
            Object id = refIds.get(key);
            if (id != null && !isEmptyId(id)) {
                v = p instanceof kd.bos.entity.property.ItemClassProp ? ((kd.bos.entity.property.ItemClassProp) p).loadReference(this, id)
                        : ((DynamicComplexProperty) p).loadReference(id);
                values.put(key, v);
            }
        }
        return v;
    }

    public Object get(int index) {
        return get(type.getProperties().get(index));
    }

    public void set(String name, Object value) {
        IDataEntityProperty p = type.getProperty(name);
        if (p == null) {
            DynamicComplexProperty ref = refProperty(name);
            if (ref == null) {
                throw new IllegalArgumentException("No property '" + name + "' in entity " + type.getName());
            }
            String key = ref.getName().toLowerCase();
            refIds.put(key, value);
            values.put(key, null);
            return;
        }
        set(p, value);
    }

    public void set(IDataEntityProperty p, Object value) {
        String key = p.getName().toLowerCase();
        if (p instanceof DynamicComplexProperty) {
            if (value instanceof DynamicObject) {
                values.put(key, value);
                refIds.put(key, ((DynamicObject) value).getPkValue());
            } else {
                values.put(key, null);
                refIds.put(key, value instanceof String && !((String) value).isEmpty()
                        && ((String) value).chars().allMatch(Character::isDigit) ? Long.valueOf((String) value) : value);
            }
        } else if (p instanceof DynamicCollectionProperty) {
            DynamicObjectCollection rows = (DynamicObjectCollection) values.get(key);
            if (value != rows) {
                List<Object> items = new ArrayList<>();
                if (value instanceof Collection) {
                    items.addAll((Collection<?>) value);
                } else if (value instanceof Object[]) {
                    items.addAll(Arrays.asList((Object[]) value));
                }
                rows.clear();
                for (Object item : items) {
                    if (item instanceof DynamicObject && ((DynamicObject) item).getDataEntityType() == rows.getDynamicObjectType()) {
                        rows.add((DynamicObject) item);
                    } else {
                        // a multi base data value given as keys or referred objects
                        rows.addNew().set("fbasedataid", item);
                    }
                }
            }
        } else if (p instanceof DynamicSimpleProperty) {
            values.put(key, ((DynamicSimpleProperty) p).convert(value));
        } else {
            values.put(key, value);
        }
    }

    private static boolean isEmptyId(Object id) {
        return id instanceof Number && ((Number) id).longValue() == 0L || "".equals(id);
    }

    public Object getPkValue() {
        IDataEntityProperty pk = type.getPrimaryKey();
        return pk == null ? null : get(pk);
    }

    public String getString(String name) {
        Object v = get(name);
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        return v == null ? null : v.toString();
    }

    public long getLong(String name) {
        Object v = get(name);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v == null || "".equals(v)) {
            return 0L;
        }
        return v instanceof Number ? ((Number) v).longValue() : new BigDecimal(v.toString().trim()).longValue();
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        if (v == null || v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        String s = v.toString().trim();
        return s.isEmpty() ? BigDecimal.ZERO : new BigDecimal(s);
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        return v != null && ("1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString()));
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    public LocaleString getLocaleString(String name) {
        Object v = get(name);
        return v instanceof LocaleString ? (LocaleString) v : new LocaleString(v == null ? null : v.toString());
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
