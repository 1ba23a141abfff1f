/*
 * Runs CapacityScheduReportQuery on the day-capacity and working-hours JSON examples. It checks
 * the figures per date, week, month and quarter, the work-center totals, filters and column
 * captions, and what each run writes to the mps_reportcapacity, mps_reportload and
 * mps_reportcalclog entities and to Redis. Each helper loads an example, applies a JSON change,
 * and queries the plugin. Expected numbers come from the examples: a capacity of 100 per day for
 * work center 11 in day mode, and 2 resources × 8 hours in hour mode.
 */
package kd.mmc.mps;

import static kd.mmc.mps.ReportTestSupport.assertNum;
import static kd.mmc.mps.ReportTestSupport.filter;
import static kd.mmc.mps.ReportTestSupport.ids;
import static kd.mmc.mps.ReportTestSupport.find;
import static kd.mmc.mps.ReportTestSupport.load;
import static kd.mmc.mps.ReportTestSupport.plan;
import static kd.mmc.mps.ReportTestSupport.query;
import static kd.mmc.mps.ReportTestSupport.ref;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;

import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportRunner;
import kd.bos.redis.JedisClient;
import kd.bos.servicehelper.QueryServiceHelper;

public class CapacityScheduReportQueryTest {

    private static final String REPORT = CapacityScheduReportQuery.class.getName();

    /**
     * Day mode measures load and capacity in order quantities.
     */
    private static List<Map<String, Object>> day(Consumer<JsonObject> change) throws Throwable {
        return query(load("day-capacity.json", REPORT, change));
    }

    /**
     * Hour mode measures load and capacity in hours, based on route operations and resources.
     */
    private static List<Map<String, Object>> hours(Consumer<JsonObject> change) throws Throwable {
        return query(load("working-hours.json", REPORT, change));
    }

    @Test
    public void dayCapacityByDay() throws Throwable {
        List<Map<String, Object>> rows = day(data -> { });
        // 计划订单40扣减匹配的下达数量15
        Map<String, Object> row = find(rows, "cycle_s=2026-03-02", "workcenter_r=11");
        assertNum("15", row.get("download"));
        assertNum("25", row.get("planlaod"));
        // The total load is the planned load plus the download: 25 + 15 = 40.
        assertNum("40", row.get("allload"));
        assertNum("100", row.get("ratecapacity"));
        // 40 / 100 appears with four decimal places in this summary report.
        assertEquals("40.0000%", row.get("morecapacity"));
        // 只有产能的日期；休息日无产能也无负荷，不出行
        assertNum("0", find(rows, "cycle_s=2026-03-03", "workcenter_r=11").get("allload"));
        assertTrue(rows.stream().noneMatch(r -> "2026-03-04".equals(r.get("cycle_s")) && Long.valueOf(11).equals(r.get("workcenter_r"))));
        // 无工作中心的计划订单在最后，无产能为999%
        Map<String, Object> last = rows.get(rows.size() - 1);
        assertNull(last.get("workcenter_r"));
        assertNum("20", last.get("planlaod"));
        assertEquals("999%", last.get("morecapacity"));
        assertNum("999", last.get("morecapacity_num"));
        // That makes ten rows in all, including the row without a work center, and the zero-load
        // filter test narrows them to four.
        assertEquals(10, rows.size());
    }

    @Test
    public void restDayHasNoCapacityUnderLoad() throws Throwable {
        // The fourth planned order, with a load of 60, moves onto the rest day 2026-03-04, so that
        // day gets load but no capacity.
        List<Map<String, Object>> rows = day(data -> data.getAsJsonObject("entities").getAsJsonArray("mrp_planorder")
                .get(3).getAsJsonObject().addProperty("startdate", "2026-03-04"));
        Map<String, Object> row = find(rows, "cycle_s=2026-03-04", "workcenter_r=11");
        assertNum("60", row.get("planlaod"));
        assertNum("0", row.get("ratecapacity"));
        assertEquals("999%", row.get("morecapacity"));
    }

    @Test
    public void zeroLoadRowsDropped() throws Throwable {
        List<Map<String, Object>> rows = day(data -> filter(data).addProperty("allloadiszerodata", true));
        // Turning on allloadiszerodata drops the six rows whose total load is zero, which leaves
        // four.
        assertEquals(4, rows.size());
        assertTrue(rows.stream().allMatch(r -> ((java.math.BigDecimal) r.get("allload")).signum() > 0));
    }

    @Test
    public void weekMonthQuarterBuckets() throws Throwable {
        List<Map<String, Object>> rows = day(data -> {
            // End date 2026-03-10 cuts week 11 to two days, so the week, month and quarter totals
            // can be checked against each other.
            filter(data).addProperty("cycle", "wek");
            filter(data).addProperty("enddate", "2026-03-10");
        });
        // In week mode cycle_s holds the week number, and daterange_s holds its Monday-to-Sunday
        // span.
        Map<String, Object> week = find(rows, "cycle_s=10", "workcenter_r=11");
        assertEquals("2026-03-02~2026-03-08", week.get("daterange_s"));
        assertNum("100", week.get("allload"));
        assertNum("600", week.get("ratecapacity"));
        // Week 10 holds 600 and week 11 holds 200, and together they make the 800 expected for the
        // month and the quarter.
        assertNum("200", find(rows, "cycle_s=11", "workcenter_r=11").get("ratecapacity"));
        for (String cycle : new String[]{"mon", "qua"}) {
            rows = day(data -> {
                filter(data).addProperty("cycle", cycle);
                filter(data).addProperty("enddate", "2026-03-10");
            });
            assertNum("800", find(rows, "workcenter_r=11").get("ratecapacity"));
            assertNum("30", find(rows, "workcenter_r=12").get("allload"));
            assertEquals(3, rows.size());
        }
    }

    @Test
    public void workCenterAndDataSourceFilters() throws Throwable {
        List<Map<String, Object>> rows = day(data -> filter(data).add("workcenter", ids(11)));
        assertEquals(4, rows.size());
        assertTrue(rows.stream().allMatch(r -> Long.valueOf(11).equals(r.get("workcenter_r"))));
        // Data source 202 keeps only its own orders, so the 2026-03-02 total falls to the released
        // 15.
        rows = day(data -> filter(data).add("datasource", ids(202)));
        assertNum("15", find(rows, "cycle_s=2026-03-02", "workcenter_r=11").get("allload"));
        assertEquals(9, rows.size());
    }

    @Test
    public void emptyDataSourceKeepsOtherSourcesOrders() throws Throwable {
        List<Map<String, Object>> rows = day(data -> {
            // A third data source, with an entity that has no rows, must leave the planned loads
            // of the other sources as they are.
            plan(data).getAsJsonArray("order_entryentity")
                    .add(JsonParser.parseString("{\"isincalculate\": true, \"resourceconfig\": 203}"));
            data.getAsJsonObject("entities").getAsJsonArray("msplan_datasource").add(JsonParser.parseString(
                    "{\"id\": 203, \"entity\": \"mrp_emptyorder\", \"fieldmap\": {\"requiredate\": \"startdate\"}}"));
        });
        assertNum("25", find(rows, "cycle_s=2026-03-02", "workcenter_r=11").get("planlaod"));
        assertNum("60", find(rows, "cycle_s=2026-03-05", "workcenter_r=11").get("planlaod"));
    }

    @Test
    public void dayCapacitySavedForPlan() throws Throwable {
        day(data -> { });
        // The report runs twice, and nine capacity rows still remain, so a second run does not
        // store another copy.
        day(data -> { });
        assertEquals(9, QueryServiceHelper.query("mps_reportcapacity", "id", null).size());
        assertNum("100", QueryServiceHelper.query("mps_reportcapacity", "capacity",
                new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("workcenter", "=", 11L)}).get(0).get("capacity"));
        List<String> loads = new ArrayList<>(4);
        QueryServiceHelper.query("mps_reportload", "billno,load,plan", null)
                .forEach(load -> loads.add(load.get("billno") + ":" + load.get("load") + ":" + load.get("plan")));
        // One load row is stored per planned order, in quantity units, and each is linked to plan
        // 1.
        assertEquals("[PL-001:25:1, PL-002:30:1, PL-003:20:1, PL-004:60:1]", loads.toString());
    }

    @Test
    public void summaryColumns() throws Throwable {
        // Each case gives the cycle, the work-center total flag and the caption expected for the
        // cycle_s column.
        String[][] cases = {{"day", "false", "日"}, {"wek", "false", "周"}, {"mon", "true", "月"}, {"qua", "false", "季"}};
        for (String[] c : cases) {
            AbstractReportListDataPlugin plugin = load("day-capacity.json", REPORT, data -> {
                filter(data).addProperty("cycle", c[0]);
                filter(data).addProperty("workcentertotal", Boolean.valueOf(c[1]));
            });
            List<String> shown = new ArrayList<>(16);
            for (AbstractReportColumn column : plugin.getColumns(ReportRunner.readColumns(CapacityScheduReportQuery.class))) {
                if (!((ReportColumn) column).isHide()) {
                    shown.add(((ReportColumn) column).getFieldKey() + "=" + column.getCaption());
                }
            }
            // With the work-center total on, the cycle_s and cycle_r columns are hidden.
            assertEquals(!"true".equals(c[1]), shown.contains("cycle_s=" + c[2]));
            assertEquals("wek".equals(c[0]), shown.contains("daterange_s=日期范围"));
            // Resource and unit columns never show for the day-capacity example.
            assertFalse(shown.contains("actresource=关联实际资源") || shown.contains("unit=单位"));
            assertEquals(!"true".equals(c[1]), shown.contains("cycle_r=日期类型"));
        }
    }

    @Test
    public void workingHoursByMaterialRoute() throws Throwable {
        List<Map<String, Object>> rows = hours(data -> { });
        Map<String, Object> row = find(rows, "cycle_s=2026-03-02", "workcenter_r=11", "actresource=301");
        // 25 × 30分钟、15 × 30分钟；2台 × 8小时
        assertNum("12.5", row.get("planlaod"));
        assertNum("7.5", row.get("download"));
        assertNum("16", row.get("ratecapacity"));
        // (12.5 + 7.5) / 16 = 1.25, which is 125%.
        assertEquals("125.0000%", row.get("morecapacity"));
        // 工序无资源时取工作中心班次产能
        assertNum("8", find(rows, "cycle_s=2026-03-03", "workcenter_r=12", "actresource=0").get("ratecapacity"));
        // 休息日无资源产能
        assertTrue(rows.stream().noneMatch(r -> "2026-03-04".equals(r.get("cycle_s")) && Long.valueOf(11).equals(r.get("workcenter_r"))));
        // 分钟与秒得到相同的负载率
        for (long unit : new long[]{92, 93}) {
            Map<String, Object> converted = find(hours(data -> filter(data).add("timeunit", ref("bd_measureunits", unit))),
                    "cycle_s=2026-03-02", "workcenter_r=11", "actresource=301");
            // 16 hours is 960 minutes or 57600 seconds, and because load converts the same way,
            // the rate does not change.
            assertNum(unit == 92 ? "960" : "57600", converted.get("ratecapacity"));
            assertEquals("125.0000%", converted.get("morecapacity"));
        }
    }

    @Test
    public void workingHoursByMatchItemTakesNewestRoute() throws Throwable {
        // Route rule B gives 25 × 20 minutes ≈ 8.33 hours and 15 × 20 minutes = 5 hours, where the
        // material route uses 30 minutes each.
        List<Map<String, Object>> rows = hours(data -> plan(data).addProperty("routerule", "B"));
        Map<String, Object> row = find(rows, "cycle_s=2026-03-02", "workcenter_r=11", "actresource=301");
        assertNum("8.3333333333", row.get("planlaod"));
        assertNum("5", row.get("download"));
    }

    @Test
    public void workCenterTotal() throws Throwable {
        // Totalling by work center merges every date and resource into one row for each work
        // center.
        List<Map<String, Object>> rows = hours(data -> filter(data).addProperty("workcentertotal", true));
        assertEquals(2, rows.size());
        Map<String, Object> row = find(rows, "workcenter_r=11");
        assertNum("50", row.get("allload"));
        assertNum("64", row.get("ratecapacity"));
        // 50 / 64 = 0.78125, which is rounded to 0.7813 and shown as 78.1300%.
        assertEquals("78.1300%", row.get("morecapacity"));
        // 排程能力为0时负载率为999%
        rows = hours(data -> {
            filter(data).addProperty("workcentertotal", true);
            // Setting the first shift to zero hours gives zero capacity, so the rate falls back to
            // 999%.
            data.getAsJsonObject("entities").getAsJsonArray("bd_workshift").get(0).getAsJsonObject().addProperty("hours", 0);
        });
        assertEquals("999%", find(rows, "workcenter_r=11").get("morecapacity"));
    }

    @Test
    public void downTimeLowersCapacityNotBelowZero() throws Throwable {
        List<Map<String, Object>> rows = hours(data -> plan(data).addProperty("haltschedule", DownTimePlanForTest.class.getName()));
        // 2026-03-02 loses 2 hours of downtime (16 → 14), 2026-03-05 is held at 0, and 2026-03-03
        // has no downtime.
        assertNum("14", find(rows, "cycle_s=2026-03-02", "workcenter_r=11", "actresource=301").get("ratecapacity"));
        assertNum("0", find(rows, "cycle_s=2026-03-05", "workcenter_r=11", "actresource=301").get("ratecapacity"));
        assertNum("16", find(rows, "cycle_s=2026-03-03", "workcenter_r=11", "actresource=301").get("ratecapacity"));
        // Stored capacity is in seconds: 14 hours × 3600 = 50400.
        assertNum("50400", QueryServiceHelper.query("mps_reportcapacity", "capacity,date,actresource", null).stream()
                .filter(c -> c.getDate("date").getDate() == 2 && Long.valueOf(301).equals(c.get("actresource")))
                .findFirst().get().get("capacity"));
    }

    @Test
    public void calculationLogKeepsTipAndErrors() throws Throwable {
        hours(data -> { });
        long logId = QueryServiceHelper.query("mps_reportcalclog", "id", null).get(0).getLong("id");
        // Redis keys are "mpscalc-" plus the log id plus "report" or "error". Here the tip lists
        // the order and material that have no route, and no error is stored.
        String tip = new JedisClient().get("mpscalc-" + logId + "report");
        assertTrue(tip, tip.contains("没有工艺路线：PL-003,703"));
        assertNull(new JedisClient().get("mpscalc-" + logId + "error"));
        // 停机计划类不是DowmTimePlanService时走错误处理，报表为空
        List<Map<String, Object>> rows = hours(data -> plan(data).addProperty("haltschedule", "java.lang.String"));
        assertTrue(rows.isEmpty());
        logId = QueryServiceHelper.query("mps_reportcalclog", "id", null).get(0).getLong("id");
        // The error key holds the exception message, and the report text holds the exception name
        // and message.
        assertEquals("error", new JedisClient().get("mpscalc-" + logId + "error"));
        assertTrue(new JedisClient().get("mpscalc-" + logId + "report").contains("KDBizException: error\r\n"));
    }

    @Test
    public void workingHoursSavedForPlan() throws Throwable {
        hours(data -> { });
        assertEquals(9, QueryServiceHelper.query("mps_reportcapacity", "id", null).size());
        List<String> loads = new ArrayList<>(4);
        QueryServiceHelper.query("mps_reportload", "billno,workcenter,actresource,load", null).forEach(load ->
                loads.add(load.get("billno") + ":" + load.get("workcenter") + ":" + load.get("actresource") + ":"
                        + load.getBigDecimal("load").stripTrailingZeros().toPlainString()));
        // Loads are stored in seconds, per order, work center and resource: 12.5 hours = 45000, 15
        // hours = 54000, 5 hours = 18000, and 30 hours = 108000.
        assertEquals("[PL-001:11:301:45000, PL-002:12:302:54000, PL-002:12:0:18000, PL-004:11:301:108000]", loads.toString());
    }
}
