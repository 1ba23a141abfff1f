package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

/**
 * Stand-in for the platform's kd.bos.algo.Row: one row of a row set, read by field name.
 */
public class Row {

    private final RowMeta rowMeta;
    private final Object[] values;

    Row(RowMeta rowMeta, Object[] values) {
        this.rowMeta = rowMeta;
        this.values = values;
    }

    boolean has(String name) {
        return rowMeta.getFieldIndex(name) >= 0;
    }

    public Object get(String name) {
        int index = rowMeta.getFieldIndex(name);
        if (index < 0) {
            throw new IllegalArgumentException("no field " + name);
        }
        return values[index];
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : value.toString();
    }

    public Long getLong(String name) {
        Object value = get(name);
        return value == null ? null : ((Number) value).longValue();
    }

    public Integer getInteger(String name) {
        Object value = get(name);
        return value == null ? null : ((Number) value).intValue();
    }

    public BigDecimal getBigDecimal(String name) {
        Object value = get(name);
        return value == null ? null : new BigDecimal(value.toString());
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }
}
