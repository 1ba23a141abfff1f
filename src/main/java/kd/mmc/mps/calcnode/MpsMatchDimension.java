/*
 * Sums released quantities per match key so that planned orders can be netted against them. The
 * plan's match item supplies pairs of order field and route field, and getDimensionKey joins field
 * values in a fixed order into a comma-separated key. The order side and the route side must pass
 * their fields in matching order, or their keys will not line up.
 */
package kd.mmc.mps.calcnode;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.TreeMap;
import java.util.TreeSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.mps.common.model.ReduOrderModel;

/**
 * 匹配维度：按匹配项汇总已下达数量
 */
public class MpsMatchDimension {

    /**
     * 排程匹配项的订单字段，按字段名排序
     */
    public Set<String> getAllField(List<ReduOrderModel> reduOrders, DynamicObject plan) {
        // The TreeSet sorts the order field names, which gives the stable column order that
        // getDimensionKey needs for keys built in different places to match.
        return new TreeSet<>(getMatchItem(plan.getDynamicObject("arrangedmatchitem")).keySet());
    }

    /**
     * 匹配键 -> 已下达数量
     */
    public Map<String, BigDecimal> getDimensionByReport(List<ReduOrderModel> reduOrders, DynamicObject plan,
                                                        List<Map<String, Object>> orders) {
        Set<String> allField = getAllField(reduOrders, plan);
        Map<String, BigDecimal> dimension = new HashMap<>(16);
        for (ReduOrderModel reduOrder : reduOrders) {
            // Orders with identical field values share one key, e.g. two orders of 30 and 20 with
            // the same values give 50.
            dimension.merge(getDimensionKey(reduOrder.getValues(), allField), reduOrder.getQty(), BigDecimal::add);
        }
        return dimension;
    }

    /**
     * 匹配项：订单字段 -> 工艺路线字段
     */
    public Map<String, String> getMatchItem(DynamicObject matchItem) {
        Map<String, String> fieldMap = new TreeMap<>();
        if (matchItem == null) {
            return fieldMap;
        }
        // One row comes back per entry; if two entries name the same order field, the later row
        // overwrites the earlier one.
        for (DynamicObject entry : QueryServiceHelper.query("mps_matchitem",
                "entryentity.orderfield,entryentity.routefield",
                new QFilter[]{new QFilter("id", "=", matchItem.getLong("id"))})) {
            fieldMap.put(entry.getString("entryentity.orderfield"), entry.getString("entryentity.routefield"));
        }
        return fieldMap;
    }

    /**
     * 按字段取值拼接匹配键，空值记为0
     */
    public static String getDimensionKey(Map<String, Object> values, Collection<String> fields) {
        StringJoiner key = new StringJoiner(",");
        for (String field : fields) {
            Object value = values.get(field);
            // Field order sets column order, e.g. fields a and b with values {a=5} give the key
            // 5,0.
            key.add(String.valueOf(value == null ? 0 : value));
        }
        return key.toString();
    }
}
