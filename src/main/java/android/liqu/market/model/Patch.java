package android.liqu.market.model;

import com.google.gson.annotations.SerializedName;

/**
 * An incremental update of an installed app (op=increment_update): the patch that turns the
 * installed apk (mOldMd5) into version mNewVersionCode.
 */
public class Patch {

    @SerializedName("package")
    public String mPackageName;
    /** MD5 of the patch file. */
    @SerializedName("patch_md5")
    public String mMd5;
    /** MD5 of the installed apk the patch applies to. */
    @SerializedName("old_md5")
    public String mOldMd5;
    @SerializedName("new_version_code")
    public int mNewVersionCode;
    /** Size of the patch file in bytes. */
    @SerializedName("patch_size")
    public long mSize;
    /** Size of the new apk in bytes. */
    @SerializedName("new_size")
    public long mNewSize;
    @SerializedName("patch_down_url")
    public String mDownUrl;

    public String mSizeText;
    public String mNewSizeText;
}
