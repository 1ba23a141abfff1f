package kd.bos.servicehelper.operation;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Stand-in for the platform's kd.bos.servicehelper.operation.SaveServiceHelper: stores rows in the in-memory store;
 * a new row gets the next id of its entity.
 */
public class SaveServiceHelper {

    public static Object[] save(DynamicObject[] dataEntities) {
        for (DynamicObject dataEntity : dataEntities) {
            List<Map<String, Object>> rows = QueryServiceHelper.getRows(dataEntity.getEntityName());
            if (dataEntity.getLong("id") == 0L) {
                long maxId = 0L;
                for (Map<String, Object> row : rows) {
                    maxId = Math.max(maxId, ((Number) row.get("id")).longValue());
                }
                dataEntity.set("id", maxId + 1);
            } else {
                rows.removeIf(row -> row.get("id").equals(dataEntity.get("id")));
            }
            rows.add(dataEntity.getValues());
        }
        return dataEntities;
    }
}
