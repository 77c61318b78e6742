package android.liqu.market.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A pushed message (op=movement); type "news" is a news message.
 */
public class Push implements Serializable {
    private static final long serialVersionUID = 1L;

    @SerializedName("id")
    public int mId;
    @SerializedName("type")
    public String mType;
    @SerializedName("message")
    public String mMessage;
    @SerializedName("image")
    public String mImageUrl;
}
