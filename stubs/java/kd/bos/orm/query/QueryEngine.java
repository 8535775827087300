// Stand-in for the host platform: the query side of the ORM. Loads the entity's objects from the
// store, filters them with QFilters and flattens them into rows of the selected fields; one row per
// entry row when an entry's fields are selected or ordered by.
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.Store;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;

public final class QueryEngine {
    private QueryEngine() {
    }

    /** The stored objects of an entity that pass the filters. */
    public static List<DynamicObject> load(String entity, QFilter[] filters) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject obj : Store.get().loadAll(type)) {
            if (QFilter.testAll(filters, obj, null)) {
                result.add(obj);
            }
        }
        return result;
    }

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
        return query(entity, selectFields, filters, orderBy, top, false);
    }

    /** As query; with objects, a reference column holds the referred object (as list rows do). */
    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy, int top,
            boolean objects) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        Map<String, String> fields = new LinkedHashMap<>();
        for (String f : split(selectFields)) {
            String[] parts = f.trim().split("(?i)\\s+as\\s+|\\s+");
            fields.put(parts.length > 1 ? parts[parts.length - 1] : parts[0], parts[0]);
        }
        List<String[]> orders = new ArrayList<>();
        for (String o : split(orderBy)) {
            String[] parts = o.trim().split("\\s+");
            orders.add(new String[] {fields.getOrDefault(parts[0], parts[0]), parts.length > 1 ? parts[1].toLowerCase() : "asc"});
        }
        List<String> paths = new ArrayList<>(fields.values());
        for (String[] o : orders) {
            paths.add(o[0]);
        }
        List<String> entries = entryPath(type, paths);

        DynamicObjectType rowType = new DynamicObjectType(entity);
        for (String alias : fields.keySet()) {
            rowType.addProperty(new DynamicProperty(alias, Object.class));
        }
        List<Object[]> rows = new ArrayList<>();
        // Each query loads every stored object of the entity and then filters, flattens, sorts and
        // cuts to top in memory, whereas the platform's ORM turns the query into SQL and runs it
        // on the database.
        for (DynamicObject obj : Store.get().loadAll(type)) {
            for (Map<String, DynamicObject> bound : bindings(obj, entries)) {
                if (!QFilter.testAll(filters, obj, bound)) {
                    continue;
                }
                DynamicObject row = new DynamicObject(rowType);
                for (Map.Entry<String, String> f : fields.entrySet()) {
                    List<Object> v = QFilter.resolve(obj, f.getValue(), bound, objects);
                    row.set(f.getKey(), v.isEmpty() ? null : v.get(0));
                }
                Object[] keys = new Object[orders.size()];
                for (int i = 0; i < keys.length; i++) {
                    List<Object> v = QFilter.resolve(obj, orders.get(i)[0], bound);
                    keys[i] = v.isEmpty() ? null : v.get(0);
                }
                rows.add(new Object[] {row, keys});
            }
        }
        if (!orders.isEmpty()) {
            Comparator<Object[]> cmp = (a, b) -> {
                Object[] ka = (Object[]) a[1];
                Object[] kb = (Object[]) b[1];
                for (int i = 0; i < ka.length; i++) {
                    int c = QFilter.order(ka[i], kb[i]);
                    if (c != 0) {
                        return "desc".equals(orders.get(i)[1]) ? -c : c;
                    }
                }
                return 0;
            };
            rows.sort(cmp);
        }
        DynamicObjectCollection result = new DynamicObjectCollection(rowType, null);
        for (Object[] r : rows) {
            if (top > 0 && result.size() >= top) {
                break;
            }
            result.add((DynamicObject) r[0]);
        }
        return result;
    }

    static List<String> split(String fields) {
        List<String> list = new ArrayList<>();
        if (fields != null) {
            for (String f : fields.split(",")) {
                if (!f.trim().isEmpty()) {
                    list.add(f.trim());
                }
            }
        }
        return list;
    }

    /** The chain of entry names (entry, then sub-entry) the paths reach into, if any. */
    private static List<String> entryPath(DynamicObjectType type, List<String> paths) {
        List<String> chain = new ArrayList<>();
        for (String path : paths) {
            DynamicObjectType cur = type;
            String[] segs = path.split("\\.");
            if (segs.length == 1 && type.getProperty(segs[0]) == null) {
                for (IDataEntityProperty p : type.getProperties()) {
                    if (p instanceof EntryProp && ((EntryProp) p).getItemType().getProperty(segs[0]) != null) {
                        segs = new String[] {p.getName(), segs[0]};
                        break;
                    }
                }
            }
            List<String> found = new ArrayList<>();
            for (String seg : segs) {
                IDataEntityProperty p = cur.getProperty(seg);
                if (!(p instanceof EntryProp)) {
                    break;
                }
                found.add(p.getName().toLowerCase());
                cur = ((EntryProp) p).getItemType();
            }
            if (found.size() > chain.size()) {
                chain = found;
            }
        }
        return chain;
    }

    /** One binding of entry rows per output row; a head without rows still gives one row. */
    private static List<Map<String, DynamicObject>> bindings(DynamicObject obj, List<String> entries) {
        List<Map<String, DynamicObject>> out = new ArrayList<>();
        bind(obj, entries, 0, new HashMap<>(), out);
        return out;
    }

    private static void bind(DynamicObject owner, List<String> entries, int i, Map<String, DynamicObject> cur,
            List<Map<String, DynamicObject>> out) {
        if (i == entries.size() || owner == null) {
            out.add(new HashMap<>(cur));
            return;
        }
        DynamicObjectCollection rows = owner.getDynamicObjectCollection(entries.get(i));
        if (rows.isEmpty()) {
            out.add(new HashMap<>(cur));
            return;
        }
        for (DynamicObject row : rows) {
            cur.put(entries.get(i), row);
            bind(row, entries, i + 1, cur, out);
            cur.remove(entries.get(i));
        }
    }
}
