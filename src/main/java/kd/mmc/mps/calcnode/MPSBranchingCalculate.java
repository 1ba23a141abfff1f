/*
 * Turns each schedule order row into one branch row that carries its scheduling group, work
 * centre, demand date and quantities for the capacity report. Groups come from the
 * scheduling-group entity, limited to the ids in groupToWorkcenter, so mpsGetBrachingData must run
 * first. The same pass fills orderToGroupMap as a side output keyed by order id.
 */
package kd.mmc.mps.calcnode;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.mps.common.util.MPSScheduleUtils;
import kd.mmc.mps.common.util.ReportQueryUtils;

/**
 * 排程组分支计算：每个订单按物料归入排程组，得到工作中心
 */
public class MPSBranchingCalculate {

    /**
     * @param groupToWorkcenter 排程组 -> 工作中心
     * @param orderToGroupMap   返回 单据行id -> 排程组
     * @return 每个订单分支一行
     */
    public List<Map<String, Object>> getDataMessageByReport(Map<Long, Long> groupToWorkcenter, DataSet orders,
                                                            Map<Long, Long> orderToGroupMap, Boolean sign) {
        // 物料 -> 排程组，取id最小的排程组
        Map<Object, Long> materialToGroup = new HashMap<>(16);
        // One row comes back per group entry, so a group that lists several materials adds several
        // material keys.
        for (DynamicObject group : QueryServiceHelper.query("bd_schedulegroup", "id,entryentity.material",
                new QFilter[]{new QFilter("id", "in", groupToWorkcenter.keySet())})) {
            // When a material sits in more than one group the smaller id wins, e.g. groups 12 and
            // 7 both holding it give 7.
            materialToGroup.merge(group.get("entryentity.material"), group.getLong("id"), Math::min);
        }
        List<Map<String, Object>> dataMessage = new ArrayList<>(16);
        for (Map<String, Object> order : MPSScheduleUtils.getScheduleOrder(orders)) {
            Long group = materialToGroup.get(order.get("materiel_code"));
            Long workcentre = (Long) order.get("workcenter");
            // An order's own non-zero work centre takes precedence; otherwise its group's centre
            // is used, and an order with no group or an unmapped group ends with 0.
            if (workcentre == null || workcentre == 0L) {
                workcentre = groupToWorkcenter.getOrDefault(group, 0L);
            }
            Long sourceentryid = (Long) order.get("sourceentryid");
            // The entry id identifies the order unless it is null or 0, in which case the bill id
            // is used instead.
            Long orderId = sourceentryid == null || sourceentryid == 0L ? (Long) order.get("sourcebillid") : sourceentryid;
            // Only orders with both a group and an id are recorded; the rest are still emitted
            // below, with a null group.
            if (group != null && orderId != null) {
                orderToGroupMap.put(orderId, group);
            }
            Object demanddate = order.get("requiredate") != null ? order.get("requiredate") : order.get("pls_date");
            // A new map per branch keeps the source row unchanged while every original field is
            // carried alongside the added keys.
            Map<String, Object> branch = new HashMap<>(order);
            // entryseq is 1 on every branch, and putPlanloadNumToMap builds its scheduled work
            // centre key from sourceentryid and this value.
            branch.put("entryseq", 1);
            branch.put("group", group);
            branch.put("workcentre", workcentre);
            branch.put("demanddate", demanddate);
            // A null plsqty becomes zero through toBigDecimal, and the same value seeds both
            // orderqty and order_num.
            BigDecimal plsqty = ReportQueryUtils.toBigDecimal(order.get("plsqty"));
            branch.put("orderqty", plsqty);
            branch.put("order_num", plsqty);
            branch.put("sourcebillno", order.get("plan_order_billno"));
            branch.put("materiel", order.get("materiel_code"));
            branch.put("configurecode", order.get("configure"));
            branch.put("sourcebillid_old", order.get("sourcebillid"));
            dataMessage.add(branch);
        }
        return dataMessage;
    }
}
