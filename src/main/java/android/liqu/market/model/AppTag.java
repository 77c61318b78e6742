package android.liqu.market.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A tag of an app list; a tap opens the tag's app list (op=tag_list&tag_id=mId).
 */
public class AppTag implements Serializable {
    private static final long serialVersionUID = 1L;

    @SerializedName("id")
    public int mId;
    @SerializedName("name")
    public String mName;
}
