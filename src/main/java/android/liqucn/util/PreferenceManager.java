/*
 * Wraps the app's private SharedPreferences file: each getter returns the stored value or the
 * given default, and each setter opens a fresh editor for a single key. Instances hold nothing but
 * the preferences object, so separate instances read and write the same values.
 */
package android.liqucn.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's own key/value store, one SharedPreferences file. The put methods write at once
 * (commit), the "Asyn" ones in the background (apply).
 */
public class PreferenceManager {

    private static final String PREFS_NAME = "liqucn_preferences";

    private final SharedPreferences mPreferences;

    private PreferenceManager(Context context) {
        // MODE_PRIVATE keeps the file readable only by this app.
        mPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** The store of the context's application (the framework keeps one SharedPreferences a file). */
    public static PreferenceManager getInstance(Context context) {
        return new PreferenceManager(context);
    }

    public String getSharedString(String key, String defValue) {
        // A key stored under another type makes the getter throw ClassCastException instead of
        // returning defValue.
        return mPreferences.getString(key, defValue);
    }

    public int getSharedInt(String key, int defValue) {
        return mPreferences.getInt(key, defValue);
    }

    public long getSharedLong(String key, long defValue) {
        return mPreferences.getLong(key, defValue);
    }

    public boolean getSharedBoolean(String key, boolean defValue) {
        return mPreferences.getBoolean(key, defValue);
    }

    public void putSharedString(String key, String value) {
        // commit writes the file before returning, blocking the calling thread until the disk
        // write ends.
        mPreferences.edit().putString(key, value).commit();
    }

    public void putSharedInt(String key, int value) {
        mPreferences.edit().putInt(key, value).commit();
    }

    public void putSharedLong(String key, long value) {
        mPreferences.edit().putLong(key, value).commit();
    }

    public void putSharedBoolean(String key, boolean value) {
        mPreferences.edit().putBoolean(key, value).commit();
    }

    public void putSharedStringAsyn(String key, String value) {
        // apply updates the in-memory values at once, so a following get already sees them, and
        // writes the file later without blocking.
        mPreferences.edit().putString(key, value).apply();
    }

    public void putSharedIntAsyn(String key, int value) {
        mPreferences.edit().putInt(key, value).apply();
    }

    public void putSharedLongAsyn(String key, long value) {
        mPreferences.edit().putLong(key, value).apply();
    }
}
