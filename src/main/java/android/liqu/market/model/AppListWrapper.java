/*
 * Wraps one list response: the apps, a tag list, an ad, a list category, banners and a more URL,
 * each read from the JSON key in its annotation.
 */
package android.liqu.market.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class AppListWrapper implements Serializable {
    private static final long serialVersionUID = 1L;
    @SerializedName("apps")
    public List<App> mAppList;
    @SerializedName("tag_list")
    public List<AppTag> mAppTagList;
    @SerializedName("ad")
    public Ad mAd;
    @SerializedName("list_cat")
    public ListCategory mListCategory;
    @SerializedName("banners")
    public List<Banners> mBanners;
    @SerializedName("more_url")
    public String mMoreUrl;
}
