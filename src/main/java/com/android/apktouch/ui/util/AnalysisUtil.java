/*
 * Sends requests through CacheManager without waiting for a reply: one request to a caller-given
 * URL, and one POST of name-value pairs to a fixed endpoint. Both bypass the cache and register
 * with a null listener, so no response reaches the caller.
 */
package com.android.apktouch.ui.util;

import android.content.Context;
import android.liqucn.util.StringUtil;
import android.net.Uri;
import android.os.AsyncTask;

import com.android.apktouch.MarketApplication;
import com.android.apktouch.cache.CacheManager;
import com.android.apktouch.cache.RequestInfo;
import com.android.apktouch.cache.ResMethod;
import com.android.apktouch.cache.ResType;

import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;

public final class AnalysisUtil {

  public static final int STATUS_APK_INVALID = 1000;
  public static final int STATUS_PATCH_MD5_NOT_MATCH = 1020;
  public static final int STATUS_PATCH_MERGE_ERROR = 1021;
  public static final int STATUS_DATA_PACKAGE_NO_APK = 1030;
  public static final int STATUS_DATA_PACKAGE_INVALID = 1031;

  private AnalysisUtil() {
  }

  public static void analysis(Context context, String url) {

    // Resolves the CacheManager singleton for the context, then uses the overload below.
    analysis(CacheManager.getInstance(context), url);
  }

  public static void analysis(CacheManager cacheManager, String url) {

    // URLs rejected by StringUtil.isEmptyOrWhitespace are dropped and no request is sent.
    if (StringUtil.isEmptyOrWhitespace(url)) {
      return;
    }

    RequestInfo requestInfo = new RequestInfo(ResType.api, url);
    // Same cache and expiry settings as the request in analysisLh, plus auth level 1.
    requestInfo.setAuthLevel(1);
    requestInfo.setUseCache(false);
    requestInfo.setExpires(-3);

    // A null listener means the result is ignored.
    cacheManager.register(0, requestInfo, null);
  }


  public static void analysis(String httpPrefix, Uri resUri, int statusCode, Map<String, String> paramMap) {

  }

  public static void analysisLh(String httpPrefix, List<NameValuePair> status) {
    new AsyncTask<Void, Void, List<NameValuePair>>() {

      @Override
      protected List<NameValuePair> doInBackground(Void... params) {



        // The background step does no work; the request is built in onPostExecute on the main
        // thread, so the task only defers it by one round.
        return null;
      }

      @Override
      protected void onPostExecute(List<NameValuePair> result) {
        // The status pairs become the POST body parameters.
        RequestInfo ri = new RequestInfo(ResType.api,
            "http://appserver-android.appstore.example/request_v3.php?op=Lh")
                .setParams(status)
                .setMethod(ResMethod.post)
                .setUseCache(false)
                .setExpires(-3);
        // Uses the application singleton as context, so no activity is referenced.
        CacheManager.getInstance(MarketApplication.getInstance()).register(-1, ri, null);
      }

    }.execute();
  }

  public static void analysisDownloadSuccess(String httpPrefix, Uri uri, long fileSize) {

  }

  public static void analysisDownloadFailure(String httpPrefix, Uri uri) {

  }

}
