/*
 * Turns a JSON example file into a loaded report plugin, and its query result into plain row maps
 * for assertions. A test calls load with a callback that edits the parsed JSON, often through the
 * small JSON builders below, then passes the plugin to query and checks rows with find and
 * assertNum. No state is kept between calls.
 */
package kd.mmc.mps;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportRunner;

/**
 * 测试辅助：按示例数据文件加载报表，读取结果行
 */
final class ReportTestSupport {

    /**
     * Reads example/<name> relative to the working directory as UTF-8; report is set before change
     * runs, so the callback may still override it.
     */
    static AbstractReportListDataPlugin load(String example, String report, Consumer<JsonObject> change) throws Exception {
        JsonObject data = JsonParser.parseString(new String(Files.readAllBytes(Paths.get("example", example)),
                StandardCharsets.UTF_8)).getAsJsonObject();
        data.addProperty("report", report);
        change.accept(data);
        return ReportRunner.loadReport(data);
    }

    static List<Map<String, Object>> query(AbstractReportListDataPlugin plugin) throws Throwable {
        DataSet dataSet = plugin.query(plugin.getQueryParam(), null);
        List<Map<String, Object>> rows = new ArrayList<>(16);
        // Each row becomes its own map over every field in the row meta; an empty data set gives
        // an empty list.
        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            Map<String, Object> values = new HashMap<>(32);
            for (String name : dataSet.getRowMeta().getFieldNames()) {
                values.put(name, row.get(name));
            }
            rows.add(values);
        }
        return rows;
    }

    /** 按"字段=值"找唯一的一行 */
    static Map<String, Object> find(List<Map<String, Object>> rows, String... conditions) {
        List<Map<String, Object>> found = new ArrayList<>(4);
        for (Map<String, Object> row : rows) {
            boolean match = true;
            for (String condition : conditions) {
                String[] parts = condition.split("=", 2);
                // Matching is on text via String.valueOf and does not stop at the first miss: a
                // null field matches only "null", a BigDecimal 2.0 does not match "2", and split
                // limit 2 keeps any later '=' in the value.
                match &= parts[1].equals(String.valueOf(row.get(parts[0])));
            }
            if (match) {
                found.add(row);
            }
        }
        // Zero or duplicate matches both fail here, before get(0) is reached.
        assertEquals("rows matching " + String.join(",", conditions), 1, found.size());
        return found.get(0);
    }

    static void assertNum(String expected, Object actual) {
        // compareTo ignores scale, so "2" equals 2.00; a null actual becomes "null", which makes
        // new BigDecimal throw.
        assertEquals(expected + " <> " + actual, 0, new BigDecimal(expected).compareTo(new BigDecimal(String.valueOf(actual))));
    }

    static JsonObject filter(JsonObject data) {
        // Gson returns the stored object, so edits made through it change the JSON later handed to
        // ReportRunner.
        return data.getAsJsonObject("filter");
    }

    static JsonObject plan(JsonObject data) {
        return data.getAsJsonObject("entities").getAsJsonArray("mps_proplanschdef").get(0).getAsJsonObject();
    }

    /** 过滤面板的多选基础资料 */
    static JsonArray ids(long... ids) {
        // For example, ids(5, 7) gives [{"id":5},{"id":7}], and no arguments give an empty array.
        JsonArray refs = new JsonArray();
        for (long id : ids) {
            JsonObject ref = new JsonObject();
            ref.addProperty("id", id);
            refs.add(ref);
        }
        return refs;
    }

    static JsonObject ref(String entity, long id) {
        JsonObject ref = new JsonObject();
        ref.addProperty("entity", entity);
        ref.addProperty("id", id);
        return ref;
    }
}
