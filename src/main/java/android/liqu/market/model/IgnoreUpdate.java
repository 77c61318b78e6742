package android.liqu.market.model;

/**
 * An app whose update (up to mVersionCode) is ignored, or which updates itself automatically.
 */
public class IgnoreUpdate {
    public String mPackageName;
    public int mVersionCode;

    public IgnoreUpdate() {
    }

    public IgnoreUpdate(String packageName, int versionCode) {
        mPackageName = packageName;
        mVersionCode = versionCode;
    }
}
