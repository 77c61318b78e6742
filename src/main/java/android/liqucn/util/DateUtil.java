package android.liqucn.util;

import java.util.Date;

/**
 * Date formatting from a time in milliseconds; the pattern work is the app's
 * com.android.apktouch.ui.util.DateUtil.
 */
public class DateUtil {

    /** The time (milliseconds since 1970) in the given SimpleDateFormat pattern. */
    public static String format(long millis, String pattern) {
        return com.android.apktouch.ui.util.DateUtil.format(new Date(millis), pattern);
    }
}
