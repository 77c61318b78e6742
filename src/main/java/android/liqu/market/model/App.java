/*
 * Models one market app. Most fields are mapped by Gson from the JSON keys in their annotations,
 * while the rest, such as install state, icon, file path and sort fields, have no key of their
 * own. Apps sort by top from highest to lowest, then by time from latest to earliest, and two apps
 * are equal when their package names match. The nested DataPackage describes one data package
 * attached to a game.
 */
package android.liqu.market.model;

import android.content.pm.ApplicationInfo;
import android.graphics.drawable.Drawable;

import com.google.gson.annotations.SerializedName;

import java.io.File;
import java.io.Serializable;
import java.util.Calendar;
import java.util.List;

import org.apache.http.util.LangUtils;

public class App implements IItem, Comparable{
    public  String appclass;
    private static final long serialVersionUID = 1L;
    public static final String RECOMMEND_TYPE_HOT = "hot";
    public static final String RECOMMEND_TYPE_RECOMMEND = "recommended";
    public static final String RECOMMEND_TYPE_ACTIVITY = "activity";
    public static final String RECOMMEND_TYPE_FIRST = "first";
    /**
     * 应用名称
     */
    @SerializedName("name")
    public String mName;
    /**
     * 版本名
     */
    @SerializedName("versionName")
    public String mVersionName;

    public int mType;
    /**
     * 版本号
     */
    @SerializedName("versionCode")
    public int mVersionCode;
    /**
     * 应用大小
     */
    @SerializedName("size")
    public long mSize;
    /**
     * 下载 URI
     */
    @SerializedName("downloadUri")
    public String mDownloadUrl;
    /**
     * 图标地址
     **/
    @SerializedName("icon")
    public String mIconUrl;
    /**
     * App ID
     */
    @SerializedName("id")
    public long mId;
    /**
     * 简介
     */
    @SerializedName("introshort")
    public String mSummary;
    /**
     * Suggested apps arrive as full App objects, nested and mapped by the same rules as this
     * class.
     */
    @SerializedName("guess")
    public List<App> mSugessAppList;
    @SerializedName("analytics_request")
    public String mAnalyticsRequestUrl;
    @SerializedName("download_action_request")
    public String mAnalyticsDownloadUrl;

    /**
     * 游戏包数据包
     */
    @SerializedName("data_packe")
    public List<DataPackage> mDataPackageList;
    /**
     * 推荐类型
     */
    @SerializedName("script_type")
    public String mRecommendType;
    /**
     * 更新消息
     */
    @SerializedName("update_intro")
    public String mUpdateFeature;
    /**
     * 发布日期
     */
    @SerializedName("publish_date")
    public long mDate;
    /**
     * 下载数量
     */
    @SerializedName("download_total")
    public String mDownloadNumLabel;
    @SerializedName("hot")
    public String mHot;
    /**
     * 包名
     */
    @SerializedName("package")
    public String mPackageName;
    /**
     * 签名信息MD5
     */
    @SerializedName("cert_md5")
    public String mSignatures;
    /**
     * 是否为网游
     **/
    @SerializedName("online_game")
    public boolean mIsWangyou;
    /**
     * 评论得分
     */
    @SerializedName("rating")
    public String mRating;

    /**
     * 是否官方
     */
    @SerializedName("authority")
    public boolean mIsGuanfang;

    @SerializedName("top_data")
    public String mTop_data;

    /**
     * 推荐标签
     */
    @SerializedName("tags")
    public List<AppTag> mTags;

    public boolean isUpdate=false;

    /**
     * 是否已安装
     **/
    public boolean mIsInstalled;
    public boolean mIsSystemApp;
    public File mIconFile;
    /**
     * transient keeps the installed-app info and the icon drawable out of Java serialization and,
     * by Gson's default, out of JSON too.
     */
    public transient ApplicationInfo mApplicationInfo;
    public transient Drawable mIconDrawable;
    /**
     * 文件地址
     */
    public String mFilePath;
    /**
     * 显示的文件大小
     */
    public String mSizeText;
    /**
     * 排序
     */
    public String mSortKey;

    public int mInstallLoc = -1;
    public int mInstallPref = -1;

    /**
     * time and top are the two sort keys that compareTo reads through their getters.
     */
    public long time;

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public int top;

    public int getTop() {
        return top;
    }

    public void setTop(int top) {
        this.top = top;
    }

    /**
     * Wraps both millisecond values in Calendar and compares them, so the sign is negative, zero
     * or positive as time1 is earlier than, equal to or later than time2; for 1000 and 2000 it is
     * negative.
     */
    public static int compareToTime(long time1, long time2){
        Calendar c1 = Calendar.getInstance();
        Calendar c2 = Calendar.getInstance();
        c1.setTimeInMillis(time1);
        c2.setTimeInMillis(time2);
       return  c1.compareTo(c2);
    }


    /**
     * Higher top sorts first: with top 5 here and 2 there, t is 0 - (5 - 2) = -3, so this app
     * comes first. Equal top falls back to the negated time comparison, which puts the later time
     * first. A null or non-App argument yields -1.
     */
    @Override
    public int compareTo(Object another) {
        if(another!=null&& another instanceof  App) {
            App o = (App)another;
            int t = 0 - (top - o.getTop());
            if(t==0){
              return  0 - compareToTime(time,o.getTime());
            }
            return t;
        }
        return -1;
    }


    /**
     * Equality rests on package name alone, so two versions of the same package are equal;
     * LangUtils.equals also treats two null names as equal.
     */
    @Override
    public boolean equals(Object o) {
        if(this == o) {
            return true;
        }
        if(!(o instanceof App)) {
            return false;
        }
        App app = (App)o;
        return LangUtils.equals(this.mPackageName, app.mPackageName);
    }

    /**
     * One extra data package of a game from the data_packe list: its size, the path it unpacks to,
     * its download URL, a description and a title.
     */
    public static class DataPackage implements Serializable {
        private static final long serialVersionUID = 1L;
        @SerializedName("SoftSize")
        public long mSize;
        @SerializedName("package_path")
        public String mUnzipPath;
        @SerializedName("Download")
        public String mDownloadUrl;
        @SerializedName("Intro")
        public String mDescription;
        @SerializedName("TitleShort")
        public String mTitle;
    }

}
