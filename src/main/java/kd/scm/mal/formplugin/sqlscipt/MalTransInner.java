/*
 * Extends the platform KSQL translator with two static services. checkKsql parses a script, groups
 * its statements by table, and checks each inserted literal against the column's JDBC type read
 * through DB.getFieldInfo; all messages come back as one string. generateSQL walks an entity's
 * metadata into a list of InsertTableInfo objects, one per table name: header, entries,
 * sub-entries, table groups and multi-basedata tables. It then asks MalPreInsDataScriptBuilder for
 * an insert script per table. InsertTableInfo computes its select list and where clause while it
 * is being built, so the order of steps in its constructor matters. SqlObjectInfo is the
 * per-statement record that the AST visitor fills and the checker reads.
 */
package kd.scm.mal.formplugin.sqlscipt;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.FieldInfo;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.LinkEntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.ksql.TransInner;
import kd.bos.ksql.dom.SqlSelect;
import kd.bos.ksql.dom.SqlSelectBase;
import kd.bos.ksql.dom.expr.SqlBinaryOpExpr;
import kd.bos.ksql.dom.expr.SqlCharExpr;
import kd.bos.ksql.dom.expr.SqlDateTimeExpr;
import kd.bos.ksql.dom.expr.SqlExistsExpr;
import kd.bos.ksql.dom.expr.SqlExpr;
import kd.bos.ksql.dom.expr.SqlIntExpr;
import kd.bos.ksql.dom.expr.SqlLongExpr;
import kd.bos.ksql.dom.expr.SqlNCharExpr;
import kd.bos.ksql.dom.expr.SqlNullExpr;
import kd.bos.ksql.dom.stmt.SqlDeleteStmt;
import kd.bos.ksql.dom.stmt.SqlIfStmt;
import kd.bos.ksql.dom.stmt.SqlInsertStmt;
import kd.bos.ksql.dom.stmt.SqlStmt;
import kd.bos.ksql.visitor.ASTVisitorBase;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public final class MalTransInner extends TransInner {
    /**
     * Returns an empty string for a blank script or when no check fails. Any exception during
     * parsing, visiting or checking stops the work, and its message is appended after whatever
     * text was already gathered.
     */
    public static String checkKsql(String dbRouteKey, String sql) {
        StringBuilder sb = new StringBuilder();
        if (StringUtils.isNotBlank(sql)) {
            try {
                List<SqlStmt> sqlStmts = parseStatement(sql);
                Map<String, List<SqlObjectInfo>> sqlObjectMap = new HashMap<String, List<SqlObjectInfo>>();
                for (int i = 0; i < sqlStmts.size(); i++) {
                    SqlStmt sqlStmt = sqlStmts.get(i);
                    // A fresh visitor per statement owns one SqlObjectInfo, so each statement
                    // yields its own record. Statement kinds without an override here go to the
                    // base visitor.
                    SqlObjectInfo info = (SqlObjectInfo) sqlStmt.accept(new ASTVisitorBase<SqlObjectInfo>() {
                        SqlObjectInfo info = new SqlObjectInfo();

                        public SqlObjectInfo visitSqlDeleteStmt(SqlDeleteStmt stmt) {
                            this.info.tableName = stmt.delete.tableName;
                            this.info.type = stmt.type;
                            return this.info;
                        }

                        // For an IF EXISTS guard whose subquery is a plain select, the left side
                        // of its where condition is kept in conditionIndexNames before the base
                        // visitor continues. That where condition must be a binary expression; any
                        // other shape throws, and checkKsql reports the exception as a message.
                        public SqlObjectInfo visitSqlIfStmt(SqlIfStmt stmt) {
                            SqlExpr condition = stmt.condition;
                            if (condition instanceof SqlExistsExpr) {
                                SqlSelectBase subQuery = ((SqlExistsExpr) condition).subQuery;
                                if (subQuery instanceof SqlSelect) {
                                    SqlBinaryOpExpr whereCondition = (SqlBinaryOpExpr) ((SqlSelect) subQuery).condition;
                                    String text = whereCondition.left.getOrgValue();
                                    this.info.conditionIndexNames.add(text);
                                }
                            }
                            return super.visitSqlIfStmt(stmt);
                        }

                        // Column and value lists are kept side by side because checkInsertSql
                        // pairs them by index.
                        public SqlObjectInfo visitSqlInsertStmt(SqlInsertStmt stmt) {
                            this.info.type = stmt.type;
                            this.info.fields = stmt.insert.columnList;
                            this.info.values = stmt.insert.valueList;
                            this.info.tableName = stmt.insert.tableName;
                            return this.info;
                        }
                    });
                    // Statements are bucketed by table name so column metadata is fetched once per
                    // table. Because this is a HashMap, the order of tables in the result text is
                    // not fixed.
                    List<SqlObjectInfo> sqlObjectInfos = sqlObjectMap.get(info.tableName);
                    if (sqlObjectInfos == null) {
                        sqlObjectInfos = new ArrayList<SqlObjectInfo>();
                        sqlObjectMap.put(info.tableName, sqlObjectInfos);
                    }
                    sqlObjectInfos.add(info);
                }
                Iterator<Map.Entry<String, List<SqlObjectInfo>>> iterator = sqlObjectMap.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<String, List<SqlObjectInfo>> next = iterator.next();
                    List<SqlObjectInfo> values = next.getValue();
                    sb.append(checkInsertSql(dbRouteKey, values));
                }
            } catch (Exception e) {
                sb.append(e.getMessage());
            }
        }

        return sb.toString();
    }

    /**
     * All records in the list share one table name, so the first record decides which table's
     * columns are loaded. Column names are lowercased before lookup, so a column matches only when
     * the database reports its name in lower case. An unmatched column gets a null FieldInfo and
     * its value is not checked.
     */
    private static String checkInsertSql(String dbRouteKey, List<SqlObjectInfo> sqlObjectInfos) {
        StringBuilder sb = new StringBuilder();
        if (sqlObjectInfos != null && sqlObjectInfos.size() > 0) {
            Map<String, FieldInfo> tableFieldInfo = new HashMap<String, FieldInfo>(sqlObjectInfos.size());
            String tableName = sqlObjectInfos.get(0).tableName;
            List<FieldInfo> fieldInfo = DB.getFieldInfo(new DBRoute(dbRouteKey), tableName);
            for (FieldInfo info : fieldInfo) {
                tableFieldInfo.put(info.getFieldName(), info);
            }

            for (SqlObjectInfo stmt : sqlObjectInfos) {
                // Only records with type 1, 2 or 3 have their values checked; any other record
                // adds only the text held in its errors buffer.
                if (stmt.type != 1 && stmt.type != 2 && stmt.type != 3) {
                    if (StringUtils.isNotBlank(stmt.errors.toString())) {
                        sb.append(stmt.errors.toString());
                    }
                    continue;
                }
                List columnList = stmt.fields;
                List valueList = stmt.values;
                // Values are read at the same index as columns, so the value list must be at least
                // as long as the column list. Otherwise the index error ends the whole check
                // through the catch in checkKsql.
                for (int i = 0; i < columnList.size(); i++) {
                    Object name = columnList.get(i);
                    FieldInfo columnFieldInfo = tableFieldInfo.get(String.valueOf(name).toLowerCase());
                    Object value = valueList.get(i);
                    sb.append(validateValue(columnFieldInfo, value, name, stmt));
                }
            }
        }
        return sb.toString();
    }

    /**
     * Returns one line per problem, each ending with the platform line separator, or an empty
     * string. A null FieldInfo or a null record skips every check.
     */
    private static String validateValue(FieldInfo fieldInfo, Object value, Object name, SqlObjectInfo stmt) {
        StringBuilder sb = new StringBuilder();
        if (fieldInfo != null && stmt != null) {
            int jdbcDataType = fieldInfo.getJDBCDataType();
            // Only the character types, BIGINT and the date and time types are checked.
            switch (jdbcDataType) {
                case Types.CHAR:
                case Types.VARCHAR:
                case Types.NCHAR:
                case Types.LONGNVARCHAR:
                case Types.LONGVARCHAR:
                    // A char column given a non-string literal, such as 5, gets two lines: the
                    // wrong-type line, then the null-or-empty line, because text stays null.
                    String text = null;
                    if (value instanceof SqlCharExpr) {
                        text = ((SqlCharExpr) value).text;
                    } else if (value instanceof SqlNCharExpr) {
                        text = ((SqlNCharExpr) value).text;
                    } else {
                        sb.append(String.format("please check ‘%1$s’ char value", name)).append(System.lineSeparator());
                    }
                    // An empty literal '' is reported, but a literal of two spaces is not, because
                    // its length is 2.
                    if (text == null || (StringUtils.isBlank(text) && text.length() == 0)) {
                        sb.append(String.format(" please check ‘%1$s’ char value is null or ''", name)).append(System.lineSeparator());
                    }
                    break;
                // BIGINT accepts only integer or long literals, so a quoted number like '42' is
                // reported.
                case Types.BIGINT:
                    if (!(value instanceof SqlIntExpr) && !(value instanceof SqlLongExpr)) {
                        sb.append(String.format("please check ‘%1$s’ dataType", name)).append(System.lineSeparator());
                    }
                    break;
                // Date and time columns accept a datetime literal or NULL; a plain quoted string
                // is reported.
                case Types.DATE:
                case Types.TIME:
                case Types.TIMESTAMP:
                    if (!(value instanceof SqlDateTimeExpr) && !(value instanceof SqlNullExpr)) {
                        sb.append(String.format("please check ‘%1$s’ time value", name)).append(System.lineSeparator());
                    }
                    break;
                default:
                    break;
            }
        }

        return sb.toString();
    }

    /**
     * Same as the three-argument form with ifNotExist set to false.
     */
    public static String generateSQL(String entityKey, String[] ids) {
        return generateSQL(entityKey, ids, false);
    }

    /**
     * Concatenates the scripts of every table that InsertTableInfo lists for the given keys, with
     * the main table last. Tables with an empty name are skipped, and ifNotExist is passed to the
     * builder unchanged.
     */
    public static String generateSQL(String entityKey, String[] ids, boolean ifNotExist) {
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityKey);
        InsertTableInfo insertTableInfo = new InsertTableInfo(ids, mainEntityType);
        List<InsertTableInfo> allInsertTableInfos = insertTableInfo.getAllInseartTableInfos();
        StringBuilder result = new StringBuilder();
        allInsertTableInfos.forEach(insertTable -> {
            if (StringUtils.isNotEmpty(insertTable.getTableName())) {
                MalPreInsDataScriptBuilder builder = new MalPreInsDataScriptBuilder();

                // A failure in one table is rethrown as KDBizException carrying the cause. This
                // leaves forEach at once, so no script text is returned for any table.
                try {
                    Map<String, Object> map = builder.genInsertSQLScript(DBRoute.of(insertTable.getRoute()),
                            insertTable.getTableName(), insertTable.getSelectField(), insertTable.getWhere(), null, null, ifNotExist);
                    if (map != null) {
                        result.append(map.get("sql"));
                    }
                } catch (Exception e) {
                    throw new KDBizException(e, BosErrorCode.bOS,
                            new Object[]{String.format("KSQLExpPlugin error:%s.", e.getMessage())});
                }
            }

        });
        return result.toString();
    }

    /**
     * Describes one table to copy: its name, route key, comma-separated columns and where clause
     * over the chosen keys. Only the entity constructor stores mt and fills the nested lists. The
     * other two constructors make leaf tables whose mt stays null.
     */
    private static class InsertTableInfo {

        String[] pks;
        String tableName;
        String route;
        String selectField;
        String where;
        DynamicObjectType mt;
        /**
         * Filled only for entity-level instances; for the root instance it ends up holding every
         * table to export.
         */
        List<InsertTableInfo> allInseartTableInfos;

        /**
         * Keyed by the full group table name: alias t_a with group key l gives t_a_l. Entries
         * merge their groups into their parent's map.
         */
        Map<String, InsertTableInfo> groupTableMap = new HashMap<>();

        public String getRoute() {
            return route;
        }

        public String getSelectField() {
            return selectField;
        }

        public String getWhere() {
            return where;
        }

        public List<InsertTableInfo> getAllInseartTableInfos() {
            return allInseartTableInfos;
        }

        public Map<String, InsertTableInfo> getGroupTableMap() {
            return groupTableMap;
        }

        public String getTableName() {
            return tableName;
        }

        /**
         * where and selectField are built from mt and pks first; entries and groups are collected
         * after. The resulting order is entry tables first, then multi-basedata tables, then group
         * tables, then this table.
         */
        public InsertTableInfo(String[] pks, DynamicObjectType mt) {
            this.allInseartTableInfos = new ArrayList<>();
            this.pks = pks;
            this.mt = mt;
            this.tableName = mt.getAlias();
            this.route = mt.getDBRouteKey();
            this.where = this.generateWhere();
            this.selectField = this.generateSelectField();
            this.generateEntryInsertTableInfo();
            this.generateGroupInsertTableInfo();
            // Group tables, including those merged in from entries, come after entry and
            // multi-basedata tables, in the map's own iteration order.
            this.groupTableMap.forEach((groupTableKey, insertTableInfo) -> {
                if (StringUtils.isNotEmpty(insertTableInfo.getTableName())) {
                    this.allInseartTableInfos.add(insertTableInfo);
                }

            });
            // link tables are not exported
            this.allInseartTableInfos.removeIf((t) -> {
                return StringUtils.isNotBlank(t.getTableName()) && t.getTableName().endsWith("_lk");
            });
            // Keeps the first occurrence of each table name and drops later duplicates.
            Set<String> dupSet = new HashSet<>(this.allInseartTableInfos.size());
            this.allInseartTableInfos.removeIf((insertTableInfo) -> {
                return !dupSet.add(insertTableInfo.getTableName());
            });
            // The entity's own table goes last. For an entry built inside
            // generateEntryInsertTableInfo, the list handed to the parent therefore includes the
            // entry table itself, the same object whose selectField the parent then extends.
            if (StringUtils.isNotEmpty(this.tableName)) {
                this.allInseartTableInfos.add(this);
            }

        }

        /**
         * Builds a table-group table named alias_groupKey. mt is not stored, so generateWhere
         * filters by fid with the header keys, plus the locale filter when the name ends in _l.
         */
        public InsertTableInfo(String[] pks, DynamicObjectType mt, String groupTable, String selectField) {
            this.allInseartTableInfos = new ArrayList<>();
            this.pks = pks;
            this.tableName = mt.getAlias() + '_' + groupTable;
            this.route = mt.getDBRouteKey();
            this.where = this.generateWhere();
            this.selectField = selectField;
        }

        /**
         * Builds a table named directly, used for multi-basedata tables; like a header table, it
         * is filtered by fid.
         */
        public InsertTableInfo(String[] pks, String route, String tableName, String selectField) {
            this.allInseartTableInfos = new ArrayList<>();
            this.pks = pks;
            this.tableName = tableName;
            this.route = route;
            this.where = this.generateWhere();
            this.selectField = selectField;
        }

        /**
         * Adds a column to the end of the list: for example, fid,fname plus fdesc gives
         * fid,fname,fdesc.
         */
        public void appendSelectField(String field) {
            this.selectField = this.selectField + "," + field;
        }

        /**
         * A property with an alias and either a table group or multi-language text (forced to
         * group l) joins the group table alias_key. The first such property creates the table with
         * key columns fpkid,fid,flocaleid for group l, or fid otherwise; later ones append their
         * column. For example, fname then fdesc on t_a give t_a_l with
         * fpkid,fid,flocaleid,fname,fdesc.
         */
        private void generateGroupInsertTableInfo() {
            DataEntityPropertyCollection properties = this.mt.getProperties();
            properties.forEach(iDataEntityProperty -> {
                String field = iDataEntityProperty.getAlias();
                String tableGroupKey = iDataEntityProperty.getTableGroup();
                InsertTableInfo groupInsertTableInfo;
                if (StringUtils.isNotEmpty(field) && (StringUtils.isNotEmpty(tableGroupKey) ||
                        iDataEntityProperty instanceof MuliLangTextProp)) {
                    if (iDataEntityProperty instanceof MuliLangTextProp) {
                        tableGroupKey = "l";
                    }

                    groupInsertTableInfo = this.groupTableMap.get(this.tableName + '_' + tableGroupKey);
                    if (groupInsertTableInfo == null) {
                        if ("l".equals(tableGroupKey)) {
                            field = "fpkid,fid,flocaleid," + field;
                        } else {
                            field = "fid," + field;
                        }
                        // Entry types get no multi-language table from here. Returning from the
                        // lambda skips only this property, including its multi-basedata check
                        // below.
                        if (this.mt instanceof EntryType && "l".equals(tableGroupKey)) {
                            return;
                        }
                        groupInsertTableInfo = new InsertTableInfo(this.pks, this.mt, tableGroupKey, field);
                        if (StringUtils.isNotEmpty(groupInsertTableInfo.getTableName())) {
                            this.groupTableMap.put(groupInsertTableInfo.getTableName(), groupInsertTableInfo);
                        }
                    } else {
                        groupInsertTableInfo.appendSelectField(field);
                    }

                }
                // Each multi-basedata property on a non-entry type gets its own table, named by
                // the property's alias, with columns fpkid,fid,fbasedataid; it goes straight into
                // the export list.
                if (iDataEntityProperty instanceof MulBasedataProp) {
                    if (this.mt instanceof EntryType) {
                        return;
                    }
                    this.allInseartTableInfos.add(new InsertTableInfo(this.pks, this.route, iDataEntityProperty.getAlias(), "fpkid,fid,fbasedataid"));
                }

            });
        }

        /**
         * Each entry property is expanded by a full recursive InsertTableInfo, so nested
         * sub-entries, their group tables and their multi-basedata tables are collected too.
         */
        private void generateEntryInsertTableInfo() {
            DataEntityPropertyCollection properties = this.mt.getProperties();
            properties.forEach(iDataEntityProperty -> {
                if (iDataEntityProperty instanceof EntryProp) {
                    InsertTableInfo entryInsertTableInfo = new InsertTableInfo(this.pks, ((EntryProp) iDataEntityProperty).getDynamicCollectionItemPropertyType());
                    // A sub-entry row gets fentryid, a plain entry gets fid, and a link entry gets
                    // no extra key. The change lands on the child's own instance, which is also in
                    // the list taken below.
                    if (entryInsertTableInfo.mt instanceof SubEntryType) {
                        entryInsertTableInfo.appendSelectField("fentryid");
                    } else if (!(entryInsertTableInfo.mt instanceof LinkEntryType)) {
                        entryInsertTableInfo.appendSelectField("fid");
                    }

                    this.allInseartTableInfos.addAll(entryInsertTableInfo.getAllInseartTableInfos());
                    this.groupTableMap.putAll(entryInsertTableInfo.getGroupTableMap());
                }

            });
        }

        /**
         * Lists the columns held in the entity's own table: aliased properties without a table
         * group, leaving out multi-basedata properties and multi-language text unless isGL is
         * true. The trailing comma is cut, so fnumber,fstatus, becomes fnumber,fstatus; if no
         * property matches, the result is an empty string.
         */
        private String generateSelectField() {
            DataEntityPropertyCollection properties = this.mt.getProperties();
            StringBuilder selectFieldSb = new StringBuilder();
            properties.forEach((iDataEntityProperty) -> {
                String field = iDataEntityProperty.getAlias();
                if (StringUtils.isNotEmpty(field) && StringUtils.isEmpty(iDataEntityProperty.getTableGroup())) {
                    if (!(iDataEntityProperty instanceof MuliLangTextProp) || ((MuliLangTextProp) iDataEntityProperty).isGL()) {
                        if (!(iDataEntityProperty instanceof MulBasedataProp)) {
                            selectFieldSb.append(field).append(',');
                        }

                    }
                }
            });
            if (!selectFieldSb.toString().isEmpty()) {
                selectFieldSb.delete(selectFieldSb.toString().length() - 1, selectFieldSb.toString().length());
            }

            return selectFieldSb.toString();
        }

        /**
         * Link entries get no filter. A sub-entry table is filtered on its parent entry's row ids,
         * looked up through the main entity. Every other table uses fid with the quoted keys.
         */
        private String generateWhere() {
            String res = "";
            if (!(this.mt instanceof LinkEntryType)) {
                if (this.mt instanceof SubEntryType) {
                    IDataEntityType parentDataEntityType = this.mt.getParent();
                    List<Object> pkList = new ArrayList<>(this.pks.length);
                    // Keys become Long when the main entity's primary key is a long property, so a
                    // non-numeric key throws NumberFormatException here.
                    if (parentDataEntityType.getParent().getPrimaryKey() instanceof LongProp) {
                        for (String pk : this.pks) {
                            pkList.add(Long.valueOf(pk));
                        }
                    } else {
                        pkList.addAll(Arrays.asList(this.pks));
                    }

                    QFilter qFilter = new QFilter("id", "in", pkList);
                    // Entry ids go into the clause unquoted: one id gives fentryid=7, and several
                    // give fentryid in (7,8).
                    List<String> entryIds = new ArrayList<>(1024);
                    DataSet dataSet = QueryServiceHelper.queryDataSet("subentryquery", parentDataEntityType.getParent().getName(),
                            parentDataEntityType.getName() + ".id", new QFilter[]{qFilter}, (String) null);

                    // Keeps a failure from the body so that an exception from close is attached to
                    // it as suppressed instead of replacing it.
                    Throwable e = null;
                    try {
                        for (Row row : dataSet) {
                            entryIds.add(row.getString(parentDataEntityType.getName() + ".id"));
                        }

                        if (entryIds.isEmpty()) {
                            res = "";
                        } else if (entryIds.size() == 1) {
                            res = "fentryid=" + entryIds.get(0);
                        } else {
                            res = "fentryid in (" + StringUtils.join(entryIds.toArray(), ",") + ")";
                        }
                    } catch (Throwable e1) {
                        e = e1;
                        throw e1;
                    } finally {

                        if (dataSet != null) {
                            if (e != null) {
                                try {
                                    dataSet.close();
                                } catch (Throwable e2) {
                                    e.addSuppressed(e2);
                                }
                            } else {
                                dataSet.close();
                            }
                        }
                    }
                } else if (this.pks != null && this.pks.length != 0) {
                    if (this.pks.length == 1) {
                        res = "fid = '" + escapeLiteral(this.pks[0]) + '\'';
                    } else {
                        StringBuilder sb = new StringBuilder();
                        sb.append("fid in (");
                        for (String pk : this.pks) {
                            sb.append('\'');
                            sb.append(escapeLiteral(pk)).append("',");
                        }

                        sb.delete(sb.length() - 1, sb.length());
                        sb.append(')');
                        res = sb.toString();
                    }
                } else {
                    res = "";
                }

                // Tables whose names end in _l, in any letter case, keep only zh_CN rows; this is
                // joined with and when a key filter exists.
                if (StringUtils.isNotBlank(this.getTableName()) && StringUtils.lowerCase(this.getTableName()).endsWith("_l")) {
                    res = (res.isEmpty() ? "" : res + " and ") + "FLOCALEID = 'zh_CN'";
                }

            }
            return res;
        }

        // doubles single quotes so a key cannot close the SQL string literal
        private static String escapeLiteral(String value) {
            return value == null ? null : value.replace("'", "''");
        }


        public String toString() {
            return "InsertTableInfo{tableName='" + this.tableName + '\'' + ", route='" + this.route + '\'' + ", selectField='" + this.selectField + '\'' + ", where='" + this.where + '\'' + '}';
        }
    }

    /**
     * Per-statement record filled by the visitor in checkKsql. type holds the parser's statement
     * type, which checkInsertSql compares against 1, 2 and 3.
     */
    private static class SqlObjectInfo {
        private int type;
        private String tableName;
        private List<String> conditionIndexNames;
        private List<Object> fields;
        private List<Object> values;
        private StringBuilder errors;

        private SqlObjectInfo() {
            this.conditionIndexNames = new ArrayList<>();
            this.fields = new ArrayList<>();
            this.values = new ArrayList<>();
            this.errors = new StringBuilder();
        }

        /**
         * hashCode, equals and toString keep Object's identity behaviour, so two records are equal
         * only when they are the same object.
         */
        public int hashCode() {
            return super.hashCode();
        }

        public boolean equals(Object obj) {
            return super.equals(obj);
        }

        public String toString() {
            return super.toString();
        }
    }
}
