/*
 * Wraps every released order row in a ReduOrderModel whose quantity is its plsqty, with a null
 * plsqty counted as zero; getDimensionByReport later sums these quantities by match key.
 */
package kd.mmc.mps.calcnode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.mmc.mps.common.model.ReduOrderModel;
import kd.mmc.mps.common.util.MPSScheduleUtils;
import kd.mmc.mps.common.util.ReportQueryUtils;

/**
 * 初始化扣减订单
 */
public class MPSInitReduOrder {

    public List<ReduOrderModel> getInitReduOrderByReport(DataSet assignedData, Map<Long, Long> groupToWorkcenter,
                                                         Map<Long, Long> orderToGroupMap) {
        List<ReduOrderModel> reduOrders = new ArrayList<>(16);
        for (Map<String, Object> order : MPSScheduleUtils.getScheduleOrder(assignedData)) {
            reduOrders.add(new ReduOrderModel(order, ReportQueryUtils.toBigDecimal(order.get("plsqty"))));
        }
        return reduOrders;
    }
}
