/*
 * Accounting period lookups. Record read: bd_period with begindate and enddate (Date).
 */
package kd.fi.fr.utils;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class PeriodUtil {
    private PeriodUtil() {
    }

    /**
     * The first day of the period; null when the id is empty or no such period exists.
     */
    public static Date getPeriodBeginDate(Long periodId) {
        if (periodId == null || periodId == 0L) {
            return null;
        }
        DynamicObject period = QueryServiceHelper.queryOne("bd_period", "begindate",
                new QFilter[] {new QFilter("id", "=", periodId)});
        return period == null ? null : period.getDate("begindate");
    }
}
