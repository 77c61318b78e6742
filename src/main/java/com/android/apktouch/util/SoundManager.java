package com.android.apktouch.util;

import android.content.Context;
import android.liqucn.util.LQLog;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;

/**
 * Plays the app's sounds.
 */
public class SoundManager {

    private static SoundManager sInstance;

    public static synchronized SoundManager getInstance() {
        if (sInstance == null) {
            sInstance = new SoundManager();
        }
        return sInstance;
    }

    /** Plays the device's notification sound once to tell that a download has finished. */
    public void playDownloadCompleteSound(Context context) {
        try {
            Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Ringtone ringtone = uri == null ? null
                    : RingtoneManager.getRingtone(context.getApplicationContext(), uri);
            if (ringtone != null) {
                ringtone.play();
            }
        } catch (Exception e) {
            LQLog.logW("playDownloadCompleteSound", e);
        }
    }
}
