package kd.mmc.mps.mservice.api;

import java.util.Map;

/**
 * 停机计划服务：实现类由查询方案的停机计划（haltschedule）指定
 */
public interface DowmTimePlanService {

    /**
     * @return "工作中心,资源,组织" -> 日期(毫秒) -> 停机明细 -> {qty 数量, time 时长(秒)}
     */
    Map<String, Map<Long, Map<String, Map<String, Object>>>> getWorkCenterDateTimes();
}
