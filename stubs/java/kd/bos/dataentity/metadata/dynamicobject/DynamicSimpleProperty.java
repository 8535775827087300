// Stand-in for the host platform: a property holding a plain value (text, number, date, flag).
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DynamicSimpleProperty extends DynamicProperty {
    private Object defaultValue;
    private boolean hasDefault;

    public DynamicSimpleProperty(String name, Class<?> propertyType) {
        super(name, propertyType);
    }

    public DynamicSimpleProperty(String name, Class<?> propertyType, Object defaultValue) {
        super(name, propertyType);
        this.defaultValue = defaultValue;
        this.hasDefault = true;
    }

    /** Sets the value a new object takes, given as text, number or flag. */
    public void setDefaultValue(Object value) {
        this.defaultValue = convert(value);
        this.hasDefault = true;
    }

    @Override
    public Object getDefaultValue() {
        if (hasDefault) {
            return defaultValue;
        }
        Class<?> t = getPropertyType();
        if (t == String.class) {
            return "";
        } else if (t == Integer.class) {
            return 0;
        } else if (t == Long.class) {
            return 0L;
        } else if (t == BigDecimal.class) {
            return BigDecimal.ZERO;
        } else if (t == Boolean.class) {
            return Boolean.FALSE;
        }
        return null;
    }

    /** Converts a value given as text, number or flag into this property's type. */
    public Object convert(Object v) {
        Class<?> t = getPropertyType();
        if (v == null || t == null || t == Object.class || t.isInstance(v) && !(v instanceof Date)) {
            return v == null ? getDefaultValue() : v;
        }
        String s = v.toString().trim();
        if (t == String.class) {
            if (v instanceof BigDecimal) {
                return ((BigDecimal) v).stripTrailingZeros().toPlainString();
            }
            return v instanceof Boolean ? ((Boolean) v ? "1" : "0") : v.toString();
        } else if (t == Boolean.class) {
            return "1".equals(s) || "true".equalsIgnoreCase(s);
        } else if (t == Date.class) {
            if (v instanceof Date) {
                return new Date(((Date) v).getTime());
            }
            if (v instanceof Number) {
                return new Date(((Number) v).longValue());
            }
            if (s.isEmpty()) {
                return null;
            }
            // the last is Java's own text of a date (Date.toString)
            for (String f : new String[] {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd", "EEE MMM dd HH:mm:ss zzz yyyy"}) {
                try {
                    return new SimpleDateFormat(f, java.util.Locale.ENGLISH).parse(s);
                } catch (ParseException e) {
                    // try the next format
                }
            }
            return Timestamp.valueOf(s);
        }
        if (s.isEmpty()) {
            return getDefaultValue();
        }
        BigDecimal d = v instanceof Boolean ? ((Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO) : new BigDecimal(s);
        if (t == Integer.class) {
            return d.setScale(0, RoundingMode.DOWN).intValue();
        } else if (t == Long.class) {
            return d.setScale(0, RoundingMode.DOWN).longValue();
        }
        return d;
    }
}
