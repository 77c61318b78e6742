package android.liqu.market.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/** The search page's hot words. */
public class SearchHot {
    @SerializedName("keywords")
    public List<SearchKeyword> mKeywords;
}
