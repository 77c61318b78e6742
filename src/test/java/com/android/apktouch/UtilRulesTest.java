package com.android.apktouch;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.liqu.market.util.ApkUtil;

import com.android.apktouch.api.ApiRequest;
import com.android.apktouch.cache.RequestInfo;

import org.apache.http.NameValuePair;
import org.junit.Test;
import org.robolectric.Shadows;

import java.math.BigInteger;
import java.security.MessageDigest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Step 1: the plain rules the later jobs rest on. */
public class UtilRulesTest extends MarketTest {

    private static final String LIST_URL = "http://api.appstore.example/request_v3.php?op=app_list&nodeid=rj&orderby=hot";

    private static String param(RequestInfo r, String name) {
        for (NameValuePair p : r.mParams) {
            if (p.getName().equals(name)) {
                return p.getValue();
            }
        }
        throw new AssertionError("no " + name);
    }

    private static String md5(String text) throws Exception {
        byte[] d = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
        return String.format("%032x", new BigInteger(1, d));
    }

    /** t is twice the time; cert_key is the MD5 of the time joined with nodeid (and page / keyword). */
    private static void assertSigned(RequestInfo r, String uri, String signed) throws Exception {
        assertEquals(uri, r.mUri);
        long t = Long.parseLong(param(r, "t"));
        assertEquals(0, t % 2);
        assertTrue(Math.abs(System.currentTimeMillis() - t / 2) < 60000);
        assertEquals(md5(t / 2 + signed), param(r, "cert_key"));
    }

    @Test
    public void pagingRequestsAreSigned() throws Exception {
        assertSigned(ApiRequest.getAppListRequest(LIST_URL, null), LIST_URL, "rj");
        String next = "http://api.example/request_v3.php?op=app_list&nodeid=rj&orderby=hot&page=2";
        assertSigned(ApiRequest.getAppListRequest(LIST_URL, next), next, "rj2");
        String search = "http://api.example/request_v3.php?op=app_search&keywords=note&table_flag=apps&page=2";
        assertSigned(ApiRequest.getAppListRequest(
                "http://api.example/request_v3.php?op=app_search&keywords=note&table_flag=apps", search),
                search, "note");
    }

    @Test
    public void versionCodeOfInstalledAndMissingPackages() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.flashlight";
        info.versionCode = 13;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        Shadows.shadowOf(mApp.getPackageManager()).installPackage(info);
        assertEquals(13, ApkUtil.getVersionCode(mApp, "com.example.flashlight"));
        assertTrue(ApkUtil.getVersionCode(mApp, "com.example.not.installed") <= 0);
    }
}
