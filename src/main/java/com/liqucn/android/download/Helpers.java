package com.liqucn.android.download;

import io.sigpipe.jbsdiff.Patch;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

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
        dir.mkdirs();
        return new File(dir, packageName + "_" + newVersionCode + ".apk");
    }

    /**
     * Applies a bsdiff 4 patch (BSDIFF40) to oldFile and writes newFile. The result is written to a
     * temporary file first, so newFile exists only when the patch succeeded.
     */
    public static void bspatch(String oldFile, String patchFile, String newFile) throws Exception {
        File temp = new File(newFile + ".tmp");
        OutputStream out = new BufferedOutputStream(new FileOutputStream(temp));
        try {
            Patch.patch(readFile(oldFile), readFile(patchFile), out);
            out.close();
        } catch (Exception e) {
            out.close();
            temp.delete();
            throw e;
        }
        temp.renameTo(new File(newFile));
    }

    private static byte[] readFile(String path) throws IOException {
        RandomAccessFile file = new RandomAccessFile(path, "r");
        try {
            byte[] data = new byte[(int) file.length()];
            file.readFully(data);
            return data;
        } finally {
            file.close();
        }
    }
}
