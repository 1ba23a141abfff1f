/*
 * Shared scheduling helpers: reading a work calendar into a map of day types, trimming calendars
 * to a date range per work centre, turning a DataSet into row maps without consuming it, and
 * saving a new calculation log. Calendar maps are keyed by the exact millisecond value of each
 * stored date, so a lookup must use the same instant.
 */
package kd.mmc.mps.common.util;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.redis.JedisClient;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * MPS排程工具
 */
public class MPSScheduleUtils {

    /**
     * 工作日历：日期(毫秒) -> 日期类型，"4"为休息日；工作中心未设日历时取方案日历
     */
    public static Map<Long, String> getWorkDay(DynamicObject plan, Long workcalendar) {
        // The plan calendar is used only when no calendar id (null or 0) is given and a plan is
        // present; with a null plan the given id is queried as it is.
        Long calendar = (workcalendar == null || workcalendar == 0L) && plan != null ? plan.getLong("calendar") : workcalendar;
        Map<Long, String> workDay = new HashMap<>(16);
        for (DynamicObject day : QueryServiceHelper.query("bd_workcalendar", "entryentity.date,entryentity.datetype",
                new QFilter[]{new QFilter("id", "=", calendar)})) {
            Date date = day.getDate("entryentity.date");
            if (date != null) {
                // Entries without a date are skipped, and a repeated date keeps the last type
                // read.
                workDay.put(date.getTime(), day.getString("entryentity.datetype"));
            }
        }
        return workDay;
    }

    /**
     * 工作中心 -> 日期范围内的日期(毫秒) -> 日期类型
     */
    public static Map<Long, Map<Long, String>> getWorkDayByRange(Date beginDate, Date endDate,
                                                                 Map<Long, Object[]> planWorkCenter) {
        Map<Long, Map<Long, String>> workcenterToWorkDay = new HashMap<>(16);
        for (Map.Entry<Long, Object[]> entry : planWorkCenter.entrySet()) {
            // Slot 1 of each array holds the calendar id, which getPlanWorkCenter has already
            // defaulted to the plan calendar, so a null plan is passed here.
            Map<Long, String> workDay = getWorkDay(null, (Long) entry.getValue()[1]);
            // Both ends are inclusive and compared as raw milliseconds, so a begin date that
            // carries a time of day drops that day's midnight entry.
            workDay.keySet().removeIf(time -> time < beginDate.getTime() || time > endDate.getTime());
            workcenterToWorkDay.put(entry.getKey(), workDay);
        }
        return workcenterToWorkDay;
    }

    /**
     * 数据集转为行Map，读取副本以便调用方再次读取
     */
    public static List<Map<String, Object>> getScheduleOrder(DataSet dataSet) {
        List<Map<String, Object>> orders = new ArrayList<>(16);
        if (dataSet == null) {
            return orders;
        }
        // Reads go through the copy and leave the passed DataSet unread, so getAssignedData and
        // other callers can still use it.
        DataSet copy = dataSet.copy();
        // Every column in the row meta becomes a map key, so all row maps share the same key set.
        String[] fieldNames = copy.getRowMeta().getFieldNames();
        while (copy.hasNext()) {
            Row row = copy.next();
            Map<String, Object> order = new HashMap<>(16);
            for (String fieldName : fieldNames) {
                order.put(fieldName, row.get(fieldName));
            }
            orders.add(order);
        }
        copy.close();
        return orders;
    }

    /**
     * 新建并保存计算日志
     */
    public static DynamicObject createNewLog(DynamicObject plan, Long orgId, String type, String entityName) {
        DynamicObject calculateLog = BusinessDataServiceHelper.newDynamicObject(entityName);
        // The log stores the plan id rather than the plan object, and it is saved at once before
        // being returned.
        calculateLog.set("plan", plan.getLong("id"));
        calculateLog.set("org", orgId);
        calculateLog.set("type", type);
        calculateLog.set("createtime", TimeServiceHelper.now());
        SaveServiceHelper.save(new DynamicObject[]{calculateLog});
        return calculateLog;
    }

    public static JedisClient getJedis() {
        return new JedisClient();
    }
}
