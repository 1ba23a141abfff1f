package kd.bos.entity.report;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * Stand-in for the platform's kd.bos.entity.report.FilterInfo: the values of a report's filter panel.
 */
public class FilterInfo {

    private final DynamicObject items = new DynamicObject(null, new HashMap<>(16));

    public void addFilterItem(String name, Object value) {
        items.set(name, value);
    }

    public DynamicObject getDynamicObject(String name) {
        return items.getDynamicObject(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return items.get(name) == null ? null : items.getDynamicObjectCollection(name);
    }

    public boolean getBoolean(String name) {
        return items.getBoolean(name);
    }

    public Date getDate(String name) {
        return items.getDate(name);
    }

    public String getString(String name) {
        Object value = items.get(name);
        return value == null ? null : value.toString();
    }

    public Map<String, Object> getValues() {
        return items.getValues();
    }
}
