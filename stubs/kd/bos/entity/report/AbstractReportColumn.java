package kd.bos.entity.report;

import kd.bos.dataentity.entity.LocaleString;

/**
 * Stand-in for the platform's kd.bos.entity.report.AbstractReportColumn: a report column's caption.
 */
public abstract class AbstractReportColumn {

    private LocaleString caption;

    public LocaleString getCaption() {
        return caption;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }
}
