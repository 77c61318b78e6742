/*
 * Holds shared string constants: two package names compared at runtime, a broadcast action built
 * from a private prefix, and a logging tag.
 */
package android.liqu.market;

public class Constants {
    public static final String AFREEGET_PACKAGENAME = "com.androidfreeget.market";
    public static final String LIQUMARKET_PACKAGENAME = "com.android.apktouch";
    private static final String ACTION_PREFIX = "liqu.intent.action.";
	public static final String ACTION_HIGHDOWNLOAD = ACTION_PREFIX + "HIGHDOWNLOAD";
    public static final String TAG = "liqu_market_lib";
}
