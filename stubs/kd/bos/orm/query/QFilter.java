/* Stand-in for the platform: a filter condition (field, operator, value) evaluated against store records. */
package kd.bos.orm.query;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Holds one condition of a field, an operator and a value, plus other filters joined by AND or OR,
 * and evaluates it in memory against the values a field path reaches. Before matching, a reference
 * becomes its primary key, booleans become "1" or "0", and dates, numbers and numeric strings
 * become decimals, so "5" equals 5. Joined filters combine left to right with no precedence, so
 * a.or(b).and(c) is read as (a or b) and c.
 */
public class QFilter implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public String getProperty() {
        return property;
    }

    /** Joins a filter with AND, in place. */
    public QFilter and(QFilter filter) {
        nests.add(new Object[] {"and", filter});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    /** Joins a filter with OR, in place. */
    public QFilter or(QFilter filter) {
        nests.add(new Object[] {"or", filter});
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    /** The fields this filter and its joined filters name. */
    public List<String> fields() {
        List<String> fields = new ArrayList<>();
        fields.add(property);
        for (Object[] nest : nests) {
            fields.addAll(((QFilter) nest[1]).fields());
        }
        return fields;
    }

    /** Evaluates the filter; {@code values} gives every value a field path reaches (several through an entry). */
    public boolean test(Function<String, List<Object>> values) {
        boolean result = false;
        for (Object v : values.apply(property)) {
            if (match(v)) {
                result = true;
                break;
            }
        }
        for (Object[] nest : nests) {
            boolean other = ((QFilter) nest[1]).test(values);
            result = "and".equals(nest[0]) ? result && other : result || other;
        }
        return result;
    }

    private boolean match(Object v) {
        switch (cp) {
            case "=":
                return same(v, value);
            case "!=":
            case "<>":
                return !same(v, value);
            case "in":
                return in(v);
            case "not in":
                return !in(v);
            case ">":
                return compare(v, value) > 0;
            case ">=":
                return compare(v, value) >= 0;
            case "<":
                return compare(v, value) < 0;
            case "<=":
                return compare(v, value) <= 0;
            case "like":
                return v != null && String.valueOf(v).matches(String.valueOf(value).replace("%", ".*").replace("_", "."));
            case "is null":
                return isEmpty(v);
            case "is not null":
                return !isEmpty(v);
            default:
                throw new IllegalArgumentException("operator " + cp);
        }
    }

    private boolean in(Object v) {
        if (value instanceof Collection) {
            for (Object o : (Collection<?>) value) {
                if (same(v, o)) {
                    return true;
                }
            }
            return false;
        }
        if (value != null && value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                if (same(v, Array.get(value, i))) {
                    return true;
                }
            }
            return false;
        }
        return same(v, value);
    }

    private static boolean isEmpty(Object v) {
        v = normal(v);
        return v == null || "".equals(v) || (v instanceof BigDecimal && ((BigDecimal) v).signum() == 0);
    }

    private static Object normal(Object v) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? "1" : "0";
        }
        if (v instanceof Date) {
            return BigDecimal.valueOf(((Date) v).getTime());
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof String && ((String) v).matches("-?\\d+(\\.\\d+)?")) {
            return new BigDecimal((String) v);
        }
        return v;
    }

    /** Equal values; an empty reference, null, "" and 0 count as the same empty value. */
    private static boolean same(Object a, Object b) {
        if (isEmpty(a) || isEmpty(b)) {
            return isEmpty(a) && isEmpty(b);
        }
        return compare(a, b) == 0;
    }

    public static int compareValues(Object a, Object b) {
        return compare(a, b);
    }

    private static int compare(Object a, Object b) {
        a = normal(a);
        b = normal(b);
        if (a == null || b == null) {
            return a == b ? 0 : (a == null ? -1 : 1);
        }
        if (a instanceof BigDecimal && b instanceof BigDecimal) {
            return ((BigDecimal) a).compareTo((BigDecimal) b);
        }
        return a.toString().compareTo(b.toString());
    }

    @Override
    public String toString() {
        return property + " " + cp + " " + value + (nests.isEmpty() ? "" : " " + nests.size() + " joined");
    }
}
