package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the platform's kd.bos.dataentity.entity.DynamicObject: one entity row as named values.
 * A reference is held as a row (map) or as its id; "x_id" reads the id of reference x.
 */
public class DynamicObject {

    private final String entityName;
    private final Map<String, Object> values;

    public DynamicObject(String entityName, Map<String, Object> values) {
        this.entityName = entityName;
        this.values = values;
    }

    public String getEntityName() {
        return entityName;
    }

    public Map<String, Object> getValues() {
        return values;
    }

    /**
     * Unlike the platform's DynamicObject, where a reference field gives the referenced
     * DynamicObject, a stored DynamicObject here comes back as its bare map of values.
     */
    public Object get(String name) {
        if (!values.containsKey(name) && name.endsWith("_id")) {
            Object ref = get(name.substring(0, name.length() - 3));
            return ref instanceof Number || ref == null ? ref : new DynamicObject(null, asMap(ref)).get("id");
        }
        Object value = values.get(name);
        return value instanceof DynamicObject ? ((DynamicObject) value).values : value;
    }

    public void set(String name, Object value) {
        values.put(name, value);
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? "" : value.toString();
    }

    public long getLong(String name) {
        Object value = get(name);
        if (value instanceof Map) {
            value = ((Map<?, ?>) value).get("id");
        }
        return value == null ? 0L : ((Number) value).longValue();
    }

    public boolean getBoolean(String name) {
        Object value = get(name);
        return Boolean.TRUE.equals(value) || "true".equals(String.valueOf(value));
    }

    public BigDecimal getBigDecimal(String name) {
        Object value = get(name);
        return value == null ? BigDecimal.ZERO : new BigDecimal(value.toString());
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        Object value = get(name);
        return value == null ? null : new DynamicObject(null, asMap(value));
    }

    /**
     * Each call builds a new collection, so adding a row to it leaves the stored list unchanged,
     * unlike the platform, where the returned collection is the live entry list.
     */
    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        DynamicObjectCollection collection = new DynamicObjectCollection();
        Object value = get(name);
        if (value instanceof List) {
            for (Object item : (List<?>) value) {
                collection.add(new DynamicObject(null, asMap(item)));
            }
        }
        return collection;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> asMap(Object value) {
        if (value instanceof Map) {
            return (Map<String, Object>) value;
        }
        Map<String, Object> ref = new HashMap<>(4);
        ref.put("id", value);
        return ref;
    }
}
