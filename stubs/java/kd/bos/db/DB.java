// Stand-in for the host platform: SQL and table metadata on a route. Every route leads to the
// store's H2 database; the calls run real SQL and read the driver's metadata (names lower case).
package kd.bos.db;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.SqlParameter;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

public class DB {
    private DB() {
    }

    /** Runs a query with its parameters and hands the result to the handler. */
    public static <T> T query(DBRoute route, String sql, SqlParameter[] params, ResultSetHandler<T> handler) {
        // The route is ignored here: every call runs on the store's single H2 connection, whereas
        // the platform picks the database by the route.
        Store store = Store.get();
        synchronized (store) {
            try (PreparedStatement ps = store.connection().prepareStatement(sql)) {
                for (int i = 0; params != null && i < params.length; i++) {
                    ps.setObject(i + 1, params[i].getValue());
                }
                try (ResultSet rs = ps.executeQuery()) {
                    return handler.handle(rs);
                }
            } catch (SQLException e) {
                throw new KDException(e, BosErrorCode.sQL, sql + ": " + e.getMessage());
            }
        }
    }

    public static DBType getDBType(DBRoute route) {
        String product = read(md -> md.getDatabaseProductName());
        for (DBType type : DBType.values()) {
            if (type.name().equalsIgnoreCase(product)) {
                return type;
            }
        }
        throw new IllegalStateException("Unknown database " + product);
    }

    /** The table's primary key columns, in key order; empty when it has none. */
    public static List<String> getPrimaryKeys(DBRoute route, String table) {
        return read(md -> {
            Map<Integer, String> bySeq = new TreeMap<>();
            try (ResultSet rs = md.getPrimaryKeys(null, null, table.toLowerCase(Locale.ROOT))) {
                while (rs.next()) {
                    bySeq.put(rs.getInt("KEY_SEQ"), rs.getString("COLUMN_NAME"));
                }
            }
            return new ArrayList<>(bySeq.values());
        });
    }

    /** The table's indexes with their columns. */
    public static List<IndexInfo> getIndexInfo(DBRoute route, String table) {
        return read(md -> {
            Map<String, IndexInfo> indexes = new LinkedHashMap<>();
            try (ResultSet rs = md.getIndexInfo(null, null, table.toLowerCase(Locale.ROOT), false, false)) {
                while (rs.next()) {
                    String column = rs.getString("COLUMN_NAME");
                    if (column != null) {
                        indexes.computeIfAbsent(rs.getString("INDEX_NAME"), k -> new IndexInfo()).getIndexFieldInfo()
                                .add(new IndexInfo.IndexFieldInfo(column));
                    }
                }
            }
            return new ArrayList<>(indexes.values());
        });
    }

    /** The table's columns with their java.sql.Types codes; empty when there is no such table. */
    public static List<FieldInfo> getFieldInfo(DBRoute route, String table) {
        return read(md -> {
            List<FieldInfo> fields = new ArrayList<>();
            String escape = md.getSearchStringEscape();
            String pattern = table.toLowerCase(Locale.ROOT).replace("_", escape + "_").replace("%", escape + "%");
            try (ResultSet rs = md.getColumns(null, null, pattern, null)) {
                while (rs.next()) {
                    fields.add(new FieldInfo(rs.getString("COLUMN_NAME"), rs.getInt("DATA_TYPE")));
                }
            }
            return fields;
        });
    }

    private interface MetaReader<T> {
        T read(DatabaseMetaData md) throws SQLException;
    }

    private static <T> T read(MetaReader<T> reader) {
        Store store = Store.get();
        synchronized (store) {
            try {
                Connection conn = store.connection();
                return reader.read(conn.getMetaData());
            } catch (SQLException e) {
                throw new KDException(e, BosErrorCode.sQL, e.getMessage());
            }
        }
    }
}
