/* Stand-in for the platform: replacement of the sibling module fi-iep's date helper. */
package kd.fi.iep.util;

import java.util.Calendar;
import java.util.Date;

public class DateUtil {
    private DateUtil() {
    }

    /** Midnight (00:00:00.000) of the given date's day, in the default time zone. */
    public static Date getCurrentDayStart(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }
}
