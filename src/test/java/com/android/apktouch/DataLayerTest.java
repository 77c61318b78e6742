/*
 * Drives requests built by ApiRequest through CacheManager to the test server and back, checking
 * the signing parameters, the cache and the failure path. load registers one Answer listener under
 * id 42 and blocks until its single callback arrives. detailName builds on load to parse an
 * app-detail answer, while param and assertSigned read a request's parameters. The cache test
 * edits the shared catalogue entry and restores it in finally, so other tests see the original
 * name.
 */
package com.android.apktouch;

import android.os.Looper;

import com.android.apktouch.api.ApiRequest;
import com.android.apktouch.api.ApiResponse;
import com.android.apktouch.cache.CacheManager;
import com.android.apktouch.cache.OnCacheListener;
import com.android.apktouch.cache.RequestInfo;
import com.android.apktouch.cache.ResType;
import com.android.apktouch.cache.exception.CacheException;
import com.google.gson.JsonObject;

import org.apache.http.NameValuePair;
import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import java.math.BigInteger;
import java.security.MessageDigest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The rules of ApiRequest -> CacheManager -> the stand-in server -> ApiResponse: signing, caching, failing. */
public class DataLayerTest extends MarketTest {

    /** One callback of CacheManager: the data or the failure, checked to come once, on the main thread. */
    private static class Answer implements OnCacheListener {
        /**
         * Counts every callback, so load can check that exactly one arrived.
         */
        int mCalls;
        int mId;
        RequestInfo mInfo;
        Object mData;
        CacheException mError;

        private void called(int id, RequestInfo info) {
            // Checked before anything is recorded, so a callback off the main thread is never
            // counted and load never sees it.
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
        // The id 42 and the request object should come back unchanged; load compares them with the
        // callback's arguments.
        CacheManager.getInstance(mApp).register(42, r, answer);
        waitFor(() -> answer.mCalls > 0);
        // The pause and the looper drain give a stray second callback time to land before the
        // count is checked as exactly 1.
        Thread.sleep(50);
        ShadowLooper.idleMainLooper();
        assertEquals(1, answer.mCalls);
        assertEquals(42, answer.mId);
        assertSame(r, answer.mInfo);
        return answer;
    }

    private String detailName(RequestInfo r) throws Exception {
        Answer answer = load(r);
        assertTrue("failed: " + answer.mError, answer.mError == null);
        // The answer is expected as a raw string, which ApiResponse.getAppDetail parses.
        return ApiResponse.getAppDetail((String) answer.mData).mName;
    }

    private static String param(RequestInfo r, String name) {
        // Returns the value of the first pair with that name; a missing parameter fails the test
        // instead of returning null.
        for (NameValuePair p : r.mParams) {
            if (p.getName().equals(name)) {
                return p.getValue();
            }
        }
        throw new AssertionError("no " + name);
    }

    /** t is twice the time; cert_key is the MD5 of the time joined with nodeid (and page / keyword). */
    private static void assertSigned(RequestInfo r, String uri, String signed) throws Exception {
        assertEquals(uri, r.mUri);
        long t = Long.parseLong(param(r, "t"));
        assertEquals(0, t % 2);
        assertTrue(Math.abs(System.currentTimeMillis() - t / 2) < 60000);
        // Example: t = 20 gives a time of 10, so for nodeid rj the digest input is the string
        // 10rj; %032x keeps leading zeros so the hex is always 32 characters.
        byte[] md5 = MessageDigest.getInstance("MD5").digest((t / 2 + signed).getBytes("UTF-8"));
        assertEquals(String.format("%032x", new BigInteger(1, md5)), param(r, "cert_key"));
    }

    @Test
    public void pagingRequestsAreSigned() throws Exception {
        String list = "http://api.appstore.example/request_v3.php?op=app_list&nodeid=rj&orderby=hot";
        // The first page signs with the nodeid alone.
        assertSigned(ApiRequest.getAppListRequest(list, null), list, "rj");
        String next = "http://api.example/request_v3.php?op=app_list&nodeid=rj&orderby=hot&page=2";
        // A later page is requested at its own URL, and its page number is appended to the nodeid,
        // giving rj2.
        assertSigned(ApiRequest.getAppListRequest(list, next), next, "rj2");
        String search = "http://api.example/request_v3.php?op=app_search&keywords=note&table_flag=apps&page=2";
        // A search signs with the keyword only, even though its URL also carries page=2.
        assertSigned(ApiRequest.getAppListRequest(
                "http://api.example/request_v3.php?op=app_search&keywords=note&table_flag=apps", search),
                search, "note");
    }

    @Test
    public void freshAnswerComesFromCacheAndExpiredIsFetchedAgain() throws Exception {
        JsonObject app = catalogueApp(110);
        try {
            assertEquals("News Daily", detailName(ApiRequest.getAppDetailRequest(mApp, 110L)));
            // Changing the catalogue after the first fetch shows whether the next answer came from
            // the server or from the cache.
            app.addProperty("name", "News Weekly");
            // a new t and cert_key, the same request: served from the cache
            assertEquals("News Daily", detailName(ApiRequest.getAppDetailRequest(mApp, 110L)));
            // The 20 ms pause is meant to outlast the expiry of 10 set below, so the cached entry
            // counts as stale and the edited name is fetched.
            Thread.sleep(20);
            assertEquals("News Weekly", detailName(ApiRequest.getAppDetailRequest(mApp, 110L).setExpires(10)));
        } finally {
            // Restored so later tests find the catalogue unchanged.
            app.addProperty("name", "News Daily");
        }
    }

    @Test
    public void failingRequestReachesOnCacheFailedWithItsCode() throws Exception {
        Answer missing = load(new RequestInfo(ResType.api, "http://api.example/no_such_interface.php"));
        // An unknown endpoint reaches onCacheFailed with this code instead of onCacheSuccess.
        assertEquals(CacheException.ERROR_CODE_NOT_FOUND_INTERFACE, missing.mError.getErrorCode());
    }
}
