/*
 * Builds RequestInfo descriptors for the server's request_v3 operations and for image downloads;
 * no network I/O happens here. Most operations attach NameValuePair parameters. Several also add a
 * "t" value, which is the current epoch milliseconds doubled, and a cert_key, which is the MD5 hex
 * of the undoubled milliseconds concatenated with a request-specific value. Some add an api_sig as
 * well, which is the MD5 hex of a fixed prefix followed by the signed data.
 */
package com.android.apktouch.api;

import android.content.Context;
import android.liqucn.util.PreferenceManager;
import android.liqucn.util.StringUtil;
import android.liqucn.util.codec.MD5;
import android.net.Uri;

import com.android.apktouch.cache.RequestInfo;
import com.android.apktouch.cache.ResMethod;
import com.android.apktouch.cache.ResType;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public final class ApiRequest {

	public static RequestInfo getCategoryRequest() {
		return new RequestInfo(ResType.api, "http://api.example/request_v3.php?op=category");
	}

	/**
	 * A non-empty uri is used verbatim with no parameters. Otherwise the package names are sent
	 * comma-joined, e.g. ["a.b","c.d"] gives package=a.b,c.d, with a "t" value but no cert_key.
	 */
	public static RequestInfo getAppListByPackageRequest(List<String> pkgs, String uri) {
		if (StringUtil.isNotEmpty(uri)) {
			return new RequestInfo(ResType.api, uri);
		} else {

			List<NameValuePair> params = new ArrayList<NameValuePair>();

			params.add(new BasicNameValuePair("package", StringUtil.join(pkgs, ",")));
			long t = System.currentTimeMillis();
			params.add(new BasicNameValuePair("t", String.valueOf(t * 2)));

			return new RequestInfo(ResType.api, "http://api.example/request_v3.php?op=app_info").setParams(params);
		}
	}

	/**
	 * Signs a paged app-list request. With no nextUrl, data is both the request URL and the source
	 * of nodeid. With a nextUrl, that URL is requested and signed from its nodeid and page, or for
	 * search pages from the keywords in data. Callers paging a search must therefore still pass
	 * the original query in data.
	 */
	public static RequestInfo getAppListRequest(String data, String nextUrl) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();

		// The raw millis feed cert_key while "t" carries them doubled. Both must come from this
		// single reading so that t/2 is the prefix of the signed string.
		long t = System.currentTimeMillis();
		params.add(new BasicNameValuePair("t", t*2+""));
        String cert_key = "";
		if (StringUtil.isNotEmpty(nextUrl)) {
            if(nextUrl.contains("op=app_search")){
                String[] nextArray = data.split("&");
                String keyword = "";
                // Only the first segment containing "keywords" is used. If none matches, the
                // signature covers the time alone.
                for(String str : nextArray){
                    if(str.contains("keywords")){
                        // Signed over the keyword itself, as its first page is.
                        keyword = Uri.decode(str.split("=", -1)[1]);
                        break;
                    }
                }
                cert_key= getCertKey(t+keyword);
                params.add(new BasicNameValuePair("cert_key", cert_key));
            }else{
                // Splitting on "&" yields segments such as "nodeid=5" and "page=2". Element [1] is
                // the part after the first "=" up to any next "=". The -1 limit keeps an empty
                // value, so "page=" gives "" instead of an index error.
                String[] nextArray = nextUrl.split("&");
                String nodeId = "";
                String page = "";

                for (String str : nextArray) {
                    // Matching is by substring and nodeid is tested first, so a segment containing
                    // both names counts as nodeid. Later matches overwrite earlier ones.
                    if (str.contains("nodeid")) {
                        nodeId = str.split("=", -1)[1];
                    } else if (str.contains("page")) {
                        page = str.split("=", -1)[1];
                    }
                }
                // Example: t=1000, nodeid=5, page=2 signs the string "100052", and t is sent as
                // 2000.
                cert_key= getCertKey(t+nodeId+page);
                params.add(new BasicNameValuePair("cert_key", cert_key));
            }
            return new RequestInfo(ResType.api, nextUrl).setParams(params);
		} else {

			// On the first page the same nodeid scan runs over data, but no page number enters the
			// signature.
			String[] nextArray = data.split("&");

			String nodeId = "";

			for (String str : nextArray) {
				if (str.contains("nodeid")) {
					nodeId = str.split("=", -1)[1];
				}
			}
            cert_key = getCertKey(t+nodeId);
			params.add(new BasicNameValuePair("cert_key", cert_key));
			return new RequestInfo(ResType.api, data).setParams(params);
		}
	}

	public static RequestInfo getAppRecommendRequest(String url) {
		if (StringUtil.isEmpty(url)) {
			return new RequestInfo(ResType.api, "http://api.example/request_v3.php?op=homepage");
		} else {
			return new RequestInfo(ResType.api, url);
		}
	}

	public static RequestInfo getAppDetailRequest(Context context, long id) {

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("index_id", String.valueOf(id)));
		// user_id is read from shared preferences and is sent as an empty string when none is
		// stored.
		params.add(new BasicNameValuePair("user_id", PreferenceManager.getInstance(context).getSharedString(
				"user_id", "")));
		// The id is signed twice: api_sig covers the id alone behind the fixed prefix, and
		// cert_key covers the raw millis followed by the id.
		params.add(new BasicNameValuePair("api_sig", getApiSig(String.valueOf(id))));

		long t = System.currentTimeMillis();
		params.add(new BasicNameValuePair("t", (t * 2) + ""));
		params.add(new BasicNameValuePair("cert_key", getCertKey(t + String.valueOf(id))));

		return new RequestInfo(ResType.api, "http://api.example/request_v3.php?op=app_info").setParams(params);
	}

	public static RequestInfo getAppDetailRequest(Context context, String pkg) {

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("package", pkg));
		params.add(new BasicNameValuePair("api_sig", getApiSig(pkg)));

		long t = System.currentTimeMillis();
		params.add(new BasicNameValuePair("t", (t * 2) + ""));
		params.add(new BasicNameValuePair("cert_key", getCertKey(t + pkg)));

		return new RequestInfo(ResType.api, "http://api.example/request_v3.php?op=app_info").setParams(params);
	}

	public static RequestInfo getSearchSuggestRequest(String keywords) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("keywords", keywords));
		return new RequestInfo(ResType.api, "http://api.example/request_v3.php?op=search_suggest").setParams(params);
	}

	public static RequestInfo getSearchHotRequest() {
		return new RequestInfo(ResType.api, "http://api.example/request_v3.php?op=search_hot");
	}

	public static RequestInfo getSearchRequest(String keywords, String nextUrl, String table_flag) {

		// Only the first page carries keywords, table_flag and signatures and bypasses the cache.
		// A nextUrl is requested as given, with no cache settings applied.
		if (StringUtil.isEmpty(nextUrl)) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("keywords", keywords));
            params.add(new BasicNameValuePair("table_flag",table_flag));
			long t = System.currentTimeMillis();
			params.add(new BasicNameValuePair("t", (t * 2) + ""));
			params.add(new BasicNameValuePair("cert_key", getCertKey(t + keywords)));

			return new RequestInfo(ResType.api, "http://api.example/request_v3.php?op=app_search").setParams(params).setExpires(RequestInfo.EXPIRES_NO_CACHE)
					.setUseCache(false);
		} else {
			return new RequestInfo(ResType.api, nextUrl);
		}
	}

	public static RequestInfo getClientUpdateRequest() {
		return new RequestInfo(ResType.api, "http://api.example/request_v3.php?op=check_update_self").setExpires(RequestInfo.EXPIRES_NO_CACHE).setUseCache(false);
	}

	public static RequestInfo getPatchListRequest(String data) {

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("apps_package_info", data));
		params.add(new BasicNameValuePair("api_sig", getApiSig(data)));

		long t = System.currentTimeMillis();
		params.add(new BasicNameValuePair("t", (t * 2) + ""));
		params.add(new BasicNameValuePair("cert_key", getCertKey(t + data)));

		return new RequestInfo(ResType.api, "http://api.example/request_v3.php?op=increment_update").setParams(params);
	}

	public static RequestInfo getAppUpdateListRequest(String ch, String data) {

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("language", ch));
		params.add(new BasicNameValuePair("apps_package", data));
		params.add(new BasicNameValuePair("api_sig", getApiSig(data)));

		long t = System.currentTimeMillis();
		params.add(new BasicNameValuePair("t", (t * 2) + ""));
		params.add(new BasicNameValuePair("cert_key", getCertKey(t + data)));

		// Sent by POST with a no-cache expiry, but unlike the other no-cache operations it does
		// not call setUseCache(false).
		return new RequestInfo(ResType.api, "http://api.example/request_v3.php?op=app_update").setParams(params).setExpires(RequestInfo.EXPIRES_NO_CACHE)
				.setMethod(ResMethod.post);
	}

	public static RequestInfo getPushRequest(int movement_id) {

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("type", "news"));
		// movement_id is added only when positive, so 0 or a negative value sends just type=news.
		if (movement_id > 0) {
			params.add(new BasicNameValuePair("movement_id", String.valueOf(movement_id)));
		}

		return new RequestInfo(ResType.api, "http://api.example/request_v3.php?op=movement").setParams(params).setExpires(RequestInfo.EXPIRES_NO_CACHE).setUseCache(false);
	}

	public static RequestInfo getConfigRequest() {
		return new RequestInfo(ResType.api, "http://api.example/request_v3.php?op=get_extrac_config").setExpires(RequestInfo.EXPIRES_NO_CACHE).setUseCache(false);
	}

	public static RequestInfo getImageRequest(String url) {
		// Images get the public auth level; the API requests here set no auth level.
		return new RequestInfo(ResType.image, url).setAuthLevel(RequestInfo.AUTHLEVEL_PUBLIC);
	}

	/**
	 * 获取apiSig
	 */
	private static String getApiSig(String... data) {
		// Varargs are joined with no separator after the prefix, so getApiSig("ab") and
		// getApiSig("a","b") give the same digest.
		return MD5.md5Hex("API_SIG_SALT_PLACEHOLDER" + StringUtil.join(data, ""));
	}

	/**
	 * 获取cert_key
	 */
	private static String getCertKey(String... data) {
		// This is the same join as getApiSig but without a prefix; e.g. t=1000 and pkg "x.y"
		// digest the string "1000x.y".
		return MD5.md5Hex(StringUtil.join(data, ""));
	}

}
