package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the platform's kd.bos.algo.DataSet: an in-memory row set that is read once.
 * Reading it (hasNext/next) or deriving another set from it uses its rows up; copy() gives a fresh reader.
 */
public class DataSet {

    private final RowMeta rowMeta;
    private final List<Object[]> rows;
    private int cursor;

    DataSet(RowMeta rowMeta, List<Object[]> rows) {
        this.rowMeta = rowMeta;
        this.rows = new ArrayList<>(rows);
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }

    public boolean hasNext() {
        return cursor < rows.size();
    }

    public Row next() {
        return new Row(rowMeta, rows.get(cursor++));
    }

    public boolean isEmpty() {
        return !hasNext();
    }

    /** 关闭后释放行 */
    public void close() {
        rows.clear();
        cursor = 0;
    }

    public DataSet copy() {
        return new DataSet(rowMeta, rows.subList(cursor, rows.size()));
    }

    /** 派生数据集会读完本数据集 */
    private List<Row> take() {
        List<Row> left = new ArrayList<>(rows.size());
        while (hasNext()) {
            left.add(next());
        }
        return left;
    }

    public DataSet filter(String expr) {
        return filter(expr, Collections.emptyMap());
    }

    public DataSet filter(String expr, Map<String, Object> params) {
        Expr condition = Expr.parse(expr);
        List<Object[]> kept = new ArrayList<>(rows.size());
        for (Row row : take()) {
            if (Boolean.TRUE.equals(condition.eval(row, params))) {
                kept.add(rowValues(row));
            }
        }
        return new DataSet(rowMeta, kept);
    }

    public DataSet select(String... fields) {
        String[] names = new String[fields.length];
        String[] exprs = new String[fields.length];
        for (int i = 0; i < fields.length; i++) {
            String[] parts = fields[i].trim().split("(?i)\\s+as\\s+");
            exprs[i] = parts[0];
            names[i] = parts[parts.length - 1].trim();
        }
        return compute(names, exprs, false);
    }

    public DataSet addField(String expr, String alias) {
        return compute(new String[]{alias}, new String[]{expr}, true);
    }

    public DataSet addNullField(String name) {
        return addField("null", name);
    }

    public DataSet updateField(String name, String expr) {
        return updateFields(new String[]{name}, new String[]{expr});
    }

    public DataSet updateFields(String[] names, String[] exprs) {
        String[] all = rowMeta.getFieldNames();
        String[] allExprs = all.clone();
        for (int i = 0; i < names.length; i++) {
            allExprs[Arrays.asList(all).indexOf(names[i])] = exprs[i];
        }
        return compute(all, allExprs, false);
    }

    /** 按表达式计算新字段，keep为真时保留原字段 */
    private DataSet compute(String[] names, String[] exprs, boolean keep) {
        Expr[] parsed = Arrays.stream(exprs).map(Expr::parse).toArray(Expr[]::new);
        int offset = keep ? rowMeta.getFieldNames().length : 0;
        List<Object[]> result = new ArrayList<>(rows.size());
        for (Row row : take()) {
            Object[] values = keep ? Arrays.copyOf(rowValues(row), offset + names.length) : new Object[names.length];
            for (int i = 0; i < parsed.length; i++) {
                values[offset + i] = parsed[i].eval(row, Collections.emptyMap());
            }
            result.add(values);
        }
        String[] fieldNames = names;
        if (keep) {
            fieldNames = Arrays.copyOf(rowMeta.getFieldNames(), offset + names.length);
            System.arraycopy(names, 0, fieldNames, offset, names.length);
        }
        return new DataSet(new RowMeta(fieldNames, new DataType[fieldNames.length]), result);
    }

    private Object[] rowValues(Row row) {
        Object[] values = new Object[rowMeta.getFieldNames().length];
        for (int i = 0; i < values.length; i++) {
            values[i] = row.get(rowMeta.getFieldNames()[i]);
        }
        return values;
    }

    public DataSet union(DataSet other) {
        List<Object[]> all = new ArrayList<>(rows.subList(cursor, rows.size()));
        cursor = rows.size();
        for (Row row : other.take()) {
            all.add(other.rowValues(row));
        }
        return new DataSet(rowMeta, all);
    }

    public DataSet orderBy(String[] fields) {
        Comparator<Object[]> comparator = (a, b) -> 0;
        for (String field : fields) {
            String[] parts = field.trim().split("\\s+");
            int index = rowMeta.getFieldIndex(parts[0]);
            Comparator<Object[]> byField = (a, b) -> compareValues(a[index], b[index]);
            if (parts.length > 1 && "desc".equalsIgnoreCase(parts[1])) {
                byField = byField.reversed();
            }
            comparator = comparator.thenComparing(byField);
        }
        List<Object[]> sorted = new ArrayList<>(rows.subList(cursor, rows.size()));
        cursor = rows.size();
        sorted.sort(comparator);
        return new DataSet(rowMeta, sorted);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    static int compareValues(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Number && b instanceof Number) {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
        }
        return ((Comparable) a).compareTo(b);
    }

    public GroupbyDataSet groupBy(String[] fields) {
        return new GroupbyDataSet(this, fields);
    }

    /** 分组汇总，供GroupbyDataSet使用 */
    DataSet sumBy(String[] keys, List<String> sums) {
        Map<List<Object>, Object[]> groups = new LinkedHashMap<>(16);
        for (Row row : take()) {
            List<Object> key = new ArrayList<>(keys.length);
            for (String name : keys) {
                key.add(row.get(name));
            }
            Object[] values = groups.computeIfAbsent(key, k -> Arrays.copyOf(k.toArray(), keys.length + sums.size()));
            for (int i = 0; i < sums.size(); i++) {
                BigDecimal value = row.getBigDecimal(sums.get(i));
                if (value != null) {
                    Object old = values[keys.length + i];
                    values[keys.length + i] = old == null ? value : ((BigDecimal) old).add(value);
                }
            }
        }
        List<String> names = new ArrayList<>(Arrays.asList(keys));
        names.addAll(sums);
        return new DataSet(new RowMeta(names.toArray(new String[0]), new DataType[names.size()]),
                new ArrayList<>(groups.values()));
    }
}
