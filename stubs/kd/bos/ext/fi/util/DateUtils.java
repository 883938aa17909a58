/* Stand-in for the platform: replacement of the finance extension module's date helper. */
package kd.bos.ext.fi.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtils {
    private DateUtils() {
    }

    /** The date written with a SimpleDateFormat pattern, e.g. "yyyy-MM-dd HH:mm:ss"; null gives null. */
    public static String formatString(Date date, String pattern) {
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }
}
