package android.liqu.market.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * The ad image on the first page of an app list; a tap opens the app with id mId.
 */
public class Ad implements Serializable {
    private static final long serialVersionUID = 1L;

    @SerializedName("id")
    public long mId;
    @SerializedName("image")
    public String mImageUrl;
}
