/*
 * Pairs a released order's row values with its quantity in final fields; the map reference is
 * stored as passed, so later changes to that map show through getValues.
 */
package kd.mmc.mps.common.model;

import java.math.BigDecimal;
import java.util.Map;

/**
 * 扣减订单：已下达单据的字段值与下达数量
 */
public class ReduOrderModel {

    private final Map<String, Object> values;

    private final BigDecimal qty;

    public ReduOrderModel(Map<String, Object> values, BigDecimal qty) {
        this.values = values;
        this.qty = qty;
    }

    public Map<String, Object> getValues() {
        return values;
    }

    public BigDecimal getQty() {
        return qty;
    }
}
