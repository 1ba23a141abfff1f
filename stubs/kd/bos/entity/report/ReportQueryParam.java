package kd.bos.entity.report;

import java.util.Map;

/**
 * Stand-in for the platform's kd.bos.entity.report.ReportQueryParam: the filter and drill-down values of a query.
 */
public class ReportQueryParam {

    private FilterInfo filter = new FilterInfo();
    private Map<String, Object> customParam;

    public FilterInfo getFilter() {
        return filter;
    }

    public void setFilter(FilterInfo filter) {
        this.filter = filter;
    }

    public Map<String, Object> getCustomParam() {
        return customParam;
    }

    public void setCustomParam(Map<String, Object> customParam) {
        this.customParam = customParam;
    }
}
