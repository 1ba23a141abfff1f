package kd.bos.servicehelper.operation;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Stand-in for the platform's kd.bos.servicehelper.operation.DeleteServiceHelper: removes the rows that the filters
 * select from the in-memory store.
 */
public class DeleteServiceHelper {

    public static int delete(String entityName, QFilter[] filters) {
        Set<Object> ids = new HashSet<>(16);
        for (DynamicObject row : QueryServiceHelper.query(entityName, "id", filters)) {
            ids.add(row.get("id"));
        }
        QueryServiceHelper.getRows(entityName).removeIf(row -> ids.contains(row.get("id")));
        return ids.size();
    }
}
