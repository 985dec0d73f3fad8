/*
 * Renders a date as an ISO-8601 UTC timestamp string with milliseconds.
 */
package oracle.cloud.mobile.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateUtil {

    /**
     * Formats the date as ISO-8601 in UTC, e.g. "2026-12-12T07:01:13.000Z".
     */
    public static String getISOTimeStamp(Date date) {
        // A new formatter is made on each call, since SimpleDateFormat is not thread-safe.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }
}
