package android.liqucn.util;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * File helpers: readable sizes and file search.
 */
public class FileUtil {

    private static final String[] UNITS = { "B", "KB", "MB", "GB", "TB" };

    /** A readable size such as "512B", "1.5KB" or "23.04MB"; an unknown (negative) size gives "0B". */
    public static String formatFileSize(long size) {
        if (size <= 0) {
            return "0B";
        }
        double value = size;
        int unit = 0;
        while (value >= 1024 && unit < UNITS.length - 1) {
            value /= 1024;
            unit++;
        }
        if (unit == 0) {
            return size + UNITS[0];
        }
        return new DecimalFormat("#.##").format(value) + UNITS[unit];
    }

    /**
     * The files in dir whose names end with suffix (lowercase; names are compared ignoring case),
     * with those of the subdirectories when recursive.
     */
    public static List<File> getFiles(File dir, String suffix, boolean recursive) {
        List<File> result = new ArrayList<File>();
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    if (recursive) {
                        result.addAll(getFiles(file, suffix, true));
                    }
                } else if (file.getName().toLowerCase().endsWith(suffix)) {
                    result.add(file);
                }
            }
        }
        return result;
    }
}
