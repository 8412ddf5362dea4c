// Stand-in for the host's ORM filter: a property, a comparison and a value, tested on records.
package kd.bos.orm.query;

import java.util.Collection;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    /**
     * Records whose property contains the value.
     */
    public static QFilter like(String property, String value) {
        return new QFilter(property, "like", "%" + value + "%");
    }

    public boolean test(DynamicObject obj) {
        Object actual = obj.get(property);
        switch (cp) {
            case "=":
                return same(actual, value);
            case "!=":
            case "<>":
                return !same(actual, value);
            case "in":
                return ((Collection<?>) value).stream().anyMatch(v -> same(actual, v));
            case "like":
                String regex = Pattern.quote(String.valueOf(value)).replace("%", "\\E.*\\Q");
                return actual != null && Pattern.compile(regex, Pattern.CASE_INSENSITIVE).matcher(actual.toString()).matches();
            case ">":
                return compare(actual) > 0;
            case ">=":
                return compare(actual) >= 0;
            case "<":
                return compare(actual) < 0;
            case "<=":
                return compare(actual) <= 0;
            default:
                throw new IllegalArgumentException("unsupported comparison " + cp);
        }
    }

    private static boolean same(Object actual, Object expected) {
        if (actual == null || expected == null) {
            return actual == expected;
        }
        return actual.toString().equals(expected.toString());
    }

    private int compare(Object actual) {
        if (actual instanceof Number && value instanceof Number) {
            return Double.compare(((Number) actual).doubleValue(), ((Number) value).doubleValue());
        }
        return String.valueOf(actual).compareTo(String.valueOf(value));
    }
}
