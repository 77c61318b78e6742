package android.liqu.market.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * Answer of op=category: the categories of software, online games and single-player games.
 */
public class CategoryList implements Serializable {
    private static final long serialVersionUID = 1L;

    @SerializedName("rj")
    public List<CategoryEntry> mRj;
    @SerializedName("wy")
    public List<CategoryEntry> mWy;
    @SerializedName("dj")
    public List<CategoryEntry> mDj;
}
