package kd.bos.entity.report;

import java.util.List;

import kd.bos.algo.DataSet;

/**
 * Stand-in for the platform's kd.bos.entity.report.AbstractReportListDataPlugin: the base of a report's data plug-in.
 * The platform sets the query parameter, then calls getColumns and query.
 */
public abstract class AbstractReportListDataPlugin {

    private ReportQueryParam queryParam;

    public abstract DataSet query(ReportQueryParam reportQueryParam, Object extParam) throws Throwable;

    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
        return columns;
    }

    public ReportQueryParam getQueryParam() {
        return queryParam;
    }

    public void setQueryParam(ReportQueryParam queryParam) {
        this.queryParam = queryParam;
    }
}
