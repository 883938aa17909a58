/* Stand-in for the platform: replacement of the finance extension module's versioned base data
 * helper; open-ended versions of base data (e.g. bd_cashflowitem) carry this end date. */
package kd.bos.ext.fi.accountref;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class AccountRefUtils {
    private AccountRefUtils() {
    }

    /** The end date of a version that is still valid: 2999-12-31 00:00. */
    public static Date getEndDate() {
        return new GregorianCalendar(2999, Calendar.DECEMBER, 31).getTime();
    }
}
