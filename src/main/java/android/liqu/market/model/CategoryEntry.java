/*
 * Holds one category entry: its name, an id read as a string from the nodeid key, and an icon URL.
 */
package android.liqu.market.model;

import com.google.gson.annotations.SerializedName;

/**
 * 分类条目
 */
public class CategoryEntry implements IItem {
    private static final long serialVersionUID = 1L;

    @SerializedName("name")
    public String mName;
    @SerializedName("nodeid")
    public String mId;
    @SerializedName("icon")
    public String mIcon;

}
