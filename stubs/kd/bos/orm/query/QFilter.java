package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;

/**
 * Stand-in for the platform's kd.bos.orm.query.QFilter: one condition (=, in, >=, <=) on an entity field.
 */
public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public String getProperty() {
        return property;
    }

    /** 判断字段值是否满足条件 */
    public boolean test(Object fieldValue) {
        // Only in, =, >= and <= are handled; any other operator, such as > or like, tests false
        // here, whereas the platform's QFilter supports more comparisons.
        if ("in".equalsIgnoreCase(cp)) {
            for (Object item : (Collection<?>) value) {
                if (Integer.valueOf(0).equals(compare(fieldValue, item))) {
                    return true;
                }
            }
            return false;
        }
        Integer c = compare(fieldValue, value);
        if (c == null) {
            return false;
        }
        return "=".equals(cp) ? c == 0 : ">=".equals(cp) ? c >= 0 : "<=".equals(cp) && c <= 0;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Integer compare(Object a, Object b) {
        if (a == null || b == null) {
            return null;
        }
        if (a instanceof Number && b instanceof Number) {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
        }
        if (a instanceof Date && b instanceof Date) {
            return Long.compare(((Date) a).getTime(), ((Date) b).getTime());
        }
        return a.getClass() == b.getClass() ? ((Comparable) a).compareTo(b) : a.toString().compareTo(b.toString());
    }
}
