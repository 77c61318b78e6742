/*
 * Holds one banner's image URL, numeric id and name, mapped from the image, id and name JSON keys.
 */
package android.liqu.market.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Banners implements Serializable {
    private static final long serialVersionUID = 1L;

    @SerializedName("image")
    public String mImage;
    @SerializedName("id")
    public int mId;
    @SerializedName("name")
    public String mName;
}
