// Stand-in for the RootTools library (called members only): finds an Android `su` binary and asks it for root.
package com.stericson.RootTools;

import com.stericson.RootTools.execution.CommandCapture;
import com.stericson.RootTools.execution.Shell;

import java.io.File;

public class RootTools {

    /** Where Android systems keep the su binary. */
    private static final String[] SU_PATHS = { "/system/bin/su", "/system/xbin/su", "/sbin/su",
            "/su/bin/su", "/system/sbin/su", "/vendor/bin/su", "/magisk/.core/bin/su" };

    /** The su binary of this device, or null when it has none ("no root"). */
    public static String findSu() {
        for (String path : SU_PATHS) {
            if (new File(path).exists()) {
                return path;
            }
        }
        return null;
    }

    /** True when the device has a su binary. */
    public static boolean isRootAvailable() {
        return findSu() != null;
    }

    /** Asks su for root (the user may be prompted); true when commands then run as uid 0. */
    public static boolean isAccessGiven() throws Exception {
        final boolean[] root = new boolean[1];
        CommandCapture id = new CommandCapture(0, "id") {
            @Override
            public void output(int id, String line) {
                if (line.contains("uid=0")) {
                    root[0] = true;
                }
            }
        };
        Shell.startRootShell().add(id).waitForFinish();
        return root[0] && id.getExitCode() == 0;
    }
}
