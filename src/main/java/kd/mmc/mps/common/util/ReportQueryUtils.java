/*
 * Builds the capacity-load report for a scheduling plan and saves its rows. Loads are added into
 * nested period maps: released quantities under download, planned ones under planlaod, both also
 * under allload, and capacity under ratecapacity. putCapacity adds capacity only to periods that
 * loads already created, while the putaAll methods collect periods with capacity but no load into
 * a new map, which mergeSignData then folds in. The same flow runs per work centre and, with an
 * extra resource level, per resource, where loads become seconds through route operations. Saving
 * deletes the plan's existing rows of an entity and writes fresh ones.
 */
package kd.mmc.mps.common.util;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mps.CapacityScheduReportDetailQuery;
import kd.mmc.mps.calcnode.MpsMatchDimension;

import org.apache.commons.lang3.time.DateUtils;

/**
 * 产能报表查询工具
 * 日产能：signToData 工作中心 -> 年 -> 周期 -> 数据；工时产能：signToData 工作中心 -> 年 -> 资源 -> 周期 -> 数据
 * 周期：day 一年中的第几天，wek 第几周（周一开始），mon 月，qua 季度
 */
public class ReportQueryUtils {

    /**
     * Every new period record starts these four at zero, and timeCov rescales exactly these four.
     */
    private static final String[] LOAD_FIELDS = {"download", "planlaod", "allload", "ratecapacity"};

    /**
     * 方案的工作中心 -> {班次, 工作日历}，并返回班次每天的小时数
     */
    public static Map<Long, Object[]> getPlanWorkCenter(DynamicObject queryplan, Map<Long, BigDecimal> workshiftTime,
                                                        StringBuilder tipMessage) {
        // Slot 0 of each array holds the work centre's shift id and slot 1 its calendar id; each
        // plan entry adds one key, so a centre listed twice keeps its last calendar.
        Map<Long, Object[]> planWorkCenter = new HashMap<>(16);
        for (DynamicObject entry : QueryServiceHelper.query("mps_proplanschdef",
                "calendar,workentry.workcenter,workentry.workcalendar",
                new QFilter[]{new QFilter("id", "=", queryplan.getLong("id"))})) {
            // A work centre with no calendar of its own (0) falls back to the plan-level calendar.
            long workcalendar = entry.getLong("workentry.workcalendar");
            planWorkCenter.put(entry.getLong("workentry.workcenter"),
                    new Object[]{null, workcalendar == 0L ? entry.getLong("calendar") : workcalendar});
        }
        for (DynamicObject workcenter : QueryServiceHelper.query("bd_workcenter", "id,workshift",
                new QFilter[]{new QFilter("id", "in", planWorkCenter.keySet())})) {
            // The query is limited to the keys just collected, so get finds an array; a centre
            // absent from bd_workcenter keeps a null shift in slot 0.
            planWorkCenter.get(workcenter.getLong("id"))[0] = workcenter.getLong("workshift");
        }
        // Shift ids are deduplicated, and workshiftTime is filled as an output map from shift id
        // to hours per day, which getShiftSeconds reads later.
        Set<Object> workshifts = new HashSet<>(16);
        planWorkCenter.values().forEach(value -> workshifts.add(value[0]));
        for (DynamicObject workshift : QueryServiceHelper.query("bd_workshift", "id,hours",
                new QFilter[]{new QFilter("id", "in", workshifts)})) {
            workshiftTime.put(workshift.getLong("id"), workshift.getBigDecimal("hours"));
        }
        return planWorkCenter;
    }

    /**
     * This method and the two delegates below build a new detail-query object on each call and
     * return its result directly.
     */
    public static DataSet getPlanData(DynamicObject org, DynamicObject queryplan, Date filterbeginDate,
                                      Date filterEndDate, List<Long> datasourcesList) {
        return new CapacityScheduReportDetailQuery().getPlanData(org, queryplan, filterbeginDate, filterEndDate,
                datasourcesList);
    }

    public static DataSet getAssignedData_nofilterTime(DynamicObject org, DynamicObject queryplan,
                                                       List<Long> datasourcesList) {
        return new CapacityScheduReportDetailQuery().getAssignedData_nofilterTime_work(org, queryplan, datasourcesList);
    }

    /**
     * 下达日期取到天，保留日期范围内的下达单据
     */
    public static DataSet getAssignedData(DataSet assignedData_nofilterTime, Date filterbeginDate, Date filterEndDate) {
        // A null input passes through as null rather than as an empty set.
        if (assignedData_nofilterTime == null) {
            return null;
        }
        // _requiredate carries the end date and _requiredate_end the begin date, so the filter
        // keeps rows with begin <= pls_date <= end.
        Map<String, Object> sqlParams = new HashMap<>(4);
        sqlParams.put("_requiredate", filterEndDate);
        sqlParams.put("_requiredate_end", filterbeginDate);
        // pls_date is cut to the day by formatting and reparsing, so a release late on the end day
        // still passes when the end date is that day's midnight; filtering a copy leaves the input
        // set for other readers.
        return assignedData_nofilterTime.copy().updateField("pls_date",
                "case when pls_date == null then null else TO_DATE(TO_CHAR(pls_date,'yyyy-MM-dd'),'yyyy-MM-dd') end")
                .filter("pls_date <= _requiredate and pls_date >= _requiredate_end", sqlParams);
    }

    public static Map<String, Long> getScheduDataWorkcenter(List<Map<String, Object>> dataMessageByReport) {
        return new CapacityScheduReportDetailQuery().getScheduDataWorkcenter(dataMessageByReport);
    }

    /**
     * 计划订单扣减匹配的下达数量，剩余数量放入lastqty
     */
    public static void reduceNum(List<Map<String, Object>> orders, Map<String, BigDecimal> dimensionByReport,
                                 Set<String> allField) {
        CapacityScheduReportDetailQuery detailQuery = new CapacityScheduReportDetailQuery();
        for (Map<String, Object> order : orders) {
            // putIfAbsent keeps values that branch rows already got from getDataMessageByReport
            // and gives orders from other sources the same fields.
            order.putIfAbsent("order_num", toBigDecimal(order.get("plsqty")));
            order.putIfAbsent("sourcebillid_old", order.get("sourcebillid"));
            detailQuery.assigedNumMatch(dimensionByReport, order, allField);
            // The remaining quantity is order_num minus whatever assigedNum the order holds after
            // the match call, with a missing value counted as zero; e.g. 100 planned and 30
            // matched leave lastqty 70.
            order.put("lastqty", toBigDecimal(order.get("order_num")).subtract(toBigDecimal(order.get("assigedNum"))));
        }
    }

    /**
     * Reads workcentre, demanddate and orderqty, the keys that getDataMessageByReport sets on
     * branch rows.
     */
    public static void putDownloadNumToMap(List<Map<String, Object>> assignedData,
                                           Map<Long, Map<Integer, Map<Integer, Map<String, Object>>>> signToData,
                                           String cycle, Map<Integer, Map<Integer, Map<String, Object>>> signToData_noworkcenter,
                                           Map<Integer, Map<Integer, String>> dayToDate, Map<Long, Object[]> planWorkCenter,
                                           Map<Integer, Map<Integer, String>> yearToWeekTorange) {
        for (Map<String, Object> order : assignedData) {
            Long workcentre = (Long) order.get("workcentre");
            // Rows with a null or 0 work centre go to signToData_noworkcenter, whose path has no
            // work-centre level (year, then period); others go under their work centre.
            Map<?, ?> target = workcentre == null || workcentre == 0L ? signToData_noworkcenter : signToData;
            // Released quantities are counted at demanddate, and rows with a null date are dropped
            // inside putNumToMap.
            putNumToMap(target, workcentre, null, (Date) order.get("demanddate"), "download",
                    toBigDecimal(order.get("orderqty")), cycle, dayToDate, yearToWeekTorange);
        }
    }

    public static void putPlanloadNumToMap(List<Map<String, Object>> dataMessageByReport,
                                           Map<Long, Map<Integer, Map<Integer, Map<String, Object>>>> signToData,
                                           String cycle, Map<Integer, Map<Integer, Map<String, Object>>> signToData_noworkcenter,
                                           Map<Integer, Map<Integer, String>> dayToDate, List<Long> workcenterList,
                                           Map<String, Long> scheduDataWorkcenter, Map<Long, Object[]> planWorkCenter,
                                           Map<Integer, Map<Integer, String>> yearToWeekTorange) {
        for (Map<String, Object> order : dataMessageByReport) {
            Long workcentre = (Long) order.get("workcentre");
            // 排程数据中调整过的工作中心
            Long scheduWorkcentre = scheduDataWorkcenter.get(order.get("sourceentryid") + "," + order.get("entryseq"));
            if (scheduWorkcentre != null && scheduWorkcentre != 0L) {
                workcentre = scheduWorkcentre;
            }
            // An empty filter list keeps everything; otherwise an order whose final work centre is
            // not listed, a null one included, is skipped before anything is added.
            if (!workcenterList.isEmpty() && !workcenterList.contains(workcentre)) {
                continue;
            }
            // lastqty exists only after reduceNum, so orders that were not netted contribute their
            // full orderqty.
            Object lastqty = order.containsKey("lastqty") ? order.get("lastqty") : order.get("orderqty");
            Map<?, ?> target = workcentre == null || workcentre == 0L ? signToData_noworkcenter : signToData;
            putNumToMap(target, workcentre, null, (Date) order.get("demanddate"), "planlaod",
                    toBigDecimal(lastqty), cycle, dayToDate, yearToWeekTorange);
        }
    }

    /**
     * 工作中心每天的产能（日期范围内，休息日无产能）
     */
    public static Map<Long, Map<Date, BigDecimal>> getCapacityMessage(DynamicObject queryplan,
                                                                      Map<Long, Map<Long, Map<Date, BigDecimal>>> workcenterGroupcapacityMessage,
                                                                      Date filterbeginDate, Date filterEndDate) {
        // Begin is cut to midnight so that the first day's capacity is kept even when the filter
        // carries a time of day; the end date is used as given.
        Date beginDate = DateUtils.truncate(filterbeginDate, Calendar.DATE);
        Map<Long, Map<Date, BigDecimal>> capacityMessage = new HashMap<>(16);
        for (Map.Entry<Long, Map<String, BigDecimal>> entry
                : new CapacityScheduReportDetailQuery().getCapacityMessage(queryplan).entrySet()) {
            // A TreeMap keeps each centre's days in date order.
            Map<Date, BigDecimal> dateToCapacity = new TreeMap<>();
            for (Map.Entry<String, BigDecimal> day : entry.getValue().entrySet()) {
                // Day keys are read as yyyy-MM-dd through java.sql.Date.valueOf, which gives local
                // midnight and throws IllegalArgumentException for any other format.
                Date date = new Date(java.sql.Date.valueOf(day.getKey()).getTime());
                if (!date.before(beginDate) && !date.after(filterEndDate)) {
                    dateToCapacity.put(date, day.getValue());
                }
            }
            capacityMessage.put(entry.getKey(), dateToCapacity);
        }
        return capacityMessage;
    }

    /**
     * 将产能累加到有负荷的周期
     */
    public static void putCapatityToMap(Map<Long, Map<Integer, Map<Integer, Map<String, Object>>>> signToData,
                                        Map<Long, Map<Date, BigDecimal>> capacityMessage,
                                        Map<Integer, Map<Integer, String>> dayToDate, String cycle,
                                        Map<Integer, Map<Integer, String>> yearToWeekTorange) {
        // Passing null as the new map means capacity is added only to periods that loads have
        // already created; capacity for other days is picked up by putaAllQueryDateToSignData.
        putCapacityMessage(capacityMessage, signToData, null, cycle, dayToDate, yearToWeekTorange);
    }

    /**
     * 有产能无负荷的周期
     */
    public static Map<Long, Map<Integer, Map<Integer, Map<String, Object>>>> putaAllQueryDateToSignData(
            Map<Long, Map<Date, BigDecimal>> capacityMessage,
            Map<Long, Map<Integer, Map<Integer, Map<String, Object>>>> signToData,
            Map<Integer, Map<Integer, String>> dayToDate, String cycle, Date filterbeginDate, Date filterEndDate,
            Map<Integer, Map<Integer, String>> yearToWeekTorange) {
        Map<Long, Map<Integer, Map<Integer, Map<String, Object>>>> signToData_new = new HashMap<>(16);
        // signToData is only read here: periods it lacks are created in the fresh map, so together
        // with putCapatityToMap every capacity day is counted once. Merge the result only after
        // both calls, or merged periods would receive capacity a second time.
        putCapacityMessage(capacityMessage, signToData, signToData_new, cycle, dayToDate, yearToWeekTorange);
        return signToData_new;
    }

    private static void putCapacityMessage(Map<Long, Map<Date, BigDecimal>> capacityMessage, Map<?, ?> signToData,
                                           Map<?, ?> signToData_new, String cycle,
                                           Map<Integer, Map<Integer, String>> dayToDate,
                                           Map<Integer, Map<Integer, String>> yearToWeekTorange) {
        // The null resource keeps the path at work centre, year and period.
        for (Map.Entry<Long, Map<Date, BigDecimal>> entry : capacityMessage.entrySet()) {
            for (Map.Entry<Date, BigDecimal> day : entry.getValue().entrySet()) {
                putCapacity(entry.getKey(), day.getKey(), null, day.getValue(), signToData, signToData_new, cycle,
                        dayToDate, yearToWeekTorange);
            }
        }
    }

    public static void putCapaDataToSignData(Map<Long, Map<Integer, Map<Integer, Map<String, Object>>>> signToData_new,
                                             Map<Long, Map<Integer, Map<Integer, Map<String, Object>>>> signToData) {
        // Folds the capacity-only periods into signToData; mergeSignData decides how overlaps are
        // handled.
        mergeSignData(signToData_new, signToData);
    }

    /**
     * 按查询的工作中心、资源过滤
     */
    public static DataSet filterWorkCenter(List<Long> workcenterList, DataSet dataSet, List<Long> actresourceList) {
        // Both filters share one parameter map; an empty list applies no filter on that column,
        // and when both lists are given both filters apply.
        Map<String, Object> sqlParams = new HashMap<>(4);
        sqlParams.put("_workcenter", workcenterList);
        sqlParams.put("_actresource", actresourceList);
        DataSet dataSet_filter = dataSet;
        if (!workcenterList.isEmpty()) {
            dataSet_filter = dataSet_filter.filter("workcenter_r in _workcenter", sqlParams);
        }
        if (!actresourceList.isEmpty()) {
            dataSet_filter = dataSet_filter.filter("actresource in _actresource", sqlParams);
        }
        return dataSet_filter;
    }

    /**
     * 保存统计的工作中心每天的产能
     */
    public static void saveCapaDataToBack(Map<Long, Map<Date, BigDecimal>> capacityMessage, DynamicObject org,
                                          Map<Long, Long> groupToWorkcenter, DynamicObject queryplan,
                                          Map<Long, Map<Integer, Map<Integer, Map<String, Object>>>> signToData,
                                          Date filterbeginDate, Date filterEndDate,
                                          Map<Long, Map<Long, Map<Date, BigDecimal>>> workcenterGroupcapacityMessage) {
        // Every capacity row is written with resource 0, because this summary is per work centre.
        List<Object[]> rows = new ArrayList<>(16);
        for (Map.Entry<Long, Map<Date, BigDecimal>> entry : capacityMessage.entrySet()) {
            for (Map.Entry<Date, BigDecimal> day : entry.getValue().entrySet()) {
                rows.add(new Object[]{entry.getKey(), 0L, day.getKey(), day.getValue()});
            }
        }
        saveRows("mps_reportcapacity", queryplan, new String[]{"workcenter", "actresource", "date", "capacity"}, rows);
    }

    /**
     * 保存计划订单的总负荷
     */
    public static void saveCapacityloadDataToBack(List<Map<String, Object>> dataMessageByReport,
                                                  DynamicObject queryplan, Map<Long, Object[]> planWorkCenter) {
        List<Object[]> rows = new ArrayList<>(16);
        for (Map<String, Object> order : dataMessageByReport) {
            // The remaining quantity is used when reduceNum ran; otherwise the full orderqty is
            // saved as load.
            Object lastqty = order.containsKey("lastqty") ? order.get("lastqty") : order.get("orderqty");
            rows.add(new Object[]{order.get("workcentre"), 0L, order.get("demanddate"), order.get("sourcebillno"),
                    order.get("sourceentryid"), toBigDecimal(lastqty)});
        }
        saveRows("mps_reportload", queryplan, LOAD_SAVE_FIELDS, rows);
    }

    /**
     * Column order here matches the position of values in the row arrays built by both load
     * savers.
     */
    private static final String[] LOAD_SAVE_FIELDS = {"workcenter", "actresource", "date", "billno", "sourceentryid", "load"};

    /**
     * 替换方案原有的数据
     */
    private static void saveRows(String entityName, DynamicObject queryplan, String[] fields, List<Object[]> rows) {
        // All earlier rows of this entity for the plan are deleted first, so each run replaces the
        // plan's data instead of adding to it; with no rows, the plan is just cleared.
        DeleteServiceHelper.delete(entityName, new QFilter[]{new QFilter("plan", "=", queryplan.getLong("id"))});
        DynamicObject[] dataEntities = new DynamicObject[rows.size()];
        for (int i = 0; i < rows.size(); i++) {
            dataEntities[i] = BusinessDataServiceHelper.newDynamicObject(entityName);
            dataEntities[i].set("plan", queryplan.getLong("id"));
            for (int j = 0; j < fields.length; j++) {
                // Values are matched to columns by index, so each row array must hold one value
                // per field, in the same order.
                dataEntities[i].set(fields[j], rows.get(i)[j]);
            }
        }
        SaveServiceHelper.save(dataEntities);
    }

    /**
     * Route rows come back one per operation entry, with aliases workcenter, actresource, unittime
     * and timeunit, which resourceDataFill and getMatcthItemRoute read.
     */
    public static DataSet getRouteData(DynamicObject queryplan, List<Long> actresourceList) {
        Set<String> fields = new LinkedHashSet<>(16);
        // The base columns go in as one comma-joined element, and match-item route fields are
        // added as single elements, with repeats among those dropped by the set.
        fields.add("id,material,createorg,startdate,enddate,entryentity.workcenter as workcenter,"
                + "entryentity.actresource as actresource,entryentity.unittime as unittime,entryentity.timeunit as timeunit");
        // 匹配项用到的工艺路线字段
        MpsMatchDimension mpsMatchDimension = new MpsMatchDimension();
        fields.addAll(mpsMatchDimension.getMatchItem(queryplan.getDynamicObject("arrangedmatchitem")).values());
        fields.addAll(mpsMatchDimension.getMatchItem(queryplan.getDynamicObject("routematchitem")).values());
        // material is already in the base string, so a match item that maps to it is removed to
        // avoid selecting the column twice.
        fields.remove("material");
        // With no resources given, no resource filter is built.
        QFilter qFilter = actresourceList.isEmpty() ? null : new QFilter("entryentity.actresource", "in", actresourceList);
        return QueryServiceHelper.queryDataSet(ReportQueryUtils.class.getName(), "pdm_route", String.join(",", fields),
                new QFilter[]{qFilter}, null);
    }

    public static DataSet getResoureData(DynamicObject queryplan) {
        // getPlanWorkCenter is used here only for its keys; its shift map and message go to
        // throwaway objects, though its shift queries still run.
        Set<Long> workcenters = getPlanWorkCenter(queryplan, new HashMap<>(16), new StringBuilder()).keySet();
        return QueryServiceHelper.queryDataSet(ReportQueryUtils.class.getName(), "bd_resource",
                "id,number,workcenter,count", new QFilter[]{new QFilter("workcenter", "in", workcenters)}, null);
    }

    /**
     * 数据集转为行Map；工艺路线按id归集工序并记录生效日期范围
     */
    public static List<Map<String, Object>> getRouteOrder(DataSet dataSet, Map<Long, List<Map<String, Object>>> routeId,
                                                          String sign, Map<Long, Object[]> routeIdToDateRange) {
        List<Map<String, Object>> messages = MPSScheduleUtils.getScheduleOrder(dataSet);
        // Only the route sign groups rows; each route row is one operation entry, collected under
        // its route id in query order.
        if ("route".equals(sign)) {
            for (Map<String, Object> message : messages) {
                Long id = (Long) message.get("id");
                routeId.computeIfAbsent(id, k -> new ArrayList<>(8)).add(message);
                // Every entry of a route repeats the header dates, so overwriting the range for
                // each row leaves the same range.
                routeIdToDateRange.put(id, new Object[]{message.get("startdate"), message.get("enddate")});
            }
        }
        return messages;
    }

    /**
     * 工作中心 -> 资源 -> 资源编码
     */
    public static void getResourceDetail(List<Map<String, Object>> resoureDataMessage,
                                         Map<Long, Map<Long, List<String>>> resourceDetail) {
        for (Map<String, Object> resource : resoureDataMessage) {
            // A repeated resource row appends its number again instead of replacing it.
            resourceDetail.computeIfAbsent((Long) resource.get("workcenter"), k -> new HashMap<>(16))
                    .computeIfAbsent((Long) resource.get("id"), k -> new ArrayList<>(4)).add(String.valueOf(resource.get("number")));
        }
    }

    /**
     * 计量单位id -> 编码
     */
    public static Map<Long, String> getMeasureunits() {
        Map<Long, String> measureunits = new HashMap<>(16);
        // With no filter, every measurement unit is loaded.
        for (DynamicObject unit : QueryServiceHelper.query("bd_measureunits", "id,number", null)) {
            measureunits.put(unit.getLong("id"), unit.getString("number"));
        }
        return measureunits;
    }

    public static Map<Long, Date> getRouteCreatTime(Set<Long> routeIds) {
        Map<Long, Date> routeIdToCreatTime = new HashMap<>(16);
        for (DynamicObject route : QueryServiceHelper.query("pdm_route", "id,createtime",
                new QFilter[]{new QFilter("id", "in", routeIds)})) {
            routeIdToCreatTime.put(route.getLong("id"), route.getDate("createtime"));
        }
        return routeIdToCreatTime;
    }

    /**
     * 匹配键 -> 工艺路线工序，创建时间最新的在前
     */
    public static Map<String, List<Map<String, Object>>> getMatcthItemRoute(Map<String, String> matchItem,
                                                                           List<Map<String, Object>> routeDataMessage,
                                                                           Map<Long, Date> routeIdToCreatTime) {
        // Route fields are sorted, so key columns follow route-field name order;
        // getRouteByMatchItem orders its order fields by the same route-field names to build keys
        // that match.
        Set<String> routeFields = new TreeSet<>(matchItem.values());
        Map<String, List<Map<String, Object>>> matcthItemRoute = new HashMap<>(16);
        for (Map<String, Object> route : routeDataMessage) {
            matcthItemRoute.computeIfAbsent(MpsMatchDimension.getDimensionKey(route, routeFields),
                    k -> new ArrayList<>(8)).add(route);
        }
        // The newest creation time comes first and routes with no known creation time go last, so
        // the head of each list is the preferred route.
        Comparator<Map<String, Object>> newest = Comparator.comparing(route -> routeIdToCreatTime.get(route.get("id")),
                Comparator.nullsLast(Comparator.reverseOrder()));
        matcthItemRoute.values().forEach(routes -> routes.sort(newest));
        return matcthItemRoute;
    }

    /**
     * 按匹配项为订单找到工艺路线
     */
    public static void getRouteByMatchItem(List<Map<String, Object>> orders,
                                           Map<String, List<Map<String, Object>>> matcthItemRoute,
                                           Map<Long, List<Map<String, Object>>> routeId, Map<String, String> matchItem,
                                           StringBuilder tipMessage) {
        // 订单字段按对应的工艺路线字段排序
        Map<String, String> routeToOrderField = new TreeMap<>();
        // Keyed by route field, the values come out in the same order as the sorted route fields
        // in getMatcthItemRoute; two order fields mapped to one route field leave only the later
        // one, just as the TreeSet there keeps one.
        matchItem.forEach((orderField, routeField) -> routeToOrderField.put(routeField, orderField));
        for (Map<String, Object> order : orders) {
            List<Map<String, Object>> routes = matcthItemRoute.get(
                    MpsMatchDimension.getDimensionKey(order, routeToOrderField.values()));
            if (routes == null) {
                appendNoRouteTip(tipMessage, order);
            } else {
                // The head row supplies only the route id; the order gets every operation entry of
                // that route from routeId, while orders without a match get a tip and no
                // routeentry.
                order.put("routeentry", routeId.get((Long) routes.get(0).get("id")));
            }
        }
    }

    /**
     * 按物料为订单找到组织下生效的工艺路线
     */
    public static List<Map<String, Object>> getRoute(List<Map<String, Object>> orders, DynamicObject org,
                                                     Map<Long, List<Map<String, Object>>> routeId,
                                                     StringBuilder tipMessage, Map<Long, Object[]> routeIdToDateRange) {
        List<Map<String, Object>> orders_route = new ArrayList<>(orders.size());
        for (Map<String, Object> order : orders) {
            // The date checked against the route's range is requiredate, falling back to pls_date.
            Date date = (Date) (order.get("requiredate") != null ? order.get("requiredate") : order.get("pls_date"));
            // Routes are scanned in ascending id and the first that fits wins: same material, a
            // creating organisation that is null or equal to the given one, and a date inside the
            // inclusive start-end range, where a null bound or null date does not restrict.
            for (Map.Entry<Long, List<Map<String, Object>>> route : new TreeMap<>(routeId).entrySet()) {
                // Material, organisation and dates are read from the route's first entry row,
                // because every entry repeats them.
                Map<String, Object> head = route.getValue().get(0);
                Object[] dateRange = routeIdToDateRange.get(route.getKey());
                Object createorg = head.get("createorg");
                if (Objects.equals(head.get("material"), order.get("materiel_code"))
                        && (createorg == null || createorg.equals(org.getLong("id")))
                        && (dateRange[0] == null || date == null || !date.before((Date) dateRange[0]))
                        && (dateRange[1] == null || date == null || !date.after((Date) dateRange[1]))) {
                    order.put("routeentry", route.getValue());
                    orders_route.add(order);
                    break;
                }
            }
            // An order with no fitting route gets a tip and is left out of the returned list,
            // though the input list still holds it.
            if (!order.containsKey("routeentry")) {
                appendNoRouteTip(tipMessage, order);
            }
        }
        return orders_route;
    }

    private static void appendNoRouteTip(StringBuilder tipMessage, Map<String, Object> order) {
        // Each tip line is a localised label, then the bill number, a comma, the material code and
        // a newline.
        tipMessage.append(ResManager.loadKDString("没有工艺路线：", "ReportQueryUtils_1", "mmc-mps-report"))
                .append(order.get("billno")).append(",").append(order.get("materiel_code")).append("\n");
    }

    /**
     * 订单按工艺路线的每道工序展开，lastqty为数量 × 单位时间（秒）
     */
    public static List<Map<String, Object>> resourceDataFill(List<Map<String, Object>> orders,
                                                             Map<Long, Object[]> planWorkCenter,
                                                             Map<Long, String> measureunits, String sign,
                                                             List<Map<String, Object>> planDataMessage_save) {
        List<Map<String, Object>> resourceData = new ArrayList<>(16);
        for (Map<String, Object> order : orders) {
            @SuppressWarnings("unchecked")
            List<Map<String, Object>> routeentry = (List<Map<String, Object>>) order.get("routeentry");
            // Orders with no route have already been reported and produce no rows.
            if (routeentry == null) {
                continue;
            }
            // Netted lastqty is used when present, otherwise plsqty.
            BigDecimal qty = toBigDecimal(order.containsKey("lastqty") ? order.get("lastqty") : order.get("plsqty"));
            for (Map<String, Object> operation : routeentry) {
                Long workcenter = (Long) operation.get("workcenter");
                // Operations at work centres outside the plan are skipped.
                if (!planWorkCenter.containsKey(workcenter)) {
                    continue;
                }
                // Each kept operation yields a copy of the order without the route list, so the
                // order's own lastqty stays untouched.
                Map<String, Object> resource = new HashMap<>(order);
                resource.remove("routeentry");
                resource.put("workcenter", workcenter);
                resource.put("actresource", operation.get("actresource") == null ? 0L : operation.get("actresource"));
                // Load in seconds is quantity × unit time × seconds per time unit; e.g. 10 pieces
                // at 2 each, in a unit numbered min, give 10 × 2 × 60 = 1200. A time unit id
                // missing from measureunits counts as seconds.
                resource.put("lastqty", qty.multiply(toBigDecimal(operation.get("unittime")))
                        .multiply(getUnitSeconds(measureunits.get(operation.get("timeunit")))));
                resourceData.add(resource);
                // With the plan sign, the same map object also goes to planDataMessage_save, which
                // saveCapacityloadDataToBackByResources writes out.
                if ("plan".equals(sign)) {
                    planDataMessage_save.add(resource);
                }
            }
        }
        return resourceData;
    }

    public static List<Map<String, Object>> resourceDataFill_Detail(List<Map<String, Object>> orders,
                                                                    Map<Long, Object[]> planWorkCenter,
                                                                    Map<Long, String> measureunits, String sign) {
        // The save list here is a throwaway, so rows built with the plan sign are not kept.
        return resourceDataFill(orders, planWorkCenter, measureunits, sign, new ArrayList<>(16));
    }

    /**
     * 工作中心 -> 工作日(毫秒) -> 资源 -> 产能（班次小时 × 3600 × 数量）
     */
    public static Map<Long, Map<Long, Map<Long, BigDecimal>>> getResoureQty(List<Map<String, Object>> resoureDataMessage,
                                                                          Map<Long, Object[]> planWorkCenter,
                                                                          Date filterbeginDate, Date filterEndDate,
                                                                          Map<Long, BigDecimal> workshiftTime,
                                                                          Map<Long, Map<Long, String>> workcenterToworkDayByRange,
                                                                          Map<Long, Map<Long, BigDecimal>> workcenterToresourceToQty) {
        Map<Long, Map<Long, Map<Long, BigDecimal>>> resoureQty = new HashMap<>(16);
        for (Map<String, Object> resource : resoureDataMessage) {
            Long workcenter = (Long) resource.get("workcenter");
            // Resources of centres outside the plan, or whose shift has no hours entry, get no
            // capacity.
            BigDecimal seconds = getShiftSeconds(workcenter, planWorkCenter, workshiftTime);
            if (seconds == null) {
                continue;
            }
            // Daily capacity is shift seconds × resource count; e.g. an 8-hour shift with count 2
            // gives 28800 × 2 = 57600.
            BigDecimal capacity = seconds.multiply(toBigDecimal(resource.get("count")));
            Long actresource = (Long) resource.get("id");
            // workcenterToresourceToQty gets the same daily value once per resource, independent
            // of date.
            workcenterToresourceToQty.computeIfAbsent(workcenter, k -> new HashMap<>(16)).put(actresource, capacity);
            // The same capacity is placed on each working day of the range, keyed by that day's
            // midnight milliseconds; a repeated resource id overwrites the earlier value.
            for (Date day : getWorkDays(workcenter, filterbeginDate, filterEndDate, workcenterToworkDayByRange)) {
                resoureQty.computeIfAbsent(workcenter, k -> new HashMap<>(16))
                        .computeIfAbsent(day.getTime(), k -> new HashMap<>(16)).put(actresource, capacity);
            }
        }
        return resoureQty;
    }

    /**
     * 工作中心班次每天的秒数（小时 × 3600）
     */
    private static BigDecimal getShiftSeconds(Long workcenter, Map<Long, Object[]> planWorkCenter,
                                            Map<Long, BigDecimal> workshiftTime) {
        // Returns null when the centre is not in the plan or its shift has no hours entry, which
        // callers take to mean no capacity.
        Object[] workcenterMessage = planWorkCenter.get(workcenter);
        BigDecimal hours = workcenterMessage == null ? null : workshiftTime.get(workcenterMessage[0]);
        return hours == null ? null : hours.multiply(new BigDecimal(3600));
    }

    /**
     * 日期范围内的工作日（日历中"4"为休息日）
     */
    private static List<Date> getWorkDays(Long workcenter, Date filterbeginDate, Date filterEndDate,
                                          Map<Long, Map<Long, String>> workcenterToworkDayByRange) {
        // A centre with no calendar map treats every day as a working day.
        Map<Long, String> workDay = workcenterToworkDayByRange.getOrDefault(workcenter, new HashMap<>(0));
        List<Date> days = new ArrayList<>(32);
        // Days run from the begin date's midnight through the end date inclusive; addDays keeps
        // the time at midnight, so each getTime can match calendar keys stored at midnight.
        for (Date day = DateUtils.truncate(filterbeginDate, Calendar.DATE); !day.after(filterEndDate); day = DateUtils.addDays(day, 1)) {
            // Days absent from the calendar also count as working days.
            if (!"4".equals(workDay.get(day.getTime()))) {
                days.add(day);
            }
        }
        return days;
    }

    public static void putDownloadQtyToMap(List<Map<String, Object>> assignedDataMessage_qty,
                                           Map<Long, Map<Integer, Map<Long, Map<Integer, Map<String, Object>>>>> signToData,
                                           String cycle, Map<Integer, Map<Integer, String>> dayToDate,
                                           Map<Integer, Map<Integer, String>> yearToWeekTorange) {
        // Released rows are dated by pls_date and planned rows below by requiredate; both
        // contribute their lastqty.
        putQtyToMap(assignedDataMessage_qty, signToData, "pls_date", "download", cycle, dayToDate, yearToWeekTorange);
    }

    public static void putPlanloadQtyToMap(List<Map<String, Object>> planDataMessage_qty,
                                           Map<Long, Map<Integer, Map<Long, Map<Integer, Map<String, Object>>>>> signToData,
                                           String cycle, Map<Integer, Map<Integer, String>> dayToDate,
                                           Map<Integer, Map<Integer, String>> yearToWeekTorange) {
        putQtyToMap(planDataMessage_qty, signToData, "requiredate", "planlaod", cycle, dayToDate, yearToWeekTorange);
    }

    /**
     * 工序负荷（lastqty）按日期计入工作中心、资源的周期
     */
    private static void putQtyToMap(List<Map<String, Object>> orders, Map<?, ?> signToData, String dateField,
                                    String field, String cycle, Map<Integer, Map<Integer, String>> dayToDate,
                                    Map<Integer, Map<Integer, String>> yearToWeekTorange) {
        for (Map<String, Object> order : orders) {
            // With a resource id the path gains a resource level between year and period, and a
            // work centre of 0 is treated as none.
            putNumToMap(signToData, (Long) order.get("workcenter"), (Long) order.get("actresource"),
                    (Date) order.get(dateField), field, toBigDecimal(order.get("lastqty")), cycle, dayToDate, yearToWeekTorange);
        }
    }

    /**
     * 将资源的产能累加到有负荷的周期
     */
    public static void putExitResourceToMap(Map<Long, Map<Integer, Map<Long, Map<Integer, Map<String, Object>>>>> signToData,
                                            Map<Long, Map<Long, Map<Long, BigDecimal>>> resoureQty,
                                            Map<Integer, Map<Integer, String>> dayToDate, Map<Long, BigDecimal> workshiftTime,
                                            Map<Long, Object[]> planWorkCenter,
                                            Map<Long, Map<Long, String>> workcenterToworkDayByRange, String cycle,
                                            Date filterbeginDate, Date filterEndDate,
                                            Map<Long, Map<Long, BigDecimal>> workcenterToresourceToQty,
                                            Map<Integer, Map<Integer, String>> yearToWeekTorange) {
        // Only periods that already carry load receive resource capacity here.
        putResourceCapacity(resoureQty, signToData, null, cycle, dayToDate, yearToWeekTorange);
    }

    /**
     * 工序未指定资源的负荷取工作中心班次的产能，其他无产能的资源产能为0
     */
    public static void putResourceToMap(Map<Long, Map<Integer, Map<Long, Map<Integer, Map<String, Object>>>>> signToData,
                                        Map<Long, Map<Long, Map<Long, BigDecimal>>> resoureQty,
                                        Map<Integer, Map<Integer, String>> dayToDate, Map<Long, BigDecimal> workshiftTime,
                                        Map<Long, Object[]> planWorkCenter,
                                        Map<Long, Map<Long, String>> workcenterToworkDayByRange, String cycle,
                                        Date filterbeginDate, Date filterEndDate,
                                        Map<Integer, Map<Integer, String>> yearToWeekTorange) {
        // Only centres that already have load are visited, and only their existing resource-0
        // periods receive shift seconds per working day, so loads from operations without a
        // resource are set against the shift.
        for (Long workcenter : signToData.keySet()) {
            BigDecimal capacity = getShiftSeconds(workcenter, planWorkCenter, workshiftTime);
            if (capacity == null) {
                continue;
            }
            for (Date day : getWorkDays(workcenter, filterbeginDate, filterEndDate, workcenterToworkDayByRange)) {
                putCapacity(workcenter, day, 0L, capacity, signToData, null, cycle, dayToDate, yearToWeekTorange);
            }
        }
    }

    /**
     * 有产能无负荷的资源周期
     */
    public static Map<Long, Map<Integer, Map<Long, Map<Integer, Map<String, Object>>>>> putaAllResourceDateToSignData(
            Map<Long, Map<Long, Map<Long, BigDecimal>>> resoureQty,
            Map<Long, Map<Integer, Map<Long, Map<Integer, Map<String, Object>>>>> signToData, String cycle,
            Map<Integer, Map<Integer, String>> dayToDate, Date filterbeginDate, Date filterEndDate,
            Map<Long, Map<Long, String>> workcenterToworkDayByRange, Map<Long, Object[]> planWorkCenter,
            Map<Long, BigDecimal> workshiftTime, Map<Integer, Map<Integer, String>> yearToWeekTorange) {
        Map<Long, Map<Integer, Map<Long, Map<Integer, Map<String, Object>>>>> signToData_new = new HashMap<>(16);
        // Periods missing from signToData are built in the new map and existing ones are skipped;
        // merge the result only after putExitResourceToMap has run, or those periods would be
        // counted twice.
        putResourceCapacity(resoureQty, signToData, signToData_new, cycle, dayToDate, yearToWeekTorange);
        return signToData_new;
    }

    private static void putResourceCapacity(Map<Long, Map<Long, Map<Long, BigDecimal>>> resoureQty, Map<?, ?> signToData,
                                            Map<?, ?> signToData_new, String cycle,
                                            Map<Integer, Map<Integer, String>> dayToDate,
                                            Map<Integer, Map<Integer, String>> yearToWeekTorange) {
        for (Map.Entry<Long, Map<Long, Map<Long, BigDecimal>>> workcenter : resoureQty.entrySet()) {
            for (Map.Entry<Long, Map<Long, BigDecimal>> day : workcenter.getValue().entrySet()) {
                for (Map.Entry<Long, BigDecimal> resource : day.getValue().entrySet()) {
                    // Day keys are the midnight milliseconds from getResoureQty, turned back into
                    // dates for the period lookup.
                    putCapacity(workcenter.getKey(), new Date(day.getKey()), resource.getKey(), resource.getValue(),
                            signToData, signToData_new, cycle, dayToDate, yearToWeekTorange);
                }
            }
        }
    }

    /**
     * Folds the capacity-only resource periods into signToData.
     */
    public static void putResourceCapaDataToSignData(
            Map<Long, Map<Integer, Map<Long, Map<Integer, Map<String, Object>>>>> signToData_new,
            Map<Long, Map<Integer, Map<Long, Map<Integer, Map<String, Object>>>>> signToData) {
        mergeSignData(signToData_new, signToData);
    }

    /**
     * 周期产能减去停机（数量 × 时长），不小于0
     */
    public static void subtractionDownTimePlan_new(Map<String, Map<Long, Map<String, Map<String, Object>>>> downTimePlan,
                                                   Map<Long, Map<Integer, Map<Long, Map<Integer, Map<String, Object>>>>> signToData,
                                                   DynamicObject org, String cycle,
                                                   Map<Integer, Map<Integer, String>> dayToDate,
                                                   Map<Integer, Map<Integer, String>> yearToWeekTorange) {
        // A null plan means there is no down time to subtract.
        if (downTimePlan == null) {
            return;
        }
        for (Map.Entry<String, Map<Long, Map<String, Map<String, Object>>>> entry : downTimePlan.entrySet()) {
            // Down-time keys are work centre, resource and organisation joined by commas; entries
            // for other organisations are skipped, and a resource text of null means resource 0.
            String[] keys = entry.getKey().split(",");
            if (!String.valueOf(org.getLong("id")).equals(keys[2])) {
                continue;
            }
            Long actresource = "null".equals(keys[1]) ? 0L : Long.valueOf(keys[1]);
            for (Long day : entry.getValue().keySet()) {
                int[] key = getCycleKey(new Date(day), cycle, dayToDate, yearToWeekTorange);
                // Periods are only looked up, never created, so down time on a day without a
                // report period is ignored.
                Map<String, Object> message = getMessage(signToData, false, key, Long.valueOf(keys[0]), actresource);
                if (message != null) {
                    // Each day's down time comes off its period's capacity, so in week or month
                    // cycles every day of the period reduces the same total; e.g. 28800 minus 2 ×
                    // 3600 gives 21600.
                    BigDecimal capacity = toBigDecimal(message.get("ratecapacity"))
                            .subtract(getDownTime(downTimePlan, entry.getKey(), day));
                    message.put("ratecapacity", capacity.max(BigDecimal.ZERO));
                }
            }
        }
    }

    private static BigDecimal getDownTime(Map<String, Map<Long, Map<String, Map<String, Object>>>> downTimePlan,
                                          String downKey, Long day) {
        BigDecimal downTime = BigDecimal.ZERO;
        // A missing plan, key or day yields zero down time.
        Map<Long, Map<String, Map<String, Object>>> dateToDetail = downTimePlan == null ? null : downTimePlan.get(downKey);
        Map<String, Map<String, Object>> details = dateToDetail == null ? null : dateToDetail.get(day);
        if (details != null) {
            for (Map<String, Object> detail : details.values()) {
                // Each detail contributes qty × time, summed over all details of the day.
                downTime = downTime.add(toBigDecimal(detail.get("qty")).multiply(toBigDecimal(detail.get("time"))));
            }
        }
        return downTime;
    }

    /**
     * 负荷与产能由秒换算为时间单位
     */
    public static DataSet timeCov(DataSet dataSet, String timeunit) {
        String[] exprs = new String[LOAD_FIELDS.length];
        for (int i = 0; i < LOAD_FIELDS.length; i++) {
            // Each field is divided by the seconds in the target unit, e.g. h gives download /
            // 3600; toPlainString keeps the divisor out of exponent form in the expression.
            exprs[i] = LOAD_FIELDS[i] + " / " + getUnitSeconds(timeunit).toPlainString();
        }
        return dataSet.updateFields(LOAD_FIELDS, exprs);
    }

    /**
     * 时间单位的秒数：h 小时，min 分钟，其他为秒
     */
    private static BigDecimal getUnitSeconds(String unitNumber) {
        // A null or unknown unit number yields 1, which leaves values in seconds.
        if ("h".equals(unitNumber)) {
            return new BigDecimal(3600);
        }
        return "min".equals(unitNumber) ? new BigDecimal(60) : BigDecimal.ONE;
    }

    /**
     * 保存资源每天的产能（减去停机）
     */
    public static void saveCapaDataToBackByResources(Map<Long, Map<Long, Map<Long, BigDecimal>>> resoureQty,
                                                     DynamicObject queryplan, Map<Long, Object[]> planWorkCenter,
                                                     Map<Long, String> measureunits, DynamicObject org,
                                                     Map<Long, Map<Long, BigDecimal>> workcenterToresourceToQty,
                                                     Map<Long, Map<Long, List<String>>> resourceDetail,
                                                     Map<String, Map<Long, Map<String, Map<String, Object>>>> downTimePlan) {
        List<Object[]> rows = new ArrayList<>(16);
        for (Map.Entry<Long, Map<Long, Map<Long, BigDecimal>>> workcenter : resoureQty.entrySet()) {
            for (Map.Entry<Long, Map<Long, BigDecimal>> day : workcenter.getValue().entrySet()) {
                for (Map.Entry<Long, BigDecimal> resource : day.getValue().entrySet()) {
                    // The key must follow the down-time plan layout: work centre, resource and
                    // organisation joined by commas.
                    String downKey = workcenter.getKey() + "," + resource.getKey() + "," + org.getLong("id");
                    // Capacity is saved as the day's capacity minus that day's down time, held at
                    // zero.
                    BigDecimal capacity = resource.getValue().subtract(getDownTime(downTimePlan, downKey, day.getKey()));
                    rows.add(new Object[]{workcenter.getKey(), resource.getKey(), new Date(day.getKey()), capacity.max(BigDecimal.ZERO)});
                }
            }
        }
        saveRows("mps_reportcapacity", queryplan, new String[]{"workcenter", "actresource", "date", "capacity"}, rows);
    }

    public static void saveCapacityloadDataToBackByResources(List<Map<String, Object>> planDataMessage_save,
                                                             DynamicObject queryplan) {
        List<Object[]> rows = new ArrayList<>(16);
        for (Map<String, Object> order : planDataMessage_save) {
            // Rows are dated by requiredate and numbered by plan_order_billno, and lastqty is
            // already in seconds from resourceDataFill.
            rows.add(new Object[]{order.get("workcenter"), order.get("actresource"), order.get("requiredate"),
                    order.get("plan_order_billno"), order.get("sourceentryid"), order.get("lastqty")});
        }
        saveRows("mps_reportload", queryplan, LOAD_SAVE_FIELDS, rows);
    }

    /**
     * Null becomes zero and other non-BigDecimal values are parsed from their text, e.g. Integer 5
     * gives 5 and Double 0.1 gives 0.1; non-numeric text throws NumberFormatException.
     */
    public static BigDecimal toBigDecimal(Object value) {
        if (value == null) {
            return BigDecimal.ZERO;
        }
        return value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
    }

    /**
     * 日期所在的年与周期序号，并记录日期或周的日期范围
     */
    private static int[] getCycleKey(Date date, String cycle, Map<Integer, Map<Integer, String>> dayToDate,
                                     Map<Integer, Map<Integer, String>> yearToWeekTorange) {
        // The calendar uses the default time zone, so period keys follow local dates.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        // Calendar months are 0-based, hence month + 1 for mon and month / 3 + 1 for qua, e.g. May
        // (4) gives quarter 2.
        if ("mon".equals(cycle)) {
            return new int[]{year, month + 1};
        }
        if ("qua".equals(cycle)) {
            return new int[]{year, month / 3 + 1};
        }
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        int dayOfYear = calendar.get(Calendar.DAY_OF_YEAR);
        if ("wek".equals(cycle)) {
            // 周一为一周的第一天，1月1日所在的周为第1周
            int dayOfWeek = (calendar.get(Calendar.DAY_OF_WEEK) + 5) % 7;
            // This is the offset of the year's first day from Monday, held in 0..6 by the double
            // modulo; e.g. if day 6 is a Monday, ((0 - 6 + 1) % 7 + 7) % 7 = 2, so day 1 was a
            // Wednesday.
            int firstDayOfWeek = ((dayOfWeek - dayOfYear + 1) % 7 + 7) % 7;
            // Continuing the example, day 6 gives (5 + 2) / 7 + 1 = week 2, and day 5, a Sunday,
            // gives (4 + 2) / 7 + 1 = week 1.
            int week = (dayOfYear - 1 + firstDayOfWeek) / 7 + 1;
            // The recorded range runs Monday to Sunday, so week 1's range can start in the prior
            // year.
            Date monday = DateUtils.addDays(DateUtils.truncate(date, Calendar.DATE), -dayOfWeek);
            yearToWeekTorange.computeIfAbsent(year, k -> new HashMap<>(16)).put(week,
                    simpleDateFormat.format(monday) + "~" + simpleDateFormat.format(DateUtils.addDays(monday, 6)));
            return new int[]{year, week};
        }
        // Any cycle other than mon, qua or wek falls through to grouping by day of year, with the
        // date text recorded per day.
        dayToDate.computeIfAbsent(year, k -> new HashMap<>(16)).put(dayOfYear, simpleDateFormat.format(date));
        return new int[]{year, dayOfYear};
    }

    /**
     * 取周期数据：路径为 [工作中心] 年 [资源] 周期，create为真时不存在则新建
     */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> getMessage(Map<?, ?> signToData, boolean create, int[] key, Long workcenter,
                                                  Long actresource) {
        // Path length follows the map shape: work-centre and resource levels are added only when
        // non-null, so callers must pass null exactly where the map has no such level.
        List<Object> path = new ArrayList<>(4);
        if (workcenter != null) {
            path.add(workcenter);
        }
        path.add(key[0]);
        if (actresource != null) {
            path.add(actresource);
        }
        path.add(key[1]);
        Map<Object, Object> map = (Map<Object, Object>) signToData;
        // Every step but the last leads to a nested map; in lookup mode a missing step returns
        // null without creating anything.
        for (Object step : path.subList(0, path.size() - 1)) {
            if (!map.containsKey(step) && create) {
                map.put(step, new HashMap<>(16));
            }
            map = (Map<Object, Object>) map.get(step);
            if (map == null) {
                return null;
            }
        }
        // The last step is the period number, which maps to the period record.
        Map<String, Object> message = (Map<String, Object>) map.get(key[1]);
        if (message == null && create) {
            message = new HashMap<>(16);
            // year is stored as text, workcenter_r may be null in the no-work-centre map, and a
            // missing resource is stored as 0.
            message.put("year", String.valueOf(key[0]));
            message.put("workcenter_r", workcenter);
            message.put("actresource", actresource == null ? 0L : actresource);
            for (String field : LOAD_FIELDS) {
                message.put(field, BigDecimal.ZERO);
            }
            map.put(key[1], message);
        }
        return message;
    }

    /**
     * 负荷计入周期，并累加总负荷
     */
    private static void putNumToMap(Map<?, ?> signToData, Long workcenter, Long actresource, Date date, String field,
                                    BigDecimal qty, String cycle, Map<Integer, Map<Integer, String>> dayToDate,
                                    Map<Integer, Map<Integer, String>> yearToWeekTorange) {
        // Rows without a date add nothing.
        if (date == null) {
            return;
        }
        int[] key = getCycleKey(date, cycle, dayToDate, yearToWeekTorange);
        // A work centre of 0 goes on the path as none, matching the shape of
        // signToData_noworkcenter.
        Map<String, Object> message = getMessage(signToData, true, key, workcenter == null || workcenter == 0L ? null : workcenter, actresource);
        message.put(field, toBigDecimal(message.get(field)).add(qty));
        // allload sums both download and planlaod, so it holds the period's total load.
        message.put("allload", toBigDecimal(message.get("allload")).add(qty));
    }

    /**
     * signToData_new为空时将产能累加到已有周期，否则将已有周期之外的产能放入signToData_new
     */
    private static void putCapacity(Long workcenter, Date date, Long actresource, BigDecimal capacity,
                                    Map<?, ?> signToData, Map<?, ?> signToData_new, String cycle,
                                    Map<Integer, Map<Integer, String>> dayToDate,
                                    Map<Integer, Map<Integer, String>> yearToWeekTorange) {
        int[] key = getCycleKey(date, cycle, dayToDate, yearToWeekTorange);
        Map<String, Object> message = getMessage(signToData, false, key, workcenter, actresource);
        // E.g. with a new map, a day whose period exists in signToData is skipped, and a day whose
        // period is absent is added to, or created in, the new map.
        if (signToData_new != null && message == null) {
            message = getMessage(signToData_new, true, key, workcenter, actresource);
        } else if (signToData_new != null) {
            return;
        }
        // Without a new map, a lookup that found no period leaves the capacity uncounted.
        if (message != null) {
            message.put("ratecapacity", toBigDecimal(message.get("ratecapacity")).add(capacity));
        }
    }

    /**
     * Walks source and target level by level: a key missing from target takes the source subtree
     * by reference, a nested map recurses, and a period record (recognised by its year key)
     * already in target is kept while its source counterpart is dropped.
     */
    @SuppressWarnings("unchecked")
    private static void mergeSignData(Map<?, ?> source, Map<?, ?> target) {
        Map<Object, Object> targetMap = (Map<Object, Object>) target;
        for (Map.Entry<?, ?> entry : source.entrySet()) {
            Object old = targetMap.get(entry.getKey());
            if (old == null) {
                targetMap.put(entry.getKey(), entry.getValue());
            } else if (!((Map<?, ?>) old).containsKey("year")) {
                mergeSignData((Map<?, ?>) entry.getValue(), (Map<?, ?>) old);
            }
        }
    }
}
