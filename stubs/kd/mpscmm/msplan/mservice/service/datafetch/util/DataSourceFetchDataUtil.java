package kd.mpscmm.msplan.mservice.service.datafetch.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.msplan.mservice.service.datafetch.model.FetchDataQueryModule;

/**
 * Stand-in for the planning app's DataSourceFetchDataUtil: reads a data-source config (entity
 * "msplan_datasource": entity = source entity, fieldmap = standard order field -> source field) and renames a
 * source row set to the standard order fields.
 */
public class DataSourceFetchDataUtil {

    @SuppressWarnings("unchecked")
    public static FetchDataQueryModule getQueryModuleByModel(Long modelId, Object extParam) {
        DynamicObjectCollection configs = QueryServiceHelper.query("msplan_datasource", "id,entity,fieldmap",
                new QFilter[]{new QFilter("id", "=", modelId)});
        if (configs.isEmpty()) {
            throw new IllegalArgumentException("no data source " + modelId);
        }
        DynamicObject config = configs.get(0);
        return new FetchDataQueryModule(config.getString("entity"), (Map<String, Object>) config.get("fieldmap"));
    }

    public static DataSet getDataSetByModel(FetchDataQueryModule queryModule, DataSet dataSet) {
        List<String> fields = new ArrayList<>(16);
        for (Map.Entry<String, Object> entry : queryModule.getFieldMap().entrySet()) {
            fields.add(entry.getValue() + " as " + entry.getKey());
        }
        return dataSet.select(fields.toArray(new String[0]));
    }
}
