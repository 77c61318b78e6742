package com.android.apktouch.cache;

import android.content.Context;

import java.io.File;

/**
 * Where the disk cache keeps response bodies: one file per request key under the app's cache dir.
 */
public final class CacheFiles {

	static File getCacheDir(Context context) {
		File dir = new File(context.getCacheDir(), CacheConstants.CACHE_DIR);
		dir.mkdirs();
		return dir;
	}

	/**
	 * The file that holds (or will hold) the body of this request. It exists only once the body
	 * was fetched and kept.
	 */
	public static File getCacheFile(Context context, CacheManager cacheManager, RequestInfo requestInfo) {
		return new File(getCacheDir(context), cacheManager.getFileName(requestInfo));
	}

	private CacheFiles() {
	}
}
