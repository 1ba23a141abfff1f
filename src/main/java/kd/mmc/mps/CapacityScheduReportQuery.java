/*
 * Builds the rows of a capacity-and-load report from the report filter, choosing one of two
 * calculation paths by the query plan's capacalcway: "A" runs the daily-capacity path, any other
 * value runs the working-hours path. Both paths load plan orders and released orders, subtract
 * matched released quantities from plan quantities, spread load and capacity into nested maps
 * keyed by year and period, and flatten those maps into 14-value rows through getObjectValue. The
 * rows become an Algo DataSet, are filtered by the chosen work centers, and capacity and load
 * totals are saved back as a side effect. The working-hours path also records progress or a stack
 * trace as a tip in Redis and dispatches a calculation service call. getColumns reads the same
 * filter to rename or hide the columns that each path fills or drops.
 */
package kd.mmc.mps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.algo.datatype.BigDecimalType;
import kd.bos.algo.datatype.IntegerType;
import kd.bos.algo.datatype.LongType;
import kd.bos.algo.datatype.StringType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.redis.JedisClient;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.mmc.mps.calcnode.MPSBranchingCalculate;
import kd.mmc.mps.calcnode.MPSGetBrachingData;
import kd.mmc.mps.calcnode.MPSInitReduOrder;
import kd.mmc.mps.calcnode.MpsMatchDimension;
import kd.mmc.mps.common.model.ReduOrderModel;
import kd.mmc.mps.common.util.MPSScheduleUtils;
import kd.mmc.mps.common.util.ReportQueryUtils;
import kd.mmc.mps.mservice.api.DowmTimePlanService;

/**
 * @name 产能报表
 */
public class CapacityScheduReportQuery extends AbstractReportListDataPlugin {

    private static final Log log = LogFactory.getLog(CapacityScheduReportQuery.class);

    /**
     * Column names of every result row; position i matches dataType[i] and objects[i] in
     * getObjectValue, so the three must change together (for example index 2, workcenter_r, is a
     * Long and index 12, date, is an Integer).
     */
    private static String[] field = {"year", "cycle_s", "workcenter_r", "download", "planlaod", "allload", "ratecapacity", "morecapacity", "cycle_r", "morecapacity_num", "ratecapacitytype", "actresource", "date", "daterange_s"};

    /**
     * Column types parallel to field; a value of another type at the same index in a row built by
     * getObjectValue would not match this schema.
     */
    private static DataType[] dataType = {new StringType(), new StringType(), new LongType(), new BigDecimalType(), new BigDecimalType(), new BigDecimalType(), new BigDecimalType(), new StringType(), new StringType(), new BigDecimalType(), new StringType(), new LongType(), new IntegerType(), new StringType()};

    /**
     * Entry point of the report: reads the filter, runs dayCapaQuery or workingHoursQuery, and
     * returns an empty DataSet with the same schema when no result was built. Daily results are
     * returned as they are; working-hours results also get a unit column, a time-unit conversion,
     * and, when resources are merged, per-work-center totals with a recomputed load percentage.
     */
    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object o) throws Throwable {
        FilterInfo filterInfo = reportQueryParam.getFilter();
        DynamicObject org = filterInfo.getDynamicObject("org");
        // 查询方案
        DynamicObject queryplan = filterInfo.getDynamicObject("queryplan");
        //排除总负荷为0的数据
        boolean allloadiszerodata = filterInfo.getBoolean("allloadiszerodata");
        //合并资源
        boolean workcentertotal = filterInfo.getBoolean("workcentertotal");
        // The time unit filter is dereferenced directly, so it must be filled in; its number is
        // handed to ReportQueryUtils.timeCov further down.
        String timeunit = filterInfo.getDynamicObject("timeunit").getString("number");
        //结束日期
        Date filterEndDate = filterInfo.getDate("enddate");
        Date filterbeginDate = filterInfo.getDate("begindate");
        // Stays empty when no work center is chosen; the same list is passed to
        // ReportQueryUtils.filterWorkCenter in both paths.
        List<Long> workcenterList = new ArrayList<>(8);
        DynamicObjectCollection workcenters = filterInfo.getDynamicObjectCollection("workcenter");
        if (workcenters != null) {
            for (DynamicObject dynamicObject : workcenters) {
                workcenterList.add(dynamicObject.getLong("id"));
            }
        }
        //查询资源
        List<Long> actresourceList = new ArrayList<>(8);
        // Resource filter; only the working-hours path uses it, to read route data and to filter
        // the final rows.
        DynamicObjectCollection actresources = filterInfo.getDynamicObjectCollection("actresource_query");
        if (actresources != null) {
            for (DynamicObject dynamicObject : actresources) {
                actresourceList.add(dynamicObject.getLong("id"));
            }
        }
        //日期类型
        String cycle = filterInfo.getString("cycle");

        List<Long> datasourcesList = new ArrayList<>(8);
        // Ids of the chosen source documents, passed to the loaders of both plan and released
        // orders.
        DynamicObjectCollection datasources = filterInfo.getDynamicObjectCollection("datasource");
        if (datasources != null) {
            for (DynamicObject dynamicObject : datasources) {
                datasourcesList.add(dynamicObject.getLong("id"));
            }
        }

        // 日产能计算
        String capacalcway = queryplan.getString("capacalcway");
        // An empty calculation way falls back to "A", so the daily-capacity path is taken.
        if (capacalcway.isEmpty()) {
            capacalcway = "A";
        }
        // 计算排程
        DataSet dataSet_sort = null;

        StringBuilder tipMessage = new StringBuilder();
        Map<Integer, Object[]> weekToDate = new HashMap<>(16);
        //日产能报表
        if ("A".equals(capacalcway)) {
            //计算产能报表数据
            dataSet_sort = dayCapaQuery(org, cycle, queryplan, workcenterList, datasourcesList, filterbeginDate, filterEndDate, capacalcway, allloadiszerodata, weekToDate);
        } else {
            // Only the working-hours path is guarded: on success the collected progress text is
            // stored as a normal tip, and on any exception the stack trace is appended and stored
            // as an error tip, leaving dataSet_sort null so an empty report is returned instead of
            // an exception.
            try {
                //工时产能报表
                dataSet_sort = workingHoursQuery(org, cycle, queryplan, workcenterList, datasourcesList, filterbeginDate, filterEndDate, capacalcway, allloadiszerodata, actresourceList, tipMessage, weekToDate);
                this.creatTip(queryplan, org, tipMessage, false);
            } catch (Exception e) {
                this.getStackTrace(e, tipMessage);
                this.creatTip(queryplan, org, tipMessage, true);
            }
        }
        // Null here means the working-hours path threw; an empty DataSet with the shared schema
        // lets the report render with no rows.
        if (dataSet_sort == null) {
            RowMeta rowMeta = new RowMeta(field, dataType);
            Algo algo = Algo.create("scm");
            List<Object[]> dataSetValue = new ArrayList<>(16);
            dataSet_sort = algo.createDataSet(dataSetValue, rowMeta);
            return dataSet_sort;
        }
        //日产能报表
        if ("A".equals(capacalcway)) {
            // The daily path gets no unit column and no time conversion, which is why getColumns
            // hides unit for plan way "A".
            return dataSet_sort;
        }

        Long unitId = filterInfo.getDynamicObject("timeunit").getLong("id");
        // The time unit id, written as a string, is used as a constant expression, so every row
        // carries the same unit value in a new "unit" column.
        DataSet dataSet_addunit = dataSet_sort.addField(unitId.toString(), "unit");

        DataSet dataSet = ReportQueryUtils.timeCov(dataSet_addunit, timeunit);
        // Merging groups by year, work center, capacity type and unit only, so period, resource
        // and other columns are dropped; getColumns hides cycle_r, cycle_s and actresource for the
        // same flag.
        if (workcentertotal) {
            DataSet finish = dataSet.groupBy(new String[]{"year", "workcenter_r", "ratecapacitytype", "unit"})
                    .sum("download")
                    .sum("planlaod")
                    .sum("allload")
                    .sum("ratecapacity")
                    .finish();
            // Null sums become 0 so the percentage expressions below compare numbers only.
            DataSet dataSet_updatenullvalue = finish.updateFields(new String[]{"allload", "ratecapacity"}, new String[]{"case when allload = null then 0 else allload end", "case when ratecapacity = null then 0 else ratecapacity end"});

            // Load percentage as text: capacity 0 gives "999%", load 0 gives "0%", otherwise
            // allload/ratecapacity rounded to four places times 100; for example allload 50 and
            // ratecapacity 200 give 0.25 × 100 = 25. This uses Round, while getObjectValue rounds
            // up.
            DataSet dataSet_updateratecapacityvalue = dataSet_updatenullvalue.addField("concat(String(case when ratecapacity = 0 then 999 when allload = 0 then 0 else Round(allload/ratecapacity,4) * 100 end),'%')", "morecapacity");
            // Numeric form capped at 999 so it can be sorted or charted; for example allload 30
            // and ratecapacity 2 give 15 × 100 = 1500, stored as 999.
            DataSet dataSet_updateratecapacitynumvalue = dataSet_updateratecapacityvalue.addField("case when ratecapacity = 0 then 999  else (case when Round(allload/ratecapacity,4) * 100 > 999 then 999  else  Round(allload/ratecapacity,4) * 100 end) end", "morecapacity_num");
            return dataSet_updateratecapacitynumvalue;
        }
        return dataSet;
    }


    /**
     * Appends the exception text and its stack frames, one per CRLF-terminated line, after the
     * progress lines already in tipMessage. The length is checked after each frame, so the text
     * may pass 3000 characters by one frame before it stops; an exception with no frames adds
     * nothing.
     */
    private void getStackTrace(Exception t, StringBuilder tipMessage) {

        if (t == null || t.getStackTrace() == null || t.getStackTrace().length == 0) {
            return;
        }
        StackTraceElement[] details = t.getStackTrace();
        tipMessage.append(t).append("\r\n");
        for (StackTraceElement stackTraceElement : details) {
            tipMessage.append(stackTraceElement).append("\r\n");
            if (tipMessage.length() > 3000) {
                return;
            }
        }
    }

    /**
     * Creates a report calculation log record, stores tipMessage in Redis under keys built from
     * that log's id, then starts the calculation service with the log id, org id and name. The
     * shared key "mpscalc-error-tip" is first reset to an empty string and set to "error" only
     * when iserror is true. An empty message is stored as "error" so the key is never blank. All
     * Redis keys are written and the client is closed before the service call is dispatched.
     */
    private void creatTip(DynamicObject queryplan, DynamicObject org, StringBuilder tipMessage, Boolean iserror) {
        Long orgid = org.getLong("id");
        String orgName = org.getString("name");

        DynamicObject calculateLog = MPSScheduleUtils.createNewLog(queryplan, orgid, "report", "mps_reportcalclog");
        if (tipMessage.length() == 0) {
            tipMessage.append("error");
        }
        JedisClient jedis = MPSScheduleUtils.getJedis();
        jedis.set("mpscalc-error-tip", "");
        jedis.set("mpscalc-" + calculateLog.getLong("id") + "report", tipMessage.toString());
        if (iserror) {
            jedis.set("mpscalc-" + calculateLog.getLong("id") + "error", "error");
            jedis.set("mpscalc-error-tip", "error");
        }
        jedis.close();
        DispatchServiceHelper.invokeBizService("mpscmm", "msplan", "IMRPCalcRuntimeService", "startCalc",
                new Object[]{calculateLog.getLong("id"), null, orgid, orgName, "mps_reportcalclog", "report", "mrp_caculate_log"});

    }


    /**
     * 工时报表计算
     *
     * @param org
     * @param cycle             日期类型
     * @param queryplan         查询方案
     * @param workcenterList    查询工作中心
     * @param datasourcesList   下达单据
     * @param filterbeginDate   开始日期
     * @param filterEndDate     结束日期
     * @param capacalcway
     * @param allloadiszerodata
     * @param actresourceList
     * @param tipMessage
     * @param weekToDate
     * @return 排程报表返回结果集
     */
    private DataSet workingHoursQuery(DynamicObject org, String cycle, DynamicObject queryplan,
                                      List<Long> workcenterList, List<Long> datasourcesList, Date filterbeginDate, Date filterEndDate, String capacalcway, boolean allloadiszerodata, List<Long> actresourceList, StringBuilder tipMessage, Map<Integer, Object[]> weekToDate) {
        // Start time for the info logs; the route timing below is measured from it.
        Long allBeginTime = TimeServiceHelper.now().getTime();
        log.info("beginTime", allBeginTime);
        // Filled as an output by getPlanWorkCenter and read later by the capacity helpers that
        // place resource capacity into periods.
        Map<Long, BigDecimal> workshiftTime = new HashMap<>(16);
        //查询工作中心与资源
        Map<Long, Object[]> planWorkCenter = ReportQueryUtils.getPlanWorkCenter(queryplan, workshiftTime, tipMessage);
        // 资源对应的工作日
        Map<Long, Map<Long, String>> workcenterToworkDayByRange = MPSScheduleUtils.getWorkDayByRange(filterbeginDate, filterEndDate, planWorkCenter);
        // 年、周、开始日期、结束日期
        Map<Integer, Map<Integer, String>> yearToWeekTorange = new HashMap<>(16);
        //获取分组后的下达单据
        DataSet assignedData_nofilterTime = ReportQueryUtils.getAssignedData_nofilterTime(org, queryplan, datasourcesList);
        // The date-filtered released orders drive the report, while the unfiltered set is kept for
        // matching released quantities against plan orders over all dates.
        DataSet assignedData = ReportQueryUtils.getAssignedData(assignedData_nofilterTime, filterbeginDate, filterEndDate);
        //获取分组后的计划订单
        DataSet planData = ReportQueryUtils.getPlanData(org, queryplan, filterbeginDate, filterEndDate, datasourcesList);
        // 获取资源的与物料关系
        DataSet routeData = ReportQueryUtils.getRouteData(queryplan, actresourceList);
        // 获取资源的负载
        DataSet resoureData = ReportQueryUtils.getResoureData(queryplan);
        // 将DataSet保存到list中
        List<Map<String, Object>> planDataMessage = MPSScheduleUtils.getScheduleOrder(planData);

        // Each step appends a localized label, a count and a newline; this text is what creatTip
        // stores for the run.
        tipMessage.append(ResManager.loadKDString("获取计划数据：", "CapacityScheduReportQuery_10", "mmc-mps-report", new Object[0])).append(planDataMessage.size()).append("\n");

        List<Map<String, Object>> assignedDataMessage = MPSScheduleUtils.getScheduleOrder(assignedData);
        tipMessage.append(ResManager.loadKDString("获取已下达数据：", "CapacityScheduReportQuery_11", "mmc-mps-report", new Object[0])).append(assignedDataMessage.size()).append("\n");

        MPSInitReduOrder mpsInitReduOrder = new MPSInitReduOrder();
        // Empty group maps are passed here, unlike dayCapaQuery, which passes the maps built by
        // getGroupToWorkcenter.
        List<ReduOrderModel> initReduOrder = mpsInitReduOrder.getInitReduOrderByReport(assignedData_nofilterTime, new HashMap<>(16), new HashMap<>(16));
        MpsMatchDimension mpsMatchDimension = new MpsMatchDimension();
        Set<String> allField = mpsMatchDimension.getAllField(initReduOrder, queryplan);
        // Released quantity per matching dimension; reduceNum below subtracts it from
        // planDataMessage, so it must run before routes and loads are derived from the plan rows.
        Map<String, BigDecimal> dimensionByReport = mpsMatchDimension.getDimensionByReport(initReduOrder, queryplan, planDataMessage);
        tipMessage.append(ResManager.loadKDString("获取匹配数据：", "CapacityScheduReportQuery_12", "mmc-mps-report", new Object[0])).append(dimensionByReport.size()).append("\n");

        //对计划订单扣减下达数量
        ReportQueryUtils.reduceNum(planDataMessage, dimensionByReport, allField);


        // Shared outputs of both getRouteOrder calls: routeId and routeIdToDateRange are filled by
        // the route pass and then by the resource pass.
        Map<Long, List<Map<String, Object>>> routeId = new HashMap<>(16);
        Map<Long, Map<Long, List<String>>> resourceDetail = new HashMap<>(16);
        Map<Long, Object[]> routeIdToDateRange = new HashMap<>(16);
        List<Map<String, Object>> routeDataMessage = ReportQueryUtils.getRouteOrder(routeData, routeId, "route", routeIdToDateRange);

        tipMessage.append(ResManager.loadKDString("获取工艺路线数据：", "CapacityScheduReportQuery_13", "mmc-mps-report", new Object[0])).append(routeDataMessage.size()).append("\n");
        List<Map<String, Object>> resoureDataMessage = ReportQueryUtils.getRouteOrder(resoureData, routeId, "resource", routeIdToDateRange);
        tipMessage.append(ResManager.loadKDString("获取资源数据：", "CapacityScheduReportQuery_14", "mmc-mps-report", new Object[0])).append(resoureDataMessage.size()).append("\n");

        // resourceDetail is used only when capacity is saved back at the end.
        ReportQueryUtils.getResourceDetail(resoureDataMessage, resourceDetail);
        log.info("routeDataMessage", routeDataMessage.size());
        log.info("resoureDataMessage", resoureDataMessage.size());
        // 报表来源资源每天的额产能数据
        Map<Long, Map<Long, BigDecimal>> workcenterToresourceToQty = new HashMap<>(16);

        Map<Long, String> measureunits = ReportQueryUtils.getMeasureunits();

        // planDataMessage_save collects entries from both resourceDataFill calls, plan and
        // released, and is saved as total load at the end.
        List<Map<String, Object>> planDataMessage_qty = new ArrayList<>(16);
        List<Map<String, Object>> assignedDataMessage_qty = new ArrayList<>(16);
        List<Map<String, Object>> planDataMessage_save = new ArrayList<>(16);
        // Route rule "B" matches orders to routes by match items: plan orders use the plan's
        // arrangedmatchitem and released orders use routematchitem, both against one route lookup
        // built with route creation times. Any other rule resolves routes per organization through
        // ReportQueryUtils.getRoute.
        if ("B".equals(queryplan.getString("routerule"))) {
            DynamicObject arrangedmatchitem = queryplan.getDynamicObject("arrangedmatchitem");
            Map<String, String> matchItem = mpsMatchDimension.getMatchItem(arrangedmatchitem);
            Map<Long, Date> routeIdToCreatTime = ReportQueryUtils.getRouteCreatTime(routeId.keySet());
            Map<String, List<Map<String, Object>>> matcthItemRoute = ReportQueryUtils.getMatcthItemRoute(matchItem, routeDataMessage, routeIdToCreatTime);
            ReportQueryUtils.getRouteByMatchItem(planDataMessage, matcthItemRoute, routeId, matchItem, tipMessage);

            DynamicObject routematchitem = queryplan.getDynamicObject("routematchitem");
            Map<String, String> matchItem_dim = mpsMatchDimension.getMatchItem(routematchitem);
            ReportQueryUtils.getRouteByMatchItem(assignedDataMessage, matcthItemRoute, routeId, matchItem_dim, tipMessage);

            planDataMessage_qty = ReportQueryUtils.resourceDataFill(planDataMessage, planWorkCenter, measureunits, "plan", planDataMessage_save);

            assignedDataMessage_qty = ReportQueryUtils.resourceDataFill(assignedDataMessage, planWorkCenter, measureunits, "assigned", planDataMessage_save);

        } else {

            // Timing and count info logs only; they do not affect the result.
            Long routeBeginTime = TimeServiceHelper.now().getTime();
            log.info("getRouteBeginTime" + (routeBeginTime - allBeginTime));
            log.info("planDataMessage" + planDataMessage.size());
            log.info("assignedDataMessage" + assignedDataMessage.size());
            //获取工艺路线与资源的类型
            List<Map<String, Object>> planDataMessage_route = ReportQueryUtils.getRoute(planDataMessage, org, routeId, tipMessage, routeIdToDateRange);
            List<Map<String, Object>> assignedDataMessage_route = ReportQueryUtils.getRoute(assignedDataMessage, org, routeId, tipMessage, routeIdToDateRange);

            Long routeEndTime = TimeServiceHelper.now().getTime();
            log.info("getRouteEndTime" + (routeEndTime - routeBeginTime));

            // Plan and released rows go through the same fill with different tags, "plan" and
            // "assigned", and both append to planDataMessage_save.
            planDataMessage_qty = ReportQueryUtils.resourceDataFill(planDataMessage_route, planWorkCenter, measureunits, "plan", planDataMessage_save);

            assignedDataMessage_qty = ReportQueryUtils.resourceDataFill(assignedDataMessage_route, planWorkCenter, measureunits, "assigned", planDataMessage_save);
            log.info("planDataMessage" + planDataMessage_qty.size());
            log.info("assignedDataMessage" + assignedDataMessage_qty.size());
            log.info("resourceDataFill" + (TimeServiceHelper.now().getTime() - routeEndTime));

        }

        //工作中心类型资源的产能
        Map<Long, Map<Long, Map<Long, BigDecimal>>> resoureQty = ReportQueryUtils.getResoureQty(resoureDataMessage, planWorkCenter, filterbeginDate, filterEndDate, workshiftTime, workcenterToworkDayByRange, workcenterToresourceToQty);
        //合并将计划数量与已下达数量

        //总数据
        Map<Long, Map<Integer, Map<Long, Map<Integer, Map<String, Object>>>>> signToData = new HashMap<>(16);


        //存放日期对应的日期
        Map<Integer, Map<Integer, String>> dayToDate = new HashMap<>(8);

        // dayToDate and yearToWeekTorange start empty and are filled by these helpers;
        // getObjectValue later reads them to label day and week periods. Released load is placed
        // before plan load in the same signToData.
        ReportQueryUtils.putDownloadQtyToMap(assignedDataMessage_qty, signToData, cycle, dayToDate, yearToWeekTorange);

        ReportQueryUtils.putPlanloadQtyToMap(planDataMessage_qty, signToData, cycle, dayToDate, yearToWeekTorange);
        // Null when the plan has no halt schedule class; otherwise any failure to load it throws
        // out of this method.
        Map<String, Map<Long, Map<String, Map<String, Object>>>> downTimePlan = getDownTimePlan(queryplan);
        // 将工作中心类型的资源产能根据日期排入
        ReportQueryUtils.putExitResourceToMap(signToData, resoureQty, dayToDate, workshiftTime, planWorkCenter, workcenterToworkDayByRange, cycle, filterbeginDate, filterEndDate, workcenterToresourceToQty, yearToWeekTorange);
        // 将无产能的资源放到signtoQty并将产能设为为0
        ReportQueryUtils.putResourceToMap(signToData, resoureQty, dayToDate, workshiftTime, planWorkCenter, workcenterToworkDayByRange, cycle, filterbeginDate, filterEndDate, yearToWeekTorange);


        // 组装新的产能日期Map
        //resoureQty不包含物料类型的资源
        Map<Long, Map<Integer, Map<Long, Map<Integer, Map<String, Object>>>>> signToData_new = ReportQueryUtils.putaAllResourceDateToSignData(resoureQty, signToData, cycle, dayToDate, filterbeginDate, filterEndDate, workcenterToworkDayByRange, planWorkCenter, workshiftTime, yearToWeekTorange);

        // Merges the rebuilt period map into signToData before downtime is subtracted, so the
        // subtraction sees all capacity.
        ReportQueryUtils.putResourceCapaDataToSignData(signToData_new, signToData);

        // Downtime is taken off only after all load and capacity are placed, right before the map
        // is flattened into rows.
        ReportQueryUtils.subtractionDownTimePlan_new(downTimePlan, signToData, org, cycle, dayToDate, yearToWeekTorange);
        List<Object[]> dataSetValue = getListObjectByResource(signToData, cycle, dayToDate, capacalcway, allloadiszerodata, yearToWeekTorange);
        // 创建结果集
        RowMeta rowMeta = new RowMeta(field, dataType);
        Algo algo = Algo.create("scm");
        DataSet dataSet = algo.createDataSet(dataSetValue, rowMeta);
        // Sorts by year, then date ascending, work center and resource, since
        // getListObjectByResource walks hash maps in no fixed order.
        DataSet dataSet_sort = dataSet.orderBy(new String[]{"year", "date asc", "workcenter_r", "actresource"});
        //根据查询的工作中心过滤
        DataSet dataSet_filter = ReportQueryUtils.filterWorkCenter(workcenterList, dataSet_sort, actresourceList);

        // 统计产能并保存
        ReportQueryUtils.saveCapaDataToBackByResources(resoureQty, queryplan, planWorkCenter, measureunits, org, workcenterToresourceToQty, resourceDetail, downTimePlan);
        // 保存计划订单总负荷
        ReportQueryUtils.saveCapacityloadDataToBackByResources(planDataMessage_save, queryplan);
        // Capacity and load are saved before this return, so a query with rows filtered out still
        // saves the full totals.
        return dataSet_filter;
    }

    /**
     * Loads the class named in the plan's haltschedule by reflection, creates it with its
     * no-argument constructor and asks it for downtime data. A class that does not implement
     * DowmTimePlanService throws "wrong impl" inside the try, which the catch turns into the same
     * "error" exception as any other failure, so callers see only "error". A null or empty name
     * returns null.
     */
    public Map<String, Map<Long, Map<String, Map<String, Object>>>> getDownTimePlan(DynamicObject queryplan) {
        String haltschedule = queryplan.getString("haltschedule");
        if (haltschedule != null && !haltschedule.isEmpty()) {
            try {
                Class<?> downTimePlanClass = Class.forName(haltschedule);
                Object inst = downTimePlanClass.newInstance();
                if (!(inst instanceof DowmTimePlanService)) {
                    throw new KDBizException("wrong impl");
                }
                DowmTimePlanService downTimePlanService = (DowmTimePlanService) inst;
                Map<String, Map<Long, Map<String, Map<String, Object>>>> downTimeMessage = downTimePlanService.getWorkCenterDateTimes();
                return downTimeMessage;
            } catch (Throwable e) {
                throw new KDBizException("error");
            }
        }
        return null;
    }

    /**
     * Flattens the four-level map: outer Long key, year, second Long key, then period map, which
     * goes to getObjectValue along with that year. No sorting is done here; the caller sorts the
     * DataSet afterwards.
     */
    private List<Object[]> getListObjectByResource(Map<Long, Map<Integer, Map<Long, Map<Integer, Map<String, Object>>>>> signToData, String cycle, Map<Integer, Map<Integer, String>> dayToDate, String capacalcway, boolean allloadiszerodata, Map<Integer, Map<Integer, String>> yearToWeekTorange) {
        List<Object[]> objectList = new ArrayList<>(8);
        for (Map.Entry<Long, Map<Integer, Map<Long, Map<Integer, Map<String, Object>>>>> mapEntry : signToData.entrySet()) {
            Map<Integer, Map<Long, Map<Integer, Map<String, Object>>>> mapEntryValue_mapmap = mapEntry.getValue();
            for (Map.Entry<Integer, Map<Long, Map<Integer, Map<String, Object>>>> mapEntryValue_map : mapEntryValue_mapmap.entrySet()) {
                Map<Long, Map<Integer, Map<String, Object>>> mapEntryValue = mapEntryValue_map.getValue();
                Integer year = mapEntryValue_map.getKey();
                for (Map.Entry<Long, Map<Integer, Map<String, Object>>> mapEntry_messages : mapEntryValue.entrySet()) {
                    Map<Integer, Map<String, Object>> mapEntry_message = mapEntry_messages.getValue();
                    List<Object[]> objectList_work = getObjectValue(mapEntry_message, cycle, dayToDate, capacalcway, allloadiszerodata, year, yearToWeekTorange);
                    objectList.addAll(objectList_work);
                }
            }
        }
        return objectList;
    }

    /**
     * 计算日产能报表
     * @param org               组织
     * @param cycle             日期类型
     * @param queryplan         日产能查询方案
     * @param workcenterList    查询工作中心
     * @param datasourcesList   下达单据
     * @param filterbeginDate   开始日期
     * @param filterEndDate     结束日期
     * @param capacalcway       计算方式
     * @param allloadiszerodata
     * @param weekToDate
     * @return 排程报表返回结果集
     */
    private DataSet dayCapaQuery(DynamicObject org, String cycle, DynamicObject queryplan, List<Long> workcenterList,
                                 List<Long> datasourcesList, Date filterbeginDate, Date filterEndDate, String capacalcway
            , boolean allloadiszerodata, Map<Integer, Object[]> weekToDate) {
        //查询工作中心与资源
        Map<Long, Object[]> planWorkCenter = ReportQueryUtils.getPlanWorkCenter(queryplan, new HashMap<>(16), new StringBuilder());
        //获取分组后的下达单据
        DataSet assignedData_nofilterTime = ReportQueryUtils.getAssignedData_nofilterTime(org, queryplan, datasourcesList);
        // As in the working-hours path, the date-filtered released orders feed the report, and the
        // unfiltered set is used only for quantity matching.
        DataSet assignedData = ReportQueryUtils.getAssignedData(assignedData_nofilterTime, filterbeginDate, filterEndDate);
        //获取分组后的计划订单
        DataSet planData = ReportQueryUtils.getPlanData(org, queryplan, filterbeginDate, filterEndDate, datasourcesList);
        // 物料资源与工作中心的关系
        Map<Long, Long> groupToWorkcenter = new HashMap<>(16);
        // 单据与物料资源对应Map
        Map<Long, Long> orderToGroupMap = new HashMap<>(16);

        // Separate maps for the unfiltered released orders, so their groups do not mix with the
        // maps shared by the plan and filtered released calls, which both write into
        // groupToWorkcenter and orderToGroupMap.
        Map<Long, Long> groupToWorkcenter_assgined = new HashMap<>(16);
        // 单据与物料资源对应Map
        Map<Long, Long> orderToGroupMap_assgined = new HashMap<>(16);


        // 年、周、开始日期、结束日期

        Map<Integer, Map<Integer, String>> yearToWeekTorange = new HashMap<>(16);
        //保存计算排程结果
        List<Map<String, Object>> dataMessageByReport = getGroupToWorkcenter(planData, queryplan, groupToWorkcenter, orderToGroupMap, true);
        //保存下达数与效率经济
        List<Map<String, Object>> dataMessageByReport_assigned = getGroupToWorkcenter(assignedData, queryplan, groupToWorkcenter, orderToGroupMap, true);
        //保存分解后的下达数
        List<Map<String, Object>> dataMessageByReport_nofilterTime = getGroupToWorkcenter(assignedData_nofilterTime, queryplan, groupToWorkcenter_assgined, orderToGroupMap_assgined, false);

        MPSInitReduOrder mpsInitReduOrder = new MPSInitReduOrder();
        // The unfiltered group maps link released orders to groups, so matching dimensions can
        // include the group.
        List<ReduOrderModel> initReduOrder = mpsInitReduOrder.getInitReduOrderByReport(assignedData_nofilterTime, groupToWorkcenter_assgined, orderToGroupMap_assgined);
        MpsMatchDimension mpsMatchDimension = new MpsMatchDimension();
        Set<String> allField = mpsMatchDimension.getAllField(initReduOrder, queryplan);
        // Matched released quantity per dimension, subtracted from the plan rows in place by
        // reduceNum below.
        Map<String, BigDecimal> dimensionByReport = mpsMatchDimension.getDimensionByReport(initReduOrder, queryplan, dataMessageByReport_nofilterTime);
        //对计划订单扣减下达数量
        ReportQueryUtils.reduceNum(dataMessageByReport, dimensionByReport, allField);

        // 存放日期对应日期
        Map<Integer, Map<Integer, String>> dayToDate = new HashMap<>(8);
        //存放合计的负荷
        Map<Long, Map<Integer, Map<Integer, Map<String, Object>>>> signToData = new HashMap<>(16);

        //存放所有的下达数量
        Map<Integer, Map<Integer, Map<String, Object>>> signToData_noworkcenter = new HashMap<>(8);

        // Work center per schedule key, taken from the already reduced plan rows and used when
        // plan load is placed.
        Map<String, Long> scheduDataWorkcenter = ReportQueryUtils.getScheduDataWorkcenter(dataMessageByReport);

        // Released quantities go both into the per-key signToData and into
        // signToData_noworkcenter; plan load is added afterwards to the same maps.
        ReportQueryUtils.putDownloadNumToMap(dataMessageByReport_assigned, signToData, cycle, signToData_noworkcenter, dayToDate, planWorkCenter, yearToWeekTorange);

        ReportQueryUtils.putPlanloadNumToMap(dataMessageByReport, signToData, cycle, signToData_noworkcenter, dayToDate, workcenterList, scheduDataWorkcenter, planWorkCenter, yearToWeekTorange);
        // 工作中心与资源的日产能
        Map<Long, Map<Long, Map<Date, BigDecimal>>> workcenterGroupcapacityMessage = new HashMap<>(16);
        // 资源对应的日产能
        // 获取工作中心资源 对应的日产能   工作中心  资源  日期 产能
        Map<Long, Map<Date, BigDecimal>> capacityMessage = ReportQueryUtils.getCapacityMessage(queryplan, workcenterGroupcapacityMessage, filterbeginDate, filterEndDate);

        // Capacity is added to the load map; putaAllQueryDateToSignData then builds period entries
        // over the filter dates, and they are merged back into signToData.
        ReportQueryUtils.putCapatityToMap(signToData, capacityMessage, dayToDate, cycle, yearToWeekTorange);

        Map<Long, Map<Integer, Map<Integer, Map<String, Object>>>> signToData_new = ReportQueryUtils.putaAllQueryDateToSignData(capacityMessage, signToData, dayToDate, cycle, filterbeginDate, filterEndDate, yearToWeekTorange);

        //将产能数据放到signToData
        ReportQueryUtils.putCapaDataToSignData(signToData_new, signToData);


        // Rows from signToData come first, followed by rows from signToData_noworkcenter.
        List<Object[]> dataSetValue = getListObject(signToData, signToData_noworkcenter, cycle, dayToDate, capacalcway, allloadiszerodata, yearToWeekTorange);
        // 创建结果集
        RowMeta rowMeta = new RowMeta(field, dataType);
        Algo algo = Algo.create("scm");
        DataSet dataSet = algo.createDataSet(dataSetValue, rowMeta);
        // Year is the only sort key here, unlike the working-hours path.
        DataSet dataSet_sort = dataSet.orderBy(new String[]{"year"});
        //根据查询的工作中心过滤
        DataSet dataSet_filter = ReportQueryUtils.filterWorkCenter(workcenterList, dataSet_sort, new ArrayList<>(8));
        // 统计产能并保存
        ReportQueryUtils.saveCapaDataToBack(capacityMessage, org, groupToWorkcenter, queryplan, signToData, filterbeginDate, filterEndDate, workcenterGroupcapacityMessage);
        // 保存计划订单总负荷
        ReportQueryUtils.saveCapacityloadDataToBack(dataMessageByReport, queryplan, planWorkCenter);
        // Capacity and load are saved before returning, using the unfiltered maps rather than the
        // filtered DataSet.
        return dataSet_filter;
    }


    /**
     * Adjusts captions and visibility from the current filter. cycle_s is captioned day, month,
     * week or quarter by the cycle code ("mon", "wek", "qua", anything else is day); daterange_s
     * shows only for weekly cycles, the only case where getObjectValue fills it. actresource and
     * unit are hidden for plan way "A", whose rows get no unit column. Merged resources hide the
     * columns that the grouping in query drops.
     */
    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
        List<AbstractReportColumn> columns1 = super.getColumns(columns);
        for (AbstractReportColumn abstractReportColumn : columns1) {
            String fieldKey = ((ReportColumn) abstractReportColumn).getFieldKey();
            ReportQueryParam queryParam = getQueryParam();
            FilterInfo filterInfo = queryParam.getFilter();
            //得到参数过滤信息
            boolean workcentertotal = filterInfo.getBoolean("workcentertotal");
            //根据周期过滤前端的日期
            if ("cycle_s".equals(fieldKey)) {
                String cycle = filterInfo.getString("cycle");
                String value = ResManager.loadKDString("日", "CapacityScheduReportQuery_1", "mmc-mps-report", new Object[0]);
                if ("mon".equals(cycle)) {
                    value = ResManager.loadKDString("月", "CapacityScheduReportQuery_3", "mmc-mps-report", new Object[0]);
                } else if ("wek".equals(cycle)) {
                    value = ResManager.loadKDString("周", "CapacityScheduReportQuery_2", "mmc-mps-report", new Object[0]);
                } else if ("qua".equals(cycle)) {
                    value = ResManager.loadKDString("季", "CapacityScheduReportQuery_4", "mmc-mps-report", new Object[0]);
                }
                abstractReportColumn.setCaption(new LocaleString(value));
            } else if ("daterange_s".equals(fieldKey)) {
                String cycle = filterInfo.getString("cycle");
                if (!"wek".equals(cycle)) {
                    ((ReportColumn) abstractReportColumn).setHide(true);
                }
            } else if ("actresource".equals(fieldKey) || "unit".equals(fieldKey)) {
                //过滤日产能查询的方案的资源类型
                DynamicObject queryplan = filterInfo.getDynamicObject("queryplan");
                String capacalcway = queryplan.getString("capacalcway");
                if ("A".equals(capacalcway)) {
                    ((ReportColumn) abstractReportColumn).setHide(true);
                }
            }
            //过滤合并工作中心前端的日期
            if (workcentertotal) {
                if ("cycle_r".equals(fieldKey) || "cycle_s".equals(fieldKey) || "actresource".equals(fieldKey)) {
                    ((ReportColumn) abstractReportColumn).setHide(true);
                }
            }

        }
        return columns1;
    }


    /**
     * Copies each level into a TreeMap so years and periods come out in ascending order. Rows for
     * each outer key come first, followed by the rows from signToData_noworkcenter, sorted the
     * same way.
     */
    private List<Object[]> getListObject(Map<Long, Map<Integer, Map<Integer, Map<String, Object>>>> signToData, Map<Integer, Map<Integer, Map<String, Object>>> signToData_noworkcenter, String cycle, Map<Integer, Map<Integer, String>> dayToDate, String capacalcway, boolean allloadiszerodata, Map<Integer, Map<Integer, String>> yearToWeekTorange) {
        List<Object[]> objectList = new ArrayList<>(8);
        for (Map.Entry<Long, Map<Integer, Map<Integer, Map<String, Object>>>> mapEntry : signToData.entrySet()) {
            Map<Integer, Map<Integer, Map<String, Object>>> mapEntryValue_mapmap = mapEntry.getValue();
            Map<Integer, Map<Integer, Map<String, Object>>> mapEntryValue_mapmape_sort = new TreeMap<>(mapEntryValue_mapmap);
            for (Map.Entry<Integer, Map<Integer, Map<String, Object>>> mapEntryValue_map : mapEntryValue_mapmape_sort.entrySet()) {
                Map<Integer, Map<String, Object>> mapEntryValue = mapEntryValue_map.getValue();
                Integer year = mapEntryValue_map.getKey();
                Map<Integer, Map<String, Object>> mapEntryValue_sort = new TreeMap<>(mapEntryValue);
                List<Object[]> objectList_work = getObjectValue(mapEntryValue_sort, cycle, dayToDate, capacalcway, allloadiszerodata, year, yearToWeekTorange);
                objectList.addAll(objectList_work);
            }
        }
        Map<Integer, Map<Integer, Map<String, Object>>> signToData_noworkcenter_sort = new TreeMap<>(signToData_noworkcenter);
        for (Map.Entry<Integer, Map<Integer, Map<String, Object>>> mapEntry_total_mapmap : signToData_noworkcenter_sort.entrySet()) {
            Map<Integer, Map<String, Object>> mapEntry_total_map = mapEntry_total_mapmap.getValue();
            Integer year = mapEntry_total_mapmap.getKey();
            Map<Integer, Map<String, Object>> mapEntry_total_map_sort = new TreeMap<>(mapEntry_total_map);
            List<Object[]> objectList_noWorkCenter = getObjectValue(mapEntry_total_map_sort, cycle, dayToDate, capacalcway, allloadiszerodata, year, yearToWeekTorange);
            objectList.addAll(objectList_noWorkCenter);
        }
        return objectList;
    }

    /**
     * Turns each period entry into a 14-value row matching field. Weekly, monthly and quarterly
     * labels are the period number; weekly rows also take their date range from yearToWeekTorange.
     * Any other cycle takes the label from dayToDate and skips periods with no label. The load,
     * capacity and actresource values are read from the period's map.
     */
    private List<Object[]> getObjectValue(Map<Integer, Map<String, Object>> signToData, String cycle, Map<Integer, Map<Integer, String>> dayToDate, String capacalcway, boolean allloadiszerodata, Integer year, Map<Integer, Map<Integer, String>> yearToWeekTorange) {
        List<Object[]> objectList = new ArrayList<>(signToData.size());
        for (Map.Entry<Integer, Map<String, Object>> mapEntry : signToData.entrySet()) {
            Object[] objects = new Object[14];
            Map<String, Object> message = mapEntry.getValue();
            Integer integer = mapEntry.getKey();
            String value = "";
            String weekStarAndEedDate = "";
            if ("mon".equals(cycle)) {
                value = integer.toString();
            } else {
                if ("wek".equals(cycle)) {
                    value = integer.toString();
                    weekStarAndEedDate = yearToWeekTorange.get(year).get(integer);
                } else if ("qua".equals(cycle)) {
                    value = integer.toString();
                } else {
                    value = dayToDate.get(year).get(integer);
                    if (value == null || value.isEmpty()) {
                        continue;
                    }
                }
            }
            objects[0] = message.get("year");
            objects[1] = value;
            objects[2] = message.get("workcenter_r");
            objects[3] = message.get("download");
            objects[4] = message.get("planlaod");
            objects[5] = message.get("allload");
            objects[6] = message.get("ratecapacity");
            Object ratecapacity = message.get("ratecapacity");
            Object allload = message.get("allload");
            BigDecimal ratecapacity_b = BigDecimal.ZERO;
            if (ratecapacity != null) {
                ratecapacity_b = (BigDecimal) ratecapacity;
            }
            BigDecimal allload_b = BigDecimal.ZERO;
            if (allload != null) {
                allload_b = (BigDecimal) allload;
            }
            // Periods with neither load nor capacity are always dropped, whatever
            // allloadiszerodata says.
            if (allload_b.compareTo(BigDecimal.ZERO) == 0 && ratecapacity_b.compareTo(BigDecimal.ZERO) == 0) {
                continue;
            }
            BigDecimal deveideNum;
            if (ratecapacity_b.compareTo(BigDecimal.ZERO) != 0) {
                // Divides with scale 4 rounding up, then multiplies by 100: allload 1 and
                // ratecapacity 3 give 0.3334 × 100 = 33.3400. Load with zero capacity gives 999.
                deveideNum = allload_b.divide(ratecapacity_b, 4, BigDecimal.ROUND_UP).multiply(new BigDecimal("100"));
            } else {
                deveideNum = new BigDecimal("999");
            }

            // An exact zero would print as "0.0000", so it is written as "0%".
            if (deveideNum.compareTo(BigDecimal.ZERO) == 0) {
                objects[7] = "0%";
            } else {
                objects[7] = deveideNum.toPlainString() + "%";
            }
            objects[8] = cycle;
            // Only 1000 or more is capped: 5 / 0.4 gives 1250, stored as 999, while 999.5 stays as
            // it is.
            if (deveideNum.compareTo(new BigDecimal(1000)) >= 0) {
                objects[9] = new BigDecimal("999");
            } else {
                objects[9] = deveideNum;
            }
            objects[10] = capacalcway;
            Object actresource = message.get("actresource");
            // A missing resource becomes 0L so the value fits the LongType actresource column.
            if (actresource == null) {
                actresource = 0L;
            }
            objects[11] = actresource;
            objects[12] = integer;
            objects[13] = weekStarAndEedDate;

            // When zero-load rows are excluded, only rows with a positive load are kept; for
            // example load 0 with capacity 8 is kept only when the flag is false.
            if (allloadiszerodata) {
                if (allload != null && ((BigDecimal) allload).compareTo(BigDecimal.ZERO) > 0) {
                    objectList.add(objects);
                }
            } else {
                objectList.add(objects);
            }
        }
        return objectList;
    }

    /**
     * Gets the group-to-work-center map for these rows and merges it into the caller's map, so
     * repeated calls accumulate, and a later call replaces an earlier value for the same group.
     * The merged map, the rows, the caller's orderToGroupMap and the flag go to
     * getDataMessageByReport, whose result is returned. The flag is true for plan and filtered
     * released orders and false for the unfiltered released orders.
     */
    private List<Map<String, Object>> getGroupToWorkcenter(DataSet planData, DynamicObject plan, Map<Long, Long> groupToWorkcenter, Map<Long, Long> orderToGroupMap, Boolean sign) {
        // 调用物料资源与计算方案  MPSGetBrachingData  MPSBranchingCalculate 返回值 groupToWorkcenter orderToGroupMap
        MPSGetBrachingData mpsGetBrachingData = new MPSGetBrachingData();
        Map<Long, Long> groupWorkcenter = mpsGetBrachingData.mpsGetBrachingData(plan, planData);
        groupToWorkcenter.putAll(groupWorkcenter);
        MPSBranchingCalculate mpsBranchingCalculate = new MPSBranchingCalculate();
        List<Map<String, Object>> dataMessageByReport = mpsBranchingCalculate.getDataMessageByReport(groupToWorkcenter, planData, orderToGroupMap, sign);
        return dataMessageByReport;
    }
}
