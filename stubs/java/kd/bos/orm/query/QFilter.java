// Stand-in for the host platform: a query condition, evaluated in Java on loaded objects. A path
// follows references ("goods.number"); a condition on an entry field holds when any row holds.
package kd.bos.orm.query;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.db.Store;
import kd.bos.entity.property.MulBasedataProp;

public class QFilter implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String property;
    private final String cp;
    private Object value;
    /** SQL whose first column gives the values, for a condition built by sqlExpress. */
    private String sql;
    /** The field whose value the property is compared with, for a condition built by of. */
    private String otherProperty;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp == null ? "=" : cp.trim().toLowerCase();
        this.value = value;
    }

    public static QFilter sqlExpress(String property, String cp, String sql) {
        QFilter f = new QFilter(property, cp, null);
        f.sql = sql.trim();
        return f;
    }

    /**
     * A condition written as text, "field op operand": the operand is ? (the first parameter) or
     * another field of the same object (as in "id <> basedatafield").
     */
    public static QFilter of(String expression, Object... params) {
        java.util.regex.Matcher m = Pattern.compile("^\\s*(\\S+)\\s*(<>|!=|>=|<=|=|>|<|(?i:not like|like|not in|in))\\s*(.+?)\\s*$")
                .matcher(expression);
        if (!m.matches()) {
            throw new IllegalArgumentException("Cannot read the condition " + expression);
        }
        String operand = m.group(3);
        if ("?".equals(operand)) {
            return new QFilter(m.group(1), m.group(2), params.length > 0 ? params[0] : null);
        }
        QFilter f = new QFilter(m.group(1), m.group(2), null);
        f.otherProperty = operand;
        return f;
    }

    public QFilter and(QFilter filter) {
        if (filter != null) {
            nests.add(new Object[] {"and", filter});
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        if (filter != null) {
            nests.add(new Object[] {"or", filter});
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    /** Whether all filters hold for the object; rows of entries bound by name stand for their entry. */
    public static boolean testAll(QFilter[] filters, DynamicObject obj, Map<String, DynamicObject> bound) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !f.test(obj, bound)) {
                    return false;
                }
            }
        }
        return true;
    }

    public boolean test(DynamicObject obj, Map<String, DynamicObject> bound) {
        // "a and b or c" reads as "(a and b) or c", as in SQL.
        boolean group = testSelf(obj, bound);
        for (Object[] nest : nests) {
            QFilter f = (QFilter) nest[1];
            if ("or".equals(nest[0])) {
                if (group) {
                    return true;
                }
                group = f.test(obj, bound);
            } else if (group) {
                group = f.test(obj, bound);
            }
        }
        return group;
    }

    private boolean testSelf(DynamicObject obj, Map<String, DynamicObject> bound) {
        if (property == null || property.isEmpty() || "1".equals(property) && "=".equals(cp)) {
            return true;
        }
        if (sql != null) {
            // The subquery runs on its own here, and the values in its first column become the
            // operand, whereas the platform puts the SQL into the text of the query it builds.
            String q = sql.startsWith("(") && sql.endsWith(")") ? sql.substring(1, sql.length() - 1) : sql;
            List<Object> found = new ArrayList<>();
            for (Map<String, Object> row : Store.get().query(q, Collections.emptyList())) {
                found.add(row.values().iterator().next());
            }
            value = found;
        }
        if (otherProperty != null) {
            List<Object> other = resolve(obj, otherProperty, bound);
            value = other.isEmpty() ? null : other.get(0);
        }
        List<Object> values = resolve(obj, property, bound);
        if (values.isEmpty()) {
            values = Collections.singletonList(null);
        }
        for (Object v : values) {
            if (compare(v)) {
                return true;
            }
        }
        return false;
    }

    private boolean compare(Object v) {
        switch (cp) {
            case "=":
                return equal(v, value);
            case "!=":
            case "<>":
                return !equal(v, value);
            case ">":
                return order(v, value) > 0;
            case ">=":
                return order(v, value) >= 0;
            case "<":
                return order(v, value) < 0;
            case "<=":
                return order(v, value) <= 0;
            case "in":
                return in(v);
            case "not in":
                return !in(v);
            case "like":
                return like(v);
            case "not like":
                return !like(v);
            case "is null":
                return isNull(v);
            case "is not null":
                return !isNull(v);
            default:
                throw new UnsupportedOperationException("QFilter compare type " + cp);
        }
    }

    private boolean in(Object v) {
        for (Object each : items(value)) {
            if (equal(v, each)) {
                return true;
            }
        }
        return false;
    }

    private boolean like(Object v) {
        if (v == null) {
            return false;
        }
        String pattern = String.valueOf(value);
        StringBuilder re = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            re.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
        }
        return Pattern.compile(re.toString(), Pattern.DOTALL).matcher(text(v)).matches();
    }

    private static boolean isNull(Object v) {
        return v == null || "".equals(text(v).trim());
    }

    static List<Object> items(Object value) {
        List<Object> list = new ArrayList<>();
        if (value instanceof Collection) {
            list.addAll((Collection<?>) value);
        } else if (value != null && value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                list.add(Array.get(value, i));
            }
        } else {
            list.add(value);
        }
        return list;
    }

    private static String text(Object v) {
        if (v instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) v).getPkValue());
        }
        return v instanceof BigDecimal ? ((BigDecimal) v).stripTrailingZeros().toPlainString() : String.valueOf(v);
    }

    static boolean equal(Object a, Object b) {
        if (a == null || b == null) {
            return a == b;
        }
        return order(a, b) == 0;
    }

    /** Orders two values as numbers, dates, flags or text, whichever both can be read as. */
    static int order(Object a, Object b) {
        if (a instanceof DynamicObject) {
            a = ((DynamicObject) a).getPkValue();
        }
        if (b instanceof DynamicObject) {
            b = ((DynamicObject) b).getPkValue();
        }
        if (a == null || b == null) {
            return a == b ? 0 : a == null ? -1 : 1;
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(flag(a), flag(b));
        }
        if (a instanceof Date || b instanceof Date) {
            return Long.compare(time(a), time(b));
        }
        BigDecimal x = number(a);
        BigDecimal y = number(b);
        if (x != null && y != null && (a instanceof Number || b instanceof Number)) {
            return x.compareTo(y);
        }
        return text(a).compareTo(text(b));
    }

    private static boolean flag(Object v) {
        return v instanceof Boolean ? (Boolean) v : "1".equals(text(v)) || "true".equalsIgnoreCase(text(v));
    }

    private static long time(Object v) {
        if (v instanceof Date) {
            return ((Date) v).getTime();
        }
        return ((Date) new kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty("t", Date.class).convert(v)).getTime();
    }

    private static BigDecimal number(Object v) {
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        } else if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        String s = text(v).trim();
        return s.matches("-?\\d+(\\.\\d+)?") ? new BigDecimal(s) : null;
    }

    /**
     * The values a path reaches from an object: through references, into entries (every row, or the
     * bound row of that entry), and, for a bare name the head lacks, into the entry that has it.
     */
    public static List<Object> resolve(DynamicObject obj, String path, Map<String, DynamicObject> bound) {
        return resolve(obj, path, bound, false);
    }

    /** As resolve; with objects, a reference at the end of the path gives the referred object. */
    public static List<Object> resolve(DynamicObject obj, String path, Map<String, DynamicObject> bound, boolean objects) {
        List<Object> out = new ArrayList<>();
        String[] segs = path.trim().split("\\.");
        IDataEntityProperty first = obj.getDataEntityType().getProperty(segs[0]);
        if (first == null && !obj.containsProperty(segs[0]) && segs.length == 1) {
            for (IDataEntityProperty p : obj.getDataEntityType().getProperties()) {
                if (p instanceof DynamicCollectionProperty && !(p instanceof MulBasedataProp)
                        && ((DynamicCollectionProperty) p).getItemType().getProperty(segs[0]) != null) {
                    walk(obj, new String[] {p.getName(), segs[0]}, 0, bound, out, objects);
                    return out;
                }
            }
        }
        walk(obj, segs, 0, bound, out, objects);
        return out;
    }

    private static void walk(Object cur, String[] segs, int i, Map<String, DynamicObject> bound, List<Object> out, boolean objects) {
        if (i == segs.length) {
            out.add(objects && cur instanceof DynamicObject ? cur : leaf(cur));
            return;
        }
        if (cur == null) {
            out.add(null);
            return;
        }
        if (!(cur instanceof DynamicObject)) {
            out.add(null);
            return;
        }
        DynamicObject obj = (DynamicObject) cur;
        String seg = segs[i];
        IDataEntityProperty p = obj.getDataEntityType().getProperty(seg);
        if (p == null) {
            if ("id".equalsIgnoreCase(seg)) {
                walk(obj.getPkValue(), segs, i + 1, bound, out, objects);
            } else {
                walk(obj.get(seg), segs, i + 1, bound, out, objects);
            }
            return;
        }
        if (p instanceof DynamicCollectionProperty) {
            DynamicObject row = bound == null ? null : bound.get(p.getName().toLowerCase());
            List<DynamicObject> rows = row != null ? Collections.singletonList(row) : obj.getDynamicObjectCollection(p.getName());
            if (rows.isEmpty()) {
                out.add(null);
            }
            for (DynamicObject r : rows) {
                if (p instanceof MulBasedataProp && !(i + 1 < segs.length && segs[i + 1].toLowerCase().startsWith("fbasedataid"))) {
                    walk(r.get("fbasedataid"), segs, i + 1, bound, out, objects);
                } else {
                    walk(r, segs, i + 1, bound, out, objects);
                }
            }
            return;
        }
        if (p instanceof DynamicComplexProperty && i == segs.length - 1 && !objects) {
            out.add(obj.get(p.getName() + "_id"));
            return;
        }
        walk(obj.get(p), segs, i + 1, bound, out, objects);
    }

    private static Object leaf(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        } else if (v instanceof LocaleString) {
            return v.toString();
        } else if (v instanceof DynamicObjectCollection) {
            return null;
        }
        return v;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(property + " " + cp + " " + (sql != null ? sql : otherProperty != null ? otherProperty : value));
        for (Object[] nest : nests) {
            sb.append(' ').append(nest[0]).append(" (").append(nest[1]).append(')');
        }
        return sb.toString();
    }
}
