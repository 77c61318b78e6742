package android.liqu.market.model;

/**
 * A ringtone to download and set.
 */
public class Ring implements IItem {
    private static final long serialVersionUID = 1L;

    public String mPackageName;
    public String mName;
    public String mDownloadUrl;
    public long mSize;
    public String mSizeText;
}
