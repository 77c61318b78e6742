package com.liqucn.android.download;

import android.liqucn.util.LQLog;

import io.sigpipe.jbsdiff.Patch;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File helpers of the download engine: where a patched APK goes, and applying a bsdiff patch.
 */
public class Helpers {

    private Helpers() {
    }

    /**
     * The file a patched APK is written to, "&lt;package&gt;_&lt;newVersionCode&gt;.apk" in dirPath. The
     * folder is created; the file is not.
     */
    public static File generatePatchApkSaveFile(String dirPath, String packageName,
            int newVersionCode) {
        File dir = new File(dirPath);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            LQLog.logW("cannot create " + dir);
        }
        return new File(dir, packageName + "_" + newVersionCode + ".apk");
    }

    /**
     * Applies a bsdiff 4 patch (BSDIFF40) to oldFile and writes newFile. The result is written to a
     * temporary file first, so newFile exists only when the patch succeeded.
     */
    public static void bspatch(String oldFile, String patchFile, String newFile)
            throws IOException {
        byte[] oldBytes = readFile(new File(oldFile));
        byte[] patchBytes = readFile(new File(patchFile));
        File target = new File(newFile);
        File temp = new File(newFile + ".tmp");
        OutputStream out = new BufferedOutputStream(new FileOutputStream(temp));
        boolean done = false;
        try {
            Patch.patch(oldBytes, patchBytes, out);
            out.close();
            done = true;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("bspatch failed: " + e, e);
        } finally {
            if (!done) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
                temp.delete();
            }
        }
        if (!temp.renameTo(target)) {
            temp.delete();
            throw new IOException("cannot rename " + temp + " to " + target);
        }
    }

    private static byte[] readFile(File file) throws IOException {
        long length = file.length();
        if (length > Integer.MAX_VALUE) {
            throw new IOException("file too large: " + file);
        }
        byte[] data = new byte[(int) length];
        InputStream in = new FileInputStream(file);
        try {
            int offset = 0;
            while (offset < data.length) {
                int read = in.read(data, offset, data.length - offset);
                if (read < 0) {
                    throw new IOException("unexpected end of " + file);
                }
                offset += read;
            }
        } finally {
            in.close();
        }
        return data;
    }
}
