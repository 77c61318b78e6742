package com.android.apktouch;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.liqu.market.model.App;
import android.liqu.market.model.AppDetail;
import android.liqu.market.model.AppListWrapper;
import android.liqu.market.model.CategoryList;
import android.os.Looper;

import com.android.apktouch.api.ApiRequest;
import com.android.apktouch.api.ApiResponse;
import com.android.apktouch.cache.CacheManager;
import com.android.apktouch.cache.OnCacheListener;
import com.android.apktouch.cache.RequestInfo;
import com.android.apktouch.cache.ResType;
import com.android.apktouch.cache.exception.CacheException;
import com.android.apktouch.ui.util.Helper;
import com.android.apktouch.util.Utils;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** Step 2: ApiRequest -> CacheManager -> the stand-in server -> ApiResponse, and the cache's rules. */
public class DataLayerTest extends MarketTest {

    private static final String RJ_HOT = "http://api.appstore.example/request_v3.php?op=app_list&nodeid=rj&orderby=hot";

    /** One callback of CacheManager: the data or the failure, checked to come once, on the main thread. */
    private static class Answer implements OnCacheListener {
        int mCalls;
        int mId;
        RequestInfo mInfo;
        Object mData;
        CacheException mError;

        private void called(int id, RequestInfo info) {
            assertSame(Looper.getMainLooper(), Looper.myLooper());
            mCalls++;
            mId = id;
            mInfo = info;
        }

        @Override
        public void onCacheSuccess(int id, RequestInfo info, Object data) {
            called(id, info);
            mData = data;
        }

        @Override
        public void onCacheFailed(int id, RequestInfo info, CacheException e) {
            called(id, info);
            mError = e;
        }
    }

    private Answer load(RequestInfo r) throws Exception {
        final Answer answer = new Answer();
        CacheManager.getInstance(mApp).register(42, r, answer);
        waitFor(() -> answer.mCalls > 0);
        Thread.sleep(50);
        ShadowLooper.idleMainLooper();
        assertEquals(1, answer.mCalls);
        assertEquals(42, answer.mId);
        assertSame(r, answer.mInfo);
        return answer;
    }

    private String text(RequestInfo r) throws Exception {
        Answer answer = load(r);
        assertTrue("failed: " + answer.mError, answer.mError == null);
        return (String) answer.mData;
    }

    private static List<String> names(AppListWrapper wrapper) {
        List<String> names = new ArrayList<String>();
        for (App app : wrapper.mAppList) {
            names.add(app.mName);
        }
        return names;
    }

    @Test
    public void categoryList() throws Exception {
        CategoryList list = ApiResponse.getCategoryEntyList(text(ApiRequest.getCategoryRequest()));
        assertEquals(4, list.mRj.size());
        assertEquals("Tools", list.mRj.get(0).mName);
        assertEquals("11", list.mRj.get(0).mId);
        assertEquals(1, list.mWy.size());
        assertEquals(3, list.mDj.size());
    }

    @Test
    public void pagedAppListAndItsSecondPage() throws Exception {
        AppListWrapper first = ApiResponse.getAppList(text(ApiRequest.getAppListRequest(RJ_HOT, null)));
        assertEquals("Chatter", first.mAppList.get(0).mName);
        assertEquals(5, first.mAppList.size());
        assertTrue(first.mMoreUrl.contains("page=2"));
        assertTrue(first.mAppTagList.size() > 0);

        AppListWrapper second = ApiResponse.getAppList(text(ApiRequest.getAppListRequest(RJ_HOT, first.mMoreUrl)));
        Set<String> all = new HashSet<String>(names(first));
        all.addAll(names(second));
        assertEquals(10, all.size());
        assertEquals("", second.mMoreUrl);
    }

    @Test
    public void keywordSearchAndNoMatch() throws Exception {
        AppListWrapper found = ApiResponse.getAppList(text(ApiRequest.getSearchRequest("notes", null, "apps")));
        assertEquals("Quick Notes", found.mAppList.get(0).mName);
        assertEquals("com.example.quicknotes", found.mAppList.get(0).mPackageName);

        Answer none = load(ApiRequest.getSearchRequest("zzqx", null, "apps"));
        assertEquals(CacheException.ERROR_CODE_APP_NOT_EXISTS, none.mError.getErrorCode());
    }

    @Test
    public void appDetail() throws Exception {
        AppDetail detail = ApiResponse.getAppDetail(text(ApiRequest.getAppDetailRequest(mApp, 101L)));
        assertEquals("Quick Notes", detail.mName);
        assertEquals(23, detail.mVersionCode);
        assertEquals(3, detail.mScreenshotList.size());
        assertNotNull(detail.mSizeText);
        assertTrue(detail.mDownloadUrl.endsWith("/apk/com.example.quicknotes_23.apk"));
    }

    private void install(String pkg, int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionCode = versionCode;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        Shadows.shadowOf(mApp.getPackageManager()).installPackage(info);
    }

    @Test
    public void updateCheckPostsInstalledVersionCodes() throws Exception {
        install("com.example.quicknotes", 20);
        install("com.example.chatter", 71);
        install("com.example.bookshelf", 30);
        RequestInfo r = ApiRequest.getAppUpdateListRequest(Utils.getLocalLanguage(), Helper.getUpdateParams(mApp));
        Set<String> updates = new HashSet<String>(names(ApiResponse.getAppList(text(r))));
        assertEquals(2, updates.size());
        assertTrue(updates.contains("Quick Notes"));
        assertTrue(updates.contains("Book Shelf"));
    }

    @Test
    public void freshAnswerComesFromCacheAndExpiredIsFetchedAgain() throws Exception {
        JsonObject app = null;
        for (JsonElement e : mServer.catalogue().getAsJsonArray("apps")) {
            if (e.getAsJsonObject().get("id").getAsInt() == 110) {
                app = e.getAsJsonObject();
            }
        }
        try {
            assertEquals("News Daily", ApiResponse.getAppDetail(text(ApiRequest.getAppDetailRequest(mApp, 110L))).mName);
            app.addProperty("name", "News Weekly");
            // a new t and cert_key, the same request: served from the cache
            assertEquals("News Daily", ApiResponse.getAppDetail(text(ApiRequest.getAppDetailRequest(mApp, 110L))).mName);
            Thread.sleep(20);
            RequestInfo expired = ApiRequest.getAppDetailRequest(mApp, 110L).setExpires(10);
            assertEquals("News Weekly", ApiResponse.getAppDetail(text(expired)).mName);
        } finally {
            app.addProperty("name", "News Daily");
            CacheManager.getInstance(mApp).cleanCache(null, null);
        }
    }

    @Test
    public void failingRequestReachesOnCacheFailedWithItsCode() throws Exception {
        Answer missing = load(new RequestInfo(ResType.api, "http://api.example/no_such_interface.php"));
        assertEquals(CacheException.ERROR_CODE_NOT_FOUND_INTERFACE, missing.mError.getErrorCode());
    }
}
