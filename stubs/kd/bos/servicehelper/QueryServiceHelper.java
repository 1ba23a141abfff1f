package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the platform's kd.bos.servicehelper.QueryServiceHelper and its database: an in-memory store of
 * entity rows. A row is a map of field values; an entry is a list of entry rows under the entry's name.
 * Selecting "entry.field" gives one result row per entry row; "path as alias" names a result field.
 */
public class QueryServiceHelper {

    /** 实体名 -> 数据行 */
    private static final Map<String, List<Map<String, Object>>> STORE = new HashMap<>(16);

    /**
     * getRows and clear reach straight into the in-memory store; the platform's QueryServiceHelper
     * has no such methods.
     */
    public static List<Map<String, Object>> getRows(String entityName) {
        return STORE.computeIfAbsent(entityName, k -> new ArrayList<>(16));
    }

    public static void clear() {
        STORE.clear();
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection collection = new DynamicObjectCollection();
        String[][] fields = parseFields(selectFields);
        for (Object[] values : select(entityName, fields, filters)) {
            Map<String, Object> row = new HashMap<>(16);
            for (int i = 0; i < fields.length; i++) {
                row.put(fields[i][1], values[i]);
            }
            collection.add(new DynamicObject(entityName, row));
        }
        return collection;
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
                                       String orderBys) {
        String[][] fields = parseFields(selectFields);
        String[] names = new String[fields.length];
        for (int i = 0; i < fields.length; i++) {
            names[i] = fields[i][1];
        }
        DataSet dataSet = Algo.create(algoKey).createDataSet(select(entityName, fields, filters),
                new RowMeta(names, new DataType[names.length]));
        return orderBys == null ? dataSet : dataSet.orderBy(orderBys.split(","));
    }

    private static String[][] parseFields(String selectFields) {
        String[] items = selectFields.split(",");
        String[][] fields = new String[items.length][];
        for (int i = 0; i < items.length; i++) {
            String[] parts = items[i].trim().split("\\s+as\\s+");
            fields[i] = new String[]{parts[0].trim(), parts[parts.length - 1].trim()};
        }
        return fields;
    }

    private static List<Object[]> select(String entityName, String[][] fields, QFilter[] filters) {
        List<String> paths = new ArrayList<>(16);
        for (String[] field : fields) {
            paths.add(field[0]);
        }
        for (QFilter filter : filters == null ? new QFilter[0] : filters) {
            if (filter != null) {
                paths.add(filter.getProperty());
            }
        }
        List<Object[]> result = new ArrayList<>(16);
        for (Map<String, Object> row : getRows(entityName)) {
            String entryName = null;
            for (String path : paths) {
                if (path.contains(".") && (row.get(path.split("\\.")[0]) instanceof List)) {
                    entryName = path.split("\\.")[0];
                }
            }
            List<?> entryRows = entryName == null ? Collections.emptyList() : (List<?>) row.get(entryName);
            List<Object> joined = new ArrayList<>(entryRows);
            if (joined.isEmpty()) {
                joined.add(Collections.emptyMap());
            }
            for (Object entryRow : joined) {
                if (matches(row, (Map<?, ?>) entryRow, entryName, filters)) {
                    Object[] values = new Object[fields.length];
                    for (int i = 0; i < fields.length; i++) {
                        values[i] = value(row, (Map<?, ?>) entryRow, entryName, fields[i][0]);
                    }
                    result.add(values);
                }
            }
        }
        return result;
    }

    private static boolean matches(Map<String, Object> row, Map<?, ?> entryRow, String entryName, QFilter[] filters) {
        for (QFilter filter : filters == null ? new QFilter[0] : filters) {
            if (filter != null && !filter.test(value(row, entryRow, entryName, filter.getProperty()))) {
                return false;
            }
        }
        return true;
    }

    private static Object value(Map<String, Object> row, Map<?, ?> entryRow, String entryName, String path) {
        if (entryName != null && path.startsWith(entryName + ".")) {
            return entryRow.get(path.substring(entryName.length() + 1));
        }
        return new DynamicObject(null, row).get(path);
    }
}
