/*
 * Collects the distinct materials of the schedule orders and maps every scheduling group that
 * lists any of them to that group's work centre. The result is the groupToWorkcenter input that
 * getDataMessageByReport reads.
 */
package kd.mmc.mps.calcnode;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.mps.common.util.MPSScheduleUtils;

/**
 * 获取排程组（物料资源）数据
 */
public class MPSGetBrachingData {

    /**
     * 订单物料所在的排程组 -> 工作中心
     */
    public Map<Long, Long> mpsGetBrachingData(DynamicObject plan, DataSet orders) {
        Set<Object> materials = new HashSet<>(16);
        for (Map<String, Object> order : MPSScheduleUtils.getScheduleOrder(orders)) {
            materials.add(order.get("materiel_code"));
        }
        Map<Long, Long> groupToWorkcenter = new HashMap<>(16);
        for (DynamicObject group : QueryServiceHelper.query("bd_schedulegroup", "id,workcenter,entryentity.material",
                new QFilter[]{new QFilter("entryentity.material", "in", materials)})) {
            // The query returns one row per matching entry, so a group is visited once per matched
            // material and each put repeats the same value.
            groupToWorkcenter.put(group.getLong("id"), group.getLong("workcenter"));
        }
        return groupToWorkcenter;
    }
}
