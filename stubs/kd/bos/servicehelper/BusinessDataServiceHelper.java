package kd.bos.servicehelper;

import java.util.HashMap;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Stand-in for the platform's kd.bos.servicehelper.BusinessDataServiceHelper: a new, unsaved entity row.
 */
public class BusinessDataServiceHelper {

    public static DynamicObject newDynamicObject(String entityName) {
        // Starts with no fields, unlike the platform's, which has the entity's fields.
        return new DynamicObject(entityName, new HashMap<>(16));
    }
}
