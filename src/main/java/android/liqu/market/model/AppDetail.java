/*
 * Extends App with the fields of a detail view, each mapped from its JSON key: share link, author,
 * category, full description and changelog, screenshot URLs and their size, comment endpoints, tag
 * ids and certification tags. Two nested Serializable classes hold the screenshot dimensions and
 * one certification tag's text and icon URL.
 */
package android.liqu.market.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * Inherits App's ordering and package-name equality, so a detail and a list entry with the same
 * package compare equal.
 */
public class AppDetail extends App {
    private static final long serialVersionUID = 1L;
    @SerializedName("shareUri")
    public String mShareUrl;
    @SerializedName("author")
    public String mAuthor;
    @SerializedName("nodename")
    public String mCategory;
    @SerializedName("changelog")
    public String mUpdateDescription;
    @SerializedName("intro")
    public String mDescription;
    @SerializedName("arr_photo")
    public List<String> mScreenshotList;
    @SerializedName("photo_info")
    public ScreenshotInfo mScreenshotInfo;
    @SerializedName("add_comment_post_url")
    public String mCommentAddUrl;
    @SerializedName("more_comment")
    public String mCommentListUrl;
    @SerializedName("tags_id")
    public String mTagId;
    @SerializedName("game_package_id")
    public long mGamePackageId;
    @SerializedName("save_tags")
    public List<CertTag> mCertTagList;

    public static class ScreenshotInfo implements Serializable{
        private static final long serialVersionUID = 1L;
        @SerializedName("photo_width")
        public int mWidth;
        @SerializedName("photo_height")
        public int mHeight;
    }

    public static class CertTag implements Serializable{
        private static final long serialVersionUID = 1L;
        @SerializedName("word")
        public String mText;
        @SerializedName("icon")
        public String mIconUrl;
    }
}
