package android.liqucn.util;

/**
 * Number parsing that does not throw.
 */
public class NumberUtil {

    /** The int value of s, or 0 when s is null or not a number. */
    public static int toInt(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
