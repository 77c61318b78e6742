package android.liqu.market.model;

import com.google.gson.annotations.SerializedName;

import org.apache.http.util.LangUtils;

import java.io.Serializable;
import java.util.List;

/**
 * One choice of an app list's filter (list_cat): its name, the list url it leads to, or the sort
 * parameter it sets.
 */
public class Category implements Serializable {
    private static final long serialVersionUID = 1L;

    @SerializedName("name")
    public String mName;
    @SerializedName("url")
    public String mUrl;
    @SerializedName("param")
    public String mRequestParam;
    @SerializedName("tags")
    public List<CategoryTag> mTags;

    public static class CategoryTag implements Serializable {
        private static final long serialVersionUID = 1L;

        @SerializedName("name")
        public String mName;
    }

    /**
     * Same choice: same name, url and parameter.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Category)) {
            return false;
        }
        Category other = (Category) o;
        return LangUtils.equals(mName, other.mName) && LangUtils.equals(mUrl, other.mUrl)
                && LangUtils.equals(mRequestParam, other.mRequestParam);
    }

    @Override
    public int hashCode() {
        int hash = LangUtils.HASH_SEED;
        hash = LangUtils.hashCode(hash, mName);
        hash = LangUtils.hashCode(hash, mUrl);
        return LangUtils.hashCode(hash, mRequestParam);
    }
}
