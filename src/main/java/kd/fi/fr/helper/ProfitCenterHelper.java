/*
 * Tells the profit-center plug-ins whether an org works with profit centers.
 * Record read: bd_profitcentersetting, one per org: org (bos_org), enable (Boolean). An org
 * without such a record, or with enable false, has no profit centers.
 */
package kd.fi.fr.helper;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ProfitCenterHelper {
    private ProfitCenterHelper() {
    }

    public static boolean isNullOrZero(Long value) {
        return value == null || value == 0L;
    }

    /**
     * Whether the org's profit-center setting is enabled.
     */
    public static boolean isEnableProfitCenter(Long orgId) {
        if (isNullOrZero(orgId)) {
            return false;
        }
        return QueryServiceHelper.exists("bd_profitcentersetting",
                new QFilter[] {new QFilter("org", "=", orgId), new QFilter("enable", "=", Boolean.TRUE)});
    }
}
