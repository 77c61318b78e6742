/*
 * Registers an audio file in the media store as a ringtone or notification sound, then makes the
 * new entry the system default for that type. From Android 10, it inserts an entry under the
 * standard Ringtones or Notifications folder and copies the file's bytes into it. Earlier versions
 * point the entry at the file's own path. Every failure, including exceptions, is logged and
 * returned as false.
 */
package com.android.apktouch.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.liqucn.util.LQLog;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Sets an audio file as the phone's ringtone or notification sound.
 */
public class RingtoneUtil {

    /**
     * Adds the audio file to the media store as a ringtone (or notification sound) and makes it
     * the default one of that type. Needs the permission to write system settings.
     *
     * @param type RingtoneManager.TYPE_RINGTONE or TYPE_NOTIFICATION
     * @return true when it was set
     */
    public static boolean setRingtone(Context context, File audio, String title, int type) {
        try {
            // Changing the default sound needs the separate write-settings grant on Android 6+, so
            // without it nothing is inserted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.System.canWrite(context)) {
                LQLog.logW("setRingtone: no permission to write settings");
                return false;
            }
            boolean notification = type == RingtoneManager.TYPE_NOTIFICATION;
            ContentResolver resolver = context.getContentResolver();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, title != null ? title : audio.getName());
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, audio.getName());
            values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
            // Exactly one of the ringtone and notification flags is set; any type other than
            // TYPE_NOTIFICATION is stored as a ringtone.
            values.put(MediaStore.Audio.Media.IS_RINGTONE, !notification);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, notification);
            values.put(MediaStore.Audio.Media.IS_ALARM, false);
            values.put(MediaStore.Audio.Media.IS_MUSIC, false);
            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, notification
                        ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES);
                uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (uri != null) {
                    // The new entry holds no audio until the file's bytes are copied in.
                    copy(audio, resolver.openOutputStream(uri));
                }
            } else {
                values.put(MediaStore.MediaColumns.DATA, audio.getAbsolutePath());
                Uri table = MediaStore.Audio.Media.getContentUriForPath(audio.getAbsolutePath());
                // Removing an earlier entry for the same path keeps repeated calls from adding
                // duplicates.
                resolver.delete(table, MediaStore.MediaColumns.DATA + "=?",
                        new String[] { audio.getAbsolutePath() });
                uri = resolver.insert(table, values);
            }
            // A failed insert yields null on either branch, and the default then stays unchanged.
            if (uri == null) {
                return false;
            }
            RingtoneManager.setActualDefaultRingtoneUri(context, type, uri);
            return true;
        } catch (Exception e) {
            LQLog.logE(e.getMessage(), e);
            return false;
        }
    }

    /**
     * Copies in 8 KB chunks until read returns -1, then closes both the input and the given output
     * stream.
     */
    private static void copy(File from, OutputStream out) throws IOException {
        InputStream in = new FileInputStream(from);
        try {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
        } finally {
            in.close();
            out.close();
        }
    }
}
