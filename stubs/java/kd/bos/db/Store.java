// Stand-in for the host platform: the data store behind every DBRoute, one H2 database in memory.
// Tables come from the metadata files; preset data from data/<entity>.json; ids from a sequence.
package kd.bos.db;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;

public final class Store {
    /**
     * H2 keeps this database in memory while the JVM runs, and DB_CLOSE_DELAY=-1 keeps it open
     * between connections. Saved data therefore never outlives the process, unlike the platform's
     * database, which persists.
     */
    public static final String URL = "jdbc:h2:mem:mal;MODE=PostgreSQL;DATABASE_TO_LOWER=TRUE;DB_CLOSE_DELAY=-1";
    private static Store instance;

    private final Connection conn;
    /** Rows read from each table, kept until the next write. */
    private final Map<String, List<Map<String, Object>>> rowCache = new HashMap<>();
    private final Map<String, Map<Object, List<Map<String, Object>>>> indexCache = new HashMap<>();

    private Store() {
        try {
            // One connection serves every DBRoute, and a route key never picks a database here.
            // The platform instead sends each route to the database configured for it.
            conn = DriverManager.getConnection(URL);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public static synchronized Store get() {
        if (instance == null) {
            instance = new Store();
            instance.reset();
        }
        return instance;
    }

    public Connection connection() {
        return conn;
    }

    /** Drops everything, then creates the tables and loads the preset data again. */
    public synchronized void reset() {
        try (Statement st = conn.createStatement()) {
            st.execute("DROP ALL OBJECTS");
            st.execute("CREATE SEQUENCE t_id_seq START WITH 1000001");
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        invalidate();
        List<String> ids = metadataIds();
        for (String id : ids) {
            MainEntityType type = EntityMetadataCache.getDataEntityType(id);
            if (type.getAlias() != null) {
                createTable(type, null);
            }
        }
        for (String id : resourceNames("data")) {
            load(JSON.parseArray(readResource("data/" + id + ".json")), id);
        }
    }

    public synchronized long nextId() {
        try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery("SELECT NEXT VALUE FOR t_id_seq")) {
            rs.next();
            return rs.getLong(1);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public synchronized void invalidate() {
        rowCache.clear();
        indexCache.clear();
    }

    // ---------------------------------------------------------------- schema

    private void createTable(DynamicObjectType type, String parentColumn) {
        String pk = type.getPrimaryKey().getAlias();
        List<String> columns = new ArrayList<>();
        columns.add(pk + (textKeyed(type) ? " VARCHAR" : " BIGINT") + " PRIMARY KEY");
        if (parentColumn != null) {
            columns.add(parentColumn + " BIGINT");
        }
        List<String> langColumns = new ArrayList<>();
        for (IDataEntityProperty p : type.getProperties()) {
            if (!(p instanceof EntryProp) && p.getAlias() == null || p == type.getPrimaryKey()) {
                continue;
            }
            if (p instanceof EntryProp) {
                DynamicObjectType item = ((EntryProp) p).getItemType();
                if (item.getAlias() != null) {
                    createTable(item, pk);
                }
            } else if (p instanceof MulBasedataProp) {
                execute("CREATE TABLE IF NOT EXISTS " + p.getAlias() + " (fpkid BIGINT PRIMARY KEY, fid BIGINT, fbasedataid BIGINT)");
            } else if (p instanceof MuliLangTextProp) {
                langColumns.add(p.getAlias() + " VARCHAR");
            } else {
                columns.add(p.getAlias() + " " + sqlType(p));
            }
        }
        ensureTable(type.getAlias(), columns);
        if (!langColumns.isEmpty()) {
            langColumns.add(0, "fpkid BIGINT PRIMARY KEY");
            langColumns.add(1, pk + (textKeyed(type) ? " VARCHAR" : " BIGINT"));
            langColumns.add(2, "flocaleid VARCHAR");
            ensureTable(type.getAlias() + "_l", langColumns);
        }
    }

    private void ensureTable(String table, List<String> columns) {
        execute("CREATE TABLE IF NOT EXISTS " + table + " (" + String.join(", ", columns) + ")");
        for (String c : columns) {
            if (!c.contains("PRIMARY KEY")) {
                execute("ALTER TABLE " + table + " ADD COLUMN IF NOT EXISTS " + c);
            }
        }
    }

    private static boolean textKeyed(DynamicObjectType type) {
        return type.getPrimaryKey().getPropertyType() == String.class;
    }

    private static String sqlType(IDataEntityProperty p) {
        if (p instanceof BasedataProp) {
            String ref = ((BasedataProp) p).getBaseEntityId();
            return EntityMetadataCache.exists(ref) && textKeyed(EntityMetadataCache.getDataEntityType(ref))
                    ? "VARCHAR DEFAULT ''" : "BIGINT DEFAULT 0";
        }
        Class<?> t = p.getPropertyType();
        if (t == Integer.class) {
            return "INT DEFAULT 0";
        } else if (t == Long.class) {
            return "BIGINT DEFAULT 0";
        } else if (t == BigDecimal.class) {
            return "DECIMAL(23,10) DEFAULT 0";
        } else if (t == Boolean.class) {
            return "CHAR(1) DEFAULT '0'";
        } else if (t == Date.class) {
            return "TIMESTAMP";
        }
        return "VARCHAR DEFAULT ''";
    }

    private void execute(String sql) {
        try (Statement st = conn.createStatement()) {
            st.execute(sql);
        } catch (SQLException e) {
            throw new IllegalStateException(sql + ": " + e.getMessage(), e);
        }
    }

    // ---------------------------------------------------------------- reading

    /** Every stored object of the entity, in key order. */
    public synchronized List<DynamicObject> loadAll(MainEntityType type) {
        if (type.getAlias() == null) {
            return new ArrayList<>();
        }
        List<DynamicObject> result = new ArrayList<>();
        for (Map<String, Object> row : rows(type.getAlias())) {
            result.add(build(type, row));
        }
        return result;
    }

    public synchronized DynamicObject loadOne(MainEntityType type, Object pk) {
        if (type.getAlias() == null || pk == null) {
            return null;
        }
        List<Map<String, Object>> found = index(type.getAlias(), "fid").get(toKey(type, pk));
        return found == null || found.isEmpty() ? null : build(type, found.get(0));
    }

    /** A key as the entity's table holds it: text for an entity keyed by text. */
    private static Object toKey(DynamicObjectType type, Object pk) {
        Object key = toKey(pk);
        return textKeyed(type) ? String.valueOf(key) : key;
    }

    private static Object toKey(Object pk) {
        if (pk instanceof DynamicObject) {
            pk = ((DynamicObject) pk).getPkValue();
        }
        if (pk instanceof Number) {
            return ((Number) pk).longValue();
        }
        String s = String.valueOf(pk).trim();
        return s.matches("-?\\d+") ? Long.valueOf(s) : s;
    }

    private DynamicObject build(DynamicObjectType type, Map<String, Object> row) {
        DynamicObject obj = new DynamicObject(type);
        String pkColumn = type.getPrimaryKey().getAlias();
        Object pk = row.get(pkColumn);
        Map<String, Object> lang = null;
        for (IDataEntityProperty p : type.getProperties()) {
            if (!(p instanceof EntryProp) && p.getAlias() == null) {
                continue;
            }
            if (p instanceof EntryProp) {
                DynamicObjectType item = ((EntryProp) p).getItemType();
                if (item.getAlias() == null) {
                    continue;
                }
                List<Map<String, Object>> children = index(item.getAlias(), pkColumn).getOrDefault(pk, Collections.emptyList());
                List<Map<String, Object>> sorted = new ArrayList<>(children);
                sorted.sort((a, b) -> Integer.compare(((Number) a.get("fseq")).intValue(), ((Number) b.get("fseq")).intValue()));
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(p.getName());
                for (Map<String, Object> child : sorted) {
                    rows.add(build(item, child));
                }
            } else if (p instanceof MulBasedataProp) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(p.getName());
                for (Map<String, Object> child : index(p.getAlias(), "fid").getOrDefault(pk, Collections.emptyList())) {
                    DynamicObject item = rows.addNew();
                    item.set("id", child.get("fpkid"));
                    item.set("fbasedataid", child.get("fbasedataid"));
                }
            } else if (p instanceof MuliLangTextProp) {
                if (lang == null) {
                    List<Map<String, Object>> l = index(type.getAlias() + "_l", pkColumn).getOrDefault(pk, Collections.emptyList());
                    lang = new HashMap<>();
                    for (Map<String, Object> r : l) {
                        lang.put(String.valueOf(r.get("flocaleid")), r);
                    }
                }
                LocaleString text = new LocaleString();
                for (Map.Entry<String, Object> e : lang.entrySet()) {
                    Object v = ((Map<?, ?>) e.getValue()).get(p.getAlias().toLowerCase());
                    if (v != null) {
                        text.put(e.getKey(), v.toString());
                    }
                }
                obj.set(p, text.isEmpty() ? null : text);
            } else {
                obj.set(p, row.get(p.getAlias().toLowerCase()));
            }
        }
        return obj;
    }

    private List<Map<String, Object>> rows(String table) {
        List<Map<String, Object>> rows = rowCache.get(table);
        if (rows == null) {
            rows = query("SELECT * FROM " + table, Collections.emptyList());
            rowCache.put(table, rows);
        }
        return rows;
    }

    private Map<Object, List<Map<String, Object>>> index(String table, String column) {
        String key = table + "." + column;
        Map<Object, List<Map<String, Object>>> idx = indexCache.get(key);
        if (idx == null) {
            idx = new HashMap<>();
            for (Map<String, Object> row : rows(table)) {
                idx.computeIfAbsent(row.get(column), k -> new ArrayList<>()).add(row);
            }
            indexCache.put(key, idx);
        }
        return idx;
    }

    /** Runs a query; each row maps lower-case column labels to values. */
    public synchronized List<Map<String, Object>> query(String sql, List<?> params) {
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            bind(ps, params);
            try (ResultSet rs = ps.executeQuery()) {
                ResultSetMetaData md = rs.getMetaData();
                List<Map<String, Object>> rows = new ArrayList<>();
                while (rs.next()) {
                    Map<String, Object> row = new LinkedHashMap<>();
                    for (int i = 1; i <= md.getColumnCount(); i++) {
                        row.put(md.getColumnLabel(i).toLowerCase(), rs.getObject(i));
                    }
                    rows.add(row);
                }
                return rows;
            }
        } catch (SQLException e) {
            throw new IllegalStateException(sql + ": " + e.getMessage(), e);
        }
    }

    /** Runs a statement that changes data; the row cache is dropped. */
    public synchronized int update(String sql, List<?> params) {
        invalidate();
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            bind(ps, params);
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(sql + ": " + e.getMessage(), e);
        }
    }

    private static void bind(PreparedStatement ps, List<?> params) throws SQLException {
        for (int i = 0; i < params.size(); i++) {
            ps.setObject(i + 1, jdbcValue(params.get(i)));
        }
    }

    private static Object jdbcValue(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v ? "1" : "0";
        } else if (v instanceof Date && !(v instanceof Timestamp)) {
            return new Timestamp(((Date) v).getTime());
        } else if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        } else if (v instanceof LocaleString) {
            return v.toString();
        }
        return v;
    }

    // ---------------------------------------------------------------- writing

    /** Saves whole objects of one entity: new ones get ids, rows and entries are written again. */
    public synchronized void save(DynamicObject... objects) {
        for (DynamicObject obj : objects) {
            MainEntityType type = (MainEntityType) obj.getDataEntityType();
            if (type.getAlias() == null) {
                continue;
            }
            assignIds(obj);
            delete(type, Collections.singletonList(obj.getPkValue()));
            insert(type, obj, null, null);
        }
        invalidate();
    }

    private void assignIds(DynamicObject obj) {
        Object pk = obj.getPkValue();
        if (pk == null || "".equals(pk) || pk instanceof Number && ((Number) pk).longValue() == 0L) {
            obj.set("id", nextId());
        }
        for (IDataEntityProperty p : obj.getDataEntityType().getProperties()) {
            if (p instanceof EntryProp || p instanceof MulBasedataProp) {
                int seq = 1;
                for (DynamicObject row : obj.getDynamicObjectCollection(p.getName())) {
                    if (row.getDataEntityType().getProperty("seq") != null) {
                        row.set("seq", seq++);
                    }
                    assignIds(row);
                }
            }
        }
    }

    private void insert(DynamicObjectType type, DynamicObject obj, String parentColumn, Object parentPk) {
        List<String> cols = new ArrayList<>();
        List<Object> vals = new ArrayList<>();
        if (parentColumn != null) {
            cols.add(parentColumn);
            vals.add(parentPk);
        }
        String pkColumn = type.getPrimaryKey().getAlias();
        Object pk = obj.getPkValue();
        Map<String, LocaleString> lang = new LinkedHashMap<>();
        for (IDataEntityProperty p : type.getProperties()) {
            if (!(p instanceof EntryProp) && p.getAlias() == null) {
                continue;
            }
            if (p instanceof EntryProp) {
                DynamicObjectType item = ((EntryProp) p).getItemType();
                if (item.getAlias() != null) {
                    for (DynamicObject row : obj.getDynamicObjectCollection(p.getName())) {
                        insert(item, row, pkColumn, pk);
                    }
                }
            } else if (p instanceof MulBasedataProp) {
                for (DynamicObject row : obj.getDynamicObjectCollection(p.getName())) {
                    insertRow(p.getAlias(), List.of("fpkid", "fid", "fbasedataid"),
                            List.of(row.getPkValue(), pk, row.get("fbasedataid_id")));
                }
            } else if (p instanceof MuliLangTextProp) {
                Object v = obj.get(p);
                lang.put(p.getAlias(), v instanceof LocaleString ? (LocaleString) v : null);
            } else if (p instanceof BasedataProp) {
                cols.add(p.getAlias());
                vals.add(obj.get(p.getName() + "_id"));
            } else {
                cols.add(p.getAlias());
                Object v = obj.get(p);
                vals.add(v == null && p instanceof DynamicSimpleProperty ? ((DynamicSimpleProperty) p).getDefaultValue() : v);
            }
        }
        insertRow(type.getAlias(), cols, vals);
        TreeSet<String> locales = new TreeSet<>();
        for (LocaleString l : lang.values()) {
            if (l != null) {
                locales.addAll(l.keySet());
            }
        }
        for (String locale : locales) {
            List<String> lcols = new ArrayList<>(List.of("fpkid", pkColumn, "flocaleid"));
            List<Object> lvals = new ArrayList<>(List.of(nextId(), pk, locale));
            for (Map.Entry<String, LocaleString> e : lang.entrySet()) {
                lcols.add(e.getKey());
                lvals.add(e.getValue() == null ? null : e.getValue().get(locale));
            }
            insertRow(type.getAlias() + "_l", lcols, lvals);
        }
    }

    private void insertRow(String table, List<String> cols, List<?> vals) {
        StringBuilder marks = new StringBuilder();
        for (int i = 0; i < cols.size(); i++) {
            marks.append(i == 0 ? "?" : ",?");
        }
        update("INSERT INTO " + table + " (" + String.join(",", cols) + ") VALUES (" + marks + ")", vals);
    }

    /** Deletes objects of an entity by key, with their entries, texts and multi references. */
    public synchronized void delete(MainEntityType type, Collection<?> pks) {
        if (type.getAlias() == null || pks.isEmpty()) {
            return;
        }
        List<Object> keys = new ArrayList<>();
        for (Object pk : pks) {
            keys.add(toKey(type, pk));
        }
        deleteRows(type, "fid", keys);
        invalidate();
    }

    private void deleteRows(DynamicObjectType type, String byColumn, List<Object> keys) {
        if (keys.isEmpty()) {
            return;
        }
        String pkColumn = type.getPrimaryKey().getAlias();
        List<Object> ownPks = new ArrayList<>();
        for (Map<String, Object> r : query("SELECT " + pkColumn + " FROM " + type.getAlias() + " WHERE " + byColumn
                + " IN (" + marks(keys.size()) + ")", keys)) {
            ownPks.add(r.get(pkColumn));
        }
        if (ownPks.isEmpty()) {
            return;
        }
        boolean hasLang = false;
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp && ((EntryProp) p).getItemType().getAlias() != null) {
                deleteRows(((EntryProp) p).getItemType(), pkColumn, ownPks);
            } else if (p instanceof MulBasedataProp && p.getAlias() != null) {
                update("DELETE FROM " + p.getAlias() + " WHERE fid IN (" + marks(ownPks.size()) + ")", ownPks);
            } else if (p instanceof MuliLangTextProp) {
                hasLang = true;
            }
        }
        if (hasLang) {
            update("DELETE FROM " + type.getAlias() + "_l WHERE " + pkColumn + " IN (" + marks(ownPks.size()) + ")", ownPks);
        }
        update("DELETE FROM " + type.getAlias() + " WHERE " + pkColumn + " IN (" + marks(ownPks.size()) + ")", ownPks);
    }

    private static String marks(int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            sb.append(i == 0 ? "?" : ",?");
        }
        return sb.toString();
    }

    // ---------------------------------------------------------------- records from JSON

    /** Saves records given as JSON objects (field name to value; entries as arrays of rows). */
    public synchronized void load(JSONArray records, String entityId) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityId);
        for (Object r : records) {
            DynamicObject obj = new DynamicObject(type);
            fillFromJson(obj, (JSONObject) r);
            save(obj);
        }
    }

    /** Saves the records of a file that maps entity ids to arrays of records. */
    public synchronized void loadAll(JSONObject byEntity) {
        for (Map.Entry<String, Object> e : byEntity.entrySet()) {
            load((JSONArray) e.getValue(), e.getKey());
        }
    }

    private static void fillFromJson(DynamicObject obj, JSONObject json) {
        for (Map.Entry<String, Object> f : json.entrySet()) {
            IDataEntityProperty p = obj.getDataEntityType().getProperty(f.getKey());
            if (p instanceof EntryProp) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(p.getName());
                for (Object r : (JSONArray) f.getValue()) {
                    fillFromJson(rows.addNew(), (JSONObject) r);
                }
            } else if (p instanceof MulBasedataProp) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(p.getName());
                for (Object id : (JSONArray) f.getValue()) {
                    rows.addNew().set("fbasedataid", id);
                }
            } else {
                obj.set(f.getKey(), f.getValue() instanceof JSONObject ? f.getValue().toString() : f.getValue());
            }
        }
    }

    // ---------------------------------------------------------------- resources

    /** The ids of all metadata files on the class path. */
    public static List<String> metadataIds() {
        return resourceNames("metadata");
    }

    private static List<String> resourceNames(String folder) {
        TreeSet<String> names = new TreeSet<>();
        try {
            Enumeration<URL> urls = Store.class.getClassLoader().getResources(folder);
            while (urls.hasMoreElements()) {
                URL url = urls.nextElement();
                if ("file".equals(url.getProtocol())) {
                    File[] files = new File(url.toURI()).listFiles();
                    if (files != null) {
                        for (File f : files) {
                            if (f.getName().endsWith(".json")) {
                                names.add(f.getName().substring(0, f.getName().length() - 5));
                            }
                        }
                    }
                } else if ("jar".equals(url.getProtocol())) {
                    try (JarFile jar = ((JarURLConnection) url.openConnection()).getJarFile()) {
                        for (Enumeration<JarEntry> en = jar.entries(); en.hasMoreElements();) {
                            String n = en.nextElement().getName();
                            if (n.startsWith(folder + "/") && n.endsWith(".json")) {
                                names.add(n.substring(folder.length() + 1, n.length() - 5));
                            }
                        }
                    }
                }
            }
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        return new ArrayList<>(names);
    }

    public static String readResource(String path) {
        try (InputStream in = Store.class.getClassLoader().getResourceAsStream(path)) {
            if (in == null) {
                throw new IllegalArgumentException("No resource " + path);
            }
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
