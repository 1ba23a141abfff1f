package kd.bos.entity.report;

/**
 * Stand-in for the platform's kd.bos.entity.report.ReportColumn: a column bound to a field, shown or hidden.
 */
public class ReportColumn extends AbstractReportColumn {

    private String fieldKey;
    private boolean hide;

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public boolean isHide() {
        return hide;
    }

    public void setHide(boolean hide) {
        this.hide = hide;
    }
}
