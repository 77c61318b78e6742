package com.android.apktouch.cache;

/**
 * Names shared by the cache layer: the disk-cache index and the server's error answer.
 */
public interface CacheConstants {
	/** Index database of the disk cache. */
	String CACHE_DB_NAME = "cache.db";
	int CACHE_DB_VERSION = 1;
	String CACHE_TABLE = "cache";

	/** The request's file name (see CacheManager.getFileName). */
	String COLUMN_KEY = "cache_key";
	/** Auth level the entry was fetched with; Account clears "auth_level>=2" on login/logout. */
	String COLUMN_AUTH_LEVEL = "auth_level";
	String COLUMN_PATH = "path";
	String COLUMN_SIZE = "size";
	String COLUMN_UPDATE_TIME = "update_time";
	String COLUMN_EXPIRES = "expires";
	String COLUMN_ACCESS_TIME = "access_time";

	/** Folder under the app's cache dir that holds the bodies. */
	String CACHE_DIR = "cache_data";
	/** Above this total size the least recently used entries are dropped. */
	long MAX_CACHE_SIZE = 20L * 1024 * 1024;

	/** An api answer that is a JSON object with this key is a failure (1010: nothing found). */
	String KEY_ERROR_CODE = "error_code";
	String KEY_ERROR_MSG = "error_msg";

	/** Request parameters that change on every call and so stay out of the cache key. */
	String PARAM_T = "t";
	String PARAM_CERT_KEY = "cert_key";
}
