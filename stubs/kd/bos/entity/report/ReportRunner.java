package kd.bos.entity.report;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Stand-in for the platform's report form: plays the platform's part for one report run.
 * Reads a data file (entity rows, the report plug-in, the filter panel's values, an optional drill-down
 * customParam), loads the rows into the in-memory store, creates the plug-in, sets its query parameter,
 * calls getColumns with the report's columns (resource "ClassName.columns") and query, and prints the
 * visible columns' captions and every row.
 */
public class ReportRunner {

    public static void main(String[] args) throws Throwable {
        JsonObject data = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(args[0])),
                StandardCharsets.UTF_8)).getAsJsonObject();
        AbstractReportListDataPlugin plugin = loadReport(data);
        // The columns come from a tab-separated resource beside the plug-in class, not from a
        // designed report form as on the platform.
        List<AbstractReportColumn> columns = plugin.getColumns(readColumns(plugin.getClass()));
        DataSet dataSet = plugin.query(plugin.getQueryParam(), null);
        List<ReportColumn> visible = new ArrayList<>(16);
        StringJoiner captions = new StringJoiner(" | ");
        for (AbstractReportColumn column : columns) {
            if (!((ReportColumn) column).isHide()) {
                visible.add((ReportColumn) column);
                captions.add(column.getCaption().toString());
            }
        }
        System.out.println(captions);
        List<String> fieldNames = Arrays.asList(dataSet.getRowMeta().getFieldNames());
        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            StringJoiner line = new StringJoiner(" | ");
            for (ReportColumn column : visible) {
                line.add(fieldNames.contains(column.getFieldKey()) ? format(row.get(column.getFieldKey())) : "");
            }
            System.out.println(line);
        }
    }

    /**
     * Loads the data file's entity rows and returns the report plug-in with its query parameter set.
     */
    @SuppressWarnings("unchecked")
    public static AbstractReportListDataPlugin loadReport(JsonObject data) throws ReflectiveOperationException {
        QueryServiceHelper.clear();
        for (Map.Entry<String, JsonElement> entity : data.getAsJsonObject("entities").entrySet()) {
            for (JsonElement row : entity.getValue().getAsJsonArray()) {
                QueryServiceHelper.getRows(entity.getKey()).add((Map<String, Object>) toValue(row));
            }
        }
        ReportQueryParam param = new ReportQueryParam();
        for (Map.Entry<String, JsonElement> item : data.getAsJsonObject("filter").entrySet()) {
            param.getFilter().addFilterItem(item.getKey(), toFilterValue(toValue(item.getValue())));
        }
        if (data.has("customParam")) {
            param.setCustomParam((Map<String, Object>) toValue(data.get("customParam")));
        }
        AbstractReportListDataPlugin plugin = (AbstractReportListDataPlugin) Class.forName(
                data.get("report").getAsString()).getDeclaredConstructor().newInstance();
        plugin.setQueryParam(param);
        return plugin;
    }

    public static List<AbstractReportColumn> readColumns(Class<?> report) throws IOException {
        List<AbstractReportColumn> columns = new ArrayList<>(32);
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                report.getResourceAsStream(report.getSimpleName() + ".columns"), StandardCharsets.UTF_8))) {
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                String[] parts = line.split("\t");
                ReportColumn column = new ReportColumn();
                column.setFieldKey(parts[0]);
                column.setCaption(new LocaleString(parts[1]));
                columns.add(column);
            }
        }
        return columns;
    }

    /** A filter value {"entity": name, "id": n} is that entity's stored row. */
    private static Object toFilterValue(Object value) {
        if (value instanceof List) {
            List<Object> values = new ArrayList<>(8);
            ((List<?>) value).forEach(item -> values.add(toFilterValue(item)));
            return values;
        }
        if (value instanceof Map && ((Map<?, ?>) value).containsKey("entity")) {
            Map<?, ?> ref = (Map<?, ?>) value;
            for (Map<String, Object> row : QueryServiceHelper.getRows((String) ref.get("entity"))) {
                if (ref.get("id").equals(row.get("id"))) {
                    return row;
                }
            }
            throw new IllegalArgumentException("no stored row for " + ref);
        }
        return value;
    }

    /** JSON to field values: whole numbers are Long, others BigDecimal, "yyyy-MM-dd[ HH:mm:ss]" is a Date. */
    private static Object toValue(JsonElement element) {
        if (element.isJsonNull()) {
            return null;
        }
        if (element.isJsonArray()) {
            List<Object> list = new ArrayList<>(16);
            element.getAsJsonArray().forEach(item -> list.add(toValue(item)));
            return list;
        }
        if (element.isJsonObject()) {
            Map<String, Object> map = new HashMap<>(16);
            element.getAsJsonObject().entrySet().forEach(entry -> map.put(entry.getKey(), toValue(entry.getValue())));
            return map;
        }
        JsonPrimitive primitive = element.getAsJsonPrimitive();
        String text = primitive.getAsString();
        if (primitive.isBoolean()) {
            return primitive.getAsBoolean();
        }
        if (primitive.isNumber()) {
            return text.matches("-?\\d+") ? (Object) Long.valueOf(text) : new BigDecimal(text);
        }
        if (text.matches("\\d{4}-\\d{2}-\\d{2}( \\d{2}:\\d{2}:\\d{2})?")) {
            try {
                return new SimpleDateFormat(text.length() == 10 ? "yyyy-MM-dd" : "yyyy-MM-dd HH:mm:ss").parse(text);
            } catch (ParseException e) {
                throw new IllegalArgumentException(e);
            }
        }
        return text;
    }

    private static String format(Object value) {
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).toPlainString();
        }
        if (value instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd").format((Date) value);
        }
        return value == null ? "" : value.toString();
    }
}
