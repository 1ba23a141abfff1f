/*
 * Runs CapacityScheduReportDetailQuery on the day-capacity and working-hours JSON examples and
 * checks the rows, filters, drill-down keys and hidden columns. Each test loads an example,
 * changes its JSON through a callback, and queries the loaded report plugin. Rows are then picked
 * out by key=value matches.
 */
package kd.mmc.mps;

import static kd.mmc.mps.ReportTestSupport.assertNum;
import static kd.mmc.mps.ReportTestSupport.filter;
import static kd.mmc.mps.ReportTestSupport.find;
import static kd.mmc.mps.ReportTestSupport.ids;
import static kd.mmc.mps.ReportTestSupport.load;
import static kd.mmc.mps.ReportTestSupport.plan;
import static kd.mmc.mps.ReportTestSupport.query;
import static org.junit.Assert.assertEquals;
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

public class CapacityScheduReportDetailQueryTest {

    /**
     * The report class is named as a string because load takes the plugin class name.
     */
    private static final String REPORT = CapacityScheduReportDetailQuery.class.getName();

    /**
     * The change callback edits the example JSON before the plugin is loaded, so each test starts
     * from the same file.
     */
    private static List<Map<String, Object>> detail(String example, Consumer<JsonObject> change) throws Throwable {
        return query(load(example, REPORT, change));
    }

    @Test
    public void dayCapacityRowsPerOrder() throws Throwable {
        List<Map<String, Object>> rows = detail("day-capacity.json", data -> { });
        // Five rows means one row per order: PL-001 shows up twice, once as the released bill and
        // once as the planned order.
        assertEquals(5, rows.size());
        // 已下达单据取来源计划订单的排程组
        Map<String, Object> released = find(rows, "sourcenumber=PL-001", "billstatus=null");
        assertEquals(81L, released.get("group_r"));
        assertNum("15", released.get("download"));
        // A 15 download against a rate capacity of 100 gives a ratio of 0.15, which the detail
        // report shows with two decimals.
        assertEquals("15.00%", released.get("morecapacity"));
        Map<String, Object> planned = find(rows, "sourcenumber=PL-001", "billstatus=C");
        assertNum("25", planned.get("planlaod"));
        assertNum("100", planned.get("ratecapacity"));
        assertEquals(701L, planned.get("materiel"));
        // PL-003 has no work center and so no capacity, and the rate is capped at the fixed 999%
        // text.
        assertEquals("999%", find(rows, "sourcenumber=PL-003").get("morecapacity"));
        assertEquals(82L, find(rows, "sourcenumber=PL-002").get("group_r"));
    }

    @Test
    public void dayCapacityGroupAndWorkCenterFilters() throws Throwable {
        List<String> numbers = new ArrayList<>(4);
        // A group filter of 81 keeps the released PL-001, because it takes the source order's
        // group, as well as the planned PL-001 and PL-004.
        detail("day-capacity.json", data -> filter(data).add("group", ids(81)))
                .forEach(row -> numbers.add(row.get("sourcenumber") + "/" + row.get("billstatus")));
        assertEquals("[PL-001/null, PL-001/C, PL-004/C]", numbers.toString());
        List<Map<String, Object>> rows = detail("day-capacity.json", data -> filter(data).add("workcenter", ids(12)));
        assertEquals(1, rows.size());
        assertEquals("PL-002", rows.get(0).get("sourcenumber"));
    }

    @Test
    public void workingHoursRowsPerOrderAndResource() throws Throwable {
        List<Map<String, Object>> rows = detail("working-hours.json", data -> { });
        assertEquals(5, rows.size());
        Map<String, Object> released = find(rows, "number=MO-001");
        assertNum("7.5", released.get("download"));
        assertNum("16", released.get("ratecapacity"));
        // 7.5 / 16 = 0.46875 appears as 47.00%, so the ratio is rounded to two places before it is
        // shown as a percentage.
        assertEquals("47.00%", released.get("morecapacity"));
        // 工序无资源时取工作中心班次产能
        Map<String, Object> shift = find(rows, "number=PL-002", "actresource=0");
        assertNum("5", shift.get("planlaod"));
        assertNum("8", shift.get("ratecapacity"));
        assertNum("15", find(rows, "number=PL-002", "actresource=302").get("planlaod"));
    }

    @Test
    public void workingHoursDownTimeUnitAndDrillDown() throws Throwable {
        List<Map<String, Object>> rows = detail("working-hours.json", data -> {
            // The halt schedule names a DowmTimePlanService class, and unit 92 switches the
            // figures to minutes.
            plan(data).addProperty("haltschedule", DownTimePlanForTest.class.getName());
            filter(data).add("timeunit", ReportTestSupport.ref("bd_measureunits", 92));
        });
        // 840 = 14 hours × 60, which is 16 hours less 2 hours of downtime, and 750 = 12.5 hours ×
        // 60.
        assertNum("840", find(rows, "number=PL-001").get("ratecapacity"));
        assertNum("750", find(rows, "number=PL-001").get("planlaod"));
        // 从汇总行钻取：带工作中心时按代码加入工作中心0
        rows = detail("working-hours.json", data -> {
            JsonObject customParam = new JsonObject();
            customParam.addProperty("workcenter", 11);
            data.add("customParam", customParam);
            filter(data).add("workcenter", ids(11));
        });
        // Drilling down with workcenter 11 returns only the three rows of that work center.
        assertEquals(3, rows.size());
        assertTrue(rows.stream().allMatch(row -> Long.valueOf(11).equals(row.get("workcenter_r"))));
    }

    @Test
    public void drillDownToRowsWithoutWorkCenterOrResource() throws Throwable {
        // 钻取键只看是否存在：workcenter取无工作中心的行，actresource取无资源的行
        List<Map<String, Object>> rows = detail("day-capacity.json", data -> data.add("customParam",
                JsonParser.parseString("{\"workcenter\": 0}")));
        assertEquals(1, rows.size());
        assertEquals("PL-003", rows.get(0).get("sourcenumber"));
        rows = detail("working-hours.json", data -> data.add("customParam", JsonParser.parseString("{\"actresource\": 0}")));
        assertEquals(1, rows.size());
        assertEquals(0L, find(rows, "number=PL-002").get("actresource"));
    }

    @Test
    public void detailColumnsHideResourceForDayCapacity() throws Throwable {
        for (String example : new String[]{"day-capacity.json", "working-hours.json"}) {
            AbstractReportListDataPlugin plugin = load(example, REPORT, data -> { });
            List<String> hidden = new ArrayList<>(4);
            for (AbstractReportColumn column : plugin.getColumns(ReportRunner.readColumns(CapacityScheduReportDetailQuery.class))) {
                if (((ReportColumn) column).isHide()) {
                    hidden.add(((ReportColumn) column).getFieldKey());
                }
            }
            // The day-capacity example hides the resource and unit columns, while working hours
            // shows every column.
            assertEquals(example, example.startsWith("day") ? "[actresource, unit]" : "[]", hidden.toString());
        }
    }
}
