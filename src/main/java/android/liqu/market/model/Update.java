/*
 * Holds an update check result: the download URL, version code, whether the update is forced, and
 * its message.
 */
package android.liqu.market.model;

import com.google.gson.annotations.SerializedName;

public class Update {
    @SerializedName("downloadUri")
    public String mDownloadUrl;
    @SerializedName("versionCode")
    public int mVersionCode;
    @SerializedName("force")
    public boolean mForceUpdate;
    @SerializedName("Intro")
    public String mMessage;
}
