package com.android.apktouch.cache;

import java.util.concurrent.Callable;

/**
 * The work for one registered request: the cached body when it is still fresh, else the body from
 * the server, translated into the listener's object. Runs on a ThreadManager thread.
 */
class DownloadTask implements Callable<Object> {
	final RequestInfo mTaskInfo;
	private final CacheManager mCacheManager;

	DownloadTask(CacheManager cacheManager, RequestInfo taskInfo) {
		mCacheManager = cacheManager;
		mTaskInfo = taskInfo;
	}

	@Override
	public Object call() throws Exception {
		return mCacheManager.load(mTaskInfo);
	}
}
