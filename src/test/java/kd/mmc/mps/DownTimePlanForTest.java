/*
 * Supplies tests with a fixed downtime plan: one comma-joined key maps day timestamps to a single
 * detail record holding a quantity and a time in seconds.
 */
package kd.mmc.mps;

import java.util.HashMap;
import java.util.Map;

import kd.mmc.mps.mservice.api.DowmTimePlanService;

/**
 * 测试用停机计划：工作中心11资源301，3月2日停1台2小时，3月5日停3台8小时
 */
public class DownTimePlanForTest implements DowmTimePlanService {

    @Override
    public Map<String, Map<Long, Map<String, Map<String, Object>>>> getWorkCenterDateTimes() {
        Map<Long, Map<String, Map<String, Object>>> dateToDetail = new HashMap<>(16);
        // GregorianCalendar months count from zero, so 2 is the third month; the key is local
        // midnight in milliseconds, and 7200 / 3600 gives the two hours.
        dateToDetail.put(new java.util.GregorianCalendar(2026, 2, 2).getTimeInMillis(), detail(1, 7200));
        dateToDetail.put(new java.util.GregorianCalendar(2026, 2, 5).getTimeInMillis(), detail(3, 28800));
        Map<String, Map<Long, Map<String, Map<String, Object>>>> downTime = new HashMap<>(16);
        downTime.put("11,301,1", dateToDetail);
        return downTime;
    }

    /**
     * Both values are stored as boxed Integers under the one detail key D1.
     */
    private static Map<String, Map<String, Object>> detail(int qty, int time) {
        Map<String, Object> detail = new HashMap<>(4);
        detail.put("qty", qty);
        detail.put("time", time);
        Map<String, Map<String, Object>> details = new HashMap<>(4);
        details.put("D1", detail);
        return details;
    }
}
