/*
 * Produces the rows of a report that sets load against capacity per work center and date, either
 * from daily capacity definitions or, when the query plan's capacalcway is anything other than
 * "A", from shift hours, resource capacities and downtime. query reads the filter and dispatches
 * to dayCapaQuery or workingHoursQuery. Each path pulls order data through data source models
 * (getOrderModelId, getOrderDataset), turns released and planned quantities into row maps, and
 * attaches capacity; getObjectValue then flattens the maps into 21-slot arrays with a load rate.
 * The static field and dataType arrays fix that layout for every DataSet built here, and
 * getColumns hides the resource and unit columns on the daily path.
 */
package kd.mmc.mps;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.datatype.BigDecimalType;
import kd.bos.algo.datatype.DateType;
import kd.bos.algo.datatype.LongType;
import kd.bos.algo.datatype.StringType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.mps.calcnode.MPSBranchingCalculate;
import kd.mmc.mps.calcnode.MPSGetBrachingData;
import kd.mmc.mps.calcnode.MPSInitReduOrder;
import kd.mmc.mps.calcnode.MpsMatchDimension;
import kd.mmc.mps.common.model.ReduOrderModel;
import kd.mmc.mps.common.util.MPSScheduleUtils;
import kd.mmc.mps.common.util.ReportQueryUtils;
import kd.mmc.mps.mservice.api.DowmTimePlanService;
import kd.mpscmm.msplan.mservice.service.datafetch.model.FetchDataQueryModule;
import kd.mpscmm.msplan.mservice.service.datafetch.util.DataSourceFetchDataUtil;

import org.apache.commons.lang3.time.DateUtils;

/**
 * Report list data plugin: the framework calls query for the rows and getColumns for the column
 * setup. Apart from the logger it holds no instance state, so every call to query builds all of
 * its maps and data sets anew.
 */
public class CapacityScheduReportDetailQuery  extends AbstractReportListDataPlugin {

    private static final Log log = LogFactory.getLog(CapacityScheduReportDetailQuery.class);

            /*

            排程明细
             */

    /**
     *  年份							int
     *  工作中心					bd_workcenter
     *  排程组						bd_scheduleGroup
     *  对应单号					String
     *  单据状态					String
     *  父项物料					bd_material
     *  需求日期/开工日期			date
     *  物料配置					bd_material   newbd_configuredcode
     *  跟踪号						String
     *  已排下达数				decimal
     *  计划负荷					decimal
     *  总负荷						decimal
     *  负载率						decimal
     *  累计过载					decimal
     *  关联实际资源                resource
     *  负荷率类型
     *
     *       负荷率 = 总负荷/排程能力   >0   ;排程能力=0，负载率为999%
     */

    private static String[] field = {"year","workcenter_r","group_r","sourcenumber","billstatus",
            "materiel","date","configure","tracknumber","download","planlaod","allload",
            "ratecapacity","morecapacity","morecapacity_num","actresource","ratecapacitytype","rowseq",
            "sourcerowseq","number","sourcetype"};
    /**
     * Row layout shared by every DataSet this class builds. Names and types pair by index, 21 of
     * each, and getObjectValue writes its arrays in the same order. Map keys do not all match
     * column names: the key "number" lands in column "sourcenumber" and "billno" in column
     * "number". Slots 13 and 14 (morecapacity, morecapacity_num) are computed rather than copied.
     * Changing one array without the other, or without getObjectValue, shifts every value into the
     * wrong column.
     */
    private static DataType[] dataType = {new StringType(),new LongType(),new LongType(),new StringType(),
            new StringType(),new LongType(), new DateType(), new LongType(), new LongType(),
            new BigDecimalType(), new BigDecimalType(), new BigDecimalType(), new BigDecimalType(), new StringType(),
            new BigDecimalType(), new LongType(),new StringType(),new StringType(),new StringType(),
            new StringType(),new StringType()};

    /**
     * Entry point for the report. It flattens the filter's selections into id lists, picks the
     * calculation path, and returns an empty DataSet with the standard layout when the path yields
     * none. On the working-hours path the result also gets a constant "unit" column holding the
     * chosen time unit's id, and is then passed to ReportQueryUtils.timeCov with that unit's
     * number.
     */
    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object extParam) throws Throwable {
        FilterInfo filterInfo = reportQueryParam.getFilter();
        DynamicObject org = filterInfo.getDynamicObject("org");
        DynamicObject queryplan = filterInfo.getDynamicObject("queryplan");
        // The time unit is read here for both paths, but only the working-hours path uses its
        // number, at the end of this method.
        String timeunit = filterInfo.getDynamicObject("timeunit").getString("number");
        Date filterEndDate = filterInfo.getDate("enddate");
        Date filterbeginDate = filterInfo.getDate("begindate");
        // Each multi-select filter is reduced to its ids. An unset selection leaves the list
        // empty, which the filters in this class treat as no restriction.
        List<Long> workcenterList = new ArrayList<>(8);
        DynamicObjectCollection workcenters = filterInfo.getDynamicObjectCollection("workcenter");
        if (workcenters != null){
            for (DynamicObject dynamicObject : workcenters) {
                workcenterList.add(dynamicObject.getLong("id"));
            }
        }
        List<Long> groupsList = new ArrayList<>(8);
        DynamicObjectCollection groups = filterInfo.getDynamicObjectCollection("group");
        if (groups != null){
            for (DynamicObject dynamicObject : groups) {
                groupsList.add(dynamicObject.getLong("id"));
            }
        }
        List<Long> actresourceList = new ArrayList<>(8);
        DynamicObjectCollection actresources = filterInfo.getDynamicObjectCollection("actresource_query");
        if (actresources != null){
            for (DynamicObject dynamicObject : actresources) {
                actresourceList.add(dynamicObject.getLong("id"));
            }
        }
        // A custom parameter keyed "workcenter" adds 0 to the work center list, and one keyed
        // "actresource" adds 0 to the resource list, so rows with a zero id pass those list
        // filters. This also makes the list non-empty. For example, with no work center selected
        // and a "workcenter" key present, the list becomes [0] and only rows whose work center is
        // 0 survive the list checks. Both branches then replace the custom parameters with an
        // empty map, so a repeat query on the same parameter object no longer sees them.
        Map<String, Object> customParam = reportQueryParam.getCustomParam();
        if (customParam == null || customParam.size() == 0 || !customParam.containsKey("workcenter")){
            if (customParam != null && customParam.size() != 0 && customParam.containsKey("actresource")){
                actresourceList.add(0L);
            }
            reportQueryParam.setCustomParam(new HashMap<>(8));
        }else {
            workcenterList.add(0L);
            if (customParam != null && customParam.size() != 0 && customParam.containsKey("actresource")){
                actresourceList.add(0L);
            }
            reportQueryParam.setCustomParam(new HashMap<>(8));
        }
        // Data source ids narrow which of the plan's data source models are queried; an empty list
        // keeps all of them.
        List<Long> datasourcesList = new ArrayList<>(8);
        DynamicObjectCollection datasources = filterInfo.getDynamicObjectCollection("datasource");
        if (datasources != null){
            for (DynamicObject dynamicObject : datasources) {
                datasourcesList.add(dynamicObject.getLong("id"));
            }
        }
        // An empty capacalcway falls back to "A", the daily-capacity path; every other value takes
        // the working-hours path.
        String capacalcway = queryplan.getString("capacalcway");
        if (capacalcway.isEmpty()){
            capacalcway = "A";
        }
        DataSet dataSet_sort = null;
        if ("A".equals(capacalcway)){
            dataSet_sort = dayCapaQuery(org, queryplan, workcenterList, datasourcesList, filterbeginDate, filterEndDate, groupsList);
        }else {
            dataSet_sort = workingHoursQuery(org, queryplan, workcenterList,
                    datasourcesList, filterbeginDate, filterEndDate, actresourceList);
        }
        // The early return gives the report its columns even without data, and skips the unit step
        // below.
        if (dataSet_sort == null){
            RowMeta rowMeta = new RowMeta(field,dataType);
            Algo algo = Algo.create("scm");
            List<Object[]> dataSetValue = new ArrayList<>(16);
            dataSet_sort = algo.createDataSet(dataSetValue,rowMeta);
            return dataSet_sort;
        }
        if ("A".equals(capacalcway)){
            return dataSet_sort;
        }else {
            // The time unit's id becomes a constant column aliased "unit" before the data goes to
            // timeCov together with the unit's number.
            Long unitId = filterInfo.getDynamicObject("timeunit").getLong("id");
            DataSet dataSet_addunit = dataSet_sort.addField(unitId.toString(), "unit");
            DataSet dataSet = ReportQueryUtils.timeCov(dataSet_addunit, timeunit);
            return dataSet;
        }
    }

    /**
     * Working-hours path. It builds one row map per routed released order and per routed planned
     * order, each tied to a work center and an actual resource. It then sets capacity on every row
     * from resource capacities, shift hours and downtime. The rows are sorted by date and finally
     * narrowed by ReportQueryUtils.filterWorkCenter using the chosen work centers and resources.
     */
    private DataSet workingHoursQuery(DynamicObject org, DynamicObject queryplan, List<Long> workcenterList,
            List<Long> datasourcesList, Date filterbeginDate, Date filterEndDate,List<Long> actresourceList){
        // tipMessage and workshiftTime are passed in to be filled. workshiftTime is read later by
        // the shift key held in the first slot of planWorkCenter's value for each work center. The
        // notes in tipMessage are not read again in this method.
        StringBuilder tipMessage = new StringBuilder();
        Map<Long, BigDecimal> workshiftTime = new HashMap<>(16);
        Map<Long, Object[]> planWorkCenter = ReportQueryUtils.getPlanWorkCenter(queryplan, workshiftTime, tipMessage);
        Map<Long, Map<Long, String>> workcenterToworkDayByRange = MPSScheduleUtils.getWorkDayByRange(filterbeginDate,
                filterEndDate, planWorkCenter);
        // Released data for all dates feeds the reduction model, while the date-filtered copy
        // supplies the released rows themselves. Both come from the plan's "assigned" data
        // sources, intersected with the datasource filter.
        DataSet assignedData_nofilterTime = getAssignedData_nofilterTime_work(org, queryplan, datasourcesList);
        DataSet assignedData = getAssignedData_work(org, queryplan, filterbeginDate, filterEndDate,
                datasourcesList);
        DataSet planData = getPlanData(org, queryplan, filterbeginDate, filterEndDate,datasourcesList);
        // Routes are limited by the resource filter here. Resource data comes from the plan alone.
        DataSet routeData = ReportQueryUtils.getRouteData(queryplan, actresourceList);
        DataSet resoureData = ReportQueryUtils.getResoureData(queryplan);
        List<Map<String,Object>> planDataMessage = MPSScheduleUtils.getScheduleOrder(planData);
        List<Map<String, Object>> assignedDataMessage = MPSScheduleUtils.getScheduleOrder(assignedData);
        // routeId and routeIdToDateRange are shared by the route calls. They are passed to
        // getRouteOrder before either routing branch, and those branches read them: the route ids'
        // key set feeds getRouteCreatTime, and getRoute receives the date ranges.
        Map<Long, List<Map<String, Object>>> routeId = new HashMap<>(16);
        MPSInitReduOrder mpsInitReduOrder = new MPSInitReduOrder();
        // Empty group maps are passed because this path does not branch orders by planning group.
        List<ReduOrderModel> initReduOrder = mpsInitReduOrder.getInitReduOrderByReport(assignedData_nofilterTime,
                new HashMap<>(16), new HashMap<>(16));
        MpsMatchDimension mpsMatchDimension = new MpsMatchDimension();
        Set<String> allField = mpsMatchDimension.getAllField(initReduOrder, queryplan);
        Map<String, BigDecimal> dimensionByReport = mpsMatchDimension.getDimensionByReport(initReduOrder, queryplan,
                planDataMessage);
        Map<Long,Object[]> routeIdToDateRange = new HashMap<>(16);
        // reduceNum is applied to the planned rows with the dimension totals built from all-date
        // released orders, before any route is resolved for them.
        ReportQueryUtils.reduceNum(planDataMessage,dimensionByReport,allField);
        List<Map<String, Object>> routeDataMessage = ReportQueryUtils.getRouteOrder(routeData, routeId, "route",
                routeIdToDateRange);
        List<Map<String, Object>> resoureDataMessage = ReportQueryUtils.getRouteOrder(resoureData, routeId, "resource",
                routeIdToDateRange);
        Map<Long, Map<Long, BigDecimal>> workcenterToresourceToQty = new HashMap<>(16);
        Map<Long, String> measureunits = ReportQueryUtils.getMeasureunits();
        List<Map<String, Object>> planDataMessage_qty = new ArrayList<>(16);
        List<Map<String, Object>> assignedDataMessage_qty = new ArrayList<>(16);
        // Route rule "B" picks routes by match items. Planned rows use the plan's
        // arrangedmatchitem dimensions and released rows its routematchitem dimensions, both
        // against one route table built with route creation times. Any other rule resolves routes
        // per row through getRoute with the organization.
        if ("B".equals(queryplan.getString("routerule"))){
            DynamicObject arrangedmatchitem = queryplan.getDynamicObject("arrangedmatchitem");
            Map<String, String> matchItem = mpsMatchDimension.getMatchItem(arrangedmatchitem);
            Map<Long, Date> routeIdToCreatTime = ReportQueryUtils.getRouteCreatTime(routeId.keySet());
            Map<String, List<Map<String, Object>>> matcthItemRoute = ReportQueryUtils.getMatcthItemRoute(matchItem,
                    routeDataMessage,routeIdToCreatTime);
            ReportQueryUtils.getRouteByMatchItem(planDataMessage, matcthItemRoute, routeId, matchItem, tipMessage);
            DynamicObject routematchitem = queryplan.getDynamicObject("routematchitem");
            Map<String, String> matchItem_dim = mpsMatchDimension.getMatchItem(routematchitem);
            ReportQueryUtils.getRouteByMatchItem(assignedDataMessage, matcthItemRoute, routeId, matchItem_dim, tipMessage);
            // resourceDataFill_Detail expands routed rows into per-resource quantity rows. The
            // last argument marks whether they are planned or released rows.
            planDataMessage_qty = ReportQueryUtils.resourceDataFill_Detail(planDataMessage, planWorkCenter,
                    measureunits,"plan");
            assignedDataMessage_qty = ReportQueryUtils.resourceDataFill_Detail(assignedDataMessage,
                    planWorkCenter, measureunits,"assigned");
        }else {
            List<Map<String, Object>> planDataMessage_route = ReportQueryUtils.getRoute(planDataMessage, org,
                    routeId, tipMessage, routeIdToDateRange);
            List<Map<String, Object>> assignedDataMessage_route = ReportQueryUtils.getRoute(assignedDataMessage, org,
                    routeId, tipMessage, routeIdToDateRange);
            planDataMessage_qty = ReportQueryUtils.resourceDataFill_Detail(planDataMessage_route,
                    planWorkCenter, measureunits,"plan");
            assignedDataMessage_qty = ReportQueryUtils.resourceDataFill_Detail(assignedDataMessage_route,
                    planWorkCenter, measureunits,"assigned");
        }
        // Resource capacity is nested as work center, then the day as epoch millis, then actual
        // resource; putResourceToMap looks it up in exactly that shape.
        Map<Long, Map<Long, Map<Long, BigDecimal>>> resoureQty = ReportQueryUtils.getResoureQty(resoureDataMessage,
                planWorkCenter, filterbeginDate, filterEndDate, workshiftTime, workcenterToworkDayByRange,
                workcenterToresourceToQty);
        List<Map<String, Object>> signToDataList = new ArrayList<>(16);
        // A missing downtime plugin yields null, which is replaced by an empty map so the lookups
        // below never see null.
        Map<String, Map<Long, Map<String, Map<String, Object>>>> downTimePlan = getDownTimePlan(queryplan);
        if (downTimePlan == null){
            downTimePlan = new HashMap<>(16);
        }
        // Released rows and planned rows go into the same list. Capacity is set afterwards so it
        // covers rows from either source.
        putDownloadQtyToMap(assignedDataMessage_qty,signToDataList,actresourceList);
        putPlanloadQtyToMap(planDataMessage_qty,signToDataList,actresourceList);
        putResourceToMap(signToDataList,resoureQty,workshiftTime,planWorkCenter,workcenterToworkDayByRange,
                downTimePlan,org);

        // Everything is in the first list; the second is empty because this path does not keep
        // rows without a work center apart.
        List<Object[]> dataSetValue = getListObject(signToDataList, new ArrayList<>(16));

        RowMeta rowMeta = new RowMeta(field,dataType);
        Algo algo = Algo.create("scm");
        DataSet dataSet = algo.createDataSet(dataSetValue,rowMeta);

        // Rows are sorted by date before the final work center and resource filter is applied.
        DataSet dataSet_sort = dataSet.orderBy(new String[]{"date"});
        DataSet dataSet_filter = ReportQueryUtils.filterWorkCenter(workcenterList, dataSet_sort, actresourceList);
        return dataSet_filter;
    }

    /**
     * Sets "ratecapacity" on each row in place. Rows without a work center are skipped and keep no
     * capacity, as are rows whose date the work center's calendar marks with code "4". Capacity
     * comes from the resource capacity table when it holds the row's date and resource. Otherwise,
     * a row with no actual resource (null or 0) gets its shift hours times 3600, and a row with a
     * resource gets zero. Downtime for that date is then subtracted, never going below zero. For
     * example, 8 shift hours give 28800, and one downtime entry of qty 2 and time 3600 leaves
     * 21600.
     */
    private void putResourceToMap(List<Map<String, Object>> signToData,
            Map<Long, Map<Long, Map<Long, BigDecimal>>> resoureQty, Map<Long, BigDecimal> workshiftTime,
            Map<Long, Object[]> planWorkCenter, Map<Long, Map<Long, String>> workcenterToworkDayByRange,
            Map<String, Map<Long, Map<String, Map<String, Object>>>> downTimePlan, DynamicObject org) {
        for (Map<String, Object> message : signToData) {
            Object sheduledate = message.get("date");
            Object workcenter = message.get("workcenter_r");
            if (workcenter == null){
               continue;
            }
            Object actresource = message.get("actresource");
            Map<Long, Map<Long, BigDecimal>> dateToResoucescapacity = resoureQty.get(workcenter);
            // The work-day map is keyed by epoch millis, so a code is found only when the row date
            // is exactly the same instant as a key. A missing map or key lets the row through.
            if (sheduledate instanceof Date){
                Map<Long, String> workDayByRange = workcenterToworkDayByRange.get(workcenter);
                if (workDayByRange != null){
                    Long time = ((Date)sheduledate).getTime();
                    String s = workDayByRange.get(time);
                    if ("4".equals(s)){
                        continue;
                    }
                }
            }
            // year is unboxed as an int, so each row reaching this point must carry one; both
            // put*QtyToMap methods set it.
            int year = (int)message.get("year");
            // First case: the work center has no resource capacities at all.
            if (dateToResoucescapacity == null){
                if (actresource == null || actresource.equals(0L)){
                    // The first slot of planWorkCenter's value is the shift key into
                    // workshiftTime. When that shift has no hours, ratecapacity stays unset, and
                    // getObjectValue later treats it as zero capacity (999).
                    Object workshift = planWorkCenter.get(workcenter)[0];
                    BigDecimal timeToHour = workshiftTime.get(workshift);
                    if (timeToHour != null){
                        BigDecimal allCapatity = timeToHour.multiply(new BigDecimal(3600));

                        // The downtime key joins the string forms of work center, resource and
                        // organization id, so a null resource gives a "null" segment and a zero
                        // one gives "0". A hit needs the downtime service's keys built the same
                        // way.
                        String downKey = workcenter + "," + actresource + "," + org.getLong("id");
                        Map<Long, Map<String, Map<String, Object>>> dateTodetailMessage = downTimePlan.get(downKey);
                        if (dateTodetailMessage != null){
                            Map<String, Map<String, Object>> detailMessage = dateTodetailMessage.get(((Date)sheduledate).getTime());
                            if (detailMessage != null){
                                // Each downtime entry for the day removes qty × time, clamped at
                                // zero after every entry; a missing qty or time counts as zero, so
                                // that entry removes nothing. For example, 28800 − 2 × 3600 =
                                // 21600, and a further 4 × 7200 would give −7200, clamped to 0.
                                for (Map.Entry<String, Map<String, Object>> mapEntry_detail : detailMessage.entrySet()) {
                                    Map<String, Object> dowmtimeMessage = mapEntry_detail.getValue();
                                    Object qty = dowmtimeMessage.get("qty");
                                    Object times = dowmtimeMessage.get("time");
                                    BigDecimal downQty = BigDecimal.ZERO;
                                    BigDecimal downTime = BigDecimal.ZERO;
                                    if (qty != null){
                                        downQty = new BigDecimal(qty.toString());
                                    }
                                    if (times != null){
                                        downTime = new BigDecimal(times.toString());
                                    }
                                    BigDecimal multiply = downQty.multiply(downTime);
                                    allCapatity = allCapatity.subtract(multiply);
                                    if (allCapatity.compareTo(BigDecimal.ZERO) < 0){
                                        allCapatity = BigDecimal.ZERO;
                                    }
                                }
                            }
                        }
                        message.put("ratecapacity", allCapatity);
                    }
                }else {
                    log.info("dateToResoucescapacity");
                    message.put("ratecapacity",BigDecimal.ZERO);
                }
            }else {
                // Second case: the work center has resource capacities, so the row's day is looked
                // up first.
                BigDecimal allCapatity = BigDecimal.ZERO;
                Map<Long, BigDecimal> resouceCapacity = dateToResoucescapacity.get(((Date) sheduledate).getTime());
                // No entry for this day: the same fallback as the first case applies, with shift
                // hours minus downtime for rows without a resource and zero for rows with one. The
                // loop then moves on to the next row.
                if (resouceCapacity == null){
                    if (actresource == null || actresource.equals(0L)){
                        Object workshift = planWorkCenter.get(workcenter)[0];
                        BigDecimal timeToHour = workshiftTime.get(workshift);
                        if (timeToHour != null){
                            allCapatity = timeToHour.multiply(new BigDecimal(3600));

                            String downKey = workcenter + "," + actresource + "," + org.getLong("id");
                            Map<Long, Map<String, Map<String, Object>>> dateTodetailMessage = downTimePlan.get(downKey);
                            if (dateTodetailMessage != null){
                                Map<String, Map<String, Object>> detailMessage = dateTodetailMessage.get(((Date)sheduledate).getTime());
                                if (detailMessage != null){
                                    for (Map.Entry<String, Map<String, Object>> mapEntry_detail : detailMessage.entrySet()) {
                                        Map<String, Object> dowmtimeMessage = mapEntry_detail.getValue();
                                        Object qty = dowmtimeMessage.get("qty");
                                        Object times = dowmtimeMessage.get("time");
                                        BigDecimal downQty = BigDecimal.ZERO;
                                        BigDecimal downTime = BigDecimal.ZERO;
                                        if (qty != null){
                                            downQty = new BigDecimal(qty.toString());
                                        }
                                        if (times != null){
                                            downTime = new BigDecimal(times.toString());
                                        }
                                        BigDecimal multiply = downQty.multiply(downTime);
                                        allCapatity = allCapatity.subtract(multiply);
                                        if (allCapatity.compareTo(BigDecimal.ZERO) < 0){
                                            allCapatity = BigDecimal.ZERO;
                                        }
                                    }
                                }
                            }
                            message.put("ratecapacity", allCapatity);
                        }
                    }else {
                        message.put("ratecapacity",BigDecimal.ZERO);
                    }
                    continue;
                }
                // The day exists, so the row's resource, which may be null or 0, selects its
                // capacity.
                BigDecimal capacity = resouceCapacity.get(actresource);
                if (capacity != null){
                    if (sheduledate == null){
                        continue;
                    }
                    // getYear() + 1900 gives the calendar year in the default time zone, the same
                    // way the put*QtyToMap methods derived "year". The table capacity is used only
                    // when the date's year equals the row's year; otherwise the row is skipped and
                    // keeps no ratecapacity.
                    int year_date = ((Date)sheduledate).getYear() + 1900;
                    if (year_date != year){
                        continue;
                    }
                    allCapatity = allCapatity.add(capacity);
                }else {
                    // No capacity for this resource on this day. A row without a resource falls
                    // back to shift hours, or to zero when its shift has none. A row with a
                    // resource gets zero and skips the downtime step.
                    if (actresource == null || actresource.equals(0L)){
                        Object workshift = planWorkCenter.get(workcenter)[0];
                        BigDecimal timeToHour = workshiftTime.get(workshift);
                        if (timeToHour != null){
                            allCapatity = timeToHour.multiply(new BigDecimal(3600));
                        }
                    }else {
                        message.put("ratecapacity",BigDecimal.ZERO);
                        continue;
                    }
                }
                // Downtime is subtracted from whichever capacity was chosen, using the same key
                // form and zero clamp as the fallbacks above.
                String downKey = workcenter + "," + actresource + "," + org.getLong("id");
                if (downTimePlan == null){
                    downTimePlan = new HashMap<>(16);
                }
                Map<Long, Map<String, Map<String, Object>>> dateTodetailMessage = downTimePlan.get(downKey);
                if (dateTodetailMessage != null){
                    Map<String, Map<String, Object>> detailMessage = dateTodetailMessage.get(((Date)sheduledate).getTime());
                    if (detailMessage != null){
                        for (Map.Entry<String, Map<String, Object>> mapEntry_detail : detailMessage.entrySet()) {
                            Map<String, Object> dowmtimeMessage = mapEntry_detail.getValue();
                            Object qty = dowmtimeMessage.get("qty");
                            Object times = dowmtimeMessage.get("time");
                            BigDecimal downQty = BigDecimal.ZERO;
                            BigDecimal downTime = BigDecimal.ZERO;
                            if (qty != null){
                                downQty = new BigDecimal(qty.toString());
                            }
                            if (times != null){
                                downTime = new BigDecimal(times.toString());
                            }
                            BigDecimal multiply = downQty.multiply(downTime);
                            allCapatity = allCapatity.subtract(multiply);
                            if (allCapatity.compareTo(BigDecimal.ZERO) < 0){
                                allCapatity = BigDecimal.ZERO;
                            }
                        }
                    }
                }
                message.put("ratecapacity", allCapatity);
            }
        }
    }

    /**
     * Loads downtime through a pluggable class whose fully qualified name is stored in the plan's
     * haltschedule field, created through its no-argument constructor. It returns null when no
     * class is configured. The result maps "workcenter,actresource,orgId" to a day in epoch
     * millis, then to an entry key, then to a message holding "qty" and "time", which is the shape
     * putResourceToMap reads. Any failure while loading, creating or calling the class, including
     * one that does not implement DowmTimePlanService, surfaces as a KDBizException with the
     * message "error".
     */
    public Map<String, Map<Long, Map<String, Map<String, Object>>>> getDownTimePlan(DynamicObject queryplan) {

        String haltschedule = queryplan.getString("haltschedule");
        if (haltschedule == null || haltschedule.isEmpty()){
            return null;
        }
        try {
            Class<?> downTimePlanClass = Class.forName(haltschedule);
            Object inst = downTimePlanClass.newInstance();
            if (!(inst instanceof DowmTimePlanService)){
                throw new KDBizException("wrong impl");
            }
            DowmTimePlanService downTimePlanService = (DowmTimePlanService)inst;
            Map<String, Map<Long, Map<String, Map<String, Object>>>> downTimeMessage = downTimePlanService.getWorkCenterDateTimes();
            return downTimeMessage;
        }catch (Throwable e){
            throw new KDBizException("error");
        }
    }

    private void putPlanloadQtyToMap(List<Map<String, Object>> planDataMessage_qty,
            List<Map<String, Object>> signToData, List<Long> actresourceList) {
        // Turns each routed planned row into a report row map, with its lastqty as both planlaod
        // and allload. The plan order number goes to "number" (column sourcenumber), billstatus is
        // fixed to "C", and ratecapacitytype is fixed to "B".
        for (Map<String, Object> map : planDataMessage_qty) {
            Map<String,Object> keyToData = new HashMap<>(16);
            Date sheduledate = (Date) map.get("requiredate");
            Long workcentre = (Long) map.get("workcenter");
            Object actresource = map.get("actresource");
            // A missing resource becomes 0 before the resource filter, so when 0 is in
            // actresourceList, planned rows without a resource are kept.
            if (actresource == null){
                actresource = 0L;
            }
            // An empty resource list keeps every row; otherwise only rows whose resource id is
            // listed remain.
            if (actresourceList.size() != 0){
                if (!actresourceList.contains(actresource)){
                    continue;
                }
            }
            // This derives the calendar year through the deprecated Date API in the default time
            // zone; requiredate must be non-null here.
            int year = sheduledate.getYear() + 1900;
            keyToData.put("year",year);
            keyToData.put("group_r",map.get("group"));
            keyToData.put("number",map.get("plan_order_billno"));
            keyToData.put("billstatus","C");
            keyToData.put("materiel",map.get("materiel_code"));
            keyToData.put("date",sheduledate);
            keyToData.put("configure",map.get("configure"));
            keyToData.put("tracknumber",map.get("tracknumber"));
            keyToData.put("workcenter_r",workcentre);
            keyToData.put("actresource",actresource);
            keyToData.put("ratecapacitytype","B");
            keyToData.put("sourcetype",map.get("billtype"));
            BigDecimal plsqty = (BigDecimal) map.get("lastqty");
            keyToData.put("planlaod",plsqty);

            BigDecimal allload = plsqty;
            if (keyToData.containsKey("allload")){
                BigDecimal allload_all = (BigDecimal) keyToData.get("allload");
                allload = allload.add(allload_all);
            }

            keyToData.put("allload",allload);
            keyToData.put("rowseq",map.get("billentryno"));
            keyToData.put("sourcerowseq",map.get("sourcebillentryno"));
            keyToData.put("billno",map.get("billno"));
            signToData.add(keyToData);
        }
    }

    private void putDownloadQtyToMap(List<Map<String, Object>> assignedDataMessage_qty,
            List<Map<String, Object>> signData, List<Long> actresourceList) {
        // Turns each routed released row into a report row map, with its lastqty as both download
        // and allload. Unlike planned rows, a null resource is not replaced by 0, so while a
        // resource filter is active, released rows without a resource are dropped. No group or
        // billstatus is set. "sheduledate" repeats "date" and is not copied into the output array.
        for (Map<String, Object> map : assignedDataMessage_qty) {
            Date sheduledate = (Date) map.get("pls_date");
            Long workcentre = (Long) map.get("workcenter");
            Object actresource = map.get("actresource");
            if (actresourceList.size() != 0){
                if (!actresourceList.contains(actresource)){
                    continue;
                }
            }
            int year = sheduledate.getYear() + 1900;
            Map<String,Object> keyToData = new HashMap<>(16);
            BigDecimal plsqty = (BigDecimal) map.get("lastqty");
            keyToData.put("year",year);
            keyToData.put("number",map.get("plan_order_billno"));
            keyToData.put("ratecapacitytype","B");

            keyToData.put("materiel",map.get("materiel_code"));
            keyToData.put("date",sheduledate);
            keyToData.put("configure",map.get("configure"));
            keyToData.put("tracknumber",map.get("tracknumber"));
            keyToData.put("workcenter_r",workcentre);
            keyToData.put("sheduledate",sheduledate);
            keyToData.put("download",plsqty);
            keyToData.put("allload",plsqty);
            keyToData.put("actresource",actresource);
            keyToData.put("rowseq",map.get("billentryno"));
            keyToData.put("sourcerowseq",map.get("sourcebillentryno"));
            keyToData.put("billno",map.get("billno"));
            keyToData.put("sourcetype",map.get("billtype"));

            signData.add(keyToData);
        }
    }

    /**
     * Daily-capacity path. Planned orders, and released orders of all dates, are first branched to
     * planning groups and work centers. The released ones build the reduction model, whose
     * dimension totals assigedNumMatch consumes, so released quantity is taken off the planned
     * rows. Released rows in the date range are collected together with the reduced planned rows.
     * Rows with a work center get daily capacity from the capacity definitions, and rows without
     * one are appended after them before the sort by date.
     */
    private DataSet dayCapaQuery(DynamicObject org, DynamicObject queryplan, List<Long> workcenterList,
            List<Long> datasourcesList, Date filterbeginDate, Date filterEndDate, List<Long> groupsList){
        Map<Long,Long> groupToWorkcenter = new HashMap<>(16);
        Map<Long,Long> orderToGroup = new HashMap<>(16);
        // The date-ranged released data is also limited to the selected work centers, while the
        // all-date copy below is limited only by work center.
        DataSet assignedData = getAssignedData(org, queryplan, filterbeginDate, filterEndDate, workcenterList,
                datasourcesList);
        DataSet assignedData_nofilterTime = getAssignedData_nofilterTime(org, queryplan, filterbeginDate, filterEndDate,
                workcenterList, datasourcesList);
        DataSet planData = getPlanData(org, queryplan, filterbeginDate, filterEndDate,datasourcesList);
        Map<Long, Long> orderToGroupMap = new HashMap<>(16);
        Map<Long, Long> groupToWorkcenter_assgined = new HashMap<>(16);
        Map<Long, Long> orderToGroupMap_assgined = new HashMap<>(16);
        // Plan data is branched with sign true and all-date released data with sign false. The
        // orderToGroupMap filled for the plan call is the one later used to find groups for
        // released rows.
        List<Map<String, Object>> dataMessageByReport = getGroupToWorkcenter(planData, queryplan, groupToWorkcenter, orderToGroupMap, true);
        List<Map<String,Object>> dataMessageByReport_nofilterTime = getGroupToWorkcenter(assignedData_nofilterTime, queryplan, groupToWorkcenter_assgined, orderToGroupMap_assgined, false);
        MPSInitReduOrder mpsInitReduOrder = new MPSInitReduOrder();
        List<ReduOrderModel> initReduOrder = mpsInitReduOrder.getInitReduOrderByReport(assignedData_nofilterTime,
                groupToWorkcenter_assgined,
                orderToGroupMap_assgined);
        MpsMatchDimension mpsMatchDimension = new MpsMatchDimension();
        Set<String> allField = mpsMatchDimension.getAllField(initReduOrder, queryplan);
        Map<String, BigDecimal> dimensionByReport = mpsMatchDimension.getDimensionByReport(initReduOrder, queryplan,
                dataMessageByReport_nofilterTime);
        List<Map<String, Object>> signToDataList = new ArrayList<>(8);
        List<Map<String,Object>> signToData_noworkcenterList = new ArrayList<>(8);
        // This is built from the plan rows before putPlanloadNumToMap, which uses it to replace a
        // row's work center with the one recorded in mps_scheduledata.
        Map<String,Long> scheduDataWorkcenter = getScheduDataWorkcenter(dataMessageByReport);
        putDownloadNumToMap(assignedData,signToDataList,signToData_noworkcenterList,orderToGroupMap,groupsList,
                workcenterList);
        putPlanloadNumToMap(dataMessageByReport,signToDataList,signToData_noworkcenterList,workcenterList,groupsList,
                allField,dimensionByReport,scheduDataWorkcenter);
        // Capacity is set only on rows with a work center. Rows in signToData_noworkcenterList
        // keep none and therefore show a rate of 999.
        Map<Long, Map<String, BigDecimal>> capacityMessage = getCapacityMessage(queryplan);
        putCapatityToMap(signToDataList,capacityMessage);
        List<Object[]> dataSetValue = getListObject(signToDataList, signToData_noworkcenterList);
        RowMeta rowMeta = new RowMeta(field,dataType);
        Algo algo = Algo.create("scm");
        DataSet dataSet = algo.createDataSet(dataSetValue,rowMeta);

        DataSet dataSet_sort = dataSet.orderBy(new String[]{"date"});
        return dataSet_sort;
    }

    /**
     * Maps "sourceentryid,entryseq" to the work center recorded for that pair in mps_scheduledata.
     * Both IN filters apply together, so the query can also return pairs made from one plan row's
     * id and another row's sequence; these only add extra keys and do not disturb the lookup. Rows
     * with the same pair overwrite each other, so the last one read wins.
     */
    public Map<String, Long> getScheduDataWorkcenter(List<Map<String, Object>> dataMessageByReport) {
        Set<Long> sourceentryidList = new HashSet<>(16);
        Set<Integer> rowList = new HashSet<>(16);
        for (Map<String, Object> map : dataMessageByReport) {
            Long sourceentryid = (Long) map.get("sourceentryid");
            Integer entryseq = (Integer) map.get("entryseq");
            // Null and zero ids are left out of the query, so plan rows carrying them never find
            // an override.
            if (sourceentryid != null && sourceentryid != 0L){
                sourceentryidList.add(sourceentryid);
            }
            if (entryseq != null){
                rowList.add(entryseq);
            }
        }
        QFilter qFilter_id = new QFilter("sourceentryid", "in", sourceentryidList);
        QFilter qFilter_row = new QFilter("entryseq", "in", rowList);
        DataSet scheduleplanDataset = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "mps_scheduledata", "id,sourceentryid,entryseq,workcentre", new QFilter[]{qFilter_id,qFilter_row},
                null);
        Map<String,Long> idSeqToWorkcenter = new HashMap<>(16);
        while (scheduleplanDataset.hasNext()){
            Row next = scheduleplanDataset.next();
            Long sourceentryid = next.getLong("sourceentryid");
            Integer entryseq = next.getInteger("entryseq");
            Long workcentre = next.getLong("workcentre");
            // This key form must equal the one built in putPlanloadNumToMap: the Long id, a comma,
            // then the Integer sequence.
            String key = sourceentryid + "," + entryseq;
            idSeqToWorkcenter.put(key,workcentre);
        }
        return idSeqToWorkcenter;
    }

    private List<Object[]> getListObject(List<Map<String, Object>> signToData,
            List<Map<String, Object>> signToData_noworkcenter) {
        // Rows with a work center come first and those without follow. Both pass through
        // getObjectValue, so zero-load rows are dropped from either list.
        List<Object[]> objectList = getObjectValue(signToData);
        List<Object[]> objectList_noWorkCenter = getObjectValue(signToData_noworkcenter);
        objectList.addAll(objectList_noWorkCenter);
        return objectList;
    }

    /**
     * Allocates released quantity to one planned row. The key joins the row's values for every
     * name in allField, in the set's iteration order, reading "sourcebillid" from
     * "sourcebillid_old" and writing nulls as 0; a hit occurs only when fieldToNum was keyed the
     * same way. The row takes the smaller of its order_num and the remaining amount as
     * "assigedNum", and the remainder shrinks. Rows processed earlier are therefore served first.
     * For example, with 10 remaining, orders of 4, 8 and 3 get 4, 6 and 0.
     */
    public void assigedNumMatch(Map<String, BigDecimal> fieldToNum, Map<String, Object> orderMap,
            Set<String> allField) {
        StringBuilder stringBuilder = new StringBuilder();
        Object order_num = orderMap.get("order_num");
        BigDecimal ordernum = BigDecimal.ZERO;
        // A missing order_num counts as 0. The row then gets assigedNum 0 and the remaining amount
        // is left unchanged.
        if (order_num != null){
            ordernum = new BigDecimal(order_num.toString());
        }
        for (String field:allField) {
            if ("sourcebillid".equals(field)){
                field = "sourcebillid_old";
            }
            Object value = orderMap.get(field);
            if (value == null){
                value = 0;
            }
            stringBuilder.append(value).append(",");
        }
        String key = "";
        // This drops the trailing comma; when allField is empty the key stays empty.
        if (stringBuilder.length() > 1){
            key = stringBuilder.substring(0,stringBuilder.length() - 1);
        }
        BigDecimal num = fieldToNum.get(key);
        // When no entry exists for the key, no assigedNum is written, and callers keep the full
        // order quantity.
        if (num != null){
            if (ordernum.compareTo(num) > 0){
                orderMap.put("assigedNum", num);
                fieldToNum.put(key,BigDecimal.ZERO);
            }else {
                orderMap.put("assigedNum", ordernum);
                num = num.subtract(ordernum);
                fieldToNum.put(key,num);
            }
        }

    }

    /**
     * Flattens row maps into 21-slot arrays in field order, skipping rows whose allload is missing
     * or zero. The load rate is allload divided by ratecapacity, rounded up to two decimals, times
     * 100; a missing or zero capacity gives 999. Slot 13 holds the rate as text with a percent
     * sign. Slot 14 holds it as a number, capped at 999 once it reaches 1000. For example, 150
     * over 400 is 0.375, rounded to 0.38, giving "38.00%" and 38.00; 50 over 4 gives "1250.00%"
     * and 999.
     */
    private List<Object[]> getObjectValue(List<Map<String, Object>> signToData) {
        List<Object[]> objectList = new ArrayList<>(signToData.size());
        for (Map<String, Object> message : signToData) {
            if (message.get("allload") == null || ((BigDecimal)message.get("allload")).compareTo(BigDecimal.ZERO) == 0){
                continue;
            }
            // Slots 13 and 14 are filled below from the computed rate. The other slots copy map
            // values and are null where a key is absent.
            Object[] objects = new Object[21];
            objects[0] = message.get("year");
            objects[1] = message.get("workcenter_r");
            objects[2] = message.get("group_r");
            objects[3] = message.get("number");
            objects[4] = message.get("billstatus");
            objects[5] = message.get("materiel");
            objects[6] = message.get("date");
            objects[7] = message.get("configure");
            objects[8] = message.get("tracknumber");
            objects[9] = message.get("download");
            objects[10] = message.get("planlaod");
            objects[11] = message.get("allload");
            objects[12] = message.get("ratecapacity");
            objects[15] = message.get("actresource");
            objects[16] = message.get("ratecapacitytype");
            objects[17] = message.get("rowseq");
            objects[18] = message.get("sourcerowseq");
            objects[19] = message.get("billno");
            objects[20] = message.get("sourcetype");

            Object ratecapacity = message.get("ratecapacity");
            Object allload = message.get("allload");
            BigDecimal ratecapacity_b = BigDecimal.ZERO;
            if (ratecapacity != null){
                ratecapacity_b = (BigDecimal)ratecapacity;
            }
            BigDecimal allload_b = BigDecimal.ZERO;
            if (allload != null){
                allload_b = (BigDecimal)allload;
            }
            BigDecimal deveideNum;
            // ROUND_UP rounds away from zero, so any positive load against positive capacity gives
            // a rate of at least 1.00%.
            if (ratecapacity_b.compareTo(BigDecimal.ZERO) != 0){
                deveideNum = allload_b.divide(ratecapacity_b,2,BigDecimal.ROUND_UP)
                        .multiply(new BigDecimal("100"));
            }else {
                deveideNum = new BigDecimal("999");
            }
            if (deveideNum.compareTo(BigDecimal.ZERO) == 0){
                objects[13] = "0%";
            }else {
                objects[13] = deveideNum.toPlainString() + "%";
            }
            // Only the numeric slot is capped; the text keeps the full rate.
            if (deveideNum.compareTo(new BigDecimal(1000)) >= 0){
                objects[14] = new BigDecimal("999");
            }else {
                objects[14] = deveideNum;
            }
            objectList.add(objects);
        }
        return objectList;
    }

    /**
     * Sets each row's capacity from capacityMessage, by work center and by the row date formatted
     * as yyyy-MM-dd. A work center with no capacity map is left without capacity. A date missing
     * from the map writes null, which getObjectValue treats as zero capacity (999). The row date
     * must be non-null for the format call.
     */
    private void putCapatityToMap(List<Map<String, Object>> signToData,
            Map<Long, Map<String, BigDecimal>> capacityMessage) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        for (Map<String, Object> message : signToData) {
            Long workcenter = (Long) message.get("workcenter_r");
            Date date = (Date) message.get("date");
            Map<String, BigDecimal> dateTocapacity = capacityMessage.get(workcenter);
            if (dateTocapacity == null){
                continue;
            }
            String format = simpleDateFormat.format(date);
            BigDecimal allCapatity = dateTocapacity.get(format);
            message.put("ratecapacity",allCapatity);
        }
    }

    /**
     * Builds a map from work center to (yyyy-MM-dd → maximum capacity) out of three lookups. The
     * plan's work entries give each work center's work calendar and production rule, the
     * production rules give capacity definition ids, and the type "A" definitions give dated
     * capacity ranges. Each range is expanded day by day, start and end inclusive, skipping days
     * the work calendar marks "4". When ranges for one work center overlap, later rows overwrite
     * the same dates.
     */
    public Map<Long, Map<String, BigDecimal>> getCapacityMessage(DynamicObject queryplan) {
        DynamicObjectCollection query = QueryServiceHelper.query("mps_proplanschdef"
                , "workentry.workcenter,workentry.productionrules,calendar,createorg,workentry.workcalendar"
                , new QFilter[]{new QFilter("id", "=", queryplan.getLong("id"))});
        Map<Long,Long> workcenterToProductionRules = new HashMap<>(8);
        Map<Long, Map<String, BigDecimal>> workcenterMaxcapacityToDate = new HashMap<>(8);
        Map<Long,Map<Long,String>> workcenterToworkDay = new HashMap<>(8);
        if (query != null && query.size() != 0){
            for (DynamicObject dynamicObject : query) {
                Long workcalendar = dynamicObject.getLong("workentry.workcalendar");
                Long workcenterId = dynamicObject.getLong("workentry.workcenter");
                // The work-day map is built once per work center, from its first entry. Later
                // entries only update the production rule, so the last entry's rule wins.
                if (!workcenterToworkDay.containsKey(workcenterId)){
                    Map<Long, String> workDay = MPSScheduleUtils.getWorkDay(dynamicObject, workcalendar);
                    workcenterToworkDay.put(workcenterId,workDay);
                }
                Long productionrulesId = dynamicObject.getLong("workentry.productionrules");
                workcenterToProductionRules.put(workcenterId,productionrulesId);
            }

        }
        Map<Long,Long> productionRulesToCapacity = new HashMap<>(8);
        DynamicObjectCollection productionrules = QueryServiceHelper.query("mps_productionrules"
                , "id,capacitydefinition"
                , new QFilter[]{new QFilter("id", "in", workcenterToProductionRules.values())});
        for (DynamicObject dynamicObject : productionrules) {
            Long id = dynamicObject.getLong("id");
            Long capacitydefinition = dynamicObject.getLong("capacitydefinition");
            productionRulesToCapacity.put(id,capacitydefinition);
        }
        DynamicObjectCollection capacitydef = QueryServiceHelper.query("mps_capacitydef"
                , "capacitytype,workcenter,entryentity.maxcapacity,entryentity.startdate,entryentity.enddate"
                , new QFilter[]{new QFilter("id", "in", productionRulesToCapacity.values())});
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        // Each returned object carries one capacity line's maxcapacity and start and end dates, so
        // a definition with several lines adds several ranges.
        for (DynamicObject dynamicObject : capacitydef) {
            String type = dynamicObject.getString("capacitytype");
            if ("A".equals(type)){
                Long workcenter = dynamicObject.getLong("workcenter");
                // workDay keys are epoch millis of each day, so a day's code is recognised only
                // when startdate equals a key exactly. For example, a three-day range whose middle
                // day is coded "4" stores two dates.
                Map<Long, String> workDay = workcenterToworkDay.get(workcenter);
                Map<String, BigDecimal> maxcapacityToDate = workcenterMaxcapacityToDate.get(workcenter);
                BigDecimal maxcapacity = dynamicObject.getBigDecimal("entryentity.maxcapacity");
                Date startdate = dynamicObject.getDate("entryentity.startdate");
                Date enddate = dynamicObject.getDate("entryentity.enddate");
                if (maxcapacityToDate == null){
                    maxcapacityToDate = new HashMap<>(8);
                    // The loop steps one calendar day at a time through DateUtils.addDays and
                    // stops after the end date, which makes both ends inclusive.
                    while (!enddate.before(startdate)){
                        String s = workDay.get(startdate.getTime());
                        if (!"4".equals(s) ){
                            maxcapacityToDate.put(simpleDateFormat.format(startdate),maxcapacity);
                        }
                        startdate = DateUtils.addDays(startdate,1);
                    }
                    workcenterMaxcapacityToDate.put(workcenter,maxcapacityToDate);
                }else {
                    while (!enddate.before(startdate)){
                        String s = workDay.get(startdate.getTime());
                        if (!"4".equals(s)){
                            maxcapacityToDate.put(simpleDateFormat.format(startdate),maxcapacity);
                        }
                        startdate = DateUtils.addDays(startdate,1);
                    }
                }
            }
        }
        return workcenterMaxcapacityToDate;
    }

    /**
     * Turns branched planned rows into report rows for the daily path. assigedNumMatch runs for
     * each row before any filter, so rows later dropped by the work center or group filter still
     * consume released quantity. When mps_scheduledata records a non-zero work center for the
     * row's sourceentryid and entryseq, it overrides the branched one. Rows with a null or zero
     * work center go to the separate list.
     */
    private void putPlanloadNumToMap(List<Map<String, Object>> dataMessageByReport,
            List<Map<String, Object>> signToData, List<Map<String, Object>> signToData_noworkcenter,
            List<Long> workcenterList, List<Long> groupsList, Set<String> allField,
            Map<String, BigDecimal> dimensionByReport, Map<String,Long> scheduDataWorkcenter) {
        for (Map<String, Object> map : dataMessageByReport) {
            assigedNumMatch(dimensionByReport,map,allField);
            Long workcentre = (Long) map.get("workcentre");
            Long sourceentryid = (Long) map.get("sourceentryid");
            Integer entryseq = (Integer) map.get("entryseq");
            // A null id or sequence puts "null" into the key, which the override map never holds,
            // so such rows keep their branched work center.
            String key = sourceentryid + "," + entryseq;
            Long aLong = scheduDataWorkcenter.get(key);
            if (aLong != null && aLong != 0L){
                workcentre = aLong;
            }
            // The filter uses the work center after the override, so a row is kept or dropped by
            // its recorded work center.
            if (workcenterList.size() != 0){
                if (!workcenterList.contains(workcentre)){
                    continue;
                }
            }
            Object group = map.get("group");
            if (groupsList.size() != 0){
                if (!groupsList.contains(group)){
                    continue;
                }
            }
            Map<String,Object> keyToData = new HashMap<>(8);
            Date sheduledate = (Date) map.get("demanddate");
            int year = sheduledate.getYear() + 1900;
            // planlaod and allload are orderqty minus any assigedNum. For example, an orderqty of
            // 12 with 5 assigned gives 7.
            BigDecimal plsqty = (BigDecimal) map.get("orderqty");
            if (map.containsKey("assigedNum")){
                BigDecimal assigedNum = (BigDecimal) map.get("assigedNum");
                plsqty = plsqty.subtract(assigedNum);
            }
            keyToData.put("year",year);
            keyToData.put("group_r",map.get("group"));
            keyToData.put("number",map.get("sourcebillno"));
            keyToData.put("billstatus","C");
            keyToData.put("materiel",map.get("materiel"));
            keyToData.put("date",map.get("demanddate"));
            keyToData.put("configure",map.get("configurecode"));
            keyToData.put("tracknumber",map.get("tracknumber"));
            keyToData.put("workcenter_r",workcentre);
            keyToData.put("planlaod",plsqty);
            keyToData.put("ratecapacitytype","A");
            BigDecimal allload = plsqty;
            if (keyToData.containsKey("allload")){
                BigDecimal allload_all = (BigDecimal) keyToData.get("allload");
                allload = allload.add(allload_all);
            }

            keyToData.put("allload",allload);
            if (workcentre == null || workcentre == 0L){
                signToData_noworkcenter.add(keyToData);
            }else {
                signToData.add(keyToData);
            }
        }
    }

    private void putDownloadNumToMap(DataSet assignedData, List<Map<String, Object>> signToData,
            List<Map<String, Object>> signToData_noworkcenter, Map<Long, Long> orderToGroup,
            List<Long> groupsList, List<Long> workcenterList) {
        // Rows are read one by one. The field names are taken once so that putMessageToMap can
        // tell whether a sourceentryid column exists.
        if (assignedData != null && !assignedData.isEmpty()){
            List<String> metas = Arrays.asList(assignedData.getRowMeta().getFieldNames());
            while (assignedData.hasNext()){
                Row next = assignedData.next();
                putMessageToMap(signToData, next, signToData_noworkcenter, metas,orderToGroup,groupsList,workcenterList);
            }
        }
    }

    /**
     * Builds one released row for the daily path. The work center filter runs first, so with a
     * non-empty list, rows without a work center are dropped here. The order line id then selects
     * the planning group from orderToGroup, which feeds both the group filter and group_r. plsqty
     * becomes both download and allload. Rows with a null or zero work center go to the separate
     * list.
     */
    private void putMessageToMap(List<Map<String, Object>> signToData, Row next,
            List<Map<String, Object>> signToData_noworkcenter, List<String> metas, Map<Long, Long> orderToGroup,
            List<Long> groupsList,List<Long> workcenterList) {
        Date sheduledate = next.getDate("pls_date");
        Long workcentre = next.getLong("workcenter");
        if (workcenterList.size() != 0){
            if (!workcenterList.contains(workcentre)){
               return;
            }
        }
        Long sourceentryid;
        // sourceentryid is used when the column exists and holds a non-zero value; otherwise
        // sourcebillid serves as the key into orderToGroup.
        if (metas.contains("sourceentryid")){
            sourceentryid = next.getLong("sourceentryid");
            if (sourceentryid == null || sourceentryid == 0L){
                sourceentryid = next.getLong("sourcebillid");
            }
        }else {
            sourceentryid = next.getLong("sourcebillid");
        }
        // With a group filter active, a row whose id has no group in orderToGroup is dropped.
        if (groupsList.size() != 0){
            if (!groupsList.contains(orderToGroup.get(sourceentryid))){
                return;
            }
        }
        int year = sheduledate.getYear() + 1900;
        Map<String,Object> keyToData = new HashMap<>(8);
        keyToData.put("group_r", orderToGroup.get(sourceentryid));
        BigDecimal plsqty = next.getBigDecimal("plsqty");
        keyToData.put("year",year);
        keyToData.put("number",next.getString("plan_order_billno"));
        keyToData.put("materiel",next.getLong("materiel_code"));
        keyToData.put("date",sheduledate);
        keyToData.put("configure",next.getLong("configure"));
        keyToData.put("tracknumber",next.getLong("tracknumber"));
        keyToData.put("workcenter_r",workcentre);
        keyToData.put("sheduledate",sheduledate);
        keyToData.put("download",plsqty);
        keyToData.put("allload",plsqty);
        keyToData.put("ratecapacitytype","A");
        if (workcentre == null || workcentre == 0L){
            signToData_noworkcenter.add(keyToData);
        }else {
            signToData.add(keyToData);
        }
    }

    /**
     *
     * @param groupToWorkcenter groupToWorkcenter 计划组对应的工作中心
     * @param orderToGroupMap   orderToGroupMap 单据行id对应的计划组
     */
    private List<Map<String,Object>> getGroupToWorkcenter(DataSet planData, DynamicObject plan, Map<Long, Long> groupToWorkcenter,
            Map<Long, Long> orderToGroupMap, Boolean sign) {
        MPSGetBrachingData mpsGetBrachingData = new MPSGetBrachingData();
        groupToWorkcenter = mpsGetBrachingData.mpsGetBrachingData(plan, planData);
        MPSBranchingCalculate mpsBranchingCalculate = new MPSBranchingCalculate();
        List<Map<String, Object>> dataMessageByReport = mpsBranchingCalculate.getDataMessageByReport(groupToWorkcenter,
                planData, orderToGroupMap,sign);
        return dataMessageByReport;
    }

    public DataSet getPlanData(DynamicObject org, DynamicObject queryplan, Date filterbeginDate, Date filterEndDate,
            List<Long> datasourcesList) {
        // Planned data comes from the plan's "order" data sources, limited to the datasource
        // filter when one is set.
        Set<Long> orderModelId = getOrderModelId(queryplan,"order");
        Set<Long> orderModel_exit = new HashSet<>(8);
        if (datasourcesList.size() != 0){
            for (Long id : orderModelId) {
                if (datasourcesList.contains(id)){
                    orderModel_exit.add(id);
                }
            }
        }else {
            orderModel_exit.addAll(orderModelId);
        }
        DataSet orderDataset = getOrderDataset(orderModel_exit);
        // This returns null when no selected source yields rows.
        if (orderDataset == null){
            return null;
        }
        Map<String,Object> sqlParams = new HashMap<>();
        // The parameter names are crossed: _requiredate holds the end date and _requiredate_end
        // holds the begin date, so the filters keep begin ≤ requiredate ≤ end. requiredate is not
        // cut to its day here, so on the end day, a time later than the end timestamp falls
        // outside the range.
        sqlParams.put("_requiredate",new Timestamp(filterEndDate.getTime()));
        sqlParams.put("_requiredate_end",new Timestamp(filterbeginDate.getTime()));
        DataSet dataSet_finsh =
                orderDataset.filter("production_org = " + org.getLong("id"))
                        .filter("requiredate <= _requiredate",sqlParams)
                        .filter("requiredate >= _requiredate_end",sqlParams);
        return dataSet_finsh;
    }

    /**
     * Released data for all dates. Only the organization restricts it, plus the work center list
     * when work centers are selected; the date parameters are not used.
     */
    private DataSet getAssignedData_nofilterTime(DynamicObject org, DynamicObject queryplan, Date filterbeginDate,
            Date filterEndDate,List<Long> workcenterList,List<Long> datasourcesList) {
        Set<Long> orderModelId = getOrderModelId(queryplan,"assigned");
        Set<Long> orderModel_exit = new HashSet<>(8);
        if (datasourcesList.size() != 0){
            for (Long id : orderModelId) {
                if (datasourcesList.contains(id)){
                    orderModel_exit.add(id);
                }
            }
        }else {
            orderModel_exit.addAll(orderModelId);
        }
        DataSet orderDataset = getOrderDataset(orderModel_exit);
        if (orderDataset != null) {
            Map<String, Object> sqlParams = new HashMap<>();
            DataSet dataSet_finsh;
            if (workcenterList.size() != 0) {
                sqlParams.put("_workcenter",workcenterList);
                dataSet_finsh = orderDataset.filter("production_org = " + org.getLong("id"))
                        .filter("workcenter in _workcenter",sqlParams);
            }else {
                dataSet_finsh = orderDataset.filter("production_org = " + org.getLong("id"));
            }
            return dataSet_finsh;
        }
        return null;
    }
    /**
     * Released data for all dates, restricted only by organization, for the working-hours
     * reduction model.
     */
    public DataSet getAssignedData_nofilterTime_work(DynamicObject org, DynamicObject queryplan,
            List<Long> datasourcesList) {
        Set<Long> orderModelId = getOrderModelId(queryplan,"assigned");
        Set<Long> orderModel_exit = new HashSet<>(8);
        if (datasourcesList.size() != 0){
            for (Long id : orderModelId) {
                if (datasourcesList.contains(id)){
                    orderModel_exit.add(id);
                }
            }
        }else {
            orderModel_exit.addAll(orderModelId);
        }
        DataSet orderDataset = getOrderDataset(orderModel_exit);
        if (orderDataset != null) {
            DataSet dataSet_finsh = orderDataset.filter("production_org = " + org.getLong("id"));
            return dataSet_finsh;
        }
        return null;
    }

    /**
     * Released data in the date range for the daily path. Work centers restrict it only when
     * selected, and it returns null when no source yields rows.
     */
    private DataSet getAssignedData(DynamicObject org, DynamicObject queryplan, Date filterbeginDate, Date filterEndDate,
            List<Long> workcenterList,List<Long> datasourcesList) {
        Set<Long> orderModelId = getOrderModelId(queryplan,"assigned");
        Set<Long> orderModel_exit = new HashSet<>(8);
        if (datasourcesList.size() != 0){
            for (Long id : orderModelId) {
                if (datasourcesList.contains(id)){
                    orderModel_exit.add(id);
                }
            }
        }else {
            orderModel_exit.addAll(orderModelId);
        }
        DataSet orderDataset = getOrderDataset(orderModel_exit);
        DataSet dataSet_finsh = null;
        if (orderDataset != null){
            Map<String,Object> sqlParams = new HashMap<>();
            sqlParams.put("_requiredate",new Timestamp(filterEndDate.getTime()));
            sqlParams.put("_requiredate_end",new Timestamp(filterbeginDate.getTime()));
            // pls_date is cut to its day by formatting and reparsing it as yyyy-MM-dd, so dates
            // compare by day. When the end date is a day start, this keeps a release later on that
            // day inside the range. Null dates stay null.
            DataSet dataSet = orderDataset.updateField("pls_date",
                    "case when pls_date == null then null else TO_DATE(TO_CHAR(pls_date,'yyyy-MM-dd'),'yyyy-MM-dd') end");
            if (workcenterList.size() != 0){
                sqlParams.put("_workcenter",workcenterList);
                dataSet_finsh = dataSet.filter("production_org = " + org.getLong("id"))
                        .filter("pls_date <= _requiredate",sqlParams)
                        .filter("pls_date >= _requiredate_end",sqlParams)
                        .filter("workcenter in _workcenter",sqlParams);
            }else {
                dataSet_finsh = dataSet.filter("production_org = " + org.getLong("id"))
                        .filter("pls_date <= _requiredate",sqlParams)
                        .filter("pls_date >= _requiredate_end",sqlParams);
            }
        }
        return dataSet_finsh;
    }

    /**
     * Same as getAssignedData but without the work center restriction; on this path, work centers
     * are filtered at the very end of workingHoursQuery.
     */
    private DataSet getAssignedData_work(DynamicObject org, DynamicObject queryplan, Date filterbeginDate,
            Date filterEndDate, List<Long> datasourcesList) {
        Set<Long> orderModelId = getOrderModelId(queryplan,"assigned");
        Set<Long> orderModel_exit = new HashSet<>(8);
        if (datasourcesList.size() != 0){
            for (Long id : orderModelId) {
                if (datasourcesList.contains(id)){
                    orderModel_exit.add(id);
                }
            }
        }else {
            orderModel_exit.addAll(orderModelId);
        }
        DataSet orderDataset = getOrderDataset(orderModel_exit);
        DataSet dataSet_finsh = null;
        if (orderDataset != null){
            Map<String,Object> sqlParams = new HashMap<>();
            sqlParams.put("_requiredate",new Timestamp(filterEndDate.getTime()));
            sqlParams.put("_requiredate_end",new Timestamp(filterbeginDate.getTime()));
            DataSet dataSet = orderDataset.updateField("pls_date",
                    "case when pls_date == null then null else TO_DATE(TO_CHAR(pls_date,'yyyy-MM-dd'),'yyyy-MM-dd') end");
            dataSet_finsh = dataSet.filter("production_org = " + org.getLong("id"))
                    .filter("pls_date <= _requiredate",sqlParams)
                    .filter("pls_date >= _requiredate_end",sqlParams);
            }
            return dataSet_finsh;
    }

    /**
     * Fetches each data source model's rows and unions them into one DataSet. Sources returning
     * null or no rows are skipped, and null is returned when none remain. Before each union, both
     * sides receive null columns for any field that only the other side has, and both are
     * projected to the same field list. For example, fields {a,b} and {b,c} both become a, b, c.
     */
    public DataSet getOrderDataset(Set<Long> modelIds){
        DataSet dataSet = null;
        for (Long modelId : modelIds) {
            FetchDataQueryModule queryMD = DataSourceFetchDataUtil.getQueryModuleByModel(modelId, null);
            DataSet ds = QueryServiceHelper.queryDataSet(DataSourceFetchDataUtil.class.getName(),
                    queryMD.getMt(), queryMD.getOql(), queryMD.getqFilters(), null);
            DataSet dsItem = DataSourceFetchDataUtil.getDataSetByModel(queryMD, ds);
            if (dsItem == null || dsItem.isEmpty()){
                continue;
            }
            if (dataSet == null){
                dataSet = dsItem;
                continue;
            }
            RowMeta leftRowMeta = dataSet.getRowMeta();
            RowMeta rightRowMeta = dsItem.getRowMeta();
            Field[] leftFields = leftRowMeta.getFields();
            Field[] rightFields = rightRowMeta.getFields();
            Set<String> allFieldName = new HashSet<>(16);
            Set<String> leftName = new HashSet<>(16);
            Set<String> rightName = new HashSet<>(16);
            for (Field leftField : leftFields) {
                allFieldName.add(leftField.getName());
                leftName.add(leftField.getName());
            }
            for (Field rightField : rightFields) {
                allFieldName.add(rightField.getName());
                rightName.add(rightField.getName());
            }
            // Missing fields are added as null columns, so every field of either side exists on
            // both.
            for (String fieldName : allFieldName) {
                if (!leftName.contains(fieldName)){
                    dataSet = dataSet.addNullField(fieldName);
                }
                if (!rightName.contains(fieldName)){
                    dsItem = dsItem.addNullField(fieldName);
                }
            }
            // Both projections use the same array from the same set, so the column order agrees
            // before union.
            dataSet = dataSet.select(allFieldName.toArray(new String []{}));
            dsItem = dsItem.select(allFieldName.toArray(new String []{}));
            dataSet = dataSet.union(dsItem);
        }
        return dataSet;
    }

    /**
     * Collects the resource config ids of the plan's data source entries that take part in the
     * calculation. For "assigned" it reads data_entryentity with dataisincalculate and
     * dataresourceconfig; for any other sign it reads order_entryentity with isincalculate and
     * resourceconfig. A missing flag counts as false, an entry without a config is skipped, and
     * duplicate ids collapse in the set.
     */
    public Set<Long> getOrderModelId(DynamicObject plan,String sign){
        DynamicObjectCollection orderEntryColl;
        if ("assigned".equals(sign)){
            orderEntryColl = plan.getDynamicObjectCollection("data_entryentity");
        }else {
            orderEntryColl = plan.getDynamicObjectCollection("order_entryentity");
        }
        Set<Long> idSet = new HashSet<>(orderEntryColl.size());
        if (orderEntryColl == null || orderEntryColl.isEmpty()){
            return idSet;
        }
        for (DynamicObject order: orderEntryColl) {
            boolean isCalculate = false;
            if ("assigned".equals(sign)){
                if (order.get("dataisincalculate") != null){
                    isCalculate = order.getBoolean("dataisincalculate");
                }
                if (isCalculate && order.get("dataresourceconfig") != null){
                    idSet.add(order.getLong("dataresourceconfig_id"));
                }
            }else {
                if (order.get("isincalculate") != null){
                    isCalculate = order.getBoolean("isincalculate");
                }
                if (isCalculate && order.get("resourceconfig") != null){
                    idSet.add(order.getLong("resourceconfig_id"));
                }
            }
        }
        return idSet;
    }

    /**
     * Hides the actresource and unit columns when the plan uses the daily path "A". Rows on that
     * path never set actresource, and query adds the unit column only on the working-hours path.
     */
    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
        List<AbstractReportColumn> columns1 = super.getColumns(columns);
        for (AbstractReportColumn abstractReportColumn : columns1) {
            String fieldKey = ((ReportColumn) abstractReportColumn).getFieldKey();
            ReportQueryParam queryParam = this.getQueryParam();
            FilterInfo filterInfo = queryParam.getFilter();
            // Only these two columns depend on the path; all other columns keep their settings
            // from the parent call.
            if ("actresource".equals(fieldKey)||"unit".equals(fieldKey)){
                DynamicObject queryplan = filterInfo.getDynamicObject("queryplan");
                String capacalcway = queryplan.getString("capacalcway");
                if ("A".equals(capacalcway)){
                    ((ReportColumn) abstractReportColumn).setHide(true);
                }
            }
        }
        return columns1;
    }
}
