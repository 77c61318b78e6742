package android.liqucn.util;

import java.util.Collection;
import java.util.Iterator;

/**
 * Null-safe string helpers.
 */
public class StringUtil {

    /** True for null or "". */
    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    /** True for null, "" or a string of whitespace only. */
    public static boolean isEmptyOrWhitespace(String s) {
        return s == null || s.trim().length() == 0;
    }

    /** Equal strings, or both null. */
    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /** False when s is null. */
    public static boolean contains(String s, String sub) {
        return s != null && s.contains(sub);
    }

    /** "" for null, else s itself. */
    public static String makeSafe(String s) {
        return s == null ? "" : s;
    }

    /** s without leading and trailing whitespace (null stays null). */
    public static String strip(String s) {
        return s == null ? null : s.trim();
    }

    /** The items' texts with sep between them. */
    public static String join(Collection<?> items, String sep) {
        StringBuilder sb = new StringBuilder();
        if (items != null) {
            Iterator<?> it = items.iterator();
            while (it.hasNext()) {
                sb.append(it.next());
                if (it.hasNext()) {
                    sb.append(sep);
                }
            }
        }
        return sb.toString();
    }

    /** The items' texts with sep between them. */
    public static String join(Object[] items, String sep) {
        StringBuilder sb = new StringBuilder();
        if (items != null) {
            for (int i = 0; i < items.length; i++) {
                if (i > 0) {
                    sb.append(sep);
                }
                sb.append(items[i]);
            }
        }
        return sb.toString();
    }
}
